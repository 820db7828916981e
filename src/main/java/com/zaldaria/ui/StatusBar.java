/*
 * Draws a bar with a tiled background, labels for a left and a right soft-key menu, and a centred
 * clock. When a menu is open, the bar paints that menu above itself. handleKey routes the select
 * and back keys from KeyCodes: they open, close or confirm these menus, and a menu with no items
 * triggers the current form's onCommand directly. menuOpen records whether a menu is showing. Menu
 * also updates it through setMenuOpen. barHeight is static and only grows, to fit the background
 * image or the theme font.
 */
package com.zaldaria.ui;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.zaldaria.MainMenuScreen;

/**
 * StatusBar serves as the header/footer component, showing a clock and handling menu display.
 */
public final class StatusBar extends Component {

    /** The height of the status bar */
    public static int barHeight = 25;

    /**
     * leftMenu opens with the select key and rightMenu with the back key.
     */
    private Menu leftMenu = null;
    private Menu rightMenu = null;
    private Menu hiddenMenu = null;

    /** Whether the menu is currently displayed */
    private boolean menuOpen = false;
    
    private StringBuffer buffer = new StringBuffer();

    private Image menuBarImage = null;

    /**
     * Initializes the StatusBar and loads the background image if available.
     */
    public StatusBar() {
        try {
            // A failed load leaves menuBarImage null and the bar falls back to a plain colour. A
            // taller image raises the static barHeight shared by every instance.
            menuBarImage = Image.createImage("/menubar.png");
            if (menuBarImage.getHeight() > barHeight) {
                barHeight = menuBarImage.getHeight();
            }
        } catch (Throwable t) {
            // No image found or failed to load
        }
    }

    /**
     * Computes the preferred size of the status bar.
     */
    protected final int[] computePreferredSize(Theme theme, int w, int h) {
        // The width and height arguments are ignored; the bar always spans the full screen width.
        return new int[] { AppManager.getInstance().getWidth(), barHeight };
    }

    /**
     * Paints the contents of the status bar, including the clock and menu.
     */
    protected final void paintContent(Graphics g, Theme theme, int x, int y, boolean hl) {
        int clockWidth;
        // Vertical offset that centres text using the font set on the graphics before menuFont is
        // applied.
        int offsetY = getHeight() / 2 - g.getFont().getHeight() / 2;
        Font oldFont = g.getFont();
        int oldColor = g.getColor();

        // Draw background
        g.setColor(theme.barColor);
        g.fillRect(0, 0, AppManager.getInstance().getWidth(), getHeight());
        if (menuBarImage != null) {
            // Repeats the image's first one-pixel column at every x, stretching it across the
            // screen width.
            for (int i = 0; i < AppManager.getInstance().getWidth(); i++) {
                g.drawRegion(menuBarImage, 0, 0, 1, menuBarImage.getHeight(), Sprite.TRANS_NONE, i, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Prepare clock string
        Calendar calendar = Calendar.getInstance();
        // The hour is not padded but minutes are, so 9:07 becomes "9:" + "0" + "7" = "9:07", while
        // 14:30 becomes "14:30".
        String clockText = new StringBuffer().append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").toString();
        if (calendar.get(Calendar.MINUTE) <= 9) {
            clockText = new StringBuffer().append(clockText).append("0").append(calendar.get(Calendar.MINUTE)).toString();
        } else {
            clockText = new StringBuffer().append(clockText).append(calendar.get(Calendar.MINUTE)).toString();
        }

        // Set font for menu and clock
        g.setFont(theme.menuFont);
        g.setColor(0xffffff);

        // Draw left or right menu depending on visibility
        if (leftMenu != null && leftMenu.isVisible() && leftMenu.getItemCount() > 0) {
            // With the left menu open, the left label sits at the menu's x and the right label is
            // right-aligned 2 px from the edge. The menu itself is painted above the bar.
            int[] menuSize = leftMenu.getPreferredSize(theme, AppManager.getInstance().getWidth(), AppManager.getInstance().getHeight());
            g.drawString("\u9009\u62e9", leftMenu.getPosX() + 2, offsetY, 0);
            leftMenu.paint(g, theme, menuSize[0], menuSize[1], hl);
            g.setColor(0xffffff);
            g.drawString("\u53d6\u6d88", AppManager.getInstance().getWidth() - g.getFont().stringWidth("\u53d6\u6d88") - 2, offsetY, 0);
        } else if (rightMenu != null && rightMenu.isVisible() && rightMenu.getItemCount() > 0) {
            int[] menuSize = rightMenu.getPreferredSize(theme, AppManager.getInstance().getWidth(), AppManager.getInstance().getHeight());
            g.drawString("\u53d6\u6d88", AppManager.getInstance().getWidth() - g.getFont().stringWidth("\u53d6\u6d88") - 2, offsetY, 0);

            // On MainMenuScreen the right menu is centred on screen. Subtracting the bar's posY
            // converts to bar-local coordinates, and adding the menu height is needed because Menu
            // draws upward from its origin.
            if (AppManager.getInstance().getCurrentForm() != null && AppManager.getInstance().getCurrentForm() instanceof MainMenuScreen) {
                rightMenu.setPosX((AppManager.getInstance().getWidth() - rightMenu.getWidth()) / 2);
                rightMenu.setPosY((AppManager.getInstance().getHeight() - rightMenu.getHeight()) / 2 - getPosY() + rightMenu.getHeight());
            }

            rightMenu.paint(g, theme, menuSize[0], menuSize[1], hl);

            g.setColor(0xffffff);
            if (leftMenu != null) {
                g.drawString("\u9009\u62e9", leftMenu.getPosX() + 2, offsetY, 0);
            }
        } else {
            if (leftMenu != null) {
                g.drawString(leftMenu.getTitle(), leftMenu.getPosX() + 2, offsetY, 0);
            }
            if (rightMenu != null) {
                String rightTitle = rightMenu.getTitle();
                g.drawString(rightTitle, AppManager.getInstance().getWidth() - g.getFont().stringWidth(rightMenu.getTitle()) - 2, offsetY, 0);
            }
        }

        // Draw the clock
        clockWidth = g.getFont().stringWidth(clockText) / 2;
        // The clock is centred on half of the width passed in as x.
        g.drawString(clockText, x / 2 - clockWidth, offsetY, Graphics.TOP | Graphics.LEFT);

        // Restore original font and color
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Handles key input for the status bar menus.
     */
    public final boolean handleKey(int keyCode) {
        // A menu with no items acts as a plain command for the current form, but only while no
        // menu is open.
        if (leftMenu != null && keyCode == KeyCodes.selectKey && leftMenu.getItemCount() == 0 && !menuOpen) {
            AppManager.getInstance().getCurrentForm().onCommand(leftMenu);
            if (leftMenu != null) leftMenu.setVisible(false);
            return true;
        }

        if (rightMenu != null && keyCode == KeyCodes.backKey && rightMenu.getItemCount() == 0 && !menuOpen) {
            AppManager.getInstance().getCurrentForm().onCommand(rightMenu);
            if (rightMenu != null) rightMenu.setVisible(false);
            return true;
        }

        // With the right menu open, the select key closes it and sends it FIRE, confirming its
        // highlighted item; this path does not return here. With nothing open, the select key
        // opens the left menu and hides the right one.
        if (leftMenu != null && keyCode == KeyCodes.selectKey && !leftMenu.isVisible()) {
            if (rightMenu != null && rightMenu.isVisible()) {
                rightMenu.setVisible(false);
                menuOpen = false;
                rightMenu.handleKey(Canvas.FIRE);
            } else if (!menuOpen) {
                leftMenu.setVisible(true);
                if (rightMenu != null) rightMenu.setVisible(false);
                menuOpen = true;
                return true;
            }
        } else if (rightMenu != null && keyCode == KeyCodes.backKey && !rightMenu.isVisible()) {
            // With the left menu open, the back key cancels it: it hides the menu and its selected
            // item's submenu and clears submenuOpen so the next open starts at the top level.
            if (leftMenu != null && leftMenu.isVisible()) {
                leftMenu.setVisible(false);
                if (leftMenu.getItem(leftMenu.getSelectedIndex()).getSubmenu() != null) {
                    leftMenu.getItem(leftMenu.getSelectedIndex()).getSubmenu().setVisible(false);
                }
                leftMenu.setSubmenuOpen(false);
                menuOpen = false;
                return true;
            } else if (!menuOpen) {
                rightMenu.setVisible(true);
                if (leftMenu != null) leftMenu.setVisible(false);

                if (AppManager.getInstance().getCurrentForm() != null && AppManager.getInstance().getCurrentForm() instanceof MainMenuScreen) {
                    rightMenu.setPosX((AppManager.getInstance().getWidth() - rightMenu.getWidth()) / 2);
                    rightMenu.setPosY((AppManager.getInstance().getHeight() - rightMenu.getHeight()) / 2 - getPosY() + rightMenu.getHeight());
                }
                menuOpen = true;
                return true;
            }
        }

        // While the left menu is open, the select key closes it and confirms the highlighted item.
        // Navigation keys are forwarded with the menu kept open.
        if (leftMenu != null && leftMenu.isVisible()) {
            if (keyCode == KeyCodes.selectKey && leftMenu.isVisible()) {
                leftMenu.setVisible(false);
                menuOpen = false;
                leftMenu.handleKey(Canvas.FIRE);
            } else if (!(keyCode == Canvas.FIRE || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || !leftMenu.isVisible()) {
                leftMenu.handleKey(keyCode);
            } else {
                // FIRE and digits hide the menu before forwarding, so Menu.handleKey can make it
                // visible again if the choice opens a submenu.
                leftMenu.setVisible(false);
                menuOpen = false;
                leftMenu.handleKey(keyCode);
            }
            return true;
        }

        if (rightMenu != null && rightMenu.isVisible()) {
            // Unlike the left menu, the back key here only closes the right menu without
            // confirming anything.
            if (keyCode == KeyCodes.backKey && rightMenu.isVisible()) {
                rightMenu.setVisible(false);
                menuOpen = false;
            } else if (!(keyCode == Canvas.FIRE || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || !rightMenu.isVisible()) {
                rightMenu.handleKey(keyCode);
            } else {
                rightMenu.setVisible(false);
                menuOpen = false;
                rightMenu.handleKey(keyCode);
            }
            return true;
        }
        // False means no menu consumed the key.
        return false;
    }

    /**
     * Sets the left menu and positions it to the far left.
     */
    public final void setLeftMenu(Menu menu) {
        // Passing null clears the slot without touching menuOpen. A new menu starts hidden at the
        // left edge.
        leftMenu = menu;
        if (leftMenu == null) return;
        menuOpen = false;
        leftMenu.setVisible(false);
        leftMenu.setPosX(0);
    }

    /**
     * Sets the right menu and positions it to the far right.
     */
    public final void setRightMenu(Menu menu) {
        rightMenu = menu;
        if (rightMenu == null) return;
        menuOpen = false;
        rightMenu.setVisible(false);
        // Right-aligned using Menu.getWidth, which measures against the full screen height.
        rightMenu.setPosX(AppManager.getInstance().getWidth() - menu.getWidth());
    }

    /**
     * Returns the status bar's height, adjusting if needed based on theme font.
     */
    public final int getHeight() {
        Theme theme = AppManager.getInstance().getTheme();
        // Raises the static barHeight to font height + 2 when the theme font is taller; it never
        // shrinks.
        if (barHeight < theme.font.getHeight() + 2) {
            barHeight = theme.font.getHeight() + 2;
        }
        return barHeight;
    }

    /**
     * Returns the width of the status bar (full screen width).
     */
    public final int getWidth() {
        return AppManager.getInstance().getWidth();
    }

    /**
     * Returns whether a menu is currently open.
     */
    public final boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Sets the menu open state.
     */
    public final void setMenuOpen(boolean open) {
        // Menu calls this to keep the flag in step: true when FIRE or a digit opens a submenu,
        // false when LEFT closes a top-level menu.
        menuOpen = open;
    }
}
