package com.zaldaria.browser;

import static com.zaldaria.Phone.*;
import static com.zaldaria.browser.Browser.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.MainMenuScreen;

public class HistoryTest {
	@Test
	public void linksAreFollowedAndBackGoesThroughTheHistoryThenCloses() throws Exception {
		signIn("J30000");
		press(FIRE);
		waitForPage("身份核查");
		press(FIRE); // the relative link 同名查询
		waitForPage("同名查询");
		assertEquals("http://m.service.example/sftong/Cms.mvc?page=SAMENAME", content().currentUrl);
		downToLink("关于我们"); // on another host, which redirects to its relative Cms.mvc?page=ABOUT_US
		press(FIRE);
		waitForPage("关于我们");
		assertEquals("http://m.portal.example/app/Cms.mvc?page=ABOUT_US", content().currentUrl);
		press(BACK);
		waitForPage("同名查询");
		press(FIRE); // 返回身份核查, a link back
		waitForPage("身份核查");
		press(SELECT, '1'); // 选项 › 刷新页面 reloads without a new history entry
		// IDCHECK has then been served three times: the first visit, the link back, and the
		// reload.
		waitFor("the reload", () -> served("IDCHECK") == 3);

		// 返回 still leads to 同名查询, so the reload added no history entry.
		press(BACK); // 返回
		waitForPage("同名查询");
		press(BACK);
		waitForPage("身份核查");
		press(BACK); // the first page: 返回 closes the browser
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
	}

	/** How often the stub served that page. */
	private static int served(String page) throws Exception {
		int n = 0;
		for (String[] line : requests()) {
			// Matching uses endsWith, so only URLs that end with that page name are counted.
			if (line[2].endsWith("page=" + page)) {
				n++;
			}
		}
		return n;
	}
}
