/*
 * Sets each handwriting preference through its dialog, as a user would, and reads the stored
 * values back from the default SharedPreferences. A second test checks that the HKSCS and
 * PUA-converter choices already stored are not overwritten when a keyboard starts with the
 * in-memory statics still at false.
 */
package com.zenvetia.ime.freewriter.preference;

import static com.zenvetia.ime.freewriter.ImeHarness.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HandwritingSettingsTest {
	private ActivityController<PPHWSettingsActivity> c;

	/**
	 * This opens a list preference and clicks the item at this index. Idling the looper lets the
	 * dialog's listener store the choice before the next step.
	 */
	private void choose(int keyRes, int entry) {
		clickPreference(c.get(), keyRes);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		ImeHarness.idle();
	}

	/**
	 * Colour and pen-width dialogs use image buttons, so the choice is a button click rather than
	 * a list item.
	 */
	private void pick(int keyRes, int buttonId) {
		clickPreference(c.get(), keyRes);
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		ImeHarness.idle();
	}

	@Test
	public void eachSettingShownIsWhatHWSettingsReads() {
		c = Robolectric.buildActivity(PPHWSettingsActivity.class).setup();
		choose(R.string.setting_handwriting_result_key, 1);
		choose(R.string.setting_handwriting_multi_recog_key, 2);
		choose(R.string.setting_handwriting_grid_recog_key, 1);
		pick(R.string.setting_handwriting_colorimg_key, R.id.ImageButton0);
		pick(R.string.setting_handwriting_widthimg_key, R.id.ImageButton4);
		clickPreference(c.get(), R.string.setting_handwriting_timedelay_key);
		AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) ((ViewGroup) shadowOf(delay).getView()).getChildAt(1)).setProgress(52);
		// The seek bar set to 52 is stored below as Writingdelay 5.
		delay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ImeHarness.idle();
		// One click each: HKSCS ends up true and the PUA converter false.
		clickPreference(c.get(), R.string.settings_hw_recog_hk_key);
		clickPreference(c.get(), R.string.settings_pua_converter_key);
		// The activity is taken through to destroy before any stored value is read.
		c.pause().stop().destroy();

		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(1, stored.getInt("Recogresult", -1));
		assertEquals(2, stored.getInt("FullScreenMode", -1));
		assertEquals(1, stored.getInt("WritingPadMode", -1));
		assertEquals(0, stored.getInt("Pencolor", -1));
		assertEquals(4, stored.getInt("Penwidth", -1));
		assertEquals(5, stored.getInt("Writingdelay", -1));
		assertTrue(stored.getBoolean("supplement_hksc_key", false));
		assertFalse(stored.getBoolean("pua_converter_key", true));
	}

	@Test
	public void storedHKSCSAndPUAChoicesOutliveTheKeyboardsSavingAfterARestart() throws Exception {
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		stored.edit().putBoolean("supplement_hksc_key", true).putBoolean("pua_converter_key", false).commit();
		// a new process: the two choices are not in memory yet
		ReflectionHelpers.setStaticField(HWSettings.class, "mSupplementHKSCS", false);
		ReflectionHelpers.setStaticField(HWSettings.class, "mPUAConverter", false);
		// A password field is opened and the keyboard switched. The stored true and false must
		// survive whatever the keyboards save.
		new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).nextKeyboard();
		assertTrue(stored.getBoolean("supplement_hksc_key", false));
		assertFalse(stored.getBoolean("pua_converter_key", true));
	}
}
