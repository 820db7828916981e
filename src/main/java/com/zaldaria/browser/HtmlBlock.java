package com.zaldaria.browser;

import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.widget.TextItem;

/**
 * <p>
 * Title: 页面内容块
 * </p>
 * 
 * <p>
 * 描述：持有页面的布局(按文档顺序加入组件), 并把标签中的文字转换为文本组件
 * </p>
 */
final class HtmlBlock {
	/**
	 * 页面布局
	 */
	final ContentForm layout;

	HtmlBlock(ContentForm layout) {
		this.layout = layout;
	}

	/**
	 * 把文字加入页面: 链接中的文字为可选择的文本项, 其它为普通文本
	 * 
	 * @param form
	 *            内容区域
	 * @param text
	 *            文字
	 * @param node
	 *            文字所在的节点
	 */
	void onText(ContentForm form, String text, HtmlNode node) {
		TextItem item;
		// Text inside a link (actionType 1) becomes a selectable item reporting to the form with
		// the link's data and no node colour; other text takes the node's colour.
		if (node.actionType == 1) {
			item = new TextItem(text, 1, node.actionData);
			item.setListener((ComponentListener) form);
		} else {
			item = new TextItem(text);
			item.setTextColor(node.color);
		}
		layout.add(item);
	}
}
