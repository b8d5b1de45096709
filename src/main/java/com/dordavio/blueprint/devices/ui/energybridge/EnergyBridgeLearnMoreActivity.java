package com.dordavio.blueprint.devices.ui.energybridge;

import androidx.appcompat.app.AppCompatActivity;

/** The energy bridge's learn-more screen; its title is its manifest label. */
public class EnergyBridgeLearnMoreActivity extends AppCompatActivity {
}
