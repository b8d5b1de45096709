package com.dordavio.blueprint.rewrite.widgets

import androidx.annotation.DrawableRes
import com.dordavio.blueprint.R

/** What the dial's centre shows before data: a title, the line above it and an icon (null: spinner). */
enum class DialState(val title: String, val prefix: String, @DrawableRes val drawableResource: Int?) {
    DIAL_STATE_PENDING("Pending", "Usage is", null),
    DIAL_STATE_CONNECTING("Connecting", "Energy Bridge is", null),
    DIAL_STATE_LOADING("Loading", "Usage is", null),
    DIAL_STATE_MISSING("Missing", "Usage is", R.drawable.ic_dial_state_missing),
    DIAL_STATE_WIFI_ERROR("Wi-Fi Error", "Energy Bridge has a", R.drawable.ic_dial_state_error),
    DIAL_STATE_BRIDGE_ERROR("Error", "Energy Bridge has an", R.drawable.ic_dial_state_error),
    DIAL_STATE_CONNECTED("Connected", "Energy Bridge is", null)
}

/** Time labels on the dial's ring, at their canvas angle (midnight at the bottom). */
enum class RingFlag(val angle: Float, val time: String) {
    PM_3(315f, "3 PM"),
    PM_6(0f, "6 PM"),
    AM_6(180f, "6 AM"),
    AM_9(225f, "9 AM")
}

enum class Quadrant { TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT }

/** One minute of the real-time graph: watts, its cost if known, epoch ms, and value / day's max. */
data class RealTimeDataPoint(val value: Double, val cost: Double?, val timestamp: Long, val dialProgress: Float)

/** Events of the dial and the real-time graph, which the usage screen relays between them. */
interface OnFocalIndexChangeListener {
    fun onFocalIndexChanged(index: Int)
    fun centerDialClicked()
    fun onPanStart()
    fun panToMinuteOfDay()
    fun onScopeChange(degrees: Float)
    fun onPreviousDayClicked()
    fun onNextDayClicked()
    fun onPanIndexChanged(index: Int)
}

/** The always-on series: every minute of data at the always-on level. */
fun toAlwaysOn(data: ArrayList<RealTimeDataPoint>, perMinute: Double, highest: RealTimeDataPoint): ArrayList<RealTimeDataPoint> =
    ArrayList(data.map { RealTimeDataPoint(perMinute, null, it.timestamp, (perMinute / highest.value).toFloat()) })
