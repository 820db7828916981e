/*
 * One row of a MenuList. It draws its label, an optional hint prefixed with "--", an optional icon
 * looked up by index in the list's icons array, and a check box in multiple-choice mode. The row
 * sets its own width and height while painting. The active row gets a highlight across the list's
 * width and wraps its hint onto several lines. Inactive rows are one font line high and are
 * rendered once into an off-screen image, reused until the row leaves the viewport.
 */
package com.zaldaria.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.Theme;

public final class MenuItem extends Component {
    private String label;
    private String hint;
    /**
     * Index into menu.icons; -1 means no icon.
     */
    private int index;
    private MenuList menu;
    private boolean checked;
    /**
     * Image of the inactive row; it is dropped when the row leaves the viewport, so it is rebuilt
     * on its next visit.
     */
    private Image cachedImage;
    
    public MenuItem(final MenuList menu, final String label, final String hint, final int index) {
        this.menu = menu;
        this.label = label;
        this.hint = hint;
        this.index = index;
        this.checked = false;
        this.focusable = true;
    }
    
    protected final void paintContent(final Graphics g, final Theme theme, final int clipx, final int clipy, final boolean focused) {
        // The width comes from the clipx argument.
        final int width = clipx;
        this.setWidth(width);
        int offsetX = 0;
        Vector hintBlocks = null;
        if (this.isActive()) {
            g.setColor(0x5680ce);
            if (this.hint != null) {
                // wrapText returns the hint as a Vector of line strings, the first starting after
                // the label. The row is one font line per string: three strings at 16 px give 48.
                hintBlocks = NetworkFactory.wrapText(new StringBuffer().append("--").append(this.hint).toString(), g.getFont(), offsetX + g.getFont().stringWidth(this.label), g.getFont().getHeight(), width, g.getFont().getHeight());
                this.setHeight(g.getFont().getHeight() * hintBlocks.size());
                // The highlight is shifted left by the list's offset X and is as wide as the list.
                g.fillRect(-this.menu.getOffsetX(), 0, this.menu.getWidth(), this.getHeight());
                g.setColor(theme.accentColor);
            } else {
                this.setHeight(g.getFont().getHeight());
                g.fillRect(-this.menu.getOffsetX(), 0, this.menu.getWidth(), this.getHeight());
            }
        } else {
            g.setColor(0x2b3b58);
            this.setHeight(g.getFont().getHeight());
        }
        // Multiple-choice mode draws a 14 px box, with the check image inside when checked, and
        // shifts everything after it 21 px right.
        if (this.menu.getSelectMode() == 1) {
            g.setColor(theme.borderColor);
            g.drawRect(0, 0, 14, 14);
            g.drawRect(1, 1, 12, 12);
            if (this.checked) {
                g.drawImage(Theme.getCheckImage(14), 2, 1, 0);
            }
            offsetX += 21;
        }
        if (this.index != -1 && this.menu.icons[this.index] != null) {
            g.drawImage(this.menu.icons[this.index], offsetX, 0, 0);
            offsetX += this.menu.icons[this.index].getWidth();
        }
        g.setColor(0xffffff);
        if (this.isInViewport()) {
            if (!this.isActive()) {
                if (this.cachedImage == null) {
                    // Built at the row's current size, with label and hint drawn from the image's
                    // own origin; the image is then placed at offsetX.
                    this.cachedImage = Image.createImage(this.getWidth(), this.getHeight());
                    final Graphics offGraphics = this.cachedImage.getGraphics();
                    if (this.menu.getBgColor() != 0xff000000) {
                        offGraphics.setColor(0x2b3b58);
                        offGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    }
                    offGraphics.setColor(0x2b3b58);
                    offGraphics.setFont(this.getFont());
                    offGraphics.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 5, 5);
                    offGraphics.setColor(0xffffff);
                    offGraphics.drawString(this.label, 0, 0, 0);
                    if (this.hint != null) {
                        offGraphics.setColor(0xffffff);
                        offGraphics.drawString(new StringBuffer().append("--").append(this.hint).toString(), g.getFont().stringWidth(this.label), 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.drawImage(this.cachedImage, offsetX, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // The first hint line follows the label on the same line, and each later line
                // starts at the left edge one font line lower. hintBlocks is always set here,
                // because this branch runs only for the active row.
                g.drawString(this.label, offsetX, 0, 0);
                if (this.hint != null) {
                    offsetX += g.getFont().stringWidth(this.label);
                    for (int i = 0; i < hintBlocks.size(); ++i) {
                        final String text = (String)hintBlocks.elementAt(i);
                        if (i == 0) {
                            g.drawString(text, offsetX, 0, 0);
                        } else {
                            g.drawString(text, 0, i * g.getFont().getHeight(), 0);
                        }
                    }
                }
            }
        } else {
            // Dropping the cache off screen makes the next visible paint rebuild it.
            this.cachedImage = null;
        }
    }
    
    public final boolean handleKey(final int keyCode) {
        // Never consumes a key.
        return false;
    }
    
    public final String getTitle() {
        return this.label;
    }
    
    public final boolean isChecked() {
        return this.checked;
    }
    
    public final void setChecked(final boolean checked) {
        this.checked = checked;
    }
}
