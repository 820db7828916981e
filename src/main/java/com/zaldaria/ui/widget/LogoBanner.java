/*
 * Draws a header bar. The bar image is spread across the width, a logo sits at the left and is
 * centred vertically, and an optional white caption follows the logo. The banner's height comes
 * from the bar image at construction.
 */
package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.zaldaria.ui.Banner;
import com.zaldaria.ui.Theme;

public final class LogoBanner extends Banner {
    private String[] paths = { "/logo.png", "/bartl.png" };
    /**
     * Only the first two slots are ever loaded.
     */
    private Image[] images = new Image[3];
    private String caption = null;
    
    public final void setCaption(final String text) {
        this.caption = text;
    }
    
    public LogoBanner() {
        try {
            this.images[0] = Image.createImage(this.paths[0]);
            this.images[1] = Image.createImage(this.paths[1]);
            // If either load fails, the error is only printed and the banner's height is left
            // unset.
            this.setHeight(this.images[1].getHeight());
        }
        catch (Throwable t) {
        	t.printStackTrace();
        }
    }
    
    protected final void paintContent(final Graphics g, final Theme theme, final int clipx, final int clipy, final boolean focused) {
        // An unset width or height falls back to the clipx or clipy passed in.
        if (this.getWidth() == 0) {
            this.setWidth(clipx);
        }
        if (this.getHeight() == 0) {
            this.setHeight(clipy);
        }
        // When the bar image is narrower than the banner, it is right-aligned and its first pixel
        // column is repeated into every column to its left. A 240 px banner with a 100 px image
        // draws it at x = 140 and fills columns 0 to 139 one by one.
        if (this.images[1].getWidth() >= this.getWidth()) {
            g.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.images[1], this.getWidth() - this.images[1].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            int rightWidth = this.getWidth() - this.images[1].getWidth();
            for (int i = 0; i < rightWidth; ++i) {
                g.drawRegion(this.images[1], 0, 0, 1, this.images[1].getHeight(), Sprite.TRANS_NONE, i, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(this.images[0], 2, (this.getHeight() - this.images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (this.caption != null) {
            g.setColor(0xffffff);
            // The caption starts 5 px after the logo's right edge.
            g.drawString(this.caption, 2 + this.images[0].getWidth() + 5, (this.getHeight() - theme.font.getHeight()) / 2, 0);
        }
    }
}
