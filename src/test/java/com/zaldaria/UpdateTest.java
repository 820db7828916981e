/*
 * With the stub offering J30001, the update check asks whether to upgrade. Answering yes must hand
 * the stub's .jad URL to the phone through platformRequest and then destroy the MIDlet.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class UpdateTest {
	@Test
	public void aNewerVersionIsOfferedAndYesDownloadsIt() throws Exception {
		signIn("J30001");
		press(SELECT, '5'); // 在线升级
		waitFor("the answer", () -> form() instanceof MessageDialog);
		assertEquals(1, count("lastest_ver"));
		assertEquals("有新版本是否立即升级？", ((TextItem) form().getChild(0)).getText());
		press(SELECT); // 是
		waitFor("the download", () -> platformRequests.contains(
				"http://m.service.example/sftong/download/sftong_J30001.jad"));
		waitFor("the MIDlet destroyed", Phone::destroyed);
	}
}
