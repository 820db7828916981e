/*
 * A container of MenuItem children with optional per-index icons, which attaches itself to the
 * given parent on construction. When the container does not handle FIRE, it toggles the checked
 * state of the active item, whatever the select mode. getCheckedIndexes then collects the checked
 * items. Both methods cast every child to MenuItem, so children of any other type make them fail.
 */
package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.zaldaria.ui.Container;
import com.zaldaria.ui.Theme;

public final class MenuList extends Container {
    private int selectMode;
    /**
     * Shared with the items: MenuItem reads icons[index], so the array must cover every index
     * other than -1.
     */
    public Image[] icons;
    
    public MenuList(final Container parent, final Image[] icons) {
        this.icons = icons;
        this.selectMode = 0;
        this.setBgColor(0x2b3b58);
        this.setParent(parent);
        parent.addChild(this);
    }
    
    // Indices of the checked items, or null when none is checked
    public final int[] getCheckedIndexes() {
        int[] indexArray = null;
        for (int index = 0; index < this.getChildCount(); ++index) {
            final MenuItem item = (MenuItem)this.getChild(index);
            if (item.isChecked()) {
                // The array grows by one for each checked item, so checked items 1 and 3 yield
                // [1], then [1, 3].
                if (indexArray == null) {
                    indexArray = new int[1];
                    indexArray[0] = index;
                } else {
                    final int[] newArray = new int[indexArray.length + 1];
                    System.arraycopy(indexArray, 0, newArray, 0, indexArray.length);
                    indexArray = newArray;
                    indexArray[indexArray.length - 1] = index;
                }
            }
        }
        return indexArray;
    }
    
    protected final int[] computePreferredSize(final Theme theme, final int widthHint, final int heightHint) {
        // Two pixels narrower than the width hint; the height hint is kept.
        return new int[] { widthHint - 2, heightHint };
    }
    
    public final boolean handleKey(final int keyCode) {
        boolean handled = super.handleKey(keyCode);
        // FIRE is consumed here even when no item is active.
        if (!handled && keyCode == Canvas.FIRE) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                final MenuItem item = (MenuItem)this.getChild(i);
                if (item.isActive()) {
                    item.setChecked(!item.isChecked());
                }
            }
            handled = true;
        }
        return handled;
    }
    
    // 0: single choice, 1: multiple choice (items show check boxes)
    public final int getSelectMode() {
        return this.selectMode;
    }
    
    public final void setSelectMode(final int mode) {
        this.selectMode = mode;
    }
}
