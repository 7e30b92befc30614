/*
 * Tests the full-screen handwriting pad, reached from the grid pad by a long press, with its mode
 * set through HWSettings before input starts. The tests use mode 0 for one character at a time,
 * mode 2 for characters in boxes side by side, and mode 1 for characters written at one place.
 * Strokes go through Pen onto the pad's view over the editor, and Pen.pause is called before
 * results are read. Other tests cover the relation row, cursor keys, the switch back, the ink
 * handed to learning, and that a full stroke buffer or a tiny dot does not block the next
 * character.
 */
package com.zenvetia.ime.freewriter.handwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.hwr.JNISDK_HWR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// real text layout, so the editor moves its cursor on the arrow keys
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class FullscreenHandwriteTest {
	private ImeHarness h;
	private FullscreenHandwriteKeyboard full;

	/** A normal text field opens the grid pad; a long press on its voice key switches to full screen. */
	private void open(int fullScreenMode) throws Exception {
		h = new ImeHarness();
		// The mode is set before start so that the pad opened by the long press is built in that
		// mode.
		HWSettings.setFullScreenMode(fullScreenMode);
		h.start(InputType.TYPE_CLASS_TEXT).show();
		h.longPress(-401);
		Pen.pause();
		full = (FullscreenHandwriteKeyboard) h.ime.getCurrentKeyboard();
	}

	/** Writes on the full-screen pad where the finger lands (the view over the editor). */
	private void write(float left, float side, String strokes) throws Exception {
		Pen.write((View) ImeHarness.field(full, "mTempView"), left, 50, side, strokes);
	}

	@Test
	public void singleModeRelationCursorKeysAndSwitchBack() throws Exception {
		open(0);
		write(20, 100, Pen.SHI);
		Pen.pause();
		// Clicking the first relation candidate after 十 appends 分 to the text.
		Pen.click(full.mRelationView, 0);
		assertEquals("十分", h.text());
		write(20, 100, Pen.REN);
		Pen.pause();
		assertEquals("十分人", h.text());
		// The newest character is in the field and still composing, until the toolbar's space key
		// commits it and adds a space.
		assertEquals("人", full.mComposingText.toString());
		ImeHarness.tap(full.mToolbarSkbView, ' ');
		assertEquals("十分人 ", h.text());
		ZenvetiaSkbView cursorKeys = (ZenvetiaSkbView) ImeHarness.field(full, "mMoveCursorKeyboardView");
		ImeHarness.tap(cursorKeys, h.ime.getResources().getInteger(R.integer.move_cursor_left));
		ImeHarness.tap(cursorKeys, h.ime.getResources().getInteger(R.integer.move_cursor_left));
		// Two left moves from the end of "十分人 " (length 4) leave the cursor at 2; one right move
		// then brings it to 3.
		assertEquals(2, h.edit.getSelectionStart());
		ImeHarness.tap(cursorKeys, h.ime.getResources().getInteger(R.integer.move_cursor_right));
		assertEquals(3, h.edit.getSelectionStart());
		// A long press of that key on the pad's own toolbar switches back to the grid pad.
		ImeHarness.longPress(full.mToolbarSkbView, -401);
		assertTrue(h.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
	}

	@Test
	public void multiCharacterAndOverlapModes() throws Exception {
		open(2);
		write(10, 90, Pen.SHI);
		write(110, 90, Pen.REN);
		write(210, 90, Pen.KOU);
		Pen.pause();
		assertEquals("十人口", h.text());
		CandidateController buffer = (CandidateController) ImeHarness.field(full, "mMultiRecogBufferKeyboard");
		// The buffer row lists one recognised character per box written, in writing order.
		assertEquals("十 人 口 ", Pen.row(buffer));
		// the buffer row picks a character, whose candidates then replace it
		Pen.click(buffer, 0);
		assertTrue(Pen.row(full.mCandidateView).startsWith("十 力 "));
		// Candidate 1 for the first buffer entry is 力, which replaces 十 at the start of the text
		// before space commits.
		Pen.click(full.mCandidateView, 1);
		ImeHarness.tap(full.mToolbarSkbView, ' ');
		assertEquals("力人口 ", h.text());
		// The new mode takes effect through a fresh onStartInputView, after which the current
		// keyboard is read again as the new pad.
		HWSettings.setFullScreenMode(1);
		h.ime.onStartInputView(h.editorInfo, false);
		Pen.pause();
		full = (FullscreenHandwriteKeyboard) h.ime.getCurrentKeyboard();
		write(50, 100, Pen.SHI);
		write(50, 100, Pen.KOU);
		Pen.pause();
		assertEquals("力人口 十口", h.text());
	}

	/**
	 * Shadow of the native recogniser that keeps the ink of the last learning call and returns 0
	 * without native code.
	 */
	@Implements(JNISDK_HWR.class)
	public static class LearningHwr {
		static short[] sLearntInk;

		@Implementation
		protected static int HWRBuildAIRecord(char aChar, int aAI, short[] aInk) {
			sLearntInk = aInk;
			return 0;
		}
	}

	@Test
	@Config(shadows = LearningHwr.class, instrumentedPackages = "com.zenvetia.ime.hwr")
	public void aPickedCandidateIsLearntFromItsOwnCharactersStrokes() throws Exception {
		// Running AsyncTasks inline makes learning happen inside the click, so sLearntInk is set
		// by the time the assertions read it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(2);
		write(10, 90, Pen.SHI);
		write(110, 90, Pen.REN);
		write(210, 90, Pen.KOU);
		Pen.pause();
		// Buffer entry 1 is the middle character 人; picking its candidate 1 must learn from 人's
		// strokes, not 十's or 口's.
		Pen.click((CandidateController) ImeHarness.field(full, "mMultiRecogBufferKeyboard"), 1);
		Pen.click(full.mCandidateView, 1);
		// the ink starts at the first point of 人 (50,5 in the 90-unit box at 110,50)
		assertEquals(155, LearningHwr.sLearntInk[0]);
		// 155 = 110 + 50 × 0.9 and 54 = 50 + 5 × 0.9 with 54.5 cut to a short, so the ink is 人's
		// point scaled to its 90-unit box and offset by that box.
		assertEquals(54, LearningHwr.sLearntInk[1]);
	}

	@Test
	public void aTapThatFillsTheStrokeBufferIsClearedWithTheRest() throws Exception {
		open(0);
		// one long zigzag stroke of 2044 points, then a tap: the buffer's 4096 places are full
		StringBuilder zigzag = new StringBuilder();
		for (int i = 0; i < 2044; i++) {
			// i % 2 * 60 swings x between 20 and 80, and i / 26 raises y by one every 26 points,
			// so 2044 points span y from 10 to 88.
			zigzag.append(20 + i % 2 * 60).append(',').append(10 + i / 26).append(' ');
		}
		write(20, 100, zigzag + "|50,95");
		Pen.pause();
		write(20, 100, Pen.SHI);
		Pen.pause();
		// Only the end is checked since the zigzag and tap may add a character of their own; what
		// matters is that 十 after them is recognised.
		assertTrue(h.text().endsWith("十"));
	}

	@Test
	public void aDotWithNoResultIsClearedSoTheNextCharacterIsRecognised() throws Exception {
		open(0);
		// a dot whose finger moved less than a pixel
		write(20, 100, "50,50 50.2,50");
		Pen.pause();
		write(20, 100, Pen.SHI);
		Pen.pause();
		// The field holds only 十, so the dot produced nothing and was cleared before 十's strokes
		// were recognised.
		assertEquals("十", h.text());
	}
}
