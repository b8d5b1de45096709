package com.dordavio.blueprint.rewrite.usage.domain

/** The span each usage value covers. */
enum class ReportType {
    BY_MINUTE, BY_QUARTER_HOUR, BY_HALF_HOUR, BY_HOUR, BY_DAY, BY_WEEK, BY_MONTH, BY_BILL_CYCLE
}

/** What a usage value was measured on. */
enum class DeviceType {
    ALL_USAGE
}

/** Where a usage value came from. */
enum class Source {
    MQTT
}
