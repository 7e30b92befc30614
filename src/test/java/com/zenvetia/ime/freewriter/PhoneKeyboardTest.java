/*
 * Types into a phone-type field through ImeHarness, mixing typed characters with raw key-code
 * taps, and checks the whole text.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the phone keyboard. */
@RunWith(RobolectricTestRunner.class)
public class PhoneKeyboardTest {
	@Test
	public void digitsAndPhoneSymbolsLandInTheField() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_PHONE);
		// The closing tap takes back the 9 typed just before it, which is why the expected text
		// ends at the dot.
		h.type("+886 2-1234").tap(80).type("5").tap(87).type("*#.9").tap(-5);
		assertEquals("+886 2-1234,5;*#.", h.text());
	}
}
