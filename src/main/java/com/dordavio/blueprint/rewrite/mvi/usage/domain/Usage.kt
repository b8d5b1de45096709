package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.usage.domain.ReportType

/** One reading: value in watts over the report interval that starts at startTime (epoch ms). */
data class Usage(val startTime: Long, val value: Double, val reportType: ReportType? = null)
