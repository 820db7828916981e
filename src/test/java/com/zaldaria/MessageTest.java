/*
 * Signs in against the stub, opens the message composer, replaces the recipient and the default
 * text with a text holding markup characters, and sends it. It then checks the success dialog on
 * the root canvas and that the stub logged exactly one sendmsg whose detail carries the text as
 * typed.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class MessageTest {
	@Test
	public void theMessageIsSentOnceAndTheSuccessShown() throws Exception {
		signIn("J30000");
		MessageComposer composer = openComposer();
		assertEquals("", ((TextField) composer.get(0)).getString()); // no recipient yet
		assertEquals("我在用身份通，推荐你也试试", ((TextField) composer.get(1)).getString()); // the ea text
		((TextField) composer.get(0)).setString("13800138000");
		((TextField) composer.get(1)).setString("你好 <身份通> & 再见");
		command("发送");
		waitFor("the answer", () -> form() instanceof MessageDialog);
		assertSame(AppManager.getInstance().getRootCanvas(), display().getCurrent());
		assertEquals("信息已经成功发送", ((TextItem) form().getChild(0)).getText());
		// The pause gives a second send time to reach the stub, so a double send would make the
		// count 2.
		Thread.sleep(500);
		assertEquals(1, count("sendmsg"));
		assertEquals("to=13800138000;txt=你好 <身份通> & 再见", requests().get(requests().size() - 1)[5]);
	}
}
