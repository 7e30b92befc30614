package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the symbol keyboard's pages, paired brackets, and back to the keyboard before it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the field moves its cursor by real text layout
@RunWith(RobolectricTestRunner.class)
public class SymbolKeyboardTest {
	@Test
	public void pagesBracketsAndBack() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		h.type("a").tap(-107);
		assertEquals(SymbolKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		h.type("#$").tap(125).type("1").tap(-301).tap(2864).tap(-300).type("&");
		assertEquals("a#${1\u300a&\u300b}", h.text());
		h.tap(-108);
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		h.type("b");
		assertEquals("a#${1\u300a&b\u300b}", h.text());
	}
}
