package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Image;

import com.zaldaria.ui.Component;
import com.zaldaria.ui.Container;
import com.zaldaria.ui.Theme;

public final class MenuList extends Container {
    private int selectedIndex;
    public Image[] icons;
    
    public MenuList(final Container parent, final Image[] icons) {
        this.icons = null;
        this.icons = icons;
        this.selectedIndex = 0;
        this.setBgColor(2833240);
        this.setParent(parent);
        parent.addChild((Component)this);
    }
    
    // Indices of the checked items, or null when none is checked
    public final int[] focusPrev() {
        int[] indexArray = null;
        for (int index = 0; index < this.getChildCount(); ++index) {
            final MenuItem item = (MenuItem)this.getChild(index);
            if (item.isChecked()) {
                if (indexArray == null) {
                    indexArray = new int[1];
                    indexArray[0] = index;
                } else {
                    final int[] newArray = indexArray;
                    final int length = newArray.length + 1;
                    int[] tempArray = newArray;
                    if (newArray.length < length) {
                        tempArray = new int[length];
                        System.arraycopy(newArray, 0, tempArray, 0, newArray.length);
                    }
                    indexArray = tempArray;
                    indexArray[indexArray.length - 1] = index;
                }
            }
        }
        return indexArray;
    }
    
    protected final int[] computePreferredSize(final Theme l, final int widthHint, final int heightHint) {
        return new int[] { widthHint - 2, heightHint };
    }
    
    public final boolean handleKey(final int keyCode) {
        boolean handled = super.handleKey(keyCode);
        if (!handled && keyCode == 8) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                final MenuItem item;
                if ((item = (MenuItem)this.getChild(i)).isActive()) {
                    item.setChecked(!item.isChecked());
                }
            }
            handled = true;
        }
        return handled;
    }
    
    public final int focusNext() {
        return this.selectedIndex;
    }
    
    public final void moveFocus(final int index) {
        this.selectedIndex = index;
    }
}
