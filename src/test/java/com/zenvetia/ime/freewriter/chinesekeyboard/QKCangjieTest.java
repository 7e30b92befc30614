/*
 * Switches to the quick Cangjie keyboard, reached next after Cangjie, and checks that one radical
 * already offers candidates, that a second radical completes a code, and that picks and a space
 * put further characters in the field.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.zenvetia.ime.freewriter.ImeHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QKCangjieTest {
	@Test
	public void quickCodesGiveCharacters() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Cangjie.class);
		h.switchTo(QKCangjie.class); // the next keyboard after Cangjie
		h.type("h");
		assertTrue(h.candidates().contains("我"));
		h.tap('i'); // first and last radical: the code is whole
		assertEquals("的", h.text());
		// The pick replaces the composed 的 instead of following it, as the final text starts with
		// 我.
		h.pick("我");
		h.type("yr").tap(' ');
		assertEquals("我這", h.text());
	}
}
