/*
 * Inflates the wifi password layout and turns this view into a white card with rounded corners.
 * The init block runs before the field initializers, so the SSID label, password field and both
 * buttons are looked up among the already inflated children.
 */
package com.dordavio.blueprint.rewrite.wifi.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapePathModel
import com.google.android.material.textfield.TextInputEditText
import com.dordavio.blueprint.R

class PasswordInputDialogView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.layout_wifi_password_input, this)

        // White background with rounded corners
        val shapeModel = ShapePathModel()
        // The card corner dimension is read in whole pixels and converted to the float radius the
        // corner treatment takes.
        shapeModel.setAllCorners(RoundedCornerTreatment(resources.getDimensionPixelSize(R.dimen.mtrl_card_corner_radius).toFloat()))
        MaterialShapeDrawable(shapeModel).apply {
            // Inside apply, backgroundTintList and background resolve to this view, so the view's
            // white tint colours the shape drawable that is set as its background.
            backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            background = this
        }
    }

    private val textSSID: TextView = findViewById(com.dordavio.aepohio.R.id.textSSID)
    private val inputField: TextInputEditText = findViewById(com.dordavio.aepohio.R.id.textInputPassword)

    private val buttonConnect: Button = findViewById(com.dordavio.aepohio.R.id.buttonConnect)
    private val buttonCancel: Button = findViewById(R.id.buttonCancel)
}
