/*
 * On a first start, pressing the right soft key on the service agreement must end the MIDlet.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;

import org.junit.Test;

public class AgreementQuitTest {
	@Test
	public void quittingTheAgreementDestroysTheMidlet() throws Exception {
		startStub("J30000");
		start();
		waitFor("the service agreement", () -> form() instanceof ServiceAgreementDialog);
		press(BACK); // 退出
		waitFor("the MIDlet destroyed", Phone::destroyed);
	}
}
