/*
 * Holds the rendering state of one open tag: its text colour, action type and data, and the
 * content block it writes into. Each instance is one entry on ContentForm's node stack. A child
 * copies its parent's state through inherit. newLine appends a line-break text item to the page
 * container, and subclasses implement the open, close and text callbacks.
 */
package com.zaldaria.browser;

import java.util.Hashtable;

import com.zaldaria.net.XmlNode;
import com.zaldaria.ui.Container;
import com.zaldaria.ui.widget.TextItem;

/**
 * <p>
 * Title: 页面标签节点
 * </p>
 * 
 * <p>
 * 描述：页面中一个标签的状态(颜色、动作、所属内容块), 子标签从父标签继承这些状态
 * </p>
 */
public abstract class HtmlNode {
	/**
	 * 标签名(小写)
	 */
	String tagName = "";

	/**
	 * 文字颜色
	 */
	int color;

	/**
	 * 动作类型: 1 链接, 2 表单, 10 写信息
	 */
	int actionType = 0;

	/**
	 * 动作数据
	 */
	Object actionData = null;

	/**
	 * 所属内容块
	 */
	HtmlBlock block = null;

	/**
	 * 回调数据节点
	 */
	XmlNode xmlNode = null;

	public final String getTagName() {
		return tagName;
	}

	/**
	 * 继承父节点的颜色、动作和内容块
	 * 
	 * @param parent
	 *            父节点
	 */
	final void inherit(HtmlNode parent) {
		color = parent.color;
		actionType = parent.actionType;
		actionData = parent.actionData;
		block = parent.block;
	}

	/**
	 * 换行(流式布局遇到"\n"文本组件时换行)
	 * 
	 * @param force
	 *            为false时若已在行首则不换行
	 */
	final void newLine(boolean force) {
		Container page = block.layout.contentComponent;
		int count = page.getChildCount();
		// Without force, no break is added on an empty page or after an existing line break, so
		// consecutive block tags do not stack blank lines.
		if (force || (count > 0 && !page.getChild(count - 1).isLineBreak())) {
			block.layout.add(new TextItem("\n"));
		}
	}

	public abstract void onOpenTag(ContentForm form, Hashtable attrs);

	public abstract void onCloseTag(ContentForm form);

	public abstract void onText(ContentForm form, String text, HtmlNode node);
}
