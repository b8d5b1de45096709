/*
 * An alert dialog holding one text field. Its positive button is enabled only while the callback
 * accepts the current text, and the check reruns on every edit and when the dialog appears.
 */
package com.dordavio.blueprint.widget.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.widget.EditText

/** A dialog asking for a name; the callback decides whether the entered text may be saved. */
class NamingDialog(context: Context) : AlertDialog(context) {

    private val editText = EditText(context)
    /**
     * Accepts any text until setTxtCallback replaces it. A new callback takes effect at the next
     * edit or the next show.
     */
    private var txtCallback: (String) -> Boolean = { true }

    init {
        setView(editText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = updateSaveButton()
        })
        // Buttons exist only once the dialog is shown, so the first check waits for show.
        setOnShowListener { updateSaveButton() }
    }

    private fun updateSaveButton() {
        // getButton returns null before show, or when no positive button has been set, and the
        // safe call then skips the update.
        getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = txtCallback(editText.text.toString())
    }

    fun getDisplayedText(): String = editText.text.toString()

    fun setDisplayedText(text: String) = editText.setText(text)

    fun setTxtCallback(callback: (String) -> Boolean) {
        txtCallback = callback
    }

    fun setInputType(type: Int) {
        editText.inputType = type
    }

    fun setDigitsKeyListener(listener: DigitsKeyListener) {
        editText.keyListener = listener
    }
}
