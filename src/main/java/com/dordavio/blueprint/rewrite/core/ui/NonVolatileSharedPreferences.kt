/*
 * Keeps one-off UI flags and user settings in a private SharedPreferences file named by
 * NON_VOLATILE_PREFS_TITLE, so they survive app restarts. Every getter and setter opens that file
 * through getPreferences and reads or writes a single boolean under a key from the companion
 * object. Writes use apply(), which updates the in-memory values at once and saves them to disk in
 * the background.
 */
package com.dordavio.blueprint.rewrite.core.ui

import android.content.Context
import android.content.SharedPreferences

class NonVolatileSharedPreferences {

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Any Context works, because the same
     * named file is returned.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(NON_VOLATILE_PREFS_TITLE, Context.MODE_PRIVATE)
    }

    /**
     * This is a one-way flag that is only ever set to true, and nothing in this class clears it.
     */
    fun storeWelcomeMessageViewed(context: Context) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(NEW_UI_WELCOME_MESSAGE, true)
        editor.apply()
    }

    fun storeBillTabWeatherErrorViewed(context: Context) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(BILL_TAB_WEATHER_ERROR, true)
        editor.apply()
    }

    /**
     * Reads the flag written by storeBillTabWeatherErrorViewed, and stays false until that method
     * has run once.
     */
    fun getBillTabErrorViewed(context: Context): Boolean {
        return getPreferences(context).getBoolean(BILL_TAB_WEATHER_ERROR, false)
    }

    /**
     * Defaults to false, so cost stays off until saveCostEnabled is called with true.
     */
    fun getCostEnabled(context: Context): Boolean {
        return getPreferences(context).getBoolean(COST_ENABLED, false)
    }

    fun saveCostEnabled(context: Context, enabled: Boolean) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(COST_ENABLED, enabled)
        editor.apply()
    }

    /**
     * The key is free-form. resetToolTips passes the five TOOL_TIP_* keys, and any other key is
     * stored the same way.
     */
    fun storeTooltipShown(context: Context, key: String, value: Boolean) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(key, value).apply()
        editor.apply()
    }

    /**
     * Returns false for a key that was never stored, so a tooltip that has not been seen counts as
     * not shown.
     */
    fun getToolTipShown(context: Context, key: String): Boolean {
        return getPreferences(context).getBoolean(key, false)
    }

    fun storeKwHToCostMessageShown(context: Context) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(KWH_TO_COST_MESSAGE, true)
        editor.apply()
    }

    fun storeCCFtoCostMessageShown(context: Context) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(CCF_TO_COST_MESSAGE, true)
        editor.apply()
    }

    /**
     * Writes false for each of the five TOOL_TIP_* keys, so getToolTipShown reports every tooltip
     * as unseen again. Other flags, such as the cost messages and the welcome message, are left as
     * they are.
     */
    fun resetToolTips(context: Context) {
        storeTooltipShown(context, TOOL_TIP_DIAL_SHOWN, false)
        storeTooltipShown(context, TOOL_TIP_TOGGLE_SHOWN, false)
        storeTooltipShown(context, TOOL_TIP_BOTTOMSHEET_SHOWN, false)
        storeTooltipShown(context, TOOL_TIP_PERIOD_SHOWN, false)
        storeTooltipShown(context, TOOL_TIP_WEATHER_SHOWN, false)
    }

    fun getCCFtoCostMessageShown(context: Context): Boolean {
        return getPreferences(context).getBoolean(CCF_TO_COST_MESSAGE, false)
    }

    fun getKwHToCostMessageShown(context: Context): Boolean {
        return getPreferences(context).getBoolean(KWH_TO_COST_MESSAGE, false)
    }

    fun getHasNewUiWelcomeMessageBeenViewed(context: Context): Boolean {
        return getPreferences(context).getBoolean(NEW_UI_WELCOME_MESSAGE, false)
    }

    /**
     * Stored under HISTORICAL_NONE_NULL and read back by getAnyHistoricalDataNotNull, which
     * returns false until a value has been saved.
     */
    fun storeHasAnyHistoricalData(context: Context, hasAnyDataStored: Boolean) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(HISTORICAL_NONE_NULL, hasAnyDataStored)
        editor.apply()
    }

    fun getAnyHistoricalDataNotNull(context: Context): Boolean {
        return getPreferences(context).getBoolean(HISTORICAL_NONE_NULL, false)
    }

    fun storeHasAnyNegativeDailyData(context: Context, hasAnyDailyNegativeData: Boolean) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(HISTORICAL_NEGATIVE, hasAnyDailyNegativeData)
        editor.apply()
    }

    fun getAnyNegativeDailyData(context: Context): Boolean {
        return getPreferences(context).getBoolean(HISTORICAL_NEGATIVE, false)
    }

    fun storeTouEnabled(context: Context, touEnabled: Boolean) {
        val editor = getPreferences(context).edit()
        editor.putBoolean(TOU_ENABLED, touEnabled)
        editor.apply()
    }

    /**
     * Unlike every other getter here, this one defaults to true, so time-of-use counts as enabled
     * until storeTouEnabled saves false.
     */
    fun getTouEnabled(context: Context): Boolean {
        return getPreferences(context).getBoolean(TOU_ENABLED, true)
    }
    companion object {
        const val NON_VOLATILE_PREFS_TITLE = "non_volatile_shared_preferences"
        const val NEW_UI_WELCOME_MESSAGE = "new_ui_welcome_message"
        const val BILL_TAB_WEATHER_ERROR = "bill_tab_weather_error"
        const val COST_ENABLED = "cost_enabled"
        const val TOOL_TIP_TOGGLE_SHOWN = "tool_tip_toggle_shown"
        const val TOOL_TIP_DIAL_SHOWN = "tool_tip_dial_shown"
        const val TOOL_TIP_PERIOD_SHOWN = "tool_tip_period_shown"
        const val TOOL_TIP_BOTTOMSHEET_SHOWN = "tool_tip_bottomsheet_shown"
        const val TOOL_TIP_WEATHER_SHOWN = "tool_tip_weather_shown"
        const val KWH_TO_COST_MESSAGE = "kwh_to_cost_message"
        const val CCF_TO_COST_MESSAGE = "ccf_to_cost_message"
        const val HISTORICAL_NONE_NULL = "historical_none_null"
        const val HISTORICAL_NEGATIVE = "historical_negative"
        const val TOU_ENABLED = "tou_enabled"
    }
}
