package com.dordavio.blueprint.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The log settings screen. */
public class LogSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log Settings");
    }
}
