/*
 * MIDlet entry point: startApp starts AppManager, selects theme 1, reads product code and id from
 * application properties, shows a loading screen, loads the stored config and then starts a
 * NetAdapter. It also holds the MainMenuScreen that other screens reach through getApp.
 */
package com.zaldaria;

import com.zaldaria.net.HttpClient;
import com.zaldaria.net.NetAdapter;
import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Theme;

import javax.microedition.midlet.MIDlet;

public class ZaldaRiaMIDlet extends MIDlet {
	private MainMenuScreen app;

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	/**
	 * AppManager is started before anything else because the theme and screens created here use
	 * it.
	 */
	protected void startApp() {
		// Initialize application manager module
		AppManager.getInstance().start(this);

		// Initialize the default theme
		Theme.select(1);

		AppConfig.productCode = getAppProperty("PCODE");
		// A missing or empty property falls back to a fixed default, as does the product id below.
		if (AppConfig.productCode == null || "".equals(AppConfig.productCode)) {
			AppConfig.productCode = "10010000";
		}
		AppConfig.productId = getAppProperty("PID");
		if (AppConfig.productId == null || "".equals(AppConfig.productId)) {
			AppConfig.productId = "1";
		}
		
		// Show a loading form
		LoadingScreen loading = new LoadingScreen();
		loading.layoutContent();

		// Config must be loaded before connectionMode and the token are read from it.
		LocalDataStore.INSTANCE.loadConfig();
		// 网络连接方式：
		HttpClient.connectionMode = LocalDataStore.INSTANCE.connectionMode;
		// 本地没有认证信息时新建一个
		if(LocalDataStore.INSTANCE.accountToken == null)
			LocalDataStore.INSTANCE.accountToken = NetworkFactory.createToken();
		// 执行网络适配器界面：
		NetAdapter adapter = new NetAdapter(loading, "adapt_net");
		// The adapter is handed the loading screen and takes over from here.
		adapter.start();
	}

	public final MainMenuScreen getApp() {
		return app;
	}

	public final void setApp(MainMenuScreen app) {
		this.app = app;
	}
}
