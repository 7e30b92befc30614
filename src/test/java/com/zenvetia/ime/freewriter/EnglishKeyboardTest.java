package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnglishKeyboardTest {
	@Test
	public void lettersLandInTheField() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		h.type("hi").tap(' ');
		assertEquals("hi ", h.text());
	}
}
