/*
 * Starts on a phone whose config.db already holds a sid the stub knows. It checks that sign-in
 * skips reg_client, sends one config_data, and goes direct rather than through the gateway, and
 * that the stored record is left unchanged.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SecondStartTest {
	@Test
	public void aKnownSidSignsInWithoutRegisteringInTheStoredConnectionMode() throws Exception {
		startStub("J30000", "--sid=S12345678");
		startWithConfig("S12345678,-21,-22,2,k3x9token,0,true"); // mode 2: direct
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
		assertEquals(0, count("reg_client"));
		assertEquals(1, count("config_data"));
		for (String[] request : requests()) {
			assertEquals("m.service.example", request[1]); // not through the gateway
			assertEquals("-", request[4]);
		}
		assertEquals("S12345678,-21,-22,2,k3x9token,0,true", record("config.db", 1)); // the mode is kept
	}
}
