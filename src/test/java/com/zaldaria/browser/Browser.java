package com.zaldaria.browser;

import static com.zaldaria.Phone.*;

import java.lang.reflect.Field;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.widget.LogoBanner;
import com.zaldaria.ui.widget.TextItem;

/** What the in-app browser shows, for the tests. */
final class Browser {
	private Browser() {
	}

	static ContentForm content() {
		return BrowserScreen.getContent((BrowserScreen) form());
	}

	/** The banner's caption: the page's title. */
	static String caption() throws Exception {
		// The caption field is private, so it is read by reflection; renaming it in LogoBanner
		// breaks every page wait.
		Field caption = LogoBanner.class.getDeclaredField("caption");
		caption.setAccessible(true);
		return (String) caption.get(AppManager.getInstance().getRootPage());
	}

	/** The text of the focused link, or null. */
	static String focused() {
		Component c = form().getCurrent();
		return c instanceof TextItem ? ((TextItem) c).getText() : null;
	}

	/** Waits for the page of that title, fully read. */
	static void waitForPage(String title) throws Exception {
		waitFor("the page " + title, () -> form() instanceof BrowserScreen && title.equals(caption())
				&& !loading());
	}

	static boolean loading() {
		return ((BrowserScreen) form()).getChildCount() > 1; // the loading bar beside the content
	}

	/** Presses DOWN until the link of that text has the focus. */
	static void downToLink(String text) throws Exception {
		// At most 12 presses, so a missing link fails with an assertion instead of looping
		// forever.
		for (int i = 0; i < 12 && !text.equals(focused()); i++) {
			press(DOWN);
		}
		if (!text.equals(focused())) {
			throw new AssertionError("no link " + text);
		}
	}
}
