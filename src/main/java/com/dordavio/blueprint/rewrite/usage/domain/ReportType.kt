package com.dordavio.blueprint.rewrite.usage.domain

enum class ReportType { BY_MINUTE, BY_QUARTER_HOUR, BY_HALF_HOUR, BY_HOUR, BY_DAY, BY_WEEK, BY_MONTH, BY_BILL_CYCLE }

enum class DeviceType { ALL_USAGE }
