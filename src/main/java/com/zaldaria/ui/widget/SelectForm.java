/*
 * Shows a full-screen list of choices and reports the outcome to its callback's onEvent with
 * itself as data: source 1 for a confirmed choice, 2 for back. In mode 0 (single selection) FIRE
 * also confirms; mode 1 is multi-selection through checked rows. Callers add items, may pre-check
 * them with selectIndexes, then activate the form.
 */
package com.zaldaria.ui.widget;

import javax.microedition.lcdui.Canvas;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.EventListener;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.InputListener;
import com.zaldaria.ui.Menu;

public final class SelectForm extends Form2 {
	private MenuList list = null;
	private EventListener callback = null;
	private Menu selectCommand = new Menu(this, "选择", null);
	private Menu backCommand = new Menu(this, "返回", null);
	
	private int selectMode;

	public SelectForm(int mode, EventListener callback) {
		super("ListViewSelectForm");
		
		selectMode = mode;

		// 设置组件宽
		setWidth(AppManager.getInstance().getRootCanvas().getScreenSize()[0]);
		// 设置组件高
		setHeight(AppManager.getInstance().getRootCanvas().getScreenSize()[1]);
		// 设置背景色
		setBgColor(0x2b3b58);
		
		setLeftMenu(selectCommand);
		setRightMenu(backCommand);
		
		list = new MenuList(this, null);
		list.setWidth(getWidth());
		list.setHeight(getHeight());
		list.setSelectMode(mode);
		// Scrolls by one font line plus 1 pixel.
		list.enableScroll(true, AppManager.getInstance().getTheme().font.getHeight() + 1);

		this.callback = callback;
	}

	public final void addItem(String title, String eventKey, int eventSource,
			boolean checked) {
		MenuItem item = new MenuItem(list, title, (String) null, -1);
		list.addChild(item);
		
		if (checked) {
			item.show();
		}
		
		// In mode 1 the first item added is also shown, even when not checked.
		if (list.getSelectMode() == 1
				&& list.getChildCount() == 1) {
			item.show();
		}
	}
	
	public final int[] getSelection() {
		return list.getCheckedIndexes();
	}
	
	/**
	 * Index of the first active row, or 0 when none is active.
	 */
	public final int getSelectedIndex() {
		for (int index = 0; index < list.getChildCount(); index++) {
			MenuItem item = (MenuItem) list.getChild(index);
			if (item.isActive()) {
				return index;
			}
		}
		return 0;
	}

	public final void itemSelected(InputListener listener) {}

	public final boolean handleKey(int eventSource) {
		boolean processed = super.handleKey(eventSource);
		// 单选模式下确认键直接完成选择
		if (selectMode == 0) {
			if (eventSource == Canvas.FIRE) {
				callback.onEvent(null,
						1, this);
			}
		}
		return processed;
	}

	public final void onCommand(Menu commmand) {
		if (commmand == selectCommand) {
			callback.onEvent(null, 1,
					this);
		}else if (commmand == backCommand) {
			callback.onEvent(null, 2, this);
		}
	}
	
	/**
	 * Index values outside the list are ignored, and rows not listed keep their current state.
	 */
	public final void selectIndexes(int[] indexes) {
		for (int index = 0; index < this.list.getChildCount(); index++) {
			MenuItem item = (MenuItem) this.list.getChild(index);
			for (int i = 0; i < indexes.length; i++) {
				if (index == indexes[i]) {
					item.setChecked(true);
				}
			}
		}
	}
}
