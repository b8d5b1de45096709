package com.dordavio.blueprint.rewrite.core

import android.widget.EditText

import java.text.DecimalFormatSymbols

/** The ISO code of the default locale's currency, e.g. USD (XXX where the locale names no country). */
fun currencyCode(): String = DecimalFormatSymbols.getInstance().internationalCurrencySymbol

/** The field's text as a number; 0.0 when it holds none. */
fun EditText.inputToDouble(): Double = text.toString().toDoubleOrNull() ?: 0.0
