package com.zaldaria.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Title: 组件基类
 * </p>
 * 
 * <p>
 * 描述：所有UI组件的基类, 管理位置、尺寸、背景色、字体等基本属性及焦点导航
 * 
 * 使用说明: <li>通过getPreferredSize方法计算组件的首选尺寸</li> <li>setWidth方法设置组件的显示宽度
 * </li> <li>通过实现paintContent方法程序化地绘制组件</li>
 * </p>
 */
public abstract class Component {
	/**
	 * 组件的字体
	 */
	private Font font;

	/**
	 * 组件的背景色
	 */
	protected int bgColor;

	/**
	 * 组件获得焦点时的颜色
	 */
	private int focusColor;

	/**
	 * 组件的文字颜色
	 */
	protected int textColor;

	/**
	 * 组件获得焦点时的背景色
	 */
	private int focusBgColor;

	/**
	 * 组件是否使用自身坐标定位(不参与容器的自动布局)
	 */
	private boolean absolute;

	/**
	 * 组件是否为当前活动组件
	 */
	private boolean active;

	/**
	 * 组件的坐标 x位置
	 */
	private int posX;

	/**
	 * 组件的坐标 y位置
	 */
	private int posY;

	/**
	 * 组件的宽度
	 */
	private int width;

	/**
	 * 组件的高度
	 */
	private int height;

	/**
	 * 组件的可见性
	 */
	private boolean visible;

	/**
	 * 组件的父容器
	 */
	protected Container parent;

	protected boolean focusable = false;
	
	protected boolean autoSized = true;

	/**
	 * 构造函数
	 */
	public Component() {
		// 0xFF000000 means no background: Container skips filling its area when bgColor equals
		// this value.
		this.bgColor = 0xFF000000;
		// AppManager.start must have run first, otherwise there is no theme to read the font from.
		font = AppManager.getInstance().getTheme().font;
		focusColor = 0;
		focusBgColor = 0;
		absolute = false;
		active = false;
		visible = true;
		parent = null;
	}

	/**
	 * 获取组件的x轴坐标位置(相对父容器坐标)
	 * 
	 * @return x轴坐标
	 */
	public final int getPosX() {
		return posX;
	}

	/**
	 * 设置该组件的x轴坐标位置(相对父容器坐标)
	 * 
	 * @param value
	 *            组件坐标
	 */
	public final void setPosX(int value) {
		posX = value;
	}

	/**
	 * 获取组件的y轴坐标位置(相对父容器坐标)
	 * 
	 * @return y轴坐标
	 */
	public final int getPosY() {
		return posY;
	}

	/**
	 * 设置该组件的y轴坐标位置(相对父容器坐标)
	 * 
	 * @param value
	 *            组件坐标
	 */
	public final void setPosY(int value) {
		posY = value;
	}

	/**
	 * 设置组件的坐标位置
	 * 
	 * @param x
	 *            x轴的坐标位置
	 * @param y
	 *            y轴的坐标位置
	 */
	public final void setPos(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * 获取该组件的显示宽度
	 * 
	 * @return 组件的显示宽度
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 设置该组件的显示宽度
	 * 
	 * @param value
	 *            组件的显示宽度
	 */
	public final void setWidth(int value) {
		width = value;
	}

	/**
	 * 获取该组件的显示高度
	 * 
	 * @return 组件显示高度
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 设置该组件的显示高度
	 * 
	 * @param value
	 *            组件显示高度
	 */
	public final void setHeight(int value) {
		height = value;
	}

	/**
	 * 设置组件的显示大小
	 * 
	 * @param x
	 *            组件显示宽度
	 * @param y
	 *            组件显示高度
	 */
	public final void setSize(int x, int y) {
		width = x;
		height = y;
	}

	/**
	 * 判断该组件的是否可见
	 * 
	 * @return 组件的可见性
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * 设置该组件的是否可见标志
	 * 
	 * @param value
	 *            组件的可见标志
	 */
	public final void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * 获取该组件的父容器
	 * 
	 * @return 组件所属的容器
	 */
	public final Container getParent() {
		return parent;
	}

	/**
	 * 设置组件的父容器
	 * 
	 * @param value
	 *            父容器
	 */
	public final void setParent(Container value) {
		parent = value;
	}

	/**
	 * 绘制该组件的界面
	 * 
	 * @param g
	 *            Graphics对象
	 * @param theme
	 *            主题对象
	 * @param offsetX
	 *            x轴方向偏移
	 * @param offsetY
	 *            y轴方向偏移
	 * @param focused
	 *            是否获取焦点的
	 */
	public final void paint(Graphics g, Theme theme, int offsetX, int offsetY,
			boolean focused) {
		if (!visible)
			return;
		g.setStrokeStyle(Graphics.SOLID);
		// 保存绘图环境
		int oldx = g.getClipX();
		int oldy = g.getClipY();
		int oldw = g.getClipWidth();
		int oldh = g.getClipHeight();
		// 变更绘图环境
		g.translate(posX, posY);
		// Only fixed-size components are clipped to their own width and height; auto-sized ones
		// may draw past them.
		if(!autoSized)
			g.setClip(0, 0, width, height);
		paintContent(g, theme, offsetX, offsetY, focused);
		// 还原绘图环境
		g.translate(-posX, -posY);
		if(!autoSized)
			g.setClip(oldx, oldy, oldw, oldh);
	}

	/**
	 * 绘制组件界面的接口方法(在派生类中实现该方法)
	 * 
	 * @param g
	 *            Graphics对象
	 * @param theme
	 *            主题
	 * @param offsetX
	 *            x轴偏移
	 * @param offsetY
	 *            y轴偏移
	 * @param focused
	 *            是否获取焦点的
	 */
	protected abstract void paintContent(Graphics g, Theme theme, int offsetX,
			int offsetY, boolean focused);

	/**
	 * 计算组件首选尺寸
	 * 
	 * @param theme
	 *            主题
	 * @param width
	 *            组件可以使用的最大宽度
	 * @param height
	 *            组件可以使用的最大高度
	 * @return 组件的首选尺寸 result[0] 组件的首选宽度; result[1] 组件的首选高度
	 */
	public final int[] getPreferredSize(Theme theme, int width, int height) {
		int[] result;

		result = computePreferredSize(theme, width, height);
		// Subclasses must return exactly {width, height}; anything else fails here instead of
		// later during layout.
		if ((result == null) || (result.length != 2))
			throw new RuntimeException(getClass().getName()
					+ ".getPreferredComponentSize must return an "
					+ "array of length 2");

		return result;
	}

	/**
	 * 计算组件首选尺寸的接口方法
	 * 
	 * @param theme
	 *            主题
	 * @param width
	 *            组件可以使用的最大宽度
	 * @param height
	 *            组件可以使用的最大高度
	 * @return 组件的首选尺寸 result[0] 组件的首选宽度; result[1] 组件的首选高度
	 */
	protected int[] computePreferredSize(Theme theme, int width, int height) {
		// Auto-sized components take all the space offered. Fixed ones keep each own dimension
		// that fits, e.g. own 100x50 in an 80x200 area gives {80, 50}.
		int[] result = { width, height };
		if (!autoSized) {
			if (this.width <= width)
				result[0] = this.width;
			if (this.height <= height)
				result[1] = this.height;
		}
		return result;
	}

	public boolean handleKey(int keyCode) {
		return false;
	}

	/**
	 * 设置组件的字体
	 * 
	 * @param font
	 *            字体
	 */
	public final void setFont(Font font) {
		this.font = font;
	}

	/**
	 * 设置组件的文字颜色
	 * 
	 * @param textColor
	 *            组件的文字颜色
	 */
	public final void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * 设置组件是否自动计算尺寸(为false时按自身宽高裁剪绘制)
	 * 
	 * @param autoSized
	 *            自动尺寸标志
	 */
	public final void setAutoSized(boolean autoSized) {
		this.autoSized = autoSized;
	}

	/**
	 * 获取组件是否为当前活动组件
	 * 
	 * @return 活动标志
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * 组件显示(使该组件的获取焦点)
	 */
	public final void show() {
		Form2 form = getForm();
		if (form == null) {
			throw new NullPointerException("该组件还未加入到顶层Form中！");
		}
		// form.current is switched before onShow runs, so onShow already sees this component as
		// current.
		Component last = form.current;
		form.current = this;
		if (last != null) {
			last.active = false;
		}
		active = true;
		onShow();
		// The old focus chain is cleared before the new one is set, because setFocused(null)
		// propagates up to the root and would wipe the new chain if it ran afterwards.
		if (last != null) {
			if (last.parent != null) {
				last.parent.setFocused(null);
			}
		}
		if (parent != null) {
			parent.setFocused(this);
		}
	}

	public void onShow() {
	}

	/**
	 * 获取当前组件所在的顶层Form2对象
	 * 
	 * @return Form2对象
	 */
	public final Form2 getForm() {
		// Only ancestors are checked, so a Form2 asks its own parents and returns null when it has
		// none.
		Component c = this;
		while (c.parent != null) {
			if (c.parent instanceof Form2) {
				return (Form2) c.parent;
			}
			c = c.parent;
		}
		return null;
	}

	/**
	 * 获取组件的文字颜色
	 * 
	 * @return 组件的文字颜色
	 */
	public final int getTextColor() {
		return textColor;
	}

	/**
	 * 获取组件的背景色
	 * 
	 * @return 组件的背景色
	 */
	public final int getBgColor() {
		return bgColor;
	}

	/**
	 * 设置组件的背景色
	 * 
	 * @param value
	 *            组件的背景色
	 */
	public final void setBgColor(int value) {
		bgColor = value;
	}

	/**
	 * 获取组件所使用的字体
	 * 
	 * @return 组件所使用的字体
	 */
	public final Font getFont() {
		return font;
	}

	/**
	 * 获取组件占用的宽度值(绘制下一个组件时的水平错位) 仅用于默认流式布局
	 * 
	 * @return
	 */
	public int getAdvanceX() {
		return width;
	}

	/**
	 * 获取组件占用的高度(仅用于特定布局)
	 * 
	 * @return
	 */
	public int getAdvanceY() {
		return 0;
	}

	/**
	 * 判断组件宽度是否超过给定的剩余宽度
	 * 
	 * @param x
	 *            剩余宽度
	 * @return
	 */
	public boolean extendsBeyond(int x) {
		if (this.getWidth() > x) {
			return true;
		}
		return false;
	}

	/**
	 * 获取组件获得焦点时的背景色
	 * 
	 * @return 组件获得焦点时的背景色
	 */
	public final int getFocusBgColor() {
		return focusBgColor;
	}

	/**
	 * 设置组件获得焦点时的背景色
	 * 
	 * @param value
	 *            组件获得焦点时的背景色
	 */
	public final void setFocusBgColor(int value) {
		focusBgColor = value;
	}

	/**
	 * 获取组件获得焦点时的颜色
	 * 
	 * @return 组件获得焦点时的颜色
	 */
	public final int getFocusColor() {
		return focusColor;
	}

	/**
	 * 设置组件获得焦点时的颜色
	 * 
	 * @param value
	 *            组件获得焦点时的颜色
	 */
	public final void setFocusColor(int value) {
		focusColor = value;
	}

	/**
	 * 测试该组件是否在视线中
	 * 
	 * @return
	 */
	public final boolean isInViewport() {
		KeyCodes keyCodes = AppManager.getInstance().getRootCanvas();
		int[] size = keyCodes.getScreenSize();
		int x = getAbsX();
		int y = getAbsY();
		int w = getWidth();
		int h = getHeight();
		// 横向超出
		if (x + w < 0 || x > size[0]) {
			return false;
		}
		// 纵向超出
		if (y + h < 0 || y > size[1]) {
			return false;
		}
		return true;
	}

	/**
	 * 判断此组件在某一方向增加width或height后是否超出屏幕
	 * 
	 * @param width
	 *            增加的宽度
	 * @param height
	 *            增加的高度
	 * @return
	 */
	public final boolean isOnScreen(int width, int height) {
		int x = getAbsX() + width;
		int y = getAbsY() + height;
		int[] size = AppManager.getInstance().getRootCanvas().getScreenSize();
		if (x < 0 || y < 0 || x > size[0] || y > size[1]) {
			return false;
		}
		return true;
	}

	/**
	 * 获取该组件是否为换行符
	 * 
	 * @return 换行标志
	 */
	public boolean isLineBreak() {
		return false;
	}

	/**
	 * 获取组件绝对坐标x
	 * 
	 * @return 组件绝对坐标x
	 */
	public final int getAbsX() {
		// A component without a parent contributes 0, not its own posX. Positions are written
		// during paint, so the result reflects the layout and scroll offset of the last paint.
		int x = 0;
		if (parent != null)
			x = parent.getAbsX() + posX;
		return x;
	}

	/**
	 * 获取组件绝对坐标y
	 * 
	 * @return 组件绝对坐标y
	 */
	public final int getAbsY() {
		int y = 0;
		if (parent != null)
			y = parent.getAbsY() + posY;
		return y;
	}

	/**
	 * 判断组件是否使用自身坐标定位
	 * 
	 * @return
	 */
	public final boolean isAbsolute() {
		return absolute;
	}

	public final void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	public String getTitle() {
		return null;
	}

	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * 在该组件及其子组件中查找可获得焦点的组件
	 * 
	 * @param direction
	 *            0 从前往后查找, 1 从后往前查找
	 * @return 是否有组件获得了焦点
	 */
	public final boolean navigate(int direction) {
		// A leaf only takes focus itself, and navigate gives focus as a side effect, not just a
		// test.
		if (!(this instanceof Container)) {
			if (focusable) {
				show();
				return true;
			} else {
				return false;
			}
		}
		Container c = (Container) this;
		boolean flag = false;

		// Backwards, the last focusable descendant wins, and the container itself takes focus only
		// when no child did.
		if (direction == 1) {
			for (int i = c.getChildCount() - 1; i >= 0; i--) {
				Component component = c.getChild(i);
				if (component.visible)
				{
					flag = component.navigate(direction);
					if(flag)
						break;
						
				}
			}
			if(!flag && focusable)
			{
				show();
				return true;
			}
		} else if (direction == 0) {
			// Forwards, a focusable container takes focus before any of its children.
			if(focusable)
			{
				show();
				return true;
			}
			for (int i = 0; i < c.getChildCount(); i++) {
				Component component=c.getChild(i);
				if(component.visible)
					flag=component.navigate(direction);
				if (flag)
					break;
			}
		} else {
			// Only directions 0 and 1 are accepted.
			throw new IllegalArgumentException("参数值不对！");
		}
		return flag;
	}
}
