/*
 * Builds a message box three quarters of the root canvas wide and a quarter of it high. It is
 * centred horizontally and placed three quarters of the way down the free vertical space. The mode
 * given at construction decides which soft-key menus exist and how they are labelled, and the
 * message text goes into one centred TextItem child. Pressing a soft key dismisses the dialog and
 * reports the tag to the listener with code 1 for the left menu or 2 for the right one. In mode 10
 * any command or key press quits the application.
 */
package com.zaldaria.ui;

import javax.microedition.lcdui.Graphics;

import com.zaldaria.ui.widget.TextItem;

public final class MessageDialog extends Form2 {
	/**
	 * Modes 0, 1, 4 and 11 create both menus, 2, 5 and 10 only the left one, and 3 and 6 only the
	 * right one; any other value creates none.
	 */
	private int mode = 0;
	private String title;
	private EventListener l = null;
	private Menu btn1 = null;
	private Menu btn2 = null;
	/**
	 * Handed back unchanged to the listener, so one listener can tell several dialogs apart.
	 */
	private String tag;
	private TextItem body;

	public MessageDialog(int mode, String title, EventListener l, String tag) {
		super("Dialog");
		this.mode = mode;
		this.title = title;
		this.l = l;
		this.tag = tag;
		// On a 240x320 screen, for example, this gives a 180x80 dialog at (30, 180).
		setSize(AppManager.getInstance().getRootCanvas().getScreenSize()[0]*3/4,
				AppManager.getInstance().getRootCanvas().getScreenSize()[1]/4);
		setPos((AppManager.getInstance().getRootCanvas().getScreenSize()[0]- getWidth())/2,
				(AppManager.getInstance().getRootCanvas().getScreenSize()[1]-getHeight())*3/4);
		setBgColor(0x335490);
		setTextColor(0xffffff);
		enableScroll(true, AppManager.getInstance().getTheme().font.getHeight());
		setLayoutMode((byte) 2);
		
		String okStr = null;
		String cancelStr = null;
		if (mode == 0 || mode == 4) {
			okStr = "是";
			cancelStr = "否";
			btn1 = new Menu(this, okStr, "YES");
			btn2 = new Menu(this, cancelStr, "NO");
			btn1.setVisible(false);
			btn2.setVisible(false);
		} else if (mode == 1) {
			okStr = "确定";
			cancelStr = "取消";
			btn1 = new Menu(this, okStr, "CONFIRM");
			btn2 = new Menu(this, cancelStr, "CANCEL");
			btn1.setVisible(false);
			btn2.setVisible(false);
		} else if (mode == 2 || mode == 10) {
			okStr = "确定";
			btn1 = new Menu(this, okStr, "CONFIRM");
			btn1.setVisible(false);
		} else if (mode == 3) {
			cancelStr = "取消";
			btn2 = new Menu(this, cancelStr, "CANCEL");
			btn2.setVisible(false);
		} else if (mode == 5) {
			okStr = "是";
			btn1 = new Menu(this, okStr, "YES");
			btn1.setVisible(false);
		} else if (mode == 6) {
			cancelStr = "否";
			btn2 = new Menu(this, cancelStr, "NO");
			btn2.setVisible(false);
		} else if (mode == 11) {
			okStr = "看一看";
			cancelStr = "退出";
			btn1 = new Menu(this, okStr, "YES");
			btn2 = new Menu(this, cancelStr, "NO");
			btn1.setVisible(false);
			btn2.setVisible(false);
		}


		// In single-button modes the other field stays null, so that side is given a null menu.
		setLeftMenu(btn1);
		setRightMenu(btn2);

		body = new TextItem(title);
		int width = body.getFont().stringWidth(title);
		int height = body.getFont().getHeight();
		int rows = 1;
		// The row count is the ceiling of text width over dialog width: 400 px of text in a 180 px
		// dialog gives 2 rows with a remainder of 40, so 3 rows.
		if (width > getWidth()) {
			rows = width / getWidth();
			if (width % getWidth() != 0) {
				rows++;
			}
		}
		// The layout mode 2 set earlier is replaced by 0 when the wrapped rows would be taller
		// than the dialog.
		if (rows * height > getHeight()) {
			setLayoutMode((byte) 0);
		}
		// Centres on the average row width: in the 3-row example 400/3 = 133, so offsetX = (180 -
		// 133) / 2 = 23.
		int offsetX = (getWidth() - body.getFont().stringWidth(title) / rows) / 2;
		int offsetY = (getHeight() - body.getFont().getHeight() * rows) / 2;
		body.setPos(offsetX, offsetY);
		// The body keeps the full single-line text width, not the dialog width.
		body.setSize(width, height * rows);
		body.setTextColor(getTextColor());
		addChild(body);
	}

	public final void onCommand(Menu btn) {
		// mode 10 shuts the application down
		if (mode == 10) {
			AppManager.getInstance().quit();
		}
		// The dialog is dismissed before the listener runs.
		dismiss();
		// Commands from any menu other than these two only dismiss the dialog.
		if (btn == btn1) {
			if (l != null) {
				l.onEvent(tag, 1, null);
			}
		} else if (btn == btn2) {
			if (l != null) {
				l.onEvent(tag, 2, null);
			}
		}
	}
	
	public final boolean handleKey(int keyCode) {
		// In mode 10 every key, not only the soft keys, quits the application and is reported as
		// consumed.
		if (mode == 10) {
			AppManager.getInstance().quit();
			return true;
		} else {
			return super.handleKey(keyCode);
		}
	}
	
	protected final void paintContent(Graphics g, Theme theme, int clipx, int clipy, boolean focused) {
		super.paintContent(g, theme, clipx, clipy, focused);
		g.setColor(0x5680CE);
		// The -1 keeps the one-pixel border's right and bottom edges inside the dialog's bounds.
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
