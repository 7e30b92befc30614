package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;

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
		h.tap(0x1F600).tap(-108);
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		h.type("b");
		assertEquals("a\uD83D\uDE00b", h.text());
	}
}
