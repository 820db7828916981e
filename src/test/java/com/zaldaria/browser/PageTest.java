/*
 * Opens the 身份核查 page from the main screen and walks the content container's children. The text
 * items must include the expected texts, a font color must reach its item, and a comment holding
 * '>' must leave no text behind. Image heights are polled until every image has loaded, and then
 * the focus order of the first two links is checked.
 */
package com.zaldaria.browser;

import static com.zaldaria.Phone.*;
import static com.zaldaria.browser.Browser.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.zaldaria.ui.Container;
import com.zaldaria.ui.widget.IconItem;
import com.zaldaria.ui.widget.TextItem;

public class PageTest {
	@Test
	public void aServicePageIsShownWithItsTitleTextLinksAndImages() throws Exception {
		signIn("J30000");
		press(FIRE); // 身份核查
		waitForPage("身份核查");
		assertEquals("http://m.service.example/sftong/Cms.mvc?page=IDCHECK", content().currentUrl);

		Container page = content().contentComponent;
		List<String> texts = new ArrayList<String>();

		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChild(i) instanceof TextItem) {
				TextItem item = (TextItem) page.getChild(i);
				texts.add(item.getText());
				if (item.getText().equals("核查结果仅供参考")) {
					assertEquals(0xffcc00, item.getTextColor()); // <font color>
				}
			}
		}
		assertTrue(texts.contains("同名查询"));
		assertTrue(texts.contains("第二步：填写身份证号"));
		assertFalse(texts.toString().contains("-->")); // <!-- ... > ... -->: a '>' does not end the comment
		// the bar of <hr/>, then the images by http (60x40), base64:// (8x8) and code:// (16x16), all loaded
		waitFor("the images", () -> images(page).equals(Arrays.asList(15, 40, 8, 16)));
		assertEquals("同名查询", focused()); // the first link has the focus
		press(DOWN);
		assertEquals("在线核查", focused());
	}

	/**
	 * Collects the heights of the IconItem children in page order; while images are still loading
	 * the list differs, so waitFor keeps retrying until it matches.
	 */
	private static List<Integer> images(Container page) {
		List<Integer> heights = new ArrayList<Integer>();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChild(i) instanceof IconItem) {
				heights.add(page.getChild(i).getHeight());
			}
		}
		return heights;
	}
}
