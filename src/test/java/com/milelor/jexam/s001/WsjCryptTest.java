/*
 * Checks WsjCrypt's text codec and its 128-digit pass scheme.
 */
package com.milelor.jexam.s001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WsjCryptTest
{
	private final WsjCrypt km = new WsjCrypt();

	@Test
	public void kmEncodeDecodesBackAndRejectsABadChecksum()
	{
		// Padded text decodes without its surrounding spaces, yet its code differs from the
		// trimmed text's code.
		String code = km.kmEncode(" robolectric@0123@a-uuid ");
		assertEquals("robolectric@0123@a-uuid", km.kmDecode(code));
		assertFalse(code.equals(km.kmEncode("robolectric@0123@a-uuid")));

		char last = code.charAt(code.length() - 1);
		// Changing only the last character (0 to 1, anything else to 0) makes kmDecode return
		// ERROR.
		String changed = code.substring(0, code.length() - 1) + (last == '0' ? '1' : '0');
		assertEquals("ERROR", km.kmDecode(changed));
	}

	@Test
	public void createPassSumsToEightsAndCheckPassComparesItsDigits()
	{
		String pass = km.createPass();
		// A pass is 128 decimal digits summing to a multiple of 8.
		assertEquals(128, pass.length());
		int sum = 0;
		for (char c : pass.toCharArray())
		{
			sum += c - '0';
		}
		assertEquals(0, sum % 8);

		// checkPass accepts the digits at these 16 positions in this order. It rejects one digit
		// raised by one (9 wraps to 0), a null check, and a 3-digit pass.
		int[] chosen = { 94, 96, 58, 22, 111, 90, 121, 20, 28, 33, 77, 103, 83, 124, 82, 43 };
		StringBuilder check = new StringBuilder();
		for (int i : chosen)
		{
			check.append(pass.charAt(i));
		}
		assertTrue(km.checkPass(pass, check.toString()));
		char first = check.charAt(0);
		check.setCharAt(0, first == '9' ? '0' : (char) (first + 1));
		assertFalse(km.checkPass(pass, check.toString()));
		assertFalse(km.checkPass(pass, null));
		assertFalse(km.checkPass("123", "1"));
	}
}
