/*
 * Pairs each content kind with the int a SectionContainerActivity receives. For example,
 * WEBVIEW_CONTENT maps to 1.
 */
package com.dordavio.blueprint.domain;

/** The kinds of content a SectionContainerActivity shows, passed to it by internalValue. */
public enum Section {
    WEBVIEW_CONTENT(1);

    public final int internalValue;

    Section(int internalValue) {
        this.internalValue = internalValue;
    }
}
