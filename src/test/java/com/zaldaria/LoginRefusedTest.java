/*
 * A sid unknown to the stub must produce the server's refusal text in a dialog, without
 * registering again.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class LoginRefusedTest {
	@Test
	public void theServersRefusalIsShownWithItsText() throws Exception {
		startStub("J30000"); // it does not know the stored sid
		startWithConfig("S87654321,-21,-22,1,k3x9token,0,true");
		waitFor("the refusal", () -> form() instanceof MessageDialog);
		assertEquals("您的账户信息已失效，请重新安装软件", ((TextItem) form().getChild(0)).getText());
		// A refused sign-in must not trigger a fresh registration.
		assertEquals(0, count("reg_client"));
	}
}
