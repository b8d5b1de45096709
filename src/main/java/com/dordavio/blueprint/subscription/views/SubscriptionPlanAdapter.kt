/*
 * Shows a list of subscription plans as badge cards, each 35% of the screen wide, and marks one
 * plan as selected and one as current by list position. Binding fills each card's icon, name and
 * price text, then colours it and shows or hides the current-plan badge. A tap reports the plan to
 * the presenter, recolours the card at once and rebinds the old and new selections. selectedSub is
 * the only mutable state, shared between binding and click handlers.
 */
package com.dordavio.blueprint.subscription.views

import android.app.Activity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.dordavio.blueprint.R
import com.dordavio.blueprint.apiclient.models.access.CustomerSubscription
import com.dordavio.blueprint.commons.utils.GraphicsUtil
import com.dordavio.blueprint.extensions.getCompatColors
import com.dordavio.blueprint.extensions.getStrings
import com.dordavio.blueprint.extensions.iconResource
import com.dordavio.blueprint.extensions.invisible
import com.dordavio.blueprint.subscription.forceToTwoLines
import com.dordavio.blueprint.subscription.splitAtCost
import com.dordavio.blueprint.subscription.activities.downgrade.isNotNullOrEmpty
import com.dordavio.blueprint.subscription.activities.selection.presenter.SubscriptionPlanSelectionPresenter
import kotlinx.android.synthetic.main.subscription_badge.view.*

class SubscriptionPlanAdapter (
    private val ctx: Activity,
    private val presenter: SubscriptionPlanSelectionPresenter?,
    private val availableSubs: List<CustomerSubscription>,
    private var selectedSub: Int = 0,
    private val currentSub: Int = 0
) : RecyclerView.Adapter<SubscriptionPlanAdapter.SubscriptionPlanOptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionPlanOptionViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.subscription_badge, parent, false)

        // The inflated params come from the parent, so their type shows whether a
        // FlexboxLayoutManager lays out the list; the replacement keeps that type. A 1080 px wide
        // display gives 378 px per card.
        val metrics = DisplayMetrics().also { ctx.windowManager.defaultDisplay.getMetrics(it) }
        itemView.layoutParams = if (itemView.layoutParams is FlexboxLayoutManager.LayoutParams) {
            FlexboxLayoutManager.LayoutParams((metrics.widthPixels * 0.35).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            RecyclerView.LayoutParams((metrics.widthPixels * 0.35).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return SubscriptionPlanOptionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return availableSubs.size
    }

    override fun onBindViewHolder(holder: SubscriptionPlanOptionViewHolder, position: Int) {

        val sub = availableSubs[position]
        // Selection and current plan are tracked by list index, not by plan identity.
        val thisIsTheSelectedSub = selectedSub == position
        val thisIsTheCurrentSub = currentSub == position

        holder.itemView.findViewById<CardView>(R.id.plan_option).setCardBackgroundColor(ContextCompat.getColor(ctx, android.R.color.white))

        // setAsCurrent at the end of binding sets the icon's visibility again on every bind.
        sub.iconResource()?.let {
            holder.itemView.icon.setImageResource(it)
        } ?: run {
            holder.itemView.icon.invisible()
        }

        holder.itemView.contentDescription = sub.name
        holder.itemView.name.text = sub.name
        // Future-feature plans show a fixed title in place of a price; otherwise a non-empty
        // subtitle wins over the rate.
        if (sub.futureFeature) {
            holder.itemView.price.text = ctx.getStrings().get(R.string.subscription_future_feature_plan_title)
        } else {
            if (sub.subtitle.isNotNullOrEmpty()) {
                holder.itemView.price.text = sub.subtitle?.trim()
                holder.itemView.price.splitAtCost()
            } else {
                holder.itemView.price.text = sub.rate
                holder.itemView.price.forceToTwoLines()
            }
        }

        // The previous selectedSub is notified before it is overwritten, and the rebinds run after
        // this handler returns. For example, with 0 selected, tapping 2 notifies 0 and 2, sets
        // selectedSub to 2, and the rebinds draw 0 plain and 2 selected. setSelected gives the
        // tapped card its new colours without waiting for the rebind.
        holder.itemView.setOnClickListener {
            presenter?.setPlanSelected(sub)

            setSelected(holder.itemView, true)

            notifyItemChanged(selectedSub) // this will force the previously selected to be updated to IS NOT SELECTED
            notifyItemChanged(position) // this will force the current item to be updated to IS SELECTED

            selectedSub = position
        }

        if (thisIsTheSelectedSub) {
            selectedSub = position
        }

        setSelected(holder.itemView, thisIsTheSelectedSub)
        holder.itemView.setAsCurrent(thisIsTheCurrentSub)
    }

    // Selected cards get an accent badge tint, white text and a primary background. Others get a
    // grey tint, black text and a white background. Every bind calls this, so recycled views never
    // keep stale colours.
    private fun setSelected(view: View, isSelected: Boolean) {
        view.findViewById<AppCompatTextView>(R.id.current_plan_badge).let {
            GraphicsUtil.tintDrawable(it.background, view.context.getCompatColors()[if (isSelected) R.color.accent else R.color.tint_grey_1])
        }
        view.findViewById<AppCompatTextView>(R.id.name).let { it.setTextColor(ContextCompat.getColor(ctx, if (isSelected) android.R.color.white else android.R.color.black)) }
        view.findViewById<AppCompatTextView>(R.id.price).let { it.setTextColor(ContextCompat.getColor(ctx, if (isSelected) android.R.color.white else android.R.color.black)) }
        view.findViewById<CardView?>(R.id.plan_option)?.let { it.setCardBackgroundColor(ContextCompat.getColor(ctx, if (isSelected) R.color.primary else android.R.color.white)) }
    }

    // The current plan shows its badge instead of the icon; INVISIBLE keeps the icon's space so
    // the card layout stays the same.
    private fun View.setAsCurrent(isCurrentPlan: Boolean) {
        this.findViewById<AppCompatTextView>(R.id.current_plan_badge).visibility = if (isCurrentPlan) View.VISIBLE else View.GONE
        this.findViewById<AppCompatImageView>(R.id.icon).visibility = if (isCurrentPlan) View.INVISIBLE else View.VISIBLE
    }

    // Holds no view references; views are looked up through itemView on each bind.
    class SubscriptionPlanOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
