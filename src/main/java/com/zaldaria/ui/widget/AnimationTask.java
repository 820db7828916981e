/*
 * Worker loop started by ProgressBar.start. While the bar's running flag stays set, it adds step
 * to value, wraps value to 0 once it passes max, repaints the root canvas and sleeps for delay
 * milliseconds.
 */
package com.zaldaria.ui.widget;

import com.zaldaria.ui.AppManager;

final class AnimationTask implements Runnable {
    private final ProgressBar bar;
    
    AnimationTask(final ProgressBar bar) {
        this.bar = bar;
    }
    
    public final void run() {
        while (this.bar.running) {
            this.bar.value += this.bar.step;
            if (this.bar.value > this.bar.max) {
                this.bar.value = 0;
            }
            AppManager.getInstance().getRootCanvas().repaint();
            try {
                Thread.sleep(this.bar.delay);
            } catch (InterruptedException ex) {}
        }
    }
}
