package com.dordavio.blueprint.rewrite.core

import android.widget.EditText

import java.util.Currency
import java.util.Locale

/** The ISO code of the default locale's currency, e.g. USD. */
fun currencyCode(): String = Currency.getInstance(Locale.getDefault()).currencyCode

/** The field's text as a number; 0.0 when it holds none. */
fun EditText.inputToDouble(): Double = text.toString().toDoubleOrNull() ?: 0.0
