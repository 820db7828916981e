/*
 * With the stub offering J30000 as latest, the update check from the main menu shows the
 * up-to-date dialog. After OK, the left soft key opens the menu again, and no URL was handed to
 * the phone.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class NoUpdateTest {
	@Test
	public void theSameVersionIsTheLatestAndOkRestoresTheSoftKeys() throws Exception {
		signIn("J30000");
		press(SELECT, '5'); // 在线升级
		waitFor("the answer", () -> form() instanceof MessageDialog);
		assertEquals("您使用的已是最新版本。", ((TextItem) form().getChild(0)).getText());
		press(SELECT); // 确定
		assertTrue(form() instanceof MainMenuScreen);
		press(SELECT); // 菜单 again
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
		assertTrue(platformRequests.isEmpty());
	}
}
