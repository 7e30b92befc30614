/*
 * Checks the English keyboard in mail and URL fields: shift, the domain and suffix keys, delete,
 * space, and enter firing the field's action. It also checks that the domain key's long press
 * switches the domain and keeps it for the next mail field. After each test the selected mail
 * domain goes back to index 0, so that choice never leaks between tests.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the English keyboard types into the field. */
@RunWith(RobolectricTestRunner.class)
public class EnglishKeyboardTest {
	@Test
	public void lettersShiftNumbersSymbolsMailKeysDeleteSpaceAndEnter() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_GO);
		// A one-element array, so the lambda can record the action id it receives.
		int[] action = {0};
		h.edit.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		// A tap on -1 shifts one letter (C, then d is lower case). A long press locks shift (E and
		// F), and the next tap releases it (g). -49 and -50 then type the domain and the suffix,
		// and -5 deletes the last m.
		h.type("ab").tap(-1).type("Cd").longPress(-1).type("EF").tap(-1).type("g1")
				.tap(-1).type("@").tap(-49).tap(-50).tap(-5).tap(' ').tap('\n');
		assertEquals("abCdEFg1@gmail.co ", h.text());
		assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
		// With IME_ACTION_GO the enter key is labelled with label_go_key.
		assertEquals(h.ime.getText(R.string.label_go_key), h.key('\n').label);

		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		h.tap(-48).type("zenvetia").tap(-50).tap('/');
		assertEquals("www.zenvetia.com/", h.text());
	}

	@After
	public void firstDomain() {
		HWSettings.setSelectedEmailArea(0);
	}

	@Test
	public void longPressOnTheDomainKeySwitchesItAndTypesAtTheCursor() {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		h.type("abcd");
		// With the cursor between b and c, the long press inserts the new domain .hk there, and x
		// follows it.
		h.edit.setSelection(2);
		h.longPress(-52).type("x");
		assertEquals("ab.hkxcd", h.text());
		// the next mail field keeps the domain
		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).tap(-52);
		assertEquals(".hk", h.text());
	}
}
