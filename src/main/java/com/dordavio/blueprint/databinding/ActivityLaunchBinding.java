/*
 * Finds the launch screen's footer, progress bar and version text by id under a given root view,
 * once, and holds them in final fields for the screen's code.
 */
package com.dordavio.blueprint.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavio.blueprint.R;

/** Binding for layout activity_launch, as the data binding generator writes it. */
public class ActivityLaunchBinding {

    public final View root;
    public final TextView footer;
    public final ProgressBar progress;
    public final TextView displayVersion;

    private ActivityLaunchBinding(View root) {
        this.root = root;
        // A view id missing from the layout leaves its field null.
        footer = root.findViewById(R.id.footer);
        progress = root.findViewById(R.id.progress);
        displayVersion = root.findViewById(R.id.display_version);
    }

    /**
     * Makes a new binding on every call and inflates nothing, so the root must already hold the
     * launch layout.
     */
    public static ActivityLaunchBinding bind(View root) {
        return new ActivityLaunchBinding(root);
    }
}
