/*
 * Drives the emoji keyboard in a password field. A long press on -107 opens EmojiKeyboard, an
 * emoji key commits its whole code point, and -108 returns to EnglishKeyboard. The second test
 * reads the recent page back, most recent first.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the emoji keyboard, from a long press on the symbol key and back. */
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardTest {
	@Test
	public void anEmojiLandsInTheFieldThenBack() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		h.type("a").longPress(-107);
		assertEquals(EmojiKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		// 0x1F600 lies above U+FFFF, so EmojiKeyboard commits it through Character.toChars as two
		// chars. That surrogate pair is what the expected text holds between a and b.
		h.tap(0x1F600).tap(-108);
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		h.type("b");
		assertEquals("a\uD83D\uDE00b", h.text());
	}

	@Test
	public void recentEmojiComeBackMostRecentFirst() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		h.longPress(-107);
		// addRecent puts each new emoji at index 0, so after three taps the order is 0x1F602,
		// 0x1F601, 0x1F600. Then -302 opens the recent page.
		h.tap(0x1F600).tap(0x1F601).tap(0x1F602).tap(-108);
		h.longPress(-107).tap(-302);
		List<String> recent = new ArrayList<String>();
		for (PenKeyboard.Key k : h.keyboardView().getKeyboard().getKeys()) {
			// fillRecentKeys gives the code-0 slot keys the list in order and leaves empty slots
			// with a null label, so only filled slots are collected.
			if (k.codes[0] == 0 && k.label != null) {
				recent.add(k.label.toString());
			}
		}
		assertEquals(Arrays.asList("\uD83D\uDE02", "\uD83D\uDE01", "\uD83D\uDE00"), recent);
	}
}
