/*
 * Sending from the composer with empty fields must show a warning alert and send nothing.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class EmptyMessageTest {
	@Test
	public void anEmptyRecipientIsRefusedWithAWarning() throws Exception {
		signIn("J30000");
		openComposer();
		command("仅发送在线消息");
		waitFor("the warning", () -> display().getCurrent() instanceof Alert);
		assertEquals("警告", display().getCurrent().getTitle());
		assertEquals("电话或内容不能为空", ((Alert) display().getCurrent()).getString());
		// The pause gives any request time to reach the stub, so a zero count shows that none was
		// made.
		Thread.sleep(500);
		assertEquals(0, count("sendmsg"));
	}
}
