package com.dordavio.blueprint.subscription.activities.selection.view;

import androidx.appcompat.app.AppCompatActivity;

/** The subscription plan selection screen; its title is its manifest label. */
public class SubscriptionPlanSelectionActivity extends AppCompatActivity {
}
