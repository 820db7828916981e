package com.zaldaria.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.zaldaria.LocalDataStore;

/**
 * KeySetupCanvas handles the key setup onboarding flow for the user.
 */
public final class KeySetupCanvas extends Canvas implements Runnable {

    /** Step descriptions used in different phases of the setup. */
    private String[] prompts = { "自定义按键", "     按\"*\"继续", "请按\"选择\"键", "请按\"返回\"键", "    按键设置成功！" };

    /** Introductory message shown before key setup. */
    private String introText = "欢迎使用“掌讯”。为了给友友们提供更周到的使用环境，需要对您的手机进行软件中键位的设定，请根据页面提示进行操作。";

    /** Hint message shown after the keys are set. */
    private String hintText = "如果您需要重新设定手机在软件中的键位，可通过主菜单中的按键设置进行更改。";

    /**
     * Cached widths of prompts, used to center each prompt horizontally.
     */
    private int[] promptWidths = new int[5];
    /**
     * Step 1 waits for the select key, step 2 for the back key, and step 3 shows the hint until
     * the saved select key is pressed again.
     */
    private int step = 1;
    private boolean cursorVisible = true;
    private int[] keysPressed = new int[2];
    private boolean running = true;

    private int lineStart = 0;
    private int maxLines = 0;
    private int lineSpacing = 2;
    private int lineCount = 0;

    private String[] lines = new String[50];
    private Font font = AppManager.getInstance().getTheme().font;
    private int cursorX;

    public KeySetupCanvas() {
        // The blinking "*" starts over the left soft-key box, one glyph width in from the left
        // edge.
        this.cursorX = 6 + font.stringWidth("张");
        setFullScreenMode(true);
        for (int i = 0; i < prompts.length; i++) {
            promptWidths[i] = font.stringWidth(prompts[i]);
        }

        // Start the blinking cursor thread
        Thread t = new Thread(this);
        t.start();

        // Rows that fit below an 18 px margin, less one. For example, a height of 320 with a 16 px
        // font and 2 px spacing gives 302 / 18 = 16, minus 1, so 15 rows.
        maxLines = ((getHeight() - 18) / (font.getHeight() + lineSpacing)) - 1;
        layoutLines();
    }

    /**
     * Handles key press events to process setup logic.
     */
    public final void keyPressed(int keyCode) {
        this.cursorX = 6 + font.stringWidth("张");
        layoutLines();

        if (step < 3) {
            // Slot 0 receives the select key in step 1, and slot 1 the back key in step 2.
            keysPressed[step - 1] = keyCode;
        }

        if (step == 2) {
            // Select and back must differ. On a repeat, step drops to 1 and the increment below
            // restores it to 2, so the user is asked for the back key again.
            if (keysPressed[0] != keysPressed[1]) {
                LocalDataStore.selectKey = keysPressed[0];
                KeyCodes.selectKey = keysPressed[0];
                LocalDataStore.backKey = keysPressed[1];
                KeyCodes.backKey = keysPressed[1];
                // Both keys are stored in LocalDataStore and KeyCodes before the config is
                // persisted.
                LocalDataStore.INSTANCE.saveConfig();
            } else {
                step--; // Invalid: same key pressed twice
            }
        } else if (step == 3 && keyCode == keysPressed[0]) {
            // Setup complete
            running = false;
            AppManager.getInstance().getDisplay().setCurrent(AppManager.getInstance().getRootCanvas());
            return;
        } else if (step == 1) {
            // After the select key is captured, the cursor moves over the right soft key for the
            // back-key prompt.
            this.cursorX = getWidth() - font.stringWidth("张") - 5;
        } else if (step == 3) {
            wrapText(hintText);
            lineCount++;
            return;
        }

        // This runs before the increment, so at step 2 it fills the hint and success lines that
        // step 3 shows.
        layoutLines();
        step++;
    }

    /**
     * Main paint routine for the UI.
     */
    public final void paint(Graphics g) {
        setFullScreenMode(true);
        g.setFont(AppManager.getInstance().getTheme().font);

        // Background
        g.setColor(0xDDE8E2);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Inner panel
        g.setColor(0xBDD8F2);
        g.fillRect(4, 4, getWidth() - 8, getHeight() - 8);

        // Outer border
        g.setColor(0x7D98F2);
        g.drawRect(4, 4, getWidth() - 8, getHeight() - 8);

        g.setColor(0x000000);
        drawPrompt(0, g, true);
        // This draws prompts[step + 1]: the select prompt in step 1 and the back prompt in step 2.
        // In step 3, drawPrompt shows the wrapped lines instead.
        drawPrompt(step + 1, g, false);

        switch (step) {
            case 1: // Waiting for user to press a key
            case 3:
                g.setColor(0xFFFFFF);
                // The box is 6 px plus two glyph widths, enough for a two-character label.
                g.fillRect(5, getHeight() - font.getHeight() - 6, 6 + 2 * font.stringWidth("张"), AppManager.getInstance().getTheme().font.getHeight() + 2);
                g.setColor(0x000000);
                g.drawRect(5, getHeight() - font.getHeight() - 6, 6 + 2 * font.stringWidth("张"), font.getHeight() + 2);
                
                String label = "确定";
                if (step == 1) {
                    label = "选择";
                }
                g.drawString(label, 6, getHeight() - 4, Graphics.LEFT | Graphics.BASELINE);
                break;
            case 2: // Waiting for back key
                g.setColor(0xFFFFFF);
                g.fillRect(getWidth() - 2 * font.stringWidth("张") - 8, getHeight() - font.getHeight() - 6, 4 + 2 * font.stringWidth("张"), font.getHeight() + 2);
                g.setColor(0x000000);
                g.drawRect(getWidth() - 2 * font.stringWidth("张") - 8, getHeight() - font.getHeight() - 6, 4 + 2 * font.stringWidth("张"), font.getHeight() + 2);
                g.drawString("返回", getWidth() - 5, getHeight() - 4, Graphics.RIGHT | Graphics.BASELINE);
                break;
            default:
                break;
        }

        if ((step == 1 || step == 2) && cursorVisible) {
            g.drawString("*", cursorX, getHeight() - font.getHeight() - 14, 0);
        }
    }

    /**
     * Draws a text prompt or wrapped message.
     *
     * @param index   index of the message to draw
     * @param g       graphics context
     * @param centered whether to draw the message as the title at the top
     */
    private void drawPrompt(int index, Graphics g, boolean centered) {
        if (centered) {
            g.drawString(prompts[index], (getWidth() - promptWidths[index]) / 2, 10, 0);
        } else if (step == 1 || step == 2) {
            // The prompt sits one line above the vertical center.
            g.drawString(prompts[index], (getWidth() - promptWidths[index]) / 2, getHeight() / 2 - font.getHeight(), 0);
        } else if (step == 0) {
            drawLines(g);
        } else if (step == 3) {
            drawLines(g);
        }
    }

    /**
     * Sets up line splitting logic based on the current step.
     */
    private void layoutLines() {
        lineStart = 0;
        lineCount = 0;

        switch (step) {
            case 0:
                wrapText(introText);
                lines[lineCount++] = prompts[1];
                break;
            case 2:
                wrapText(hintText);
                lines[lineCount++] = prompts[4];
                break;
        }
    }

    /**
     * Wraps a long string into multiple lines that fit within the screen width.
     *
     * @param text input string to wrap
     */
    private void wrapText(String text) {
        int breakIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            // A line is emitted only once it has grown past width - 27, so a line can run over
            // that limit by one glyph.
            if (font.stringWidth(text.substring(breakIndex, i)) > getWidth() - 27) {
                lines[lineCount++] = text.substring(breakIndex, i);
                breakIndex = i;
            }
        }
        // This adds the remaining tail. Empty text adds no line.
        if (breakIndex != text.length()) {
            lines[lineCount++] = text.substring(breakIndex);
        }
    }

    /**
     * Draws the lines of wrapped text to the screen.
     *
     * @param g graphics context
     */
    private void drawLines(Graphics g) {
        // The first line starts one row pitch plus 14 px down, below the title drawn at y = 10.
        int startY = font.getHeight() + lineSpacing + 14;
        // Lines beyond maxLines are not drawn.
        for (int i = 0; i < Math.min(lineCount, maxLines); i++) {
            g.drawString(lines[i + lineStart], 7, startY + i * (font.getHeight() + lineSpacing), 0);
        }
    }

    /**
     * Blinking cursor thread for key input hint.
     */
    public final void run() {
        while (running) {
            try {
                // An interrupted sleep is ignored, and the loop keeps running until running is
                // false.
                cursorVisible = !cursorVisible;
                Thread.sleep(200);
                repaint();
            } catch (Exception e) {
            }
        }
    }
}
