package com.zaldaria.ui;

/**
 * <p>
 * Title: 表单基类
 * </p>
 * 
 * <p>
 * 描述：应用程序的一个界面或对话框, 显示在顶层画布的表单栈中, 带有左右软键菜单
 * 
 * 使用说明: <li>activate方法把表单放到栈顶并显示</li> <li>dismiss方法关闭表单</li>
 * <li>派生类重写onCommand处理软键, 重写itemSelected处理弹出菜单项</li>
 * </p>
 */
public class Form2 extends Container {
	/**
	 * 表单标题
	 */
	private String title;

	/**
	 * 左软键菜单
	 */
	private Menu leftMenu;

	/**
	 * 右软键菜单
	 */
	private Menu rightMenu;

	/**
	 * 是否允许关闭
	 */
	private boolean closed;

	/**
	 * 表单类型
	 */
	protected int type;

	/**
	 * 表单模式
	 */
	protected int mode;

	/**
	 * 选中项索引
	 */
	protected int selected;

	/**
	 * 待处理的数据
	 */
	protected Object pendingData;

	/**
	 * 构造函数
	 * 
	 * @param title
	 *            表单标题
	 */
	public Form2(String title) {
		super();
		this.title = title;
		this.closed = true;
		// 表单使用自身的尺寸
		this.autoSized = false;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 显示该表单(置于表单栈顶)
	 */
	public void activate() {
		AppManager.getInstance().pushForm(this);
		onShow();
		repaint();
	}

	/**
	 * 关闭该表单(从表单栈中移除)
	 */
	public void dismiss() {
		if (closed) {
			AppManager.getInstance().popForm(this);
			repaint();
		}
	}

	/**
	 * 设置是否允许关闭
	 * 
	 * @param closed
	 *            允许关闭标志
	 */
	public final void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * 设置左软键菜单
	 * 
	 * @param menu
	 *            菜单, 为null时无左软键
	 */
	public final void setLeftMenu(Menu menu) {
		leftMenu = menu;
		if (AppManager.getInstance().getCurrentForm() == this) {
			AppManager.getInstance().getRootCanvas().getStatusBar()
					.setLeftMenu(menu);
			repaint();
		}
	}

	/**
	 * 设置右软键菜单
	 * 
	 * @param menu
	 *            菜单, 为null时无右软键
	 */
	public final void setRightMenu(Menu menu) {
		rightMenu = menu;
		if (AppManager.getInstance().getCurrentForm() == this) {
			AppManager.getInstance().getRootCanvas().getStatusBar()
					.setRightMenu(menu);
			repaint();
		}
	}

	final Menu getLeftMenu() {
		return leftMenu;
	}

	final Menu getRightMenu() {
		return rightMenu;
	}

	/**
	 * 软键(无菜单项的菜单)被按下时调用
	 * 
	 * @param menu
	 *            软键菜单
	 */
	public void onCommand(Menu menu) {
	}

	/**
	 * 弹出菜单中的菜单项被选中时调用
	 * 
	 * @param item
	 *            菜单项
	 */
	public void itemSelected(InputListener item) {
	}

	/**
	 * 重绘
	 */
	public final void repaint() {
		AppManager.getInstance().repaint();
	}

	/**
	 * 清空表单栈
	 */
	public final void clearHistory() {
		AppManager.getInstance().getRootCanvas().clearForms();
	}
}
