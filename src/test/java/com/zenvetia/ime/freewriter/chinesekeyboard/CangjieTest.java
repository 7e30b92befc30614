/*
 * Drives the Cangjie keyboard through ImeHarness. While a code is typed its radicals show in the
 * field, space or a complete code commits a character, picks choose from the candidate list, and
 * delete removes either one radical or a whole committed character.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.zenvetia.ime.freewriter.ImeHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CangjieTest {
	@Test
	public void codesGiveCharacters() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Cangjie.class);
		h.tap('x'); // 難 starts no code: the key is off
		assertEquals("", h.text());
		h.type("onf");
		assertEquals("人弓火", h.text());
		// With only onf typed, 你 leads the candidates, which is why the space that follows commits
		// 你.
		assertEquals(asList("你", "您", "氣"), h.candidates());
		h.tap(' ');
		h.type("hapi"); // a whole code composes its character
		assertEquals("你的", h.text());
		h.tap(' ');
		h.type("o").pick("他");
		assertEquals("你的他", h.text());
	}

	@Test
	public void deleteTakesBackARadicalOrAWholeCode() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT).switchTo(Cangjie.class);
		h.type("on").tap(-5);
		assertEquals("人", h.text());
		assertEquals("人", h.candidates().get(0));
		h.type("nf").tap(' ');
		// hapi completes its code on its own, so the delete right after it removes the whole 的
		// rather than one radical.
		h.type("hapi").tap(-5);
		assertEquals("你", h.text());
	}
}
