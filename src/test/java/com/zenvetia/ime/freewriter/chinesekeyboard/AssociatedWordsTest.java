/*
 * Checks the associated-phrase row after a Chinese commit: a committed character fills the
 * candidates with phrases that begin with it, and picking one appends only its remaining
 * characters, then offers phrases of the new last character.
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
public class AssociatedWordsTest {
	@Test
	public void aCommitOffersPhrasesAndAPickAppendsOne() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Zhuyin.class);
		h.type("su3").tap(' '); // ㄋㄧˇ
		assertEquals("你", h.text());
		assertEquals(asList("你們", "你好", "你的"), h.candidates());
		h.pick("你好");
		assertEquals("你好", h.text());
		assertTrue(h.candidates().contains("好的")); // then the phrases of its last character
		h.pick("好的");
		assertEquals("你好的", h.text());
	}

	@Test
	public void pinyinOffersSimplifiedPhrases() throws Exception {
		// The same syllable through Pinyin gives the simplified forms of the same three phrases,
		// in the same order.
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Pinyin.class);
		h.type("ni").tap(' ');
		assertEquals(asList("你们", "你好", "你的"), h.candidates());
	}
}
