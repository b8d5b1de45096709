package com.dordavio.blueprint.setup.device.energybridge;

import androidx.appcompat.app.AppCompatActivity;

/** The energy bridge setup screen; its title is its manifest label. */
public class EbSetupActivity extends AppCompatActivity {
}
