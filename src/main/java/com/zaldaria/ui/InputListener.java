package com.zaldaria.ui;

/**
 * <p>
 * Title: 弹出菜单项
 * </p>
 * 
 * <p>
 * 描述：Menu中的一项, 可带有链接地址或子菜单; 被选中时由Form2.itemSelected处理
 * </p>
 */
public final class InputListener {
	/**
	 * 所属菜单
	 */
	private Menu parent;

	/**
	 * 子菜单
	 */
	private Menu submenu;

	/**
	 * 是否带有子菜单
	 */
	private boolean hasSubmenu;

	/**
	 * 显示的标题
	 */
	private String title;

	/**
	 * 动作名称
	 */
	private String action;

	/**
	 * 链接地址
	 */
	private String path;

	/**
	 * 构造函数
	 * 
	 * @param parent
	 *            所属菜单
	 * @param title
	 *            标题
	 * @param action
	 *            动作名称
	 */
	public InputListener(Menu parent, String title, String action) {
		this.parent = parent;
		this.title = title;
		this.action = action;
	}

	/**
	 * 构造带有子菜单的菜单项
	 * 
	 * @param parent
	 *            所属菜单
	 * @param submenu
	 *            子菜单
	 * @param title
	 *            标题
	 * @param subtitle
	 *            动作名称
	 */
	public InputListener(Menu parent, Menu submenu, String title,
			String subtitle) {
		this(parent, title, subtitle);
		this.submenu = submenu;
		this.hasSubmenu = submenu != null;
	}

	public final String getTitle() {
		return title;
	}

	public final String getAction() {
		return action;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setHasSubmenu(boolean hasSubmenu) {
		this.hasSubmenu = hasSubmenu;
	}

	public final boolean hasSubmenu() {
		return hasSubmenu;
	}

	public final Menu getSubmenu() {
		return submenu;
	}

	public final Menu getParentMenu() {
		return parent;
	}

	/**
	 * 获取标题以菜单字体显示的宽度
	 * 
	 * @return 宽度
	 */
	public final int getTextWidth() {
		return AppManager.getInstance().getTheme().menuFont.stringWidth(title);
	}

	/**
	 * 菜单项是否可用(均可用)
	 * 
	 * @return 可用标志
	 */
	public final boolean isEnabled() {
		return true;
	}
}
