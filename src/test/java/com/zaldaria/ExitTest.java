/*
 * Exiting from the main screen asks for confirmation. Answering no keeps the MIDlet running with
 * working soft keys, and answering yes destroys it.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.TextItem;

public class ExitTest {
	@Test
	public void exitAsksFirstNoStaysYesQuits() throws Exception {
		signIn("J30000");
		press(BACK); // 退出
		waitFor("the question", () -> form() instanceof MessageDialog);
		assertEquals("您是否要退出身份通？", ((TextItem) form().getChild(0)).getText());

		// The second BACK on the main screen proves that its soft keys are active again after the
		// dialog closed.
		press(BACK); // 否: back on the main screen, whose soft keys work again
		assertTrue(form() instanceof MainMenuScreen);
		assertFalse(destroyed());
		press(BACK);
		waitFor("the question again", () -> form() instanceof MessageDialog);

		press(SELECT); // 是
		waitFor("the MIDlet destroyed", Phone::destroyed);
	}
}
