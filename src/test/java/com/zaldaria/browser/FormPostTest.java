package com.zaldaria.browser;

import static com.zaldaria.Phone.*;
import static com.zaldaria.browser.Browser.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.zaldaria.ui.Component;
import com.zaldaria.ui.widget.FormItem;
import com.zaldaria.ui.widget.SelectForm;

public class FormPostTest {
	@Test
	public void theFormPostsItsFieldsAndShowsTheAnswer() throws Exception {
		signIn("J30000");
		press(FIRE);
		waitForPage("身份核查");
		press(DOWN, FIRE); // 在线核查
		waitForPage("核查申请");

		type("name", "张 三"); // the field of defaultfocus
		downTo("pwd", null);
		type("pwd", "s&cret");
		downTo("sex", "f");
		press(FIRE); // the other radio of the group
		downTo("city", null);
		press(FIRE); // a select opens the list, 上海 selected
		waitFor("the options", () -> form() instanceof SelectForm);
		press(DOWN, FIRE); // 广州
		waitFor("the page again", () -> form() instanceof BrowserScreen);
		downTo("svc", null);
		press(FIRE, UP, FIRE, SELECT); // multiple, on 学历: up to 身份, check it too, 选择
		waitFor("the page again", () -> form() instanceof BrowserScreen);
		// Presses DOWN, at most 12 times, until a FormItem of type 5 has the focus.
		for (int i = 0; i < 12 && !(current() instanceof FormItem && ((FormItem) current()).getType() == 5); i++) {
			press(DOWN);
		}
		press(FIRE); // 提交

		waitForPage("提交结果");
		// the unchecked box (agree) is left out; the hidden field comes last
		assertEquals("name=张 三&pwd=s&cret&phone=&notify=sms&sex=f&city=gz&svc=a,b&token=t42",
				requests().get(requests().size() - 1)[5]);
		assertEquals(1, count("form"));
	}

	private static Component current() {
		return form().getCurrent();
	}

	/** Types into the focused text field through the phone's text box. */
	private static void type(String name, String text) throws Exception {
		// Checking the title first means text never goes into a field other than the one named.
		assertEquals(name, ((FormItem) current()).getTitle());
		press(FIRE);
		// FIRE hands editing to the phone's own TextBox; the page only returns after 确定.
		waitFor("the text box", () -> display().getCurrent() instanceof TextBox);
		((TextBox) display().getCurrent()).setString(text);
		command("确定");
		waitFor("the page again", () -> !(display().getCurrent() instanceof TextBox));
	}

	/** Presses DOWN until the field of that name (and value) has the focus. */
	private static void downTo(String name, String value) throws Exception {
		for (int i = 0; i < 12; i++) {
			// The value tells apart the radios of one group, which share a name.
			if (current() instanceof FormItem && name.equals(((FormItem) current()).getTitle())
					&& (value == null || value.equals(((FormItem) current()).getValue()))) {
				return;
			}
			press(DOWN);
		}
		throw new AssertionError("no field " + name);
	}
}
