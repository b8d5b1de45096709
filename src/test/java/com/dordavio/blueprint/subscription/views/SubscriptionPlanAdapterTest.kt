/*
 * Checks that SubscriptionPlanAdapter, shown in a RecyclerView inside a bare Robolectric activity,
 * hands a clicked plan to its presenter and fills each row's price view. A fake presenter records
 * every plan it is given. The main looper is idled after setContentView so that the rows are laid
 * out before getChildAt reads them.
 */
package com.dordavio.blueprint.subscription.views

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.apiclient.models.access.CustomerSubscription
import com.dordavio.blueprint.subscription.activities.selection.presenter.SubscriptionPlanSelectionPresenter
import kotlinx.android.synthetic.main.subscription_badge.view.price
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionPlanAdapterTest {

    @Test
    fun clickedPlanReachesThePresenterAndEachPlanShowsItsPrice() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val plans = listOf(
            CustomerSubscription("Basic", null, "$4.99/month"),
            CustomerSubscription("Plus", " Plus plan $9.99/month ", "$9.99/month"),
            CustomerSubscription("Pro", "Soon", "$19.99/month", futureFeature = true)
        )
        val selected = mutableListOf<CustomerSubscription>()
        val presenter = object : SubscriptionPlanSelectionPresenter {
            override fun setPlanSelected(plan: CustomerSubscription) { selected += plan }
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = SubscriptionPlanAdapter(activity, presenter, plans)
        }
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()

        // getChildAt(2) is the row of the third, future-feature plan, so selected must hold
        // plans[2] exactly once.
        list.getChildAt(2).performClick()
        assertEquals(listOf(plans[2]), selected)
        // A plan with a null description shows its price alone.
        assertEquals("$4.99/month", list.getChildAt(0).price.text.toString())
        // The padded description is expected trimmed, on a line above the price.
        assertEquals("Plus plan\n$9.99/month", list.getChildAt(1).price.text.toString())
        assertEquals(activity.getString(R.string.subscription_future_feature_plan_title), list.getChildAt(2).price.text.toString())
    }
}
