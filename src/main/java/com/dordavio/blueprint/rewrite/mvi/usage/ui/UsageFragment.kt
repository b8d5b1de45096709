package com.dordavio.blueprint.rewrite.mvi.usage.ui

/**
 * Changing any of these string values changes the name at every use.
 */
const val EVENT_TAG_ELECTRICITY_USAGE = "electricityusage"
const val EVENT_TAG_GAS_USAGE = "gasusage"
const val EVENT_TYPE_PAGE_VIEW = "page_view"
const val EVENT_TYPE_DOLLAR_TOGGLE = "unitdollartoggle_dollar"
const val EVENT_TYPE_UNIT_TOGGLE = "unitdollartoggle_unit"
const val EVENT_TYPE_DISSAG_ALWAYS_ON = "disagg_always on"
const val EVENT_TYPE_FILTER_BUTTON = "filter_button"
const val EVENT_TYPE_FILTER_WEATHER_BUTTON = "filter_button_weather"
const val EVENT_TYPE_DIAL_MAGNIFIED = "dial_magnified"
const val EVENT_TYPE_DRAWER_TAPPED = "drawer_tap"
const val EVENT_TYPE_DRAWER_SWIPED = "drawer_swipe"

/**
 * Navigation event types are this prefix plus a direction, so back and forward must keep matching
 * it.
 */
const val EVENT_TYPE_NAV_PREFIX = "DATE_CHANGE_"
const val EVENT_TYPE_NAV_BACK = "DATE_CHANGE_back"
const val EVENT_TYPE_NAV_FORWARD = "DATE_CHANGE_forward"
const val EVENT_TYPE_UPSELL_UPGRADE = "upgrade"
const val EVENT_TYPE_UPSELL_WHY_THE_DELAY = "whythedelay"
const val EVENT_TYPE_UPSELL_WHY_THE_DELAY_LEARN_MORE = "whythedelay_learnmore"

const val KEY_FUEL_TYPE_ID = "fuelTypeId"
