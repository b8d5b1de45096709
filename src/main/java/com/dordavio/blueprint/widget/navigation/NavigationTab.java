/*
 * A process-wide static holder of one tab index. 0 is both its starting value and the value it is
 * reset to.
 */
package com.dordavio.blueprint.widget.navigation;

/** The home screen's selected tab, kept across screens. */
public class NavigationTab {

    private static int selected;

    public static int getSelected() {
        return selected;
    }

    public static void setSelected(int tab) {
        selected = tab;
    }

    /** Forgets the selection, so the next home screen opens on its first tab. */
    public static void invalidate() {
        selected = 0;
    }
}
