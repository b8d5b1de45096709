/*
 * Shows an upsell card whose pager pages, indicator dots and call-to-action title follow the fuel
 * type and the app state read at setup. Each fuelType assignment reruns all three setup steps.
 * Taps reach the host only after it passes a listener to setOnUpSellClickListener.
 */
package com.dordavio.blueprint.rewrite.widgets.upsell

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.R
import com.dordavio.blueprint.apiclient.models.access.Feature
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.domain.customer.features.ChannelManager
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.usage.impl.CardReveal
import com.dordavio.blueprint.usage.impl.RevealModelCoordinates
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class UpSellCompoundView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), CardReveal {

    init {
        // Runs before the property initializers below, so their findViewById lookups find the
        // inflated children.
        inflate(context, R.layout.layout_up_sell_compound, this)
    }

    private val viewPagerAnimation: ViewPager = findViewById(R.id.viewPagerAnimation)
    private val buttonUpgrade: View = findViewById(R.id.upgradeClickSpace)
    private val textMaybeLater: TextView = findViewById(R.id.textMaybeLater)
    private val textCTATitle: TextView = findViewById(R.id.textCTATitle)
    private val viewPagerIndicator: DotsIndicator = findViewById(R.id.viewPagerIndicator)

    private var onUpSellClickListener: OnUpSellClickListener? = null

    /**
     * Kotlin skips the custom setter for the initial value, so the later init block does the first
     * setup.
     */
    var fuelType: FuelType = FuelType.ELECTRICITY
        set(value) {
            field = value
            setCTATitle()
            setupViewPager()
            handleIndicatorVisibility()
        }

    private fun handleIndicatorVisibility() {
        // Gas hides the dots, and every other fuel type shows them.
        if (fuelType == FuelType.GAS) {
            viewPagerIndicator.gone()
        } else {
            viewPagerIndicator.visible()
        }
    }

    /**
     * Holds the action code the upgrade tap reports. It stays 0 until setCTATitle runs.
     */
    private var CTAaction: Int = 0

    /**
     * Placed after CTAaction, so that field's initializer to 0 does not overwrite the code
     * setCTATitle sets here.
     */
    init {
        setCTATitle()
        setupViewPager()
        handleIndicatorVisibility()

        onUpSellClickListener = onUpSellClickListener
    }

    private fun setCTATitle() {
        // With subscriptions available, the action is CTA_SUBSCRIPTIONS (1) and the title is
        // prefixed with "Get". Otherwise the action is CTA_REQUEST (2).
        if (AppState.hasSubscriptionsAvailable()) {
            CTAaction = CTA_SUBSCRIPTIONS
            textCTATitle.text = "Get ${context.resources.getText(R.string.up_sell_upgrade)}"
        } else {
            CTAaction = CTA_REQUEST
            textCTATitle.text = context.resources.getText(R.string.up_sell_get_energy_bridge)
        }
    }

    fun setOnUpSellClickListener(onUpSellClickListener: OnUpSellClickListener) {
        this.onUpSellClickListener = onUpSellClickListener
        setOnClickListeners()
    }

    /**
     * The lambdas read CTAaction at tap time, so a later fuelType change that reruns setCTATitle
     * also changes the reported code.
     */
    private fun setOnClickListeners() {
        buttonUpgrade.setOnClickListener { onUpSellClickListener?.onUpgradeClick(CTAaction) }
        textMaybeLater.setOnClickListener { onUpSellClickListener?.onHideUpsSellClick() }
    }

    private fun setupViewPager() {
        viewPagerAnimation.adapter =
                UpSellViewPagerAdapter(fuelType, doesEbExist(), hasEBRequest())
        // The indicator needs the pager's adapter, and follows each new one.
        viewPagerIndicator.setViewPager(viewPagerAnimation)
    }

    private fun doesEbExist(): Boolean = DordavioApp.getEnergyBridge() != null

    /**
     * A null site or a null request list counts as zero, which gives false.
     */
    private fun hasEBRequest(): Boolean = DordavioApp.getSite()?.assetRequests?.size ?: 0 > 0

    private fun isEbRequestEnabled(): Boolean =
            !ChannelManager.getInstance().isFeatureEnabled(Feature.DisableEbRequests, false)

    companion object {
        const val CTA_SUBSCRIPTIONS = 1
        const val CTA_REQUEST = 2
        const val CTA_EB_SETUP = 3
    }
}
