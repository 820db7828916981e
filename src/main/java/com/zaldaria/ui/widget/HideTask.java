/*
 * Timer task that hides its TextItem's tip through TextItem.hideTip(owner, false), then repaints
 * the application.
 */
package com.zaldaria.ui.widget;

import java.util.TimerTask;

import com.zaldaria.ui.AppManager;

final class HideTask extends TimerTask {
	private final TextItem owner;

	HideTask(TextItem owner) {
		this.owner = owner;
	}
	
	public final void run() {
		TextItem.hideTip(owner, false);

		AppManager.getInstance().repaint();
	}

}
