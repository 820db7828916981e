/*
 * Progress bar drawn as a row of dot images, one per step up to max, with the dot at the current
 * value taken from a second, filled image.
 */
package com.zaldaria;

import com.zaldaria.ui.Theme;
import com.zaldaria.ui.widget.ProgressBar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PointsBar extends ProgressBar {
	/**
	 * Image drawn for points other than the current one.
	 */
	private Image pointImage = null;

	/**
	 * Image drawn for the current point.
	 */
	private Image filledPointImage = null;

	public PointsBar(String caption, int step, int max, boolean settable) {
		// Creates a progress bar.
		super(caption, step, max, settable);
		// A failure loading either image is caught and printed, leaving the superclass size in
		// place.
		try {
			this.pointImage = Image.createImage("/point.png");
			this.filledPointImage = Image.createImage("/fpoint.png");
			// Width allows the filled dot plus 4 pixels per step: a 10-pixel image with max 5
			// gives 70.
			this.setWidth((this.filledPointImage.getWidth() + 4) * max);
			this.setHeight(this.pointImage.getHeight());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected final void paintContent(Graphics g, Theme theme, int startOffsetX,
			int startOffsetY, boolean isSelected) {
		for (int i = 0; i < this.getMax(); i++) {
			// Dots are spaced image width plus 8 apart and each is centred on x: with a 10-pixel
			// image, i=2 gives x=36 and a left edge of 31.
			int x = i * (this.filledPointImage.getWidth() + 8);
			// The current dot sits at the top; the others are drawn 4 pixels lower.
			if (i == this.getValue())
				g.drawImage(this.filledPointImage, x
						- this.filledPointImage.getWidth() / 2, 0,
						Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(this.pointImage, x - this.pointImage.getWidth() / 2,
						4, Graphics.LEFT | Graphics.TOP);
		}
	}
}
