/*
 * Holds child components in a Vector and, on every paint, lays them out by layoutMode, writing
 * their positions and measuring the content height that later bounds scrolling in handleKey. A key
 * goes first to the focused child, then moves focus among children (by order, or by rows when
 * fixedLayout is 1), then scrolls by scrollStep, or by a page on KEY_NUM3/KEY_NUM9. Focus lives in
 * two places kept in step: each container's focused child and the form's current component,
 * updated through Component.show and setFocused. Scroll limits are only meaningful after at least
 * one paint.
 */
package com.zaldaria.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.zaldaria.ui.widget.IconItem;
import com.zaldaria.ui.widget.TextItem;

/**
 * <p>
 * Title: 容器类
 * </p>
 * 
 * <p>
 * 描述：带有子控件的容器类，按布局类型排列子组件
 * </p>
 * 
 * <p>
 * 使用说明：
 * 通过调用addChild方法将所需的组件添加到该容器中，通过调用setLayoutMode设置组件的布局类型：
 * 0 逐行纵向排列，1 流式排列(宽度不够时换行)，2 子组件保持自身坐标并随滚动偏移
 * </p>
 */
public class Container extends Component {
	/**
	 * 布局类型
	 */
	private byte layoutMode;

	/**
	 * 是否可滚动
	 */
	private boolean scrollable;

	/**
	 * 滚动一步的距离
	 */
	private int scrollStep;

	/**
	 * 子组件容器
	 */
	private Vector children;

	/**
	 * 焦点所在组件
	 */
	private Component focused;

	/**
	 * 内容区域高度
	 */
	private int contentHeight;
	/**
	 * Content height measured from the scroll offset, recomputed in paintContent and read by
	 * handleKey to limit scrolling; it stays 0 until the first paint.
	 */
	private int scrollHeight;

	/**
	 * 内容的绘制偏移
	 */
	protected int offsetX;

	/**
	 * Vertical scroll offset, kept at zero or below: scrolling down subtracts from it and
	 * scrolling up adds back no further than zero.
	 */
	protected int offsetY;

	/**
	 * Offset used on the previous paint; layout mode 2 moves each child by the difference between
	 * this and the current offset.
	 */
	private int lastOffsetY;

	/**
	 * 激活的组件
	 */
	protected Component current;

	/**
	 * 是否实时刷新数据，默认为否(仅在addChild时可用)
	 */
	private boolean autoRepaint;

	/**
	 * 是否为固定布局 (默认 0)
	 * 
	 * 1 为固定布局：上下键按行移动焦点
	 */
	private int fixedLayout;
	
	/**
	 * 构造函数
	 */
	public Container() {
		super();
		layoutMode = 0;
		scrollable = false;
		scrollStep = 16;
		children = new Vector();
		focused = null;
		contentHeight = 0;
		scrollHeight = 0;
		current = null;
		autoRepaint = false;
		fixedLayout = 0;
	}

	public boolean handleKey(int keyCode) {
		int gameKey = keyCode;
		boolean b = false;
		// The focused child may consume the key first; only if it returns false does this
		// container move focus or scroll.
		if (focused != null)
			b = focused.handleKey(keyCode);
		if (b == false) {
			int count, index;
			Component child;
			switch (gameKey) {
			case Canvas.UP:
			case Canvas.LEFT:
				if (focused != null) { // 已经有焦点组件
					if (fixedLayout == 1) {
						if (gameKey == Canvas.UP)
							b = moveFocus(1);
						else if (gameKey == Canvas.LEFT)
							b = focusPrev();
					} else {
						// Outside fixed layout, LEFT and RIGHT return false straight away, leaving
						// them to the enclosing container.
						if (gameKey == Canvas.UP)
							b = focusPrev();
						else if (gameKey == Canvas.LEFT)
							return false;
					}
				}
				break;
			case Canvas.RIGHT:
			case Canvas.DOWN:
				if (focused != null) {
					if (fixedLayout == 1) {
						if (gameKey == Canvas.DOWN)
							b = moveFocus(0);
						else if (gameKey == Canvas.RIGHT)
							b = focusNext();
					} else {
						if (gameKey == Canvas.DOWN)
							b = focusNext();
						else if (gameKey == Canvas.RIGHT)
							return false;
					}
				} else if (gameKey == Canvas.DOWN) { // 尚无焦点，则取第一个显示在视线之内的
					// With no focused child yet, DOWN gives focus to the first visible on-screen
					// child that accepts it, searching forward.
					for (int i = 0; i < children.size(); i++) {
						child = (Component) children.elementAt(i);
						if (child.isVisible() && child.isInViewport()) {
							b = child.navigate(0);
							if (b)
								break;
						}
					}
				}
				break;
			}
			// Scrolling happens only when the key did not move focus.
			if (!b && scrollable) {
				if (keyCode == Canvas.DOWN) {
					// Remaining scroll distance is content height minus what is already scrolled
					// plus the visible height; e.g. scrollHeight 300, offsetY -100, height 160
					// gives 40, so one step of 16 moves offsetY to -116.
					if ((count = scrollHeight - ((offsetY < 0 ? -offsetY
							: offsetY) + getHeight())) > 0) {
						offsetY -= count >= scrollStep ? scrollStep : count;
						b = true;
					}
				} else if (keyCode == Canvas.UP) {
					// The step is capped at the distance already scrolled, e.g. offsetY -10 with
					// step 16 adds 10 and stops at 0.
					if ((count = (offsetY < 0 ? -offsetY : offsetY)) > 0) {
						offsetY += count >= scrollStep ? scrollStep : count;
						b = true;
					}
				} else if (scrollHeight > getHeight()
						&& keyCode == Canvas.KEY_NUM3) { // 向上翻页
					// Page up moves one full height, or less when less has been scrolled.
					count = offsetY < 0 ? -offsetY : offsetY;
					offsetY += getHeight() <= count ? getHeight() : count;
					b = true;

					// 在翻页后移出视线的组件中寻找获得焦点的组件
					if (getForm().getCurrent() != null) {
						// The search starts from the level holding the current component, or one
						// level higher when the grandparent has more than one child, so focus can
						// jump to a sibling block.
						Container parent = getForm().getCurrent().parent;
						if (parent.parent.children.size() > 1) {
							Container previous = parent;
							parent = parent.parent;
							index = parent.indexOfChild(previous);
						} else {
							index = parent
									.indexOfChild(getForm().getCurrent());
						}
						boolean c = false;// 发现子组件的标志
						// Walks backward from the current position; a child now off screen that
						// accepts focus ends the search.
						for (int i = index; i >= 0; i--) {
							if (c == true)
								break;
							child = parent.getChild(i);
							if (!child.isInViewport()) {
								if (child.navigate(1))
									break;
							} else if (child instanceof Container) {
								Container result = (Container) child;
								boolean reached = false;
								// Inside an on-screen container, children are walked from the end;
								// once a non-line-break child in view is seen, earlier ones that
								// are off screen become candidates.
								for (int k = result.children.size() - 1; k >= 0; k--) {
									Component temp = result.getChild(k);
									if (!temp.isLineBreak()
											&& temp.isInViewport()) {
										reached = true;
									}
									if (reached && !temp.isInViewport()) {
										if (temp.isVisible()) {
											if (temp.navigate(1)) {
												c = true;
												break;
											}
										}
									}
								}
							}
							// 本层没有组件可以获取到焦点
							if (!c && (i == 0)) {
								// Reaching index 0 without a match hands focus to this level's
								// first focusable component, searching forward.
								parent.navigate(0);
							}
						}
					}
				} else if (scrollHeight > getHeight()
						&& keyCode == Canvas.KEY_NUM9) { // 向下翻页
					// 窗口中可滑动的距离
					count = scrollHeight
							- (offsetY < 0 ? -offsetY : offsetY)
							- getHeight();
					// e.g. scrollHeight 500, offsetY -200, height 160 gives count 140, which is
					// under one page, so offsetY becomes -340.
					offsetY -= getHeight() <= count ? getHeight() : count;
					b = true;

					// 在翻页后移出视线的组件中寻找获得焦点的组件
					if (getForm().getCurrent() != null) {
						Container parent = getForm().getCurrent().parent;
						if (parent.parent.children.size() > 1) {
							Container previous = parent;
							parent = parent.parent;
							index = parent.indexOfChild(previous);
						} else {
							index = parent
									.indexOfChild(getForm().getCurrent());
						}
						boolean c = false;// 发现子组件的标志
						// Mirror of the page-up search: walks forward, and inside on-screen
						// containers takes the first off-screen child after one in view.
						for (int i = index; i < parent.children.size(); i++) {
							if (c == true)
								break;
							child = parent.getChild(i);
							if (!child.isInViewport()) {
								if (child.navigate(0))
									break;
							} else if (child instanceof Container) {
								Container result = (Container) child;
								boolean reached = false;
								for (int k = 0; k < result.children.size(); k++) {
									Component temp = result.getChild(k);
									if (!temp.isLineBreak()
											&& temp.isInViewport()) {
										reached = true;
									}
									if (reached && !temp.isInViewport()) {
										if (temp.isVisible()) {
											if (temp.navigate(0)) {
												c = true;
												break;
											}
										}
									}
								}
							}
							// 本层没有组件可以获取到焦点
							if (!c && (i == parent.children.size() - 1)) {
								// Reaching the last index without a match hands focus to this
								// level's last focusable component, searching backward.
								parent.navigate(1);
							}
						}
					}
				}
			}
		}

		return b;
	}

	/**
	 * Ignores the offered limits and always asks for the whole canvas size.
	 */
	protected int[] computePreferredSize(Theme theme, int width, int height) {
		AppManager app = AppManager.getInstance();
		return new int[] { app.getWidth(), app.getHeight() };
	}

	protected void paintContent(Graphics g, Theme theme, int offsetX,
			int offsetY, boolean focused2) {

		boolean flag = false;
		int startX = 0;
		Component component = null;
		int startY = 0;
		boolean inBlock = false; // 当前行首是否为IconItem块
		int maxBlockMaxY = 0;
		int ixBlockMaxX = 0;
		int ixBlockMaxY = 0;
		int deepX = 0;
		int deepY = 0;

		// The constructor's default background value means no fill is drawn.
		if (bgColor != 0xFF000000) { // 绘制背景
			g.setColor(bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		startX = this.offsetX;
		startY = this.offsetY;
		deepX = startX;
		deepY = startY;
		// Positions start at the scroll offset, and contentHeight starts there too, so subtracting
		// offsetY later gives the real content height.
		contentHeight = this.offsetY;
		// 绘制子控件
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			component = (Component) e.nextElement();
			flag = component == focused ? true : false;
			if (!component.isVisible()) {
				continue;
			}
			// Absolute children keep their own coordinates and only stretch contentHeight to their
			// bottom plus 1.
			if (component.isAbsolute()) { // 使用组件自身的坐标绘制
				component.paint(g, theme, offsetX - deepX, offsetY - deepY,
						flag);
				if (contentHeight < component.getPosY()
						+ component.getHeight()) {
					contentHeight = component.getPosY() + component.getHeight()
							+ 1;
				}
			} else if (layoutMode == 0) { // 逐行纵向排列
				// Children are stacked at the left edge; e.g. heights 20 and 30 with offset 0
				// place them at y 0 and 20 and leave contentHeight 51.
				component.setPosX(deepX);
				component.setPosY(deepY);
				component.paint(g, theme, offsetX - deepX, offsetY - deepY,
						flag); // 重置偏移量
				contentHeight = deepY + component.getHeight() + 1;
				deepX = startX;
				deepY += component.getHeight();
			} else if (layoutMode == 1) { // 流式排列
				// A line break is never painted: at the start of a row it adds one blank
				// font-height line, otherwise it ends the row.
				if (component.isLineBreak()) { // 在此布局中只作换行处理，不绘制
					if (deepX == startX) { // 在最左边，则空出一行
						deepY += getFont().getHeight();
						continue;
					}
					// If the row began with an IconItem that reaches at least a font height plus 1
					// below the current line, the next line continues beside the icon. E.g. icon
					// bottom 40, line bottom 16, font 14: 24 ≥ 15, so the next item goes to the
					// icon's right edge at y 16.
					if (inBlock
							&& ixBlockMaxY - maxBlockMaxY >= getFont()
									.getHeight() + 1) { // 行首IconItem块右侧仍有空间
						deepX = ixBlockMaxX;
						deepY = maxBlockMaxY;
					} else { // 否则则直接开启新行
						deepX = startX;
						deepY = contentHeight;
					}
					continue;
				} else {
					// A child wider than the space left in the row wraps, using the same
					// beside-the-icon rule.
					if (component.extendsBeyond(getWidth() - deepX)) {
						if (inBlock
								&& ixBlockMaxY - maxBlockMaxY >= getFont()
										.getHeight() + 1) { // 行首IconItem块右侧仍有空间
							deepX = ixBlockMaxX;
							deepY = maxBlockMaxY;
						} else {
							deepX = startX;
							deepY = contentHeight;
						}
					}
				}
				boolean flag2 = false;
				component.setPosX(deepX);
				component.setPosY(deepY);
				// A TextItem placed beside an icon block, but not at the block edge, gets the
				// block's right edge as indent only while it paints, then is reset to 0.
				if (inBlock && component instanceof TextItem
						&& deepX != ixBlockMaxX) {
					((TextItem) component).setIndent(ixBlockMaxX);
					flag2 = true;
				}
				component.paint(g, theme, offsetX - deepX, offsetY - deepY,
						flag); // 重置偏移量
				if (flag2)
					((TextItem) component).setIndent(0);
				// Block state changes only for a child that starts a row, so only a leading
				// IconItem opens a block.
				if (deepX == startX) {
					if (component instanceof IconItem) {
						inBlock = true;
						ixBlockMaxX = deepX + component.getWidth();
						ixBlockMaxY = deepY + component.getHeight();
					} else {
						inBlock = false;
					}
				}
				// Tracks the bottom of the last placed child, which is where a line continued
				// beside an icon block begins.
				maxBlockMaxY = deepY + component.getHeight();
				if ((contentHeight) < (deepY + component.getHeight())) {
					contentHeight = deepY + component.getHeight() + 1;
				}
				// Advance values decide the next position; Component's defaults advance by width
				// horizontally and 0 vertically.
				deepX += component.getAdvanceX();
				deepY += component.getAdvanceY();
			} else if (layoutMode == 2) { // 固定位置布局
				// 子组件保持自身坐标，随滚动偏移的变化而移动
				component.setPosY(component.getPosY() - lastOffsetY
						+ this.offsetY);
				component.paint(g, theme, offsetX - deepX, offsetY - deepY,
						flag); // 重置偏移量
				// Unlike the other modes, fixed-position children extend contentHeight to their
				// bottom without the extra 1.
				if (contentHeight < (component.getPosY() + component
						.getHeight())) {
					contentHeight = component.getPosY()
							+ component.getHeight();
				}
			}
		}
		// enableScroll turns autoSized off, so a scrolling container keeps its given height
		// instead of growing to fit its content.
		if (autoSized) {
			setHeight(contentHeight - this.offsetY);
		}
		this.scrollHeight = contentHeight - this.offsetY;
		if (scrollable && (scrollHeight > getHeight())) {
			// 滚动条
			g.setColor(theme.tip);
			g.fillRect(getWidth() - 3, 0, 3, getHeight());
			g.setColor(theme.thumb);
			// Thumb position and length scale by visible height over content height; e.g. height
			// 160, scrollHeight 480, offsetY -160 puts the thumb at y 53 with length 52.
			g.fillRect(getWidth() - 3 + 1, 1 + -this.offsetY
					* (getHeight() - 2) / scrollHeight, 1, getHeight()
					* (getHeight() - 2) / scrollHeight);
		}
		this.lastOffsetY = this.offsetY;
	}

	/**
	 * 添加子组件
	 * 
	 * @param component
	 *            子组件
	 */
	public void addChild(Component component) {
		// The parent is set first so getForm can find the form; if that form has no active
		// component yet, the new child tries to take focus.
		component.setParent(this);
		children.addElement(component);
		// 如果顶层Form尚无活动组件,则让新加入的组件尝试获得焦点
		Form2 form = component.getForm();
		if(form != null && form.getCurrent() == null)
			component.navigate(0);
		if (autoRepaint) {
			AppManager.getInstance().repaint();
		}
	}

	/**
	 * 移除当前组件中指定的子组件
	 * 
	 * @param component
	 *            子组件
	 */
	public final void removeChild(Component component) {
		if (children == null)
			return;
		children.removeElement(component);
		// Only this container's focused link is cleared; the form's current component is left as
		// it was.
		if (focused == component)
			focused = null;
	}

	/**
	 * 清空当前组件的子组件
	 */
	public final void clearChildren() {
		if (children == null)
			return;
		children.removeAllElements();
		focused = null;
	}

	/**
	 * 获取子组件数目
	 * 
	 * @return 子组件数目
	 */
	public final int getChildCount() {
		return children.size();
	}

	/**
	 * 根据索引号获取子组件
	 * 
	 * @param index
	 *            子组件的索引号
	 * @return 对应索引号的子组件
	 */
	public final Component getChild(int index) {
		return (Component) children.elementAt(index);
	}

	/**
	 * 获取子组件的索引号
	 * 
	 * @param child
	 * @return
	 */
	private int indexOfChild(Component child) {
		return children.indexOf(child);
	}

	/**
	 * 获取焦点所在的组件
	 * 
	 * @return 获得焦点的组件
	 */
	public final Component getFocused() {
		return focused;
	}

	/**
	 * 设置获得焦点的组件
	 * 
	 * @param focused
	 *            组件
	 */
	public final void setFocused(Component focused) {
		// Focus links run from the form down to the focused leaf: null clears every ancestor's
		// link, and a child marks this container as focused in its parent in turn.
		if (focused == null) {
			this.focused = null;
			if (parent != null) {
				parent.setFocused(null);
			}
		} else {
			if (children.contains(focused)) {
				this.focused = focused;
				if (parent != null) {
					parent.setFocused(this);
				}
			} else {
				throw new IllegalArgumentException("该组件不存在容器中！");
			}
		}

	}

	/**
	 * 获取内容区域高度
	 * 
	 * @return 内容区域高度
	 */
	public final int getContentHeight() {
		return contentHeight;
	}

	/**
	 * 允许滚动该组件
	 * 
	 * @param scrollable
	 *            支持滚动标识
	 * @param scrollVelocity
	 *            滚动一步的距离
	 */
	public final void enableScroll(boolean scrollable, int scrollVelocity) {
		this.scrollable = scrollable;
		this.scrollStep = scrollVelocity;
		// Scrolling needs a fixed size, so paint then clips to and keeps the set width and height.
		autoSized = false;
	}

	/**
	 * 是否实时刷新数据，默认为否(仅在addChild时可用)
	 * 
	 * @param autoRepaint
	 */
	public final void setAutoRepaint(boolean autoRepaint) {
		this.autoRepaint = autoRepaint;
	}

	/**
	 * 获取当前顶层Form的活动组件
	 * 
	 * @return
	 */
	public final Component getCurrent() {
		if (this instanceof Form2)
			return ((Form2) this).current;
		else
			return getForm().current;
	}

	/**
	 * 设置固定布局
	 */
	public final void setFixedLayout(int style) {
		fixedLayout = style;
	}

	/**
	 * 设置布局类型
	 * 
	 * @param layoutType
	 *            布局类型
	 */
	public final void setLayoutMode(byte layoutType) {
		this.layoutMode = layoutType;
	}

	/**
	 * 按行移动焦点(固定布局时使用)
	 * 
	 * @param direction
	 *            0 向下, 1 向上
	 * @return
	 */
	private boolean moveFocus(int direction) {
		// Each candidate on a different row is tried with navigate, which really moves focus, and
		// distances are measured from the original component. The first hit fixes the row; a hit
		// on another row stops the scan. The horizontally closest hit is then shown, or the
		// original is shown again if that hit is off screen. rowDelta 0 marks no row found yet.
		boolean b = false;
		int index = children.indexOf(focused);
		Component c = getCurrent();
		if (c == null)
			return false;
		int rowDelta = 0; // 首个候选组件所在行与当前组件的纵向距离
		int minDistance = 0;
		Component best = null;
		// 开始索引
		int a = direction == 0 ? index + 1 : index - 1;
		int step = direction == 0 ? 1 : -1;
		for (int i = a; direction == 0 ? i < children.size() : i >= 0; i += step) {
			Component c2 = (Component) children.elementAt(i);
			// Y坐标不同才可以移动
			if (c2.isVisible() && c2.getAbsY() != c.getAbsY()
					&& c2.navigate(direction == 0 ? 0 : 1)) {
				Component now = getCurrent();
				int dy = now.getAbsY() - c.getAbsY();
				int dx = Math.abs(now.getAbsX() - c.getAbsX());
				if (rowDelta == 0) {
					rowDelta = dy;
					minDistance = dx;
					best = now;
				} else {
					if (dy != rowDelta)
						break;
					// 同一行中取横向距离最近的组件
					if (dx < minDistance) {
						minDistance = dx;
						best = now;
					}
				}
			}
		}
		if (best != null) {
			if (best.isInViewport()) {
				best.show();
				b = true;
			} else { // 不在视线中则还原焦点
				c.show();
				b = false;
			}
		}
		return b;
	}

	/**
	 * 切换至上一个组件
	 * 
	 * @return 操作结果
	 */
	private boolean focusPrev() {
		boolean b = false;
		boolean b2 = false;
		// Any visible earlier child that is off screen sets b2, which stops this container from
		// taking focus itself.
		int index = children.indexOf(focused);
		Component focusedChild = (Component) children.elementAt(index);
		Component c = getCurrent();
		for (int i = index - 1; i >= 0; i--) {
			Component child = (Component) children.elementAt(i);
			if (child.isVisible()) {
				if (child.isInViewport()) { // 可见
					b = child.navigate(1);
					if (b
							&& (child.getAbsY() + child.getHeight() <= focusedChild
									.getAbsY())) { // 新焦点在原焦点组件的上方
						// In fixed layout, landing above the old focus is a row change left to
						// moveFocus, so the old focus is restored and false is returned.
						if (fixedLayout != 1) {
							break;
						}
						// 固定布局时还原焦点
						if (focusedChild instanceof Container
								&& !focusedChild.focusable && c != null) {
							c.navigate(0);
						} else {
							focusedChild.navigate(0);
						}
						return false; // 不需要改变焦点
					}
					if (b)
						break;
				} else { // 前面存在不在视线中的组件
					b2 = true;
				}
			}
		}
		// 前面没有可获得焦点的组件时，由本容器获得焦点
		if (!b && (b2 == false) && focusable && isInViewport()) {
			// Focus rises to the container only when nothing earlier took it, nothing earlier is
			// off screen, and the container is focusable and in view.
			show();
			b = true;
		}
		return b;
	}

	/**
	 * 切换至下一个组件
	 * 
	 * @return 操作结果
	 */
	private boolean focusNext() {
		boolean b = false;
		int index = children.indexOf(focused);
		Component focusedChild = (Component) children.elementAt(index);
		Component c = getCurrent();
		for (int i = index + 1; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			if (child.isVisible()) {
				if (child.isInViewport()) { // 可见
					b = child.navigate(0);
					if (b)
					{
						// The new focus counts as below when its top is at or past the old focused
						// child's bottom; in fixed layout that case is undone as in focusPrev.
						if (child.getAbsY() >= focusedChild.getHeight()
								+ focusedChild.getAbsY()) { // 新焦点在原焦点组件的下方
							if (fixedLayout != 1) {
								break;
							}
							// 固定布局时还原焦点
							if (focusedChild instanceof Container
									&& !focusedChild.focusable && c != null) {
								c.navigate(0);

							} else {
								focusedChild.navigate(0);
							}
							return false;
						}
						break;
					}
				}
			}
		}
		return b;
	}

	public final int getOffsetX() {
		return offsetX;
	}
}
