/*
 * Draws a text run that may begin mid-row inside its parent, wrapping it into lines on its first
 * paint and again when its start position no longer fits the cached wrap. Lines that fit within
 * the parent's visible content height continue from the item's own x position, and later lines
 * start at the parent's left edge. Plain items (style 1) and action items (style 0, focusable) can
 * cache each line as an offscreen image. Action items highlight when focused and report FIRE to a
 * ComponentListener. After onShow, an optional tip bubble is painted for three seconds until a
 * timer task calls hideTip.
 */
package com.zaldaria.ui.widget;

import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.Theme;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends Component
{
    private String text;

    /**
     * Text for the bubble drawn above the item while tipVisible is set.
     */
    private String tip = null;

    /**
     * Wrapped lines built in paintContent; null until the first paint with non-empty text.
     */
    private String[] lines;

    /**
     * Per-line cache parallel to lines; an entry is rendered on demand and released while the item
     * is outside the viewport.
     */
    private Image[] images;

    /**
     * Width of lines[0], compared with the space left in the row to decide whether to re-wrap.
     */
    private int firstLineWidth = 0;

    // 0：带动作的项，1：普通文本
    private byte style = 1;

    /**
     * End of the last line drawn, relative to the item, exposed through getEndX and getEndY.
     */
    private int endX;

    private int endY;

    /**
     * Passed to the listener on FIRE; the value 10 also limits an inactive item to its first line.
     */
    private int actionCode = 0;

    private Object actionData = null;

    private ComponentListener listener = null;

    /**
     * Height from the item's top to the bottom of the parent's content area plus half a line;
     * lines whose bottom passes it are moved to the left edge.
     */
    private int viewLimit = 0;

    private int lineHeight = 0;

    /**
     * False until the first wrap; after that, re-wrapping depends on the fit checks at the top of
     * paintContent.
     */
    private boolean wrapped = false;

    /**
     * When false, each paint draws the lines as strings instead of from cached images.
     */
    private boolean useImages = true;

    private Timer tipTimer = null;

    private TimerTask tipTask = null;

    private boolean tipVisible = false;

    /**
     * Left offset in parent coordinates for lines after the first; zero disables it.
     */
    private int indent = 0;

    public final void setUseImages(boolean value)
    {
        this.useImages = value;
    }

    /**
     * Plain text item that is not focusable and stays one font line high until painted.
     */
    public TextItem(String str)
    {
        this.text = str;

        this.style = 1;

        this.setHeight(getFont().getHeight());
    }

    /**
     * Action item that is focusable; FIRE sends code and data to the listener.
     */
    public TextItem(String str, int code, Object data)
    {
        this.text = str;

        this.style = 0;

        this.setFocusable(true);

        this.actionCode = code;

        this.actionData = data;

        this.setHeight(getFont().getHeight());
    }

    /**
     * Measures with the theme font; null text counts as zero width.
     */
    public final int getTextWidth()
    {
        if (this.text == null)
        {
            return 0;
        }

        return AppManager.getInstance().getTheme().font.stringWidth(this.text);
    }

    public final String getText()
    {
        return this.text;
    }

    protected final void paintContent(Graphics g, Theme theme, int offsetX, int offsetY, boolean focused)
    {
        boolean needWrap = true;

        if (!this.wrapped)
        {
            needWrap = true;
        }
        else if (this.lines == null)
        {
            needWrap = true;
        }
        else
        {
            // Space left from the item's x to the parent's right edge.
            int remain = this.parent.getWidth() - this.getPosX();

            if (this.firstLineWidth > remain)
            {
                needWrap = true;
            }
            else if (this.lines.length > 1
                    && this.firstLineWidth + this.getFont().charWidth('\u5f20') <= remain)
            {
                // 首行后仍有空间，需要重新换行
                needWrap = true;
            }
            else
            {
                needWrap = false;
            }

        }

        if (needWrap)
        {
            // Null or empty text keeps the old lines, so an item that never wrapped paints
            // nothing.
            if (this.text != null && !"".equals(this.text))
            {
                this.lineHeight = this.getFont().getHeight();

                // Example: content height 300, y 250 and lineHeight 20 give a viewLimit of 60.
                this.viewLimit = this.parent.getContentHeight() - this.getPosY() + this.lineHeight / 2;

                Font textFont = this.getFont();

                int startX = this.getPosX();

                int maxDisp = this.viewLimit;

                int endX = this.parent.getWidth();

                Vector lines = new Vector();

                // 处理换行

                Vector tempLines = NetworkFactory.split(this.text, "\n");

                // Rows start at the item's x, so parent width 240 and x 60 give a first limit of
                // 180.
                int limit = endX - startX;

                for (int i = 0; i < tempLines.size(); i++)
                {
                    String paragraph = (String) tempLines.elementAt(i);

                    int width = textFont.stringWidth(paragraph);

                    // A paragraph that fits is kept whole, and one that isEmpty reports as empty
                    // adds no line.
                    if (width <= limit)
                    {
                        // 本行可一次显示完毕
                        if (!NetworkFactory.isEmpty(paragraph))
                        {
                            lines.addElement(paragraph);

                            // Once the next line would pass maxDisp, later lines get the full
                            // parent width, matching paint, which draws them from the left edge.
                            if ((lines.size() + 1) * this.lineHeight > maxDisp)
                            {
                                limit = endX;
                            }
                        }
                    }
                    else
                    {
                        width = 0;

                        StringBuffer lineText = new StringBuffer();

                        boolean marks = false;

                        for (int j = 0; j < paragraph.length(); j++)
                        {
                            char word = paragraph.charAt(j);

                            width += textFont.charWidth(word);

                            if (width <= limit)
                            {
                                lineText.append(word);
                            }
                            else
                            {
                                // Width restarts at zero, and with j-- the overflowing character
                                // is counted again at the start of the next line.
                                width = 0;

                                if (lineText.length() > 0)
                                {
                                    // 超出宽度，保存已读部分，当前字符留到下一行
                                    if (this.indent > 0 && marks == false)
                                    {
                                        // With an indent, only the first break of a paragraph
                                        // narrows the limit to the parent width minus the indent;
                                        // marks prevents repeating it.
                                        limit = endX - this.indent;

                                        marks = true;
                                    }

                                    j--;
                                }
                                else
                                {
                                    // 一个符号超出，直接换行
                                    lineText.append(word);
                                }

                                lines.addElement(lineText.toString());

                                lineText.delete(0, lineText.length());

                                if ((lines.size() + 1) * this.lineHeight > maxDisp)
                                {
                                    limit = endX;
                                }
                            }
                        }

                        // The rest of the paragraph becomes its final line.
                        if (lineText.length() > 0)
                        {
                            lines.addElement(lineText.toString());

                            if ((lines.size() + 1) * this.lineHeight > maxDisp)
                            {
                                limit = endX;
                            }
                        }
                    }
                }

                // images is reallocated along with lines, so every cached image is dropped on a
                // re-wrap.
                this.lines = new String[lines.size()];

                this.images = new Image[lines.size()];

                lines.copyInto(this.lines);

                this.wrapped = true;

                if (this.lines.length > 0)
                {
                    this.firstLineWidth = this.getFont().stringWidth(this.lines[0]);
                }
            }
        }

        if (this.lines == null)
        {
            return;
        }
        
        g.setFont(this.getFont());

        int numLines = this.lines.length;

        String line = null;

        int messageX = 0;

        int messageY = 0;

        int wrapNum = -1;

        Image image = null;

        // An inactive item whose actionCode is 10 draws only its first line at the origin and
        // sizes itself to one line.
        if (this.isActive() == false && this.actionCode == 10 && numLines > 0)
        {
            line = this.lines[0];

            g.setColor(theme.textColor);

            g.drawString(line, 0, 0, Graphics.LEFT | Graphics.TOP);

            this.endX = 0 + this.getFont().stringWidth(line);

            this.endY = 0;

            this.setHeight(0 + this.lineHeight);

            this.setWidth(this.parent.getWidth());

            return;
        }

        for (int i = 0; i < numLines; i++)
        {
            line = this.lines[i];

            if (i != 0 && (i + 1) * this.lineHeight > this.viewLimit)
            {
                // 超出限定范围，从下一行左侧开始显示
                if (this.parent instanceof ToggleItem)
                {
                    // Inside a ToggleItem the left edge is the parent's x offset, and y simply
                    // continues at lineHeight * i.
                    messageX = -this.getPosX() + this.parent.getOffsetX();

                    messageY = this.lineHeight * (wrapNum + 1) + (i - wrapNum - 1) * this.lineHeight;
                }
                else
                {
                    messageX = -this.getPosX();

                    messageY =
                        Math.max(this.lineHeight * (wrapNum + 1), this.parent.getContentHeight() - this.getPosY())
                            + (i - wrapNum - 1) * this.lineHeight;
                }
            }
            else
            {
                messageX = 0;

                // Indented continuation lines start at the indent, measured from the parent's left
                // edge.
                if (this.indent > 0 && i > 0)
                {
                    messageX = this.indent - this.getPosX();
                }

                messageY = this.lineHeight * i;

                // wrapNum records the last line drawn in place, which moved lines count from.
                wrapNum = i;
            }

            // isInViewport tests the whole item; when it is false, every line's cached image is
            // released below.
            if (this.isInViewport())
            {
                int height = this.getFont().getHeight();

                int width = 0;

                if (this.useImages && this.images[i] != null)
                {
                    width = this.images[i].getWidth();
                }

                else
                {
                    width = this.getFont().stringWidth(line);
                }

                if (this.style == 1)
                {

                    if (this.useImages)
                    {
                        // The image is filled with the parent's background, or 0x2b3b58 when the
                        // parent reports 0xff000000, so the opaque rectangle covers whatever lies
                        // beneath the line.
                        if (this.images[i] == null)
                        {

                            image = Image.createImage(width, height);

                            Graphics g2 = image.getGraphics();

                            if (this.parent.getBgColor() != 0xff000000)
                            {
                                g2.setColor(this.parent.getBgColor());
                            }
                            else
                            {
                                g2.setColor(0x2b3b58);
                            }

                            g2.fillRect(0, 0, width, height);

                            g2.setFont(this.getFont());

                            g2.setColor(this.getTextColor());

                            g2.drawString(line, 0, 0, Graphics.LEFT | Graphics.TOP);

                            this.images[i] = image;
                        }

                        g.drawImage(this.images[i], messageX, messageY, Graphics.LEFT | Graphics.TOP);
                    }

                    // direct draw
                    else
                    {
                        g.setFont(this.getFont());

                        g.setColor(0x00ffffff);

                        g.drawString(line, messageX, messageY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else if (this.style == 0)
                {
                    // A focused action item draws its text over a rounded highlight each time and
                    // does not use the cache.
                    if (this == this.getParent().getFocused())
                    {
                        g.setColor(theme.highlightBackground);

                        g.fillRoundRect(messageX, messageY, width, height, 5, 5);

                        g.setColor(theme.highlightText);

                        g.drawString(line, messageX, messageY, Graphics.LEFT | Graphics.TOP);

                        g.setColor(0x00ff0000);
                    }
                    else if (this.useImages)
                    {
                        if (this.images[i] == null)
                        {
                            image = Image.createImage(width, height);

                            Graphics g2 = image.getGraphics();

                            if (this.parent.getBgColor() != 0xff000000)
                            {
                                g2.setColor(this.parent.getBgColor());
                            }
                            else
                            {
                                g2.setColor(0x2b3b58);
                            }

                            g2.fillRect(0, 0, width, height);

                            g2.setFont(this.getFont());

                            g2.setColor(theme.textColor);

                            g2.drawString(line, 0, 0, Graphics.LEFT | Graphics.TOP);

                            this.images[i] = image;
                        }

                        g.drawImage(this.images[i], messageX, messageY, Graphics.LEFT | Graphics.TOP);
                    }

                    else
                    {
                        g.setFont(this.getFont());

                        g.setColor(theme.textColor);

                        g.drawString(line, messageX, messageY, Graphics.LEFT | Graphics.TOP);

                    }
                }
            }

            else
            {
                this.images[i] = null;
            }

            // The last line sets endX and endY, using the cached image width when one exists.
            if (i == numLines - 1)
            {
                if (this.images[i] != null)
                {
                    this.endX = messageX + this.images[i].getWidth();

                }

                else
                {
                    this.endX = messageX + this.getFont().stringWidth(line);
                }

                this.endY = messageY;
            }

        }

        // Height grows to cover the last line drawn, moved lines included.
        this.setHeight(messageY + this.lineHeight);

        this.setWidth(this.parent.getWidth());

        // 显示提示

        if (this.isActive() == true && this.tip != null && this.tipVisible == true)
        {

            // The tip is wrapped to the parent's width at the item's line height.
            Vector tips = NetworkFactory.wrapText(this.tip, this.getFont(), 0, 0, this.parent.getWidth(), this.lineHeight);

            int tipw = 0;

            int tiph = 0;

            int tipx = 0;

            int tipy = 0;

            // A multi-line tip spans the parent width and sits above the item by its line count
            // plus one line; a single-line tip lands at 3 - lineHeight, since the height was just
            // set to messageY + lineHeight.
            if (tips.size() > 1)
            {
                tipw = this.parent.getWidth();

                tiph = tips.size() * this.lineHeight;

                tipy = messageY - this.lineHeight - this.lines.length * this.lineHeight;
            }
            else
            {
                tipw = this.getFont().stringWidth(this.tip);

                tiph = this.lineHeight;

                tipy = messageY - this.getHeight() + 3;
            }

            // 提示超出屏幕宽度时靠右显示
            if (this.getFont().stringWidth(this.lines[0]) + tipw > AppManager.getInstance().getWidth())
            {
                tipx = AppManager.getInstance().getWidth() - tipw;
            }
            else
            {
                tipx = this.getFont().stringWidth(this.lines[0]) - 3;
            }

            // 显示外框
            g.setColor(0x00f9c485);

            g.drawRect(tipx, tipy, tipw, tiph);

            g.setColor(0x00ffeec8);

            g.fillRect(tipx + 1, tipy + 1, tipw - 1, tiph - 1);

            // 显示文字
            g.setColor(0x00ff8f2c);

            if (tips.size() > 1)
            {
                // Tip lines are centred vertically; when lineHeight equals the font height, the
                // offset is zero.
                int starty = tipy + (tiph - this.getFont().getHeight() * tips.size()) / 2;

                for (int i = 0; i < tips.size(); i++)
                {
                    g.drawString((String) tips.elementAt(i), //
                        tipx, //
                        starty + this.lineHeight * i, //
                        0); //
                }
            }
            else
            {
                g.drawString(this.tip, tipx, tipy + (tiph - this.getFont().getHeight()) / 2, 0);
            }
        }
    }

    /**
     * Without a tip nothing happens; otherwise the tip becomes visible and a fresh HideTask is
     * scheduled for 3000 ms, replacing any pending one.
     */
    public final void onShow()
    {
        if (this.tip == null)
        {
            return;
        }

        this.tipVisible = true;

        if (this.tipTimer == null)
        {
            this.tipTimer = new Timer();
        }
        else
        {
            // A cancelled java.util.Timer cannot schedule again, so a new one replaces it.
            this.tipTimer.cancel();

            this.tipTimer = null;

            this.tipTimer = new Timer();
        }

        this.tipTask = new HideTask(this);

        this.tipTimer.schedule(this.tipTask, 3000);

    }

    public final int getEndX()
    {
        return this.endX;
    }

    public final int getEndY()
    {
        return this.endY;
    }

    /**
     * 给定宽度是否小于首字符宽度
     */

    public final boolean extendsBeyond(int y)
    {
        // Null or empty text never extends beyond; a first character 12 wide with y = 10 returns
        // true.
        if (this.text == null || this.text.length() <= 0)
        {
            return false;
        }

        if (y < this.getFont().charWidth(this.text.charAt(0)))
        {
            return true;
        }

        return false;
    }

    public final void setListener(ComponentListener l)
    {
        this.listener = l;
    }

    public final boolean handleKey(int keyCode)
    {

        // 如果按选择键，则执行中间消息
        if (keyCode == Canvas.FIRE)
        {
            // Only an action item with a listener consumes FIRE; every other key and case returns
            // false to the caller.
            if (this.style == 0)
            {
                if (this.listener != null)
                {
                    this.listener.onComponentEvent(this, this.actionCode, this.actionData);
                    return true;
                }
                else
                {
                    return false;
                }

            }
            else
            {
                return false;
            }
        }

        return false;
    }

    public final boolean isLineBreak()
    {
        // True only when the whole text is exactly one newline.
        return "\n".equals(this.text);
    }

    public final void setTip(String tip)
    {
        this.tip = tip;
    }

    public final void setIndent(int indent)
    {
        this.indent = indent;
    }

    // 供隐藏提示的定时任务调用
    static boolean hideTip(TextItem item, boolean visible)
    {
        // The tip vanishes at the next paint after the flag is cleared; the result is always
        // false.
        item.tipVisible = false;

        return false;
    }
}
