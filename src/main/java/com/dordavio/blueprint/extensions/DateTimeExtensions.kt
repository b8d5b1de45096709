package com.dordavio.blueprint.extensions

import org.joda.time.DateTime

/** The last millisecond of this day. */
fun DateTime.withTimeAtEndOfDay(): DateTime = plusDays(1).withTimeAtStartOfDay().minusMillis(1)
