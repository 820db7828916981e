package com.zaldaria.browser;

import static com.zaldaria.Phone.*;
import static com.zaldaria.browser.Browser.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.MainMenuScreen;
import com.zaldaria.ui.AppManager;

public class CancelTest {
	@Test
	public void cancelStopsTheLoadAndLeavesOptionsAndBack() throws Exception {
		signIn("J30000");
		press(SELECT, '1'); // 业务介绍
		waitForPage("业务介绍");
		downToLink("车辆查询(慢速网络)"); // the stub answers it after 5 s
		press(FIRE);
		waitFor("the request", () -> lastPage().endsWith("page=CAR&delay=5"));
		assertTrue(loading());

		press(BACK); // 取消
		// This is checked with no wait, so cancelling must remove the loading bar at once.
		assertFalse(loading());
		Thread.sleep(6000); // the stub's answer comes too late: the request was stopped
		assertEquals("业务介绍", caption());
		// The URL is still the previous page's: a cancelled load never becomes the current page.
		assertEquals("http://m.service.example/sftong/Cms.mvc?page=INTRO", content().currentUrl);

		press(SELECT); // 选项
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
		press(BACK, BACK); // close it, then 返回
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
	}
}
