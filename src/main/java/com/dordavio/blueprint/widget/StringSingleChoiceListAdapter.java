/*
 * Adapts a list of strings to the platform's single-choice row layout, one row per string, with
 * the list itself as the backing data.
 */
package com.dordavio.blueprint.widget;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/** A single-choice list of strings for a dialog. */
public class StringSingleChoiceListAdapter extends ArrayAdapter<String> {

    public StringSingleChoiceListAdapter(Activity activity, List<String> items) {
        super(activity, android.R.layout.simple_list_item_single_choice, items);
    }
}
