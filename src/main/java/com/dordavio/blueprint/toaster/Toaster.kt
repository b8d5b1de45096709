/*
 * Shows toasts through static methods that use a shared companion context.
 */
package com.dordavio.blueprint.toaster

import android.content.Context
import android.widget.Toast

class Toaster (val context: Context) {

    companion object {

        /**
         * This is separate from the constructor's context; toast throws if this is read before it
         * is set.
         */
        lateinit var context: Context

        @JvmStatic()
        fun toast(msg: CharSequence) {
            Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic()
        fun toast(msg: CharSequence, length: Int) {
            Toast.makeText(this.context, msg, length).show()
        }
    }
}
