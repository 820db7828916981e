package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class TimeoutTest {
	@Test
	public void aTimedOutCheckIsRetriedInTheOtherModeThenTheNetworkIsGivenUp() throws Exception {
		startStub("J30000", "--stall=2"); // the first two network checks get no answer
		start();
		// the client's own timeout is 30 s: the retry, then the second timeout
		waitFor("the second timeout", 70000, () -> form() instanceof MessageDialog);
		assertEquals("网络不可用,请您退出后重新启动软件！", ((TextItem) form().getChild(0)).getText());
		// Each entry is one tab-split log line: [1] host, [2] path, [3] request names, [4]
		// X-Online-Host, [5] detail.
		List<String[]> checks = requests();
		assertEquals("/sftong/Home.mvc/Index", checks.get(0)[2]);
		assertEquals("m.service.example", checks.get(0)[4]); // through the gateway, X-Online-Host
		assertEquals("/sftong/Home.mvc/Index", checks.get(1)[2]);
		// The second check goes direct, so the retry switched mode rather than repeating the
		// gateway request.
		assertEquals("m.service.example", checks.get(1)[1]); // then direct
		assertEquals("-", checks.get(1)[4]);

		press('5'); // any key quits
		waitFor("the MIDlet destroyed", Phone::destroyed);
	}
}
