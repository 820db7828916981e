package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.browser.BrowserScreen;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.MessageDialog;

public class MenuTest {
	@Test
	public void theMenuOffersTheStubsItemsThenTheSystemOnes() throws Exception {
		signIn("J30000");
		press(SELECT); // 菜单
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
		press(BACK); // the right soft key closes the popup
		assertFalse(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
		// Closing the popup leaves the main screen current.
		assertTrue(form() instanceof MainMenuScreen);

		press(SELECT, '7'); // 下载Lumaco
		// A download item goes to the phone through platformRequest, not the in-app browser.
		waitFor("the download page", () -> platformRequests.contains(
				"http://go.downloads.example/dld/download.asp?PID=60003388"));

		press(SELECT, DOWN, DOWN, FIRE); // the menu keeps its selection: 下载Lumaco, then 退出软件
		waitFor("the exit question", () -> form() instanceof MessageDialog);
		press(BACK); // 否

		press(SELECT, '4'); // 使用帮助
		waitFor("the help page", () -> "/sftong/Cms.mvc?page=HELP".equals(lastPage()));
		// BACK on the only browser page closes it.
		press(BACK);
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);

		press(SELECT, UP, SELECT, '1'); // from 使用帮助 up to 查询服务 › 综合查询, the stub's submenu
		waitFor("the submenu's page", () -> "/sftong/Cms.mvc?page=QUERY".equals(lastPage()));
		// The submenu's page opens in the in-app browser.
		assertTrue(form() instanceof BrowserScreen);
	}
}
