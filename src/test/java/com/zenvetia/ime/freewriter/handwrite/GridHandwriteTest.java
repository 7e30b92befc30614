/*
 * Drives the grid handwriting pad through an ImeHarness. Each test opens a text field, writes
 * strokes through Pen, and lets the write delay run out with Pen.pause. It then checks the text
 * the editor holds, the candidate and relation rows, and the composing text. The fields h and grid
 * are set by open, or by the test itself, before any write, since write draws on grid.mHWGridView.
 * HWSettings values take effect only when set before start or followed by onStartInputView.
 */
package com.zenvetia.ime.freewriter.handwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.HWSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridHandwriteTest {
	private ImeHarness h;
	private GridHandwriteKeyboard grid;

	/** A normal text field opens the grid pad (first start) in this pad mode. */
	private void open(int padMode) throws Exception {
		h = new ImeHarness();
		// The pad mode is stored before start, so the pad that the first start opens already uses
		// it.
		HWSettings.setWritingPadMode(padMode);
		h.start(InputType.TYPE_CLASS_TEXT).show();
		// The cast only holds because a plain text field's first start opens the grid pad.
		grid = (GridHandwriteKeyboard) h.ime.getCurrentKeyboard();
	}

	private void write(float left, String strokes) {
		// Each character goes into a 100-pixel square whose top is 50 px down the pad. Because the
		// side is 100, one stroke unit is one pixel, so left 20 puts x = 5 at 25 px and x = 95 at
		// 115 px.
		Pen.write(grid.mHWGridView, left, 50, 100, strokes);
	}

	@Test
	public void strokesGiveCandidatesAndTheNextPenDownCommits() throws Exception {
		open(0);
		write(20, Pen.SHI);
		Pen.pause();
		// The recognised character is already in the field as composing text, so h.text() shows it
		// before any commit.
		assertEquals("十", h.text());
		assertTrue(Pen.row(grid.mCandidateView).startsWith("十 力 "));
		assertEquals("十分 ", Pen.row(grid.mRelationView));
		// Index 1 is the second candidate, 力. It replaces the written character, and the relation
		// row then lists phrases for 力.
		Pen.click(grid.mCandidateView, 1);
		assertEquals("力", h.text());
		assertEquals("力量 力氣 ", Pen.row(grid.mRelationView));
		// Pen-down for the next character commits 力, so only 人 is left composing.
		write(20, Pen.REN);
		Pen.pause();
		assertEquals("力人", h.text());
		assertEquals("人", grid.mComposingText.toString());
		h.tap(' ');
		assertEquals("力人 ", h.text());
	}

	@Test
	public void deleteSymbolPadAndPadSize() throws Exception {
		open(0);
		write(20, Pen.KOU);
		Pen.pause();
		// Key code -5 deletes, and here it removes the composing 口 entirely.
		h.tap(-5);
		assertEquals("", h.text());
		write(20, Pen.SHI);
		Pen.pause();
		// The symbol keyboard's full-width comma goes in after 十, and the next -5 removes only
		// that comma.
		ImeHarness.tap((ZenvetiaSkbView) ImeHarness.field(grid, "mSymbolSkbView"), '，');
		assertEquals("十，", h.text());
		h.tap(-5);
		assertEquals("十", h.text());
		// the zoom icon at the pad's top right enlarges the pad, then shrinks it
		int small = grid.mHWGridView.getHeight();
		ImeHarness.touch(grid.mHWGridView, grid.mHWGridView.getWidth() - 20, 20, 0);
		assertTrue(HWSettings.getUseLargePad() && grid.mHWGridView.getHeight() > small);
		ImeHarness.touch(grid.mHWGridView, grid.mHWGridView.getWidth() - 20, 20, 0);
		assertTrue(!HWSettings.getUseLargePad() && grid.mHWGridView.getHeight() == small);
		// After the pad is back to its first size, writing still appends after 十.
		write(20, Pen.REN);
		Pen.pause();
		assertEquals("十人", h.text());
	}

	@Test
	public void overlapAndTwoFrameModes() throws Exception {
		// In mode 1, characters written one over another in the same square are recognised
		// together as the string 十口.
		open(1);
		write(20, Pen.SHI);
		write(20, Pen.KOU);
		Pen.pause();
		assertEquals("十口", h.text());
		assertTrue(Pen.row(grid.mCandidateView).startsWith("十口 "));
		// The new mode is only read when the input view starts again, hence onStartInputView and
		// then idle.
		HWSettings.setWritingPadMode(2);
		h.ime.onStartInputView(h.editorInfo, false);
		ImeHarness.idle();
		// writing in the other half recognises the first half's character at once
		write(10, Pen.KOU);
		// Left 170 is in the second frame and left 10 in the first. So 口, 人 and then 十 land in
		// alternating halves, and 十 stays composing.
		write(170, Pen.REN);
		Pen.pause();
		write(10, Pen.SHI);
		Pen.pause();
		assertEquals("十口口人十", h.text());
		assertEquals("十", grid.mComposingText.toString());
	}

	@Test
	public void theTrialEndsAfter300Recognitions() throws Exception {
		open(0);
		// A stored count of 299 leaves one recognition. 十 still comes back, and the next character
		// gives no candidates and the limit message instead.
		PreferenceManager.getDefaultSharedPreferences(h.ime).edit().putInt("LiteVersionEvaluationCount", 299).commit();
		write(20, Pen.SHI);
		Pen.pause();
		assertEquals("十", h.text());
		write(20, Pen.REN);
		Pen.pause();
		assertEquals("", Pen.row(grid.mCandidateView));
		assertEquals(h.ime.getString(R.string.lite_version_limition) + " ", Pen.row(grid.mRelationView));
	}

	@Test
	public void strokesRunningOffThePadEdgeStayApart() throws Exception {
		open(0);
		// 人's first stroke ends left of the pad
		write(-30, Pen.REN);
		Pen.pause();
		assertEquals("人", h.text());
	}

	@Test
	public void waitWritingKeepsEarlierStrokesWhereTheyWereWritten() throws Exception {
		open(0);
		HWSettings.setWaitWriting(true);
		// 八, each stroke recognised before the next; the first one ends left of the pad
		write(-38, "40,15 10,85");
		Pen.pause();
		write(-38, "60,15 90,85");
		Pen.pause();
		assertTrue(Pen.row(grid.mCandidateView).startsWith("八 "));
	}

	@Test
	public void waitWritingRecognisesTheGrowingCharacterInPlace() throws Exception {
		open(0);
		HWSettings.setWaitWriting(true);
		write(20, "50,5 45,45 10,95");
		Pen.pause();
		// The second stroke starts at the first stroke's midpoint. So 人 only comes out if the
		// first stroke, already recognised on its own, stays where it was drawn.
		write(20, "45,45 90,95");
		Pen.pause();
		assertEquals("人", h.text());
	}

	@Test
	public void waitWritingGoesOnAfterADotWithNoResult() throws Exception {
		open(0);
		HWSettings.setWaitWriting(true);
		// a dot whose finger moved less than a pixel
		write(20, "50,50 50.2,50");
		Pen.pause();
		// After the dot is recognised with no result, the next strokes still start a fresh
		// recognition.
		write(20, Pen.SHI);
		Pen.pause();
		assertEquals("十", h.text());
	}

	@Test
	public void aToolbarLongPressAfterTheHardwareDeleteKey() throws Exception {
		open(0);
		h.ime.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// Key code -401 is long-pressed right after a hardware delete and must still switch to
		// full-screen handwriting.
		h.longPress(-401);
		assertTrue(h.ime.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard);
	}

	@Test
	public void anotherCandidateInAFieldThatCommitsComposingTextReplacesOnlyTheWrittenCharacter() throws Exception {
		// an e-mail field whose editor takes composing text as plain text
		h = new ImeHarness();
		// This connection takes composing text as plain committed text, so a replacement has to
		// remove exactly the written character.
		h.connection = ImeHarness.COMMITS_COMPOSING_TEXT;
		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).show();
		h.switchTo(GridHandwriteKeyboard.class);
		grid = (GridHandwriteKeyboard) h.ime.getCurrentKeyboard();
		write(20, Pen.KOU);
		Pen.pause();
		write(20, Pen.SHI);
		Pen.pause();
		assertEquals("口十", h.text());
		Pen.click(grid.mCandidateView, 1);
		// Only 十 becomes 力, and the earlier 口 is kept.
		assertEquals("口力", h.text());
	}
}
