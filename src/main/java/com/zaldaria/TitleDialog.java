/*
 * Thin strip across the top of the screen, one thirteenth of its height, that shows the given text
 * centred in theme title colours; ListDialog reads its height to place itself below it.
 */
package com.zaldaria;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.widget.TextItem;

final class TitleDialog extends Form2 {
	TitleDialog(ListDialog parent, String titleMessage) {
		super(titleMessage);
		this.setSize(AppManager.getInstance().getRootCanvas().getScreenSize()[0],
				AppManager.getInstance().getRootCanvas().getScreenSize()[1] / 13);
		this.setPos(0, 0);
		this.setBgColor(AppManager.getInstance().getTheme().titleBgColor);
		this.setTextColor(AppManager.getInstance().getTheme().titleTextColor);
		this.setLayoutMode((byte) 2);
		TextItem addFriendContent = new TextItem(titleMessage);
		int titleWidth = addFriendContent.getFont().stringWidth(titleMessage);
		int titleHeight = addFriendContent.getFont().getHeight();
		// Centres the text in the strip: a 240x24 strip with an 80-pixel-wide, 16-pixel-high title
		// puts it at 80,4.
		addFriendContent.setPos((this.getWidth() - titleWidth) / 2,
				(this.getHeight() - titleHeight) / 2);
		this.addChild(addFriendContent);
	}
}
