package com.dordavio.blueprint.widgetsnew.widget.preference

import android.content.Context
import android.util.AttributeSet

/** The app's switch preference row. */
class SwitchPreferenceCompat(context: Context, attrs: AttributeSet?) : androidx.preference.SwitchPreferenceCompat(context, attrs)
