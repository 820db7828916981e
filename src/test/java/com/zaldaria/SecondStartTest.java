package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SecondStartTest {
	@Test
	public void aKnownSidSignsInWithoutRegisteringAndGoesStraightToTheMainScreen() throws Exception {
		startStub("J30000", "--sid=S12345678");
		startWithConfig("S12345678,-21,-22,1,k3x9token,0,true");
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
		assertEquals(0, count("reg_client"));
		assertEquals(1, count("config_data"));
	}
}
