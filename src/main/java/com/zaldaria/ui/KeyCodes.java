/*
 * Full-screen canvas that owns the stack of forms, the optional banner and the status bar.
 * pushForm, popForm and clearForms change the stack, and each one re-applies the top form's
 * soft-key menus to the status bar. paint draws the banner, then every stacked form from bottom to
 * top, then the status bar along the bottom edge. Key presses are translated and offered first to
 * the status bar, then to the top form. A held arrow key is re-dispatched by a timer until it is
 * released.
 */
package com.zaldaria.ui;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Title: 顶层画布
 * </p>
 * 
 * <p>
 * 描述：全屏画布, 自上而下绘制页面横幅、表单栈(对话框覆盖在下层表单之上)和底部的状态栏,
 * 并把按键依次交给状态栏和当前表单处理
 * 
 * 使用说明: 数字键和软键以原始键值传递, 其它键转换为游戏动作(UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8);
 * 按住方向键时通过KeyResetTask重复发送
 * </p>
 */
public final class KeyCodes extends Canvas {
	/**
	 * 选择(左)软键的键值
	 */
	public static int selectKey = -21;

	/**
	 * 返回(右)软键的键值
	 */
	public static int backKey = -22;

	/**
	 * 表单栈
	 */
	private Vector forms;

	/**
	 * 页面横幅
	 */
	private Banner page;

	/**
	 * 状态栏
	 */
	private StatusBar statusBar;

	/**
	 * 按键重复定时器
	 */
	private Timer repeatTimer;

	/**
	 * 构造函数
	 */
	public KeyCodes() {
		setFullScreenMode(true);
		forms = new Vector();
		page = null;
		statusBar = new StatusBar();
		repeatTimer = null;
	}

	/**
	 * 把表单放到栈顶(已在栈中的表单回到栈顶, 其上的表单被移除)并应用其软键
	 * 
	 * @param form
	 *            表单
	 */
	public final void pushForm(Form2 form) {
		int index = forms.indexOf(form);
		if (index >= 0) {
			// A form already in the stack is brought back to the top by truncating the stack just
			// after it, which drops every form that was above it.
			forms.setSize(index + 1);
		} else {
			forms.addElement(form);
		}
		applyMenus();
	}

	/**
	 * 从栈中移除表单, 并应用新的栈顶表单的软键
	 * 
	 * @param form
	 *            表单
	 */
	public final void popForm(Form2 form) {
		// Removing a form that is not in the stack still re-applies the menus.
		forms.removeElement(form);
		applyMenus();
	}

	/**
	 * 清空表单栈
	 */
	final void clearForms() {
		forms.removeAllElements();
		applyMenus();
	}

	public final Form2 getCurrentForm() {
		if (forms.isEmpty()) {
			return null;
		}
		return (Form2) forms.lastElement();
	}

	private void applyMenus() {
		Form2 form = getCurrentForm();
		statusBar.setLeftMenu(form == null ? null : form.getLeftMenu());
		statusBar.setRightMenu(form == null ? null : form.getRightMenu());
		repaint();
	}

	/**
	 * 设置并显示页面横幅
	 * 
	 * @param page
	 *            页面横幅
	 */
	public final void setPage(Banner page) {
		this.page = page;
		page.setVisible(true);
		repaint();
	}

	public final Banner getRootPage() {
		return page;
	}

	public final StatusBar getStatusBar() {
		return statusBar;
	}

	public final int getCanvasWidth() {
		return getWidth();
	}

	public final int getCanvasHeight() {
		return getHeight();
	}

	/**
	 * 获取表单可用的区域大小(除去页面横幅和状态栏)
	 * 
	 * @return result[0] 宽度; result[1] 高度
	 */
	public final int[] getScreenSize() {
		// The height excludes the banner only while the banner is visible.
		return new int[] { getWidth(),
				getHeight() - getPageHeight() - statusBar.getHeight() };
	}

	private int getPageHeight() {
		if (page == null || !page.isVisible()) {
			return 0;
		}
		return page.getHeight();
	}

	protected final void paint(Graphics g) {
		Theme theme = AppManager.getInstance().getTheme();
		int width = getWidth();
		int height = getHeight();
		g.setColor(theme.backgroundColor);
		g.fillRect(0, 0, width, height);
		int top = getPageHeight();
		if (top > 0) {
			page.paint(g, theme, width, top, false);
		}
		// Forms are drawn in coordinates that start below the banner, so each form paints from y =
		// 0. Only the top form is told it is current.
		g.translate(0, top);
		Form2 current = getCurrentForm();
		for (int i = 0; i < forms.size(); i++) {
			Form2 form = (Form2) forms.elementAt(i);
			form.paint(g, theme, width, height - top, form == current);
		}
		g.translate(0, -top);
		// The clip is reset because form painting may have narrowed it, and the status bar is
		// drawn last so it stays on top.
		g.setClip(0, 0, width, height);
		statusBar.setPos(0, height - statusBar.getHeight());
		statusBar.paint(g, theme, width, height, false);
	}

	protected final void keyPressed(int keyCode) {
		int key = translate(keyCode);
		// Any earlier repeat is cancelled first, so at most one repeat timer runs at a time.
		stopRepeat();
		if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
			repeatTimer = new Timer();
			// A held arrow key repeats after 500 ms and then every 150 ms, through KeyResetTask.
			repeatTimer.schedule(new KeyResetTask(this, key), 500, 150);
		}
		dispatch(key);
	}

	protected final void keyReleased(int keyCode) {
		stopRepeat();
	}

	private synchronized void stopRepeat() {
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}

	/**
	 * 数字键和软键保持原键值, 其它键转换为游戏动作
	 */
	private int translate(int keyCode) {
		// The soft keys and digit keys bypass getGameAction, so a soft key that the device also
		// maps to a game action still reaches the handlers as itself.
		if (keyCode == selectKey || keyCode == backKey
				|| (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
			return keyCode;
		}
		int action = 0;
		try {
			// Codes the device cannot map throw IllegalArgumentException and are then passed on
			// unchanged.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return action == 0 ? keyCode : action;
	}

	/**
	 * 先由状态栏处理按键, 未处理时交给当前表单
	 */
	private void dispatch(int key) {
		// A key consumed by the status bar, for example while its popup menu is open, never
		// reaches the form.
		if (!statusBar.handleKey(key)) {
			Form2 form = getCurrentForm();
			if (form != null) {
				form.handleKey(key);
			}
		}
		repaint();
	}

	/**
	 * 供按键重复定时任务调用
	 */
	static void onTimer(KeyCodes owner, int key) {
		owner.dispatch(key);
	}
}
