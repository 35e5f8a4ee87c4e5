/*
 * Checks that each HomeButtonType reads back from its int code and from its string form when that
 * form is not empty, and what fromInt, fromString and getDefaultType return for unknown or missing
 * input.
 */
package com.dalbedor.frontline.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomeButtonTypeTest {

	@Test
	public void everyTypeReadsBackFromItsCodeAndStringForm() {
		for (HomeButtonType type : HomeButtonType.values()) {
			assertEquals(type, HomeButtonType.fromInt(type.toIntValue()));
			String s = HomeButtonType.toString(type);
			// CUSTOMIZE has an empty string form, so it can't be read back by name.
			if (!s.isEmpty()) {
				assertEquals(type, HomeButtonType.fromString(s, 0));
			}
		}
	}

	@Test
	public void unknownValuesFallBack() {
		assertEquals(HomeButtonType.EVIDENCE, HomeButtonType.fromInt(103));
		// With a null string, the int argument decides the result: 110 gives NAVIGATE.
		assertEquals(HomeButtonType.NAVIGATE, HomeButtonType.fromString(null, 110));
		assertEquals(HomeButtonType.EVIDENCE, HomeButtonType.fromString("", 0));
		assertEquals("", HomeButtonType.toString(HomeButtonType.CUSTOMIZE));
		// Slot 7 gets MAP and slot 2 gets CONTACTS.
		assertEquals(HomeButtonType.MAP, HomeButtonType.getDefaultType(7));
		assertEquals(HomeButtonType.CONTACTS, HomeButtonType.getDefaultType(2));
	}
}
