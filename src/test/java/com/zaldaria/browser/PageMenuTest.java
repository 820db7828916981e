/*
 * Opens the menu demo page from the intro page and checks that its right soft key loads that
 * menu's URL. It then reads the page's left menu through reflection on Form2's private leftMenu
 * field, and opens an item from a nested submenu.
 */
package com.zaldaria.browser;

import static com.zaldaria.Phone.*;
import static com.zaldaria.browser.Browser.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import com.zaldaria.ui.Form2;
import com.zaldaria.ui.Menu;

public class PageMenuTest {
	@Test
	public void aPageBuildsItsOwnMenuWhoseItemsLoadTheirUrls() throws Exception {
		signIn("J30000");
		press(SELECT, '1'); // 业务介绍
		waitForPage("业务介绍");
		downToLink("菜单示例");
		press(FIRE);
		waitForPage("菜单页");
		press(BACK); // <rightmenu title="核查" url>: the right soft key opens its url
		waitForPage("身份核查");
		downToLink("菜单示例");
		press(FIRE);
		waitForPage("菜单页");

		Field left = Form2.class.getDeclaredField("leftMenu");
		left.setAccessible(true);
		Menu menu = (Menu) left.get(form());
		assertEquals("功能", menu.getTitle()); // <leftmenu title>
		assertEquals("打开", menu.getItem(0).getTitle());
		assertEquals("身份核查", menu.getItem(1).getTitle());
		assertEquals("更多", menu.getItem(2).getTitle());
		assertEquals("关闭", menu.getItem(menu.getItemCount() - 1).getTitle());

		// SELECT opens the left menu, '3' picks its third item 更多, and '2' picks the second item
		// of that submenu.
		press(SELECT, '3', '2'); // 更多 › 驾照查询, a nested menuitem
		waitForPage("驾照查询");
		assertEquals("http://m.service.example/sftong/Cms.mvc?page=LICENSE", content().currentUrl);
	}
}
