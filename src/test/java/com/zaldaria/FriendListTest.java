/*
 * The friend list opened from the composer must keep the typed draft. BACK from the list returns
 * to the composer, and the composer's own back command returns to the browser page.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.zaldaria.browser.BrowserScreen;
import com.zaldaria.ui.AppManager;

public class FriendListTest {
	@Test
	public void theFriendListKeepsTheDraftAndBackReturnsToThePage() throws Exception {
		signIn("J30000");
		MessageComposer composer = openComposer();
		command("选择客服");
		// 选择客服 fills the recipient field with the stub's service number.
		assertEquals("1100", ((TextField) composer.get(0)).getString());
		((TextField) composer.get(1)).setString("草稿内容");
		command("选择好友");
		waitFor("the friend list", () -> form() instanceof ListDialog);
		// The list is a form on the root canvas, so the canvas replaces the composer as the
		// current Displayable.
		assertSame(AppManager.getInstance().getRootCanvas(), display().getCurrent());

		press(BACK); // 返回: the composer again, with the draft
		waitFor("the composer", () -> display().getCurrent() instanceof MessageComposer);
		MessageComposer again = (MessageComposer) display().getCurrent();
		assertEquals("草稿内容", ((TextField) again.get(1)).getString());
		assertFalse(form() instanceof ListDialog);

		command("返回"); // back to the page
		waitFor("the page", () -> display().getCurrent() == AppManager.getInstance().getRootCanvas());
		assertTrue(form() instanceof BrowserScreen);
	}
}
