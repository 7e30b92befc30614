/*
 * Tests Pinyin input: typed letters stay as composing text beside the candidates, a key that
 * cannot continue a syllable does nothing, and space commits the first candidate. A pick other
 * than the first moves that character to the front the next time the same letters are typed. In an
 * editor that commits composing text, a syllable no letter can extend turns into its first
 * character at once.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.zenvetia.ime.freewriter.ImeHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinTest {
	@Test
	public void lettersGiveCharacters() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Pinyin.class);
		h.type("ni");
		assertEquals("ni", h.text());
		assertEquals("你", h.candidates().get(0));
		h.tap('z'); // no syllable goes on "niz": the key is off
		assertEquals("ni", h.text());
		h.tap(-5);
		assertEquals("n", h.text());
		h.type("i ");
		assertEquals("你", h.text());
		h.type("de").pick("地");
		assertEquals("你地", h.text());
	}

	@Test
	public void aPickOtherThanTheFirstComesFirstNextTime() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Pinyin.class);
		h.type("de");
		// Only the first three candidates are compared, so entries further down may change without
		// failing the test.
		assertEquals(asList("的", "地", "得"), h.candidates().subList(0, 3));
		h.pick("得");
		h.type("de");
		// After the pick 得 is first and the former first two follow in their old order, so the
		// space below commits 得.
		assertEquals(asList("得", "的", "地"), h.candidates().subList(0, 3));
		h.tap(' ');
		assertEquals("得得", h.text());
	}

	@Test
	public void deleteAfterAFullSyllableInAnEditorThatCommitsComposingText() throws Exception {
		ImeHarness h = new ImeHarness();
		h.connection = ImeHarness.COMMITS_COMPOSING_TEXT;
		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).switchTo(Pinyin.class);
		h.type("chuang"); // no letter goes on: the syllable becomes its first character
		assertEquals("窗", h.text());
		h.tap(-5);
		// One delete clears both the composed character and the candidate list, and the next
		// letters start a fresh syllable.
		assertEquals("", h.text());
		assertTrue(h.candidates().isEmpty());
		h.type("ni");
		assertEquals("ni", h.text());
	}
}
