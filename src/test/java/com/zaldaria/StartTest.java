package com.zaldaria;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

import com.zaldaria.ui.AppManager;

public class StartTest {
	@Test
	public void theMidletStartsOnTheLoadingScreen() throws Exception {
		// nothing listens there: the network check fails and the app stays on the loading screen
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		// With record stores in memory, no config from an earlier run is read, so this is always a
		// first start.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "com.zaldaria.ZaldaRiaMIDlet" });
		final AppManager app = AppManager.getInstance();
		Phone.waitFor("the root canvas", () -> app.getDisplay().getCurrent() == app.getRootCanvas());
		assertTrue(app.getCurrentForm() instanceof LoadingScreen);
	}
}
