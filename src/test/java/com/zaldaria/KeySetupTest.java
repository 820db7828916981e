/*
 * Key setup accepts two different keys as the new select and back soft keys, saves them in the
 * config record, and the new select key then opens the menu.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.KeyCodes;
import com.zaldaria.ui.KeySetupCanvas;

public class KeySetupTest {
	@Test
	public void twoDifferentKeysBecomeTheSoftKeys() throws Exception {
		signIn("J30000");
		press(SELECT, '8'); // 按键适配
		waitFor("the key setup", () -> display().getCurrent() instanceof KeySetupCanvas);
		// The repeated key must not be saved, so the stored soft keys are still the defaults.
		press('*', '*'); // the same key twice is refused
		assertTrue(record("config.db", 1).contains(",-21,-22,"));
		press('#');
		// '*' and '#' arrive with their character codes, 42 and 35.
		assertTrue(record("config.db", 1).contains(",42,35,"));
		assertEquals(42, KeyCodes.selectKey);
		assertEquals(35, KeyCodes.backKey);

		press('*');
		waitFor("the main screen", () -> display().getCurrent() == AppManager.getInstance().getRootCanvas());
		press(SELECT);
		assertFalse(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
		press('*'); // the new select key opens the menu
		assertTrue(AppManager.getInstance().getRootCanvas().getStatusBar().isMenuOpen());
	}
}
