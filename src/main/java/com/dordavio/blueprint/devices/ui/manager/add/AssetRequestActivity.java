package com.dordavio.blueprint.devices.ui.manager.add;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that requests a device (the "deviceItem" extra, a DeviceItem); its title is its
 * manifest label.
 */
public class AssetRequestActivity extends AppCompatActivity {
}
