package com.dordavio.blueprint.widgetsnew.widget.preference

import android.content.Context
import android.util.AttributeSet

/** The app's plain preference row. */
class Preference(context: Context, attrs: AttributeSet?) : androidx.preference.Preference(context, attrs)
