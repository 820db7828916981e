/*
 * Full-screen selection form that sits directly below a TitleDialog strip and subtracts that
 * strip's height from the screen height. Its CONFIRM and CANCEL commands each build a
 * MessageComposer from the draft message, make it AppManager's current screen, then mark this form
 * closed and dismiss both it and the title strip.
 */
package com.zaldaria;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.widget.MenuItem;
import com.zaldaria.ui.widget.MenuList;

import javax.microedition.lcdui.Image;

public final class ListDialog extends Form2 {

	private int selectedIndex = 0;
	private MenuList selectionList;
	private Menu okCommand;
	private Menu cancelCommand;
	private TitleDialog titleBar;
	/**
	 * Per-item icons, handed to the MenuList when one is built.
	 */
	private Image[] images = null;

	public ListDialog(Image[] images) {
		super("ListDialog");

		// Starts out marked open; both command branches set it closed before dismissing.
		setClosed(false);

		// Set form type.
		type = 3;

		this.images = images;
		// The title strip is built and activated first because its height sizes and positions this
		// form.
		titleBar = new TitleDialog(this, "选择好友");
		titleBar.activate();

		// Takes the full width and the height left under the strip: a 240x320 screen gives a
		// 24-pixel strip (320/13), so this form is 240x296 at y=24.
		setSize(AppManager.getInstance().getRootCanvas().getScreenSize()[0],
				AppManager.getInstance().getRootCanvas().getScreenSize()[1]
						- titleBar.getHeight());
		setPos(0, titleBar.getHeight());

		setBgColor(0xFDFEFE);

		// Create an instance of MenuList.
		setLayoutMode((byte) 2);
		Object[] datas = null;
		if (datas != null) {
			selectionList = new MenuList(this, this.images);
			selectionList.setSelectMode(0);
			selectionList.setWidth(this.getWidth());
			selectionList.setHeight(this.getHeight());

			// Initialize the menu.
			for (int i = 0; i < datas.length; ++i) {
				selectionList.setSelectMode(1);
				MenuItem item = new MenuItem(this.selectionList, (String) ((Object[]) datas[i])[0], (String) ((Object[]) datas[i])[4], -1);
				selectionList.addChild(item);

				// Select last menu item.
				selectedIndex = i;
				if (i < selectedIndex) {
					selectedIndex = i;
					item.show();
				}
			}

			// Scroll menu items automatically.
			selectionList.enableScroll(true, 20);
		}

		// Add bottom corner commands.
		cancelCommand = new Menu(this, "返回", "CANCEL");
		// A soft key is installed only for commands that exist.
		if (okCommand != null)
			setLeftMenu(okCommand);
		if (cancelCommand != null)
			setRightMenu(cancelCommand);
	}

	/**
	 * Dispatches on the command's subtitle, not its label.
	 */
	public final void onCommand(Menu menuDown) {
		if (menuDown.getSubtitle().equals("CONFIRM")) {
			// With no list or no checked entries the dialog returns early and stays open.
			if (selectionList == null)
				return;
			int[] activatedIndices = selectionList.getCheckedIndexes();
			if (activatedIndices == null)
				return;
			String ids = "";
			for (int i = 0; i < activatedIndices.length; i++) {
				ids += (String) null + ",";
			}

			MessageComposer composer = new MessageComposer(
					MessageComposer.draftMessage, ids);
			AppManager.getInstance().setCurrent(composer);
			this.setClosed(true);
			titleBar.dismiss();
			this.dismiss();
		} else if (menuDown.getSubtitle().equals("CANCEL")) {
			// Cancelling still opens the composer, but with an empty recipient string.
			MessageComposer composer = new MessageComposer(
					MessageComposer.draftMessage, "");
			AppManager.getInstance().setCurrent(composer);
			this.setClosed(true);
			this.dismiss();
			titleBar.dismiss();
		}
	}
}
