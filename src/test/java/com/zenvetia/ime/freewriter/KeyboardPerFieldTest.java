/*
 * Checks which keyboard the service opens for each field's input type. Plain text first gets
 * handwriting; email, URI and password fields get English; number, phone and date fields get the
 * phone keyboard; a text field later gets the keyboard last used in text. A second test switches
 * keyboards off through HWSettings' static flags and checks the fallback. @After switches the
 * flags back on because they are static and outlive the test.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: each field type gets its keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPerFieldTest {
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;

	private static Class<?> keyboard(ImeHarness h) {
		return h.ime.getCurrentKeyboard().getClass();
	}

	@Test
	public void eachFieldTypeOpensItsKeyboard() throws Exception {
		ImeHarness h = new ImeHarness().start(TEXT);
		assertEquals(GridHandwriteKeyboard.class, keyboard(h));
		// -106 is the next-keyboard key, the same code ImeHarness.nextKeyboard taps.
		h.tap(-106);
		assertEquals(Zhuyin.class, keyboard(h));

		h.start(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		assertEquals(EnglishKeyboard.class, keyboard(h));
		// key() throws when the current layout lacks the code, so this line and the one for -48
		// assert that the email and URI layouts have those keys.
		h.key(-49);
		h.start(TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		h.key(-48);
		h.start(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertEquals(EnglishKeyboard.class, keyboard(h));
		for (int type : new int[] {InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME}) {
			assertEquals(PhoneKeyboard.class, keyboard(h.start(type)));
		}
		// the keyboard last used in a text field, not handwriting again
		assertEquals(Zhuyin.class, keyboard(h.start(TEXT)));
	}

	@After
	public void turnKeyboardsBackOn() {
		HWSettings.mEnableHandWriteIM = true;
		HWSettings.mEnableZhuyinIM = true;
	}

	@Test
	public void keyboardsTurnedOffAreNotOpened() throws Exception {
		ImeHarness h = new ImeHarness();
		HWSettings.mEnableHandWriteIM = false;
		// With handwriting off, a text field opens English, and the next key then leads to Zhuyin.
		assertEquals(EnglishKeyboard.class, keyboard(h.start(TEXT)));
		h.tap(-106);
		assertEquals(Zhuyin.class, keyboard(h));
		HWSettings.mEnableZhuyinIM = false;
		// pause waits past the service's 250 ms switch guard, because the tap above switched
		// keyboards just before.
		assertEquals(Pinyin.class, keyboard(h.pause().start(TEXT)));
	}
}
