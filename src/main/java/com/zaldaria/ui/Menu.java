/*
 * Keeps a list of InputListener items and paints them as a numbered popup that rises above its
 * origin. It supports a scrolling window of rows, nested submenus and digit-key shortcuts. Items
 * are added through the add or insert methods. A submenu's ownerItem points back to its wrapper
 * item, and closing the submenu goes through that wrapper to clear the parent's submenuOpen. While
 * submenuOpen is true, handleKey forwards every key to the selected submenu. paintContent rewrites
 * visibleEnd to the last row that fit, so window scrolling in handleKey depends on the most recent
 * paint. Chosen items are reported to the Form2 listener through itemSelected.
 */
package com.zaldaria.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Menu extends Component {
    private int paddingX = 0;
    private int paddingY = 0;
    /**
     * Receives itemSelected for items chosen by FIRE or a digit key; when null, choosing an item
     * only closes the menu.
     */
    private Form2 listener = null;
    private Vector items = new Vector();
    private int selectedIndex = 0;
    /**
     * Inclusive index of the last row shown; the add methods set it to the last item and each
     * paint overwrites it with the last row that fit.
     */
    private int visibleEnd = 0;
    /**
     * Inclusive index of the first row drawn, moved one row at a time by UP and DOWN or reset when
     * selection wraps.
     */
    private int visibleStart = 0;
    /**
     * Wrapper item in the parent menu when this menu is a submenu, null for a top-level menu;
     * closing uses it to reach the parent.
     */
    private InputListener ownerItem = null;
    /**
     * Set by selectItem when the chosen item has a submenu; while true, keys go to that submenu
     * instead of this menu.
     */
    private boolean submenuOpen = false;
    private String title;
    private String subtitle;
    private String path;
    /**
     * Pixel gap above the first row and below the last; computeSize counts it twice in the height.
     */
    private int topOffset = 8;

    public Menu(Form2 listener, String title, String subtitle) {
        this.listener = listener;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Title and subtitle stay null with this constructor.
     */
    public Menu(Form2 listener) {
        this.listener = listener;
    }

    public final InputListener addTextItem(String title, String subtitle) {
        InputListener item = new InputListener(this, title, subtitle);
        this.items.addElement(item);
        this.visibleEnd = this.items.size() - 1;
        return item;
    }

    public final void addItem(InputListener item) {
        this.items.addElement(item);
        this.visibleEnd = this.items.size() - 1;
    }

    /**
     * Setting ownerItem lets the submenu clear this menu's submenuOpen when the submenu closes
     * itself.
     */
    public final void addSubmenuItem(Menu submenu, String title, String subtitle) {
        InputListener wrapper = new InputListener(this, submenu, title, subtitle);
        wrapper.setHasSubmenu(true);
        this.items.addElement(wrapper);
        this.visibleEnd = this.items.size() - 1;
        submenu.ownerItem = wrapper;
    }

    protected final int[] computePreferredSize(Theme theme, int width, int height) {
        // Capping the height at a third of the available height makes long menus show a scrolling
        // window instead of every row.
        return computeSize(theme, height / 3);
    }

    // Width fits the widest item; height grows per item until maxHeight is exceeded.
    private int[] computeSize(Theme theme, int maxHeight) {
        // The minimum width is six glyph widths plus 5, widened to the widest item text plus half
        // a row height.
        int width = theme.menuFont.stringWidth("张") * 6 + 5;
        int height = 2 * this.topOffset;

        for (int i = 0; i < this.items.size(); ++i) {
            InputListener item = (InputListener)this.items.elementAt(i);
            int itemWidth = item.getTextWidth() + theme.menuFont.getHeight() / 2;
            if (itemWidth > width) {
                width = itemWidth;
            }

            height += theme.menuFont.getHeight() + 3;
            // Example with topOffset 8, font height 12 and maxHeight 60: height goes 16, 31, 46,
            // 61, then the loop stops. The result can therefore exceed maxHeight by up to one row.
            if (height > maxHeight) {
                break;
            }
        }

        return new int[] { width, height };
    }

    // Draws the menu upward from the origin, followed by any open submenu and scroll arrows.
    protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean hl) {
        g.setColor(0, 0, 0);
        Font oldFont = g.getFont();
        g.setFont(theme.menuFont);
        g.setColor(0x294a88);
        // The panel spans y from -(height+1) to -1, so the menu is drawn entirely above its
        // origin.
        g.fillRect(0, -(height + 1), width, height);
        g.setColor(0x508cd6);
        g.drawRect(0, -(height + 1), width - 1, height);
        int y = this.topOffset;
        int index = 0;
        Menu selectedSubmenu = null;

        for(int i = this.visibleStart; i <= this.items.size() - 1; ++i) {
           InputListener item = (InputListener)this.items.elementAt(i);
           // Row top, measured down from the panel's top edge: -height + topOffset + (rows drawn
           // so far) × (font height + 3).
           int itemY = -height + this.topOffset + index * (theme.menuFont.getHeight() + 3);
           ++index;
           y += theme.menuFont.getHeight() + 3;
           if (i == this.selectedIndex) {
              g.setColor(0x508cd6);
              g.fillRect(3, itemY, width - 6, AppManager.getInstance().getTheme().menuFont.getHeight());
              if (!item.isEnabled()) {
                 g.setColor(0xb4b4b4);
              } else {
                 g.setColor(0xffffff);
              }
           } else {
              if (!item.isEnabled()) {
                 g.setColor(0xb4b4b4);
              } else {
                 g.setColor(0xffffff);
              }
           }

           // Labels are numbered from 1 by absolute index, which matches the digit-key mapping in
           // handleKey.
           g.drawString((new StringBuffer()).append(i + 1).append(".").append(item.getTitle()).toString(), 3, itemY, 0);
            Font font = theme.menuFont;
            int fontHeight = font.getHeight();
            if (item.hasSubmenu()) {
                int imgX = width - fontHeight / 2;
                int imgY = itemY + (fontHeight / 2) / 2;
                g.drawImage(theme.submenuIcon, imgX, imgY, Graphics.TOP | Graphics.LEFT);
                if (item.getSubmenu().isVisible()) {
                    selectedSubmenu = item.getSubmenu();
                    // The open submenu's origin is placed two thirds of its preferred height below
                    // the arrow icon, then clamped to 0 so it never sits below this menu's origin.
                    // Its x is two thirds of this menu's width.
                    int subY = imgY + (selectedSubmenu.getPreferredSize(theme, AppManager.getInstance().getWidth(), 
                        AppManager.getInstance().getHeight())[1] << 1) / 3;
                    if (subY > 0) {
                        subY = 0;
                    }

                    item.getSubmenu().setPosX((width << 1) / 3);
                    item.getSubmenu().setPosY(subY);
                }
            }

           this.visibleEnd = i;
           // Example with height 61, topOffset 8 and rows of 15: y reaches 23, 38 and 53, and 53 +
           // 8 ≥ 61 stops after the third row. visibleEnd then ends up as visibleStart + 2.
           if (y + this.topOffset >= height) {
              break;
           }
        }

        // The submenu is painted after all rows so that it overlaps them.
        if (selectedSubmenu != null && selectedSubmenu.isVisible()) {
           int[] size = selectedSubmenu.getPreferredSize(theme, AppManager.getInstance().getWidth(), AppManager.getInstance().getHeight());
           selectedSubmenu.paint(g, theme, size[0], size[1], true);
        }

        // An up arrow (the image rotated 180°) marks rows hidden above the window.
        if (this.visibleStart > 0) {
           g.drawRegion(theme.scrollArrow, 0, 0, theme.scrollArrow.getWidth(), theme.scrollArrow.getHeight(), Sprite.TRANS_ROT180, width / 2 - theme.scrollArrow.getWidth() / 2, -(height - 1), Graphics.TOP | Graphics.LEFT);
        }

        // A down arrow at the bottom marks rows hidden below the window.
        if (this.visibleEnd < this.items.size() - 1) {
           g.drawRegion(theme.scrollArrow, 0, 0, theme.scrollArrow.getWidth(), theme.scrollArrow.getHeight(), Sprite.TRANS_NONE, width / 2 - theme.scrollArrow.getWidth() / 2, -this.topOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(oldFont);
    }

    // Forwards keys to the open submenu; otherwise handles navigation, selection and number shortcuts.
    public final boolean handleKey(int keyCode) {
        InputListener item;
        // Forwarding relies on submenuOpen being true only while the selected item has a submenu;
        // otherwise this throws.
        if (this.submenuOpen) {
           if ((item = (InputListener)this.items.elementAt(this.selectedIndex)).hasSubmenu()) {
              item.getSubmenu().handleKey(keyCode);
              return true;
           }

           throw new IllegalStateException("Error state when do with menu!");
        } else {
           int index;
           switch(keyCode) {
           case Canvas.UP:
              this.deselectItem(this.selectedIndex);
              // At the top of the window with rows hidden above, the window and the selection
              // shift up together. Otherwise only the selection moves, or it wraps to the last
              // item.
              if (this.selectedIndex == this.visibleStart && this.visibleStart > 0) {
                 --this.visibleStart;
                 --this.visibleEnd;
                 --this.selectedIndex;
              } else if (this.selectedIndex > 0) {
                 --this.selectedIndex;
              } else {
                 this.selectedIndex = this.items.size() - 1;
                 // On wrap, the window keeps its size and ends at the last item. For example, 10
                 // items with a window of 0..2 give visibleStart = 10 - 3 = 7.
                 this.visibleStart = this.items.size() - (this.visibleEnd - this.visibleStart + 1);
              }
              break;
           case Canvas.LEFT:
              this.deselectItem(this.selectedIndex);
              // LEFT closes this menu. A submenu hands key control back to its parent; a top-level
              // menu clears the status bar's open flag.
              this.setVisible(false);
              if (this.ownerItem != null) {
                 this.ownerItem.getParentMenu().submenuOpen = false;
              } else {
                 AppManager.getInstance().getRootCanvas().getStatusBar().setMenuOpen(false);
              }
              break;
           case Canvas.RIGHT:
              this.selectItem(this.selectedIndex);
              break;
           case Canvas.DOWN:
              this.deselectItem(this.selectedIndex);
              // Mirrors UP: the window scrolls down when the selection sits on its last row, and
              // past the last item the selection wraps to 0 with the window reset to the top.
              if (this.selectedIndex == this.visibleEnd && this.visibleEnd < this.items.size() - 1) {
                 ++this.visibleEnd;
                 ++this.visibleStart;
                 ++this.selectedIndex;
              } else if (this.selectedIndex < this.items.size() - 1) {
                 ++this.selectedIndex;
              } else {
                 this.selectedIndex = 0;
                 this.visibleStart = 0;
              }
              break;
           case Canvas.FIRE:
              this.selectItem(this.selectedIndex);
              // selectItem sets submenuOpen only when the item has a submenu. In that case this
              // menu stays visible to show it; otherwise the listener is notified and the menu
              // closes.
              if (this.submenuOpen) {
                 AppManager.getInstance().getRootCanvas().getStatusBar().setMenuOpen(true);
                 this.setVisible(true);
              } else {
                 item = (InputListener)this.items.elementAt(this.selectedIndex);
                 if (this.listener != null) {
                    this.listener.itemSelected(item);
                 }

                 this.setVisible(false);
                 if (this.ownerItem != null) {
                    this.ownerItem.getParentMenu().submenuOpen = false;
                 }
              }
           }

           // KEY_NUM1 maps to index 0 through KEY_NUM9 to index 8. KEY_NUM0 gives -1 and is
           // ignored, as are digits beyond the item count. The game-action constants in the switch
           // above do not overlap this range.
           if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && (index = keyCode - Canvas.KEY_NUM1) < this.items.size() && index >= 0) {
              this.selectedIndex = index;
              this.selectItem(this.selectedIndex);
              if (this.submenuOpen) {
                 AppManager.getInstance().getRootCanvas().getStatusBar().setMenuOpen(true);
                 this.setVisible(true);
                 return true;
              }

              InputListener selectedItem = (InputListener)this.items.elementAt(index);
              if (this.listener != null) {
                 this.listener.itemSelected(selectedItem);
              }
           }

           // Any digit that did not open a submenu closes this menu, including digits that matched
           // no item.
           if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
              this.setVisible(false);
              if (this.ownerItem != null) {
                 this.ownerItem.getParentMenu().submenuOpen = false;
              }
           }

           return true;
        }
    }

    /**
     * Only the submenu of the given index is hidden; items without a submenu are left alone.
     */
    private void deselectItem(int index) {
        for(int i = 0; i < this.items.size(); ++i) {
           InputListener item = (InputListener)this.items.elementAt(i);
           if (i == index && item.hasSubmenu()) {
              item.getSubmenu().setVisible(false);
           }
        }
    }

    /**
     * Opens only the target item's submenu and hides every other submenu, so at most one submenu
     * is visible at a time.
     */
    private void selectItem(int index) {
        for(int i = 0; i < this.items.size(); ++i) {
           InputListener item = (InputListener)this.items.elementAt(i);
           if (i == index && item.hasSubmenu()) {
              item.getSubmenu().setVisible(true);
              this.submenuOpen = true;
           } else if (item.hasSubmenu()) {
              item.getSubmenu().setVisible(false);
           }
        }

    }

    public final int getHeight() {
        // This measures against the full screen height, not the one-third cap of
        // computePreferredSize, so it can be taller than the painted menu.
        return this.computeSize(AppManager.getInstance().getTheme(), AppManager.getInstance().getHeight())[1];
    }

    public final int getWidth() {
        return this.computeSize(AppManager.getInstance().getTheme(), AppManager.getInstance().getHeight())[0];
    }

    public final InputListener getItem(int index) {
        // Returns null for indices outside 0..size-1.
        return index >= 0 && index < this.items.size() ? (InputListener)this.items.elementAt(index) : null;
    }

    public final void insertItem(InputListener item, int index) {
        // Out-of-range indices are ignored. visibleEnd is not changed here; the next paint
        // recomputes it.
        if (index >= 0 && index <= this.items.size()) {
           this.items.insertElementAt(item, index);
        }
    }

    public final void insertSubmenu(Menu submenu, int index) {
        if (index >= 0 && index <= this.items.size()) {
           // The wrapper takes the submenu's own title and subtitle.
           InputListener item = new InputListener(this, submenu, submenu.title, submenu.subtitle);
           submenu.ownerItem = item;
           this.items.insertElementAt(item, index);
        }
    }

    public final int getSelectedIndex() {
       return this.selectedIndex;
    }

    public final String getTitle() {
       return this.title;
    }

    public final void setTitle(String title) {
       this.title = title;
    }

    public final String getSubtitle() {
       return this.subtitle;
    }

    public final String getPath() {
       return this.path;
    }

    public final void setPath(String path) {
       this.path = path;
    }

    public final void setSubtitle(String subtitle) {
       this.subtitle = subtitle;
    }

    public final int getItemCount() {
       return this.items.size();
    }

    public final void setSubmenuOpen(boolean open) {
       this.submenuOpen = open;
    }
}
