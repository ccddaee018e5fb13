/*
 * Checks the helpers the screens rest on: StringTool's mobile and ID-number checks and its
 * distance text, the Tools encode/decode pair, and ResultInfo's mapping of server result codes to
 * ResultContent messages.
 */
package com.neusoft.kora.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neusoft.kora.data.ResultContent;
import com.neusoft.kora.data.ResultInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: field checks, distance text, the wire encoding, result codes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void mobileAndIdNumberChecks() {
		// A mobile number is 11 digits starting with 1; an empty string fails.
		assertTrue(StringTool.isMobile("13800138000"));
		assertFalse(StringTool.isMobile("23800138000"));
		assertFalse(StringTool.isMobile("1380013800"));
		assertFalse(StringTool.isMobile(""));
		// ID numbers pass at 18 characters ending in X or at 15 digits, and fail at 16.
		assertTrue(StringTool.isPeopleNum("21010219900101123X"));
		assertTrue(StringTool.isPeopleNum("210102900101123"));
		assertFalse(StringTool.isPeopleNum("2101021990010112"));
	}

	@Test
	public void distanceTextIsMetresBelowAKilometreAndKilometresAbove() {
		// Below 1000 m the fraction is dropped (850.6 gives 850米); from 1000 m up, one decimal of
		// kilometres: 1234 gives 1.2, 12001 gives 12.0.
		assertEquals("850米", StringTool.getDistance(850.6f));
		assertEquals("0米", StringTool.getDistance(0f));
		assertEquals("1.2公里", StringTool.getDistance(1234f));
		assertEquals("12.0公里", StringTool.getDistance(12001f));
	}

	@Test
	public void encodeDecodeRoundTrip() {
		// The encoded text hides the phone number, and decoding drops the caret from "pass^word".
		String encoded = Tools.encode(new String[] { "13800138000", "pass^word" });
		assertFalse(encoded.contains("13800138000"));
		assertArrayEquals(new String[] { "13800138000", "password" }, Tools.decode(encoded));
	}

	@Test
	public void resultCodesMapToMessages() {
		assertEquals(ResultContent.SUCCESS, ResultInfo.getResult("1"));
		assertEquals(ResultContent.TOKEN_ERROR, ResultInfo.getResult("11"));
		assertEquals(ResultContent.NO_DATA_ERROR, ResultInfo.getResult("12"));
		assertEquals(ResultContent.CODE_ERROR, ResultInfo.getResult("101"));
		assertEquals(ResultContent.PWD_ERROR, ResultInfo.getResult("151"));
		// Unmapped codes such as 204 and 999 give null, so callers must handle a missing message.
		assertNull(ResultInfo.getResult("204"));
		assertNull(ResultInfo.getResult("999"));
	}
}
