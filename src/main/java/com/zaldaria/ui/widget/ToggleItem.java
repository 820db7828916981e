/*
 * An expandable section: a TextItem label after an on or off marker, which is an image or else " -
 * " or " + ". Any other children show only while the section is checked. An event from the label
 * flips checked and the visibility of every child after the label. Children added while unchecked
 * start hidden.
 */
package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.Container;
import com.zaldaria.ui.Theme;

public final class ToggleItem extends Container implements ComponentListener {
	private boolean checked;
	private Image offImage;
	private Image onImage;
	private int padding;
	private TextItem label;

	public ToggleItem(Image on, Image off, String label) {
		this.padding = 20;
		this.checked = false;
		this.label = new TextItem(label, 0, null);
		// The item listens to its own label, so label events reach onComponentEvent and toggle it.
		this.label.setListener((ComponentListener) this);
		addChild(this.label);
		this.label.setVisible(true);
		this.offImage = off;
		this.onImage = on;
		setAutoRepaint(false);
	}

	protected final void paintContent(final Graphics g, final Theme theme, final int clipx, final int clipy, final boolean focused) {
		// Fills the parent's width from this item's x position.
		this.setWidth(this.getParent().getWidth() - this.getPosX());
		if (this.isActive()) {
			g.setColor(this.getFocusBgColor());
			g.fillRect(0, 0, this.getWidth(), this.getFont().getHeight());
		}
		int offsetX = 0;
		if (this.isActive()) {
			g.setColor(this.getFocusColor());
		} else {
			g.setColor(this.getTextColor());
		}
		if (this.checked) {
			if (this.onImage != null) {
				g.drawImage(this.onImage, 0, 0, 0);
				offsetX += this.onImage.getWidth();
			} else {
				g.drawString(" - ", 0, 0, 0);
				offsetX += g.getFont().stringWidth(" - ");
			}
		} else if (this.offImage != null) {
			g.drawImage(this.offImage, 0, 0, 0);
			offsetX += this.offImage.getWidth();
		} else {
			g.drawString(" + ", 0, 0, 0);
			offsetX += g.getFont().stringWidth(" + ");
		}
		this.label.setPosX(offsetX);
		this.label.setPosY(0);
		// The label is placed absolutely after the marker. Children are laid out indented by
		// padding, starting below the label.
		this.label.setAbsolute(true);
		this.offsetX = this.padding;
		this.offsetY = this.label.getHeight();
		super.paintContent(g, theme, clipx, clipy, focused);
		// Adds the label's height to whatever height the container's paint leaves.
		this.setHeight(this.offsetY + this.getHeight());
	}

	public final void addChild(final Component c) {
		// Unchecked hides the new child; checked leaves its visibility as given.
		if (!this.checked) {
			c.setVisible(false);
		}
		super.addChild(c);
	}

	public final void setChecked(final boolean b) {
		if (this.checked != b) {
			// Runs the same toggle as a label event so child visibility follows; nothing happens
			// when the state already matches.
			this.onComponentEvent(this.label, 0, null); // 与点击标签相同: 切换并显示或隐藏子组件
		}
	}

	public final boolean extendsBeyond(final int distance) {
		// True only for distances below 100.
		if (distance < 100) {
			return true;
		}
		return false;
	}

	public final void onComponentEvent(final Component c, final int eventId, final Object param) {
		if (c == this.label) {
			this.checked = !this.checked;
			// Starts at 1 to skip the label, which the constructor adds first.
			for (int i = 1; i < this.getChildCount(); ++i) {
				final Component child = this.getChild(i);
				child.setVisible(this.checked);
			}
		}
	}

	public final TextItem getLabel() {
		return this.label;
	}

	public final void clearPadding(final int padding) {
		this.padding = 0;
	}
}
