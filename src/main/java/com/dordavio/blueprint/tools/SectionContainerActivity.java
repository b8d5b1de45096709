/*
 * Reads an optional nested bundle from the starting intent and uses its title string as the screen
 * title.
 */
package com.dordavio.blueprint.tools;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen for one section; it takes the title from the "extras" bundle (which also carries the
 * section's "url").
 */
public class SectionContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getBundleExtra("extras");
        // Without the bundle the activity keeps its default title. A bundle that has no title sets
        // a null title.
        if (extras != null) {
            setTitle(extras.getString("title"));
        }
    }
}
