/*
 * Stops the screen's in-progress page content on its own thread by calling stop on it.
 */
package com.zaldaria.browser;

/**
 * 取消浏览器正在进行的页面请求
 */
final class CancelThread extends Thread {
	private final BrowserScreen screen;

	CancelThread(BrowserScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		BrowserScreen.getContent(screen).stop();
	}
}
