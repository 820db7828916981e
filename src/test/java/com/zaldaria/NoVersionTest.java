package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.browser.BrowserScreen;
import com.zaldaria.ui.AppManager;

public class NoVersionTest {
	@Test
	public void aReplyWithoutAVersionEndsTheCheckAndGivesBackTheSoftKeys() throws Exception {
		signIn("J30000", "--no-version");
		press(SELECT, '5'); // 在线升级
		// The stub's reply carries no version, yet the check ends on the main screen.
		waitFor("the check", () -> count("lastest_ver") == 1);
		assertTrue(form() instanceof MainMenuScreen);
		press(SELECT); // 菜单, not a blank key beside 取消
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());

		press(BACK, FIRE); // close it; the page 身份核查
		waitFor("the page", () -> "/sftong/Cms.mvc?page=IDCHECK".equals(lastPage())
				&& ((BrowserScreen) form()).getChildCount() == 1); // read: no loading bar
		press(SELECT, '2'); // 选项 › 在线升级
		waitFor("the check", () -> count("lastest_ver") == 2);
		press(SELECT); // 选项 again
		// The browser page's soft keys are back too.
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
	}
}
