/*
 * Backs a spinner of usage-target choices, each a title with an optional monthly target.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** A spinner entry: its title and the monthly target it stands for (null when it has none). */
data class UsageTargetRecommendation(val title: String, val value: Double?)

/** Shows each recommendation's title, in the spinner and in its drop-down list. */
class UsageTargetRecommendationAdapter(context: Context, private val recommendations: MutableList<UsageTargetRecommendation>) :
    ArrayAdapter<UsageTargetRecommendation>(context, android.R.layout.simple_spinner_item, recommendations) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Indexes the list passed to the constructor, the same list the adapter shows, so position
     * must be in range. Returns null for an entry with no target.
     */
    fun getTargetVal(position: Int): Double? = recommendations[position].value

    fun getSelectedRecommendation(position: Int): CharSequence = recommendations[position].title

    /**
     * ArrayAdapter would otherwise show toString(), which for this data class prints both fields,
     * so the title is set explicitly. getDropDownView does the same for the open list.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = recommendations[position].title }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = recommendations[position].title }
}
