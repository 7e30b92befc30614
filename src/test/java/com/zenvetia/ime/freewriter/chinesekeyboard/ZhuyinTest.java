/*
 * Tests the Zhuyin keyboard: typed keys show bopomofo symbols, keys that cannot follow are off, a
 * tone ends the syllable and composes its first candidate, and delete takes back one symbol or a
 * whole toned syllable. The paging tests press the candidate bar's next and front buttons and
 * compare the strip's scroll position with the width of its content to find the ends.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZhuyinTest {
	@Test
	public void bopomofoAndTonesGiveCharacters() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Zhuyin.class);
		h.type("5j-"); // ㄓㄨㄥ: after the first symbol '-' types ㄥ
		assertEquals("ㄓㄨㄥ", h.text());
		assertTrue(h.candidates().containsAll(asList("中", "鐘", "種", "重")));
		h.tap('8'); // ㄚ cannot follow: its key is off
		assertEquals("ㄓㄨㄥ", h.text());
		h.tap(' '); // the first tone ends the syllable and composes its first character
		assertEquals("中", h.text());
		// Picking 鐘 after space composed 中 replaces it, so the field ends as 鐘的 and not 中鐘的.
		h.pick("鐘");
		h.type("2u4").tap(' '); // ㄉㄧˋ
		assertEquals("鐘的", h.text());
	}

	@Test
	public void deleteTakesBackASymbolOrTheWholeTonedSyllable() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Zhuyin.class);
		h.type("2u").tap(-5);
		assertEquals("ㄉ", h.text());
		// After one delete the remaining ㄉ still has candidates, led by 的; a second delete empties
		// both the field and the list.
		assertEquals("的", h.candidates().get(0));
		h.tap(-5);
		assertEquals("", h.text());
		assertTrue(h.candidates().isEmpty());
		// A toned syllable goes in one delete: the field ends empty instead of keeping ㄉㄧ.
		h.type("2u4").tap(-5);
		assertEquals("", h.text());
	}

	@Test
	public void nextAndFrontPageTheCandidates() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Zhuyin.class);
		h.type("2"); // ㄉ has 31 candidates, more than the bar shows
		View bar = h.candidateBar();
		View next = bar.findViewById(R.id.NextButton);
		View front = bar.findViewById(R.id.FrontButton);
		HorizontalScrollView strip = bar.findViewById(R.id.ChineseCandidateScrollView);
		assertTrue(next.isEnabled());
		assertFalse(front.isEnabled());
		// The loop stops when next turns off or after 40 clicks, so a button that never turns off
		// fails the assertions below instead of hanging; idle lets each click's scroll run.
		for (int i = 0; i < 40 && next.isEnabled(); i++) {
			next.performClick();
			ImeHarness.idle();
		}
		assertEquals(31, h.candidates().size()); // the bar grew to the last candidate
		// At the last page the content's right edge meets the strip's: scroll equals content width
		// minus visible width.
		assertEquals(strip.getChildAt(0).getWidth() - strip.getWidth(), strip.getScrollX());
		assertTrue(front.isEnabled());
		for (int i = 0; i < 40 && front.isEnabled(); i++) {
			front.performClick();
			ImeHarness.idle();
		}
		assertEquals(0, strip.getScrollX());
		assertTrue(next.isEnabled());
	}

	@Test
	public void nextAfterADragToTheEndKeepsThePlace() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Zhuyin.class);
		h.type("2");
		HorizontalScrollView strip = h.candidateBar().findViewById(R.id.ChineseCandidateScrollView);
		// end is the largest scroll offset the strip allows; after dragging there, next must leave
		// the position where it is.
		int end = strip.getChildAt(0).getWidth() - strip.getWidth();
		strip.scrollTo(end, 0);
		h.candidateBar().findViewById(R.id.NextButton).performClick();
		ImeHarness.idle();
		assertEquals(end, strip.getScrollX());
	}
}
