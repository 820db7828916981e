package com.zaldaria;

import static com.zaldaria.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class FirstStartTest {
	@Test
	public void registersSignsInShowsTheAgreementThenTheMainScreen() throws Exception {
		startStub("J30000");
		start();
		waitFor("the service agreement", () -> form() instanceof ServiceAgreementDialog);
		// The first three requests, in order, by their REQ column.
		assertEquals(Arrays.asList("-", "reg_client", "config_data"), Arrays.asList(requests().get(0)[3],
				requests().get(1)[3], requests().get(2)[3]));
		// The first one, logged with REQ -, asks for the home page.
		assertTrue(requests().get(0)[2].endsWith("/Home.mvc/Index"));
		// the sid is kept; the agreement is not accepted yet
		assertTrue(record("config.db", 1).matches("S\\d{8},-21,-22,1,\\w+,0,false"));

		// only the icon whose file name differs from the stored one is downloaded, and the ad
		assertNotNull(record("mainImages.db", 1));
		assertNull(record("mainImages.db", 2));
		assertEquals("ad_spring.png", record("mainadimagename.db", 1));

		press(SELECT); // 同意
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
		// Agreeing sets the last config field to true.
		assertTrue(record("config.db", 1).endsWith(",true"));
		// The grid's link items, in the stub's order.
		assertEquals(Arrays.asList("身份核查", "同名查询", "车辆查询", "114查号", "生活服务", "驾照查询"),
				LocalDataStore.INSTANCE.linkItems);
	}
}
