/*
 * Checks the switching controls. With Zhuyin off, the next-keyboard key skips it. A long press on
 * that key opens a menu of keyboards plus the system picker, and a long press on key -3 opens an
 * options menu that starts PPSettingsActivity; each menu must unregister its receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS when it closes. PickerShadow replaces showInputMethodPicker with a
 * counter, so the test can see that the picker was requested. A second test uses an editor whose
 * getExtractedText returns null and checks that handwriting is still reached and types.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Job 13: the next-keyboard key, the switch menu, the input-method picker and the options dialog. */
@Config(shadows = KeyboardSwitchTest.PickerShadow.class)
@RunWith(RobolectricTestRunner.class)
public class KeyboardSwitchTest {
	/** Counts the system input-method pickers shown. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static, so it counts across manager instances; the test zeroes it before counting.
		 */
		static int shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown++;
		}
	}

	@After
	public void turnZhuyinBackOn() {
		HWSettings.mEnableZhuyinIM = true;
	}

	/**
	 * The latest AlertDialog built, which is the menu the preceding long press opened.
	 */
	private static ShadowAlertDialog latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nextKeySwitchMenuPickerAndOptions() throws Exception {
		ImeHarness h = new ImeHarness();
		HWSettings.mEnableZhuyinIM = false; // turned off in the settings
		// With Zhuyin off, the next key from the first text keyboard must land on Pinyin.
		h.start(InputType.TYPE_CLASS_TEXT).tap(-106);
		assertEquals(Pinyin.class, h.ime.getCurrentKeyboard().getClass());

		// longPress advances the looper 1500 ms while the key is held, past the long-press delay,
		// before lifting.
		h.longPress(-106);
		// Five items in this order; index 0 is English and index 4 is the system picker, the
		// indices clicked below.
		assertEquals(Arrays.asList(h.ime.getString(R.string.option_menu_item_switch_english_name),
				h.ime.getString(R.string.option_menu_item_switch_hw_name),
				h.ime.getString(R.string.option_menu_item_switch_cankb_name),
				h.ime.getString(R.string.option_menu_item_switch_qkcankb_name),
				h.ime.getString(R.string.option_menu_item_switch_ime_name)),
				Arrays.asList(latestDialog().getItems()));
		latestDialog().clickOnItem(0);
		assertEquals(EnglishKeyboard.class, h.ime.getCurrentKeyboard().getClass());

		PickerShadow.shown = 0;
		h.longPress(-106);
		// The switch-ime item must request the system picker exactly once.
		latestDialog().clickOnItem(4);
		assertEquals(1, PickerShadow.shown);

		// A long press on -3 gives a two-item menu: settings, then switch-ime.
		h.longPress(-3);
		assertEquals(Arrays.asList(h.ime.getString(R.string.option_menu_item_setting_name),
				h.ime.getString(R.string.option_menu_item_switch_ime_name)),
				Arrays.asList(latestDialog().getItems()));
		latestDialog().clickOnItem(0);
		assertEquals(PPSettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		// each menu let go of its home-key receiver when it closed
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty());
	}

	@Test
	public void aMailFieldWhoseEditorGivesNoExtractedTextSwitchesToHandwriting() throws Exception {
		ImeHarness h = new ImeHarness();
		// The wrapper passes every call through except getExtractedText, which returns null.
		h.connection = ic -> new InputConnectionWrapper(ic, false) {
			@Override
			public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
				return null;
			}
		};
		// switchTo taps the next key up to ten times and fails if handwriting is never reached.
		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).switchTo(GridHandwriteKeyboard.class);
		h.tap(' ');
		// The space tapped on handwriting reaches the field even though the editor gives no
		// extracted text.
		assertEquals(" ", h.text());
	}
}
