/*
 * Keeps one shared instance, created when the class loads, that holds the MIDlet, its Display, a
 * Theme and the root KeyCodes canvas. start must run before the other instance methods, since
 * until then those fields are null. Form push/pop, canvas size, root page and repaint calls are
 * all passed on to the root canvas. The static handleError turns selected Throwables into a modal
 * alert on that same display.
 */
package com.zaldaria.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * <p>
 * 描述：封装了应用程序的一些基本操作和主界面组件的管理
 * </p>
 */
public final class AppManager {
	/**
	 * 单态实例
	 */
	private static AppManager instance;

	/**
	 * MIDlet类
	 */
	private MIDlet midlet;

	/**
	 * 主题对象
	 */
	private Theme theme;

	/**
	 * Display对象
	 */
	private Display display;

	/**
	 * 顶层画布对象
	 */
	private KeyCodes rootCanvas;

	/**
	 * 页面对象
	 */
	private Banner page;

	/**
	 * 静态构造函数
	 */
	static {
		// The instance exists from class load, so getInstance never returns null, but its fields
		// stay null until start is called.
		instance = new AppManager();
	}

	/**
	 * 构造函数
	 */
	public AppManager() {
		midlet = null;
		theme = null;
		display = null;
		rootCanvas = null;
		page = null;
	}

	/**
	 * 获取该类的实例
	 * 
	 * @return AppManager类
	 */
	public static AppManager getInstance() {
		return instance;
	}

	/**
	 * 启动应用程序
	 * 
	 * @param midlet
	 *            MIDlet类
	 */
	public final void start(MIDlet midlet) {
		if (midlet == null)
			throw new IllegalArgumentException();
		// The theme is created before any Component can be built, because the Component
		// constructor reads the theme's font through this singleton.
		this.theme = new Theme();
		this.display = Display.getDisplay(midlet);
		this.rootCanvas = new KeyCodes();

		// 显示顶层画布
		display.setCurrent(rootCanvas);
		// The MIDlet is stored only after the canvas is shown, and quit dereferences it, so quit
		// needs start to have run first.
		this.midlet = midlet;
	}

	/**
	 * 获取页面对象
	 * 
	 * @return Banner对象
	 */
	public final Banner getPage() {
		return page;
	}

	/**
	 * 设置页面对象
	 * 
	 * @param page
	 *            Banner对象
	 */
	public final void setPage(Banner page) {
		this.page = page;
	}

	/**
	 * 获取主界面对象
	 * 
	 * @return Banner对象
	 */
	public final Banner getRootPage() {
		return rootCanvas.getRootPage();
	}

	/**
	 * 获取主题对象
	 * 
	 * @return Theme对象
	 */
	public final Theme getTheme() {
		return theme;
	}

	/**
	 * 获取Display对象
	 * 
	 * @return Display对象
	 */
	public final Display getDisplay() {
		return display;
	}

	/**
	 * 添加表单
	 * 
	 * @param form
	 *            表单
	 */
	public final void pushForm(Form2 form) {
		rootCanvas.pushForm(form);
	}

	public final Form2 getCurrentForm() {
		return rootCanvas.getCurrentForm();
	}

	/**
	 * 删除表单
	 * 
	 * @param form
	 *            表单
	 */
	public final void popForm(Form2 form) {
		rootCanvas.popForm(form);
	}

	/**
	 * 获取画布高度
	 * 
	 * @return 高度值
	 */
	public final int getHeight() {
		return rootCanvas.getCanvasHeight();
	}

	/**
	 * 获取画布宽度
	 * 
	 * @return 宽度值
	 */
	public final int getWidth() {
		return rootCanvas.getCanvasWidth();
	}

	/**
	 * 获取MIDlet类
	 * 
	 * @return MIDlet对象
	 */
	public final MIDlet getMidlet() {
		return midlet;
	}

	public final KeyCodes getRootCanvas() {
		return rootCanvas;
	}

	/**
	 * 显示页面
	 */
	public final void showPage() {
		// A null page is ignored, so calling showPage before setPage leaves the canvas unchanged.
		if (page != null) {
			rootCanvas.setPage(page);
		}
	}

	/**
	 * 重绘
	 */
	public final void repaint() {
		rootCanvas.repaint();
	}

	/**
	 * 切换当前显示的组件
	 * 
	 * @param next
	 *            当前组件
	 */
	public final void setCurrent(Displayable next) {
		display.setCurrent(next);
	}

	/**
	 * 退出该系统
	 */
	public final void quit() {
		midlet.notifyDestroyed();
	}

	/**
	 * 错误处理方法
	 * 
	 * @param e
	 *            Throwable对象
	 */
	public static void handleError(Throwable e) {
		if (e == null) // 异常为空，则不处理
			return;
		// 根据异常类型进行不同的处理
		StringBuffer msg = new StringBuffer();
		try {
			// Only three cases build a message: out of memory, any other Error, and exceptions
			// whose message mentions a non-event thread; any other exception leaves msg empty and
			// no alert appears.
			if (e instanceof OutOfMemoryError) {
				msg.append("系统内存不足,只有").append(
						Runtime.getRuntime().freeMemory() / 1024).append(
						"k的剩余内存, 系统正在尝试回收!");
				// The free-memory figure is read before collection is requested, so the alert
				// reports memory as it was before the collection.
				System.gc();
			} else if (e instanceof Error) {
				e.printStackTrace();
				msg.append("KVM出现不可捕获的错误,错误对象:").append(e.getClass().getName())
						.append(", Message:").append(e.getMessage());
			} else if (e.getMessage() != null
					&& e.getMessage()
							.indexOf("called by a non-event thread") >= 0) {
				msg.append("该手机不支持此项功能");
			}
			if (msg.length() > 0) { // 把错误显示在一个告警对话框中
				Alert alert = new Alert("系统提示", msg.toString(), null,
						AlertType.CONFIRMATION);
				alert.setTimeout(Alert.FOREVER);
				AppManager app = AppManager.getInstance();
				// The method is static, so it reaches the display field through the shared
				// instance.
				app.display.setCurrent(alert);
			}
		} catch (Throwable err) { // 捕获所有错误，避免递归处理
			// Any failure while reporting is printed and swallowed, so handleError does not throw
			// back to its caller or call itself again.
			err.printStackTrace();
		}
	}
}
