/*
 * A horizontal bar with a centred caption, driven either by an AnimationTask thread or by
 * setValue. value, max, step, delay and running are package-visible so that AnimationTask can
 * change them directly. state decides the text: a caption with a percentage, a percentage alone,
 * or a plain caption.
 */
package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Graphics;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.Theme;

public class ProgressBar extends Component {
    /**
     * Used both as the fill width in pixels and as the numerator of the percentage against max.
     */
    int value;
    int max;
    int delay;
    int step;
    /**
     * Read by the worker on each pass; clearing it ends the worker after its current sleep.
     */
    boolean running;
    private String caption;
    private int state;
    private boolean settable;
    private Thread worker;
    
    public ProgressBar(final String caption, final int step, final int max, final boolean isAuto) {
        this.running = false;
        this.step = step;
        this.max = max;
        this.caption = caption;
        this.state = 0;
        // setValue has an effect only when this is true.
        this.settable = isAuto;
        this.setHeight(AppManager.getInstance().getTheme().font.getHeight());
        this.setBgColor(AppManager.getInstance().getTheme().backgroundColor);
    }
    
    public final void start() {
        if (!this.running) {
            this.worker = new Thread(new AnimationTask(this));
            // running is set before the thread starts so that the worker's first check sees it.
            this.running = true;
            this.worker.start();
        }
    }
    
    public final void stop() {
        this.running = false;
    }
    
    protected void paintContent(final Graphics g, final Theme theme, final int clipx, final int clipy, final boolean focused) {
        g.setColor(0x566583);
        g.fillRect(1, 1, this.getWidth() - 1, this.getHeight() - 1);
        g.setColor(0x6d86b8);
        // The fill starts 2 px inside the background and is value pixels wide.
        g.fillRect(2, 2, this.value, this.getHeight() - 3);
        g.setColor(0xffffff);
        String percent = null;
        if (this.state == 1 && this.value > 0) {
            // Value 30 with max 120 gives "25%". max must be nonzero on this path.
            percent = new StringBuffer().append(this.value * 100 / this.max).append("%").toString();
        }
        g.setFont(theme.font);
        String caption;
        // State 1 shows the caption with the percentage when there is one, or the percentage alone
        // without a caption. State 0 shows the caption alone. Anything else draws no text.
        if (this.caption != null && this.state == 1) {
            caption = this.caption;
            if (percent != null) {
                caption = new StringBuffer().append(caption).append("(").append(percent).append(")").toString();
            }
        	int textWidth = g.getFont().stringWidth(caption);
     		g.drawString(caption, (this.getWidth() - textWidth) / 2, 1, Graphics.TOP | Graphics.LEFT);
        } else if (this.caption == null && this.state == 1 && percent != null) {
        	caption = percent;
         	int textWidth = g.getFont().stringWidth(caption);
     		g.drawString(caption, (this.getWidth() - textWidth) / 2, 1, Graphics.TOP | Graphics.LEFT);
        } else if (this.caption != null && this.state == 0) {
        	caption = this.caption;
         	int textWidth = g.getFont().stringWidth(caption);
     		g.drawString(caption, (this.getWidth() - textWidth) / 2, 1, Graphics.TOP | Graphics.LEFT);
		}
    }
    
    public final void setValue(final int value) {
        // Values above max, and any value when the bar is not settable, are ignored; negative
        // values are accepted.
        if (value > this.max || !this.settable) {
            return;
        }
        this.value = value;
        AppManager.getInstance().getRootCanvas().repaint();
    }
    
    public final int getValue() {
        return this.value;
    }
    
    public final void setCaption(final String caption) {
        this.caption = caption;
    }
    
    public final int getMax() {
        return this.max;
    }
    
    public final void reset(final int type) {
        this.state = 0;
    }
    
    public final void setDelay(final int delay) {
        // Milliseconds the worker sleeps between steps; 0 until set.
        this.delay = delay;
    }
}
