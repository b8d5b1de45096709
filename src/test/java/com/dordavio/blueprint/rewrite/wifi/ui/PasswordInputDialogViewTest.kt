/*
 * Builds PasswordInputDialogView from the application context and checks that it inflates its
 * password field, looked up by an id from a separate R class, over a MaterialShapeDrawable
 * background tinted white.
 */
package com.dordavio.blueprint.rewrite.wifi.ui

import android.graphics.Color
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PasswordInputDialogViewTest {

    @Test
    fun inflatesItsFieldsOnAWhiteRoundedBackground() {
        val view = PasswordInputDialogView(RuntimeEnvironment.getApplication())
        assertNotNull(view.findViewById<TextInputEditText>(com.dordavio.aepohio.R.id.textInputPassword))
        assertTrue(view.background is MaterialShapeDrawable)
        // The tint list's default colour is the one used for any state without its own entry.
        assertEquals(Color.WHITE, view.backgroundTintList!!.defaultColor)
    }
}
