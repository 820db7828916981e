/*
 * Stored soft-key codes of 0 in the second and third config fields must send the user to key setup
 * right after start.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;

import org.junit.Test;

import com.zaldaria.ui.KeySetupCanvas;

public class KeySetupAtStartTest {
	@Test
	public void storedSoftKeysOfZeroAskForTheKeysAtStart() throws Exception {
		startStub("J30000", "--sid=S12345678");
		startWithConfig("S12345678,0,0,1,k3x9token,0,true");
		waitFor("the key setup", () -> display().getCurrent() instanceof KeySetupCanvas);
	}
}
