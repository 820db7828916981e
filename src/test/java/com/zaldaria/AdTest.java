/*
 * Signs in, moves down twice from the icon grid onto the ad, and checks that FIRE opens the ad's
 * page.
 */
package com.zaldaria;

import static com.zaldaria.Phone.*;

import org.junit.Test;

public class AdTest {
	@Test
	public void downFromTheGridFocusesTheAdAndFireOpensIt() throws Exception {
		signIn("J30000");
		press(DOWN, DOWN, FIRE);
		waitFor("the ad's page", () -> "/sftong/Cms.mvc?page=AD".equals(lastPage()));
	}
}
