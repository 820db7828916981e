/*
 * Callback through which GridView reports the 0-based index of the selected item when FIRE is
 * pressed.
 */
package com.zaldaria.ui.widget;

public interface SelectionListener {
    void onSelect(int index);
}
