package com.dordavio.blueprint.rewrite.mvi.core

import org.joda.time.DateTime

// Interim copy of TimeExtensions.kt's Long.isToday() for the widgets while TimeExtensions.kt is
// excluded (issue 7): delete this file when TimeExtensions.kt builds.
fun Long.isToday(): Boolean = DateTime(this).toLocalDate() == DateTime.now().toLocalDate()
