package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.browser.BrowserScreen;

public class GridTest {
	@Test
	public void arrowsMoveOverTheIconsAndFireOpensTheirLinks() throws Exception {
		signIn("J30000");
		press(RIGHT, FIRE); // 同名查询, a mlg link: the in-app browser
		waitFor("the page", () -> "/sftong/Cms.mvc?page=SAMENAME".equals(lastPage()));
		// A mlg link opens in the in-app browser.
		assertTrue(form() instanceof BrowserScreen);

		press(BACK); // 返回 on the first page closes the browser
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
		press(DOWN, LEFT, FIRE); // 114查号, a browser link: the phone's own browser
		// A browser link reaches the phone through platformRequest.
		waitFor("the platform request", () -> platformRequests.contains("http://wap.vendor.example/114"));
	}
}
