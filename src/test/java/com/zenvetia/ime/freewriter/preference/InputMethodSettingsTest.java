/*
 * Checks that turning keyboards and voice off on the input-method screen changes what the IME
 * offers. The first test reaches that screen from the main settings and turns Zhuyin and voice
 * off. It then records six keyboard switches on a password field. The second test opens the screen
 * on its own, with voice stored on, and checks that one click turns voice off.
 */
package com.zenvetia.ime.freewriter.preference;

import static com.zenvetia.ime.freewriter.ImeHarness.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.LicenceState;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InputMethodSettingsTest {
	@Test
	public void keyboardTurnedOffLeavesTheSwitchingAndVoiceGoesOff() throws Exception {
		Utility.setGoogleAccountName(RuntimeEnvironment.getApplication(), "user@example.com");
		PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class, new Intent()).setup().get();
		clickPreference(settings, R.string.setting_ime_key);
		// The entry's started intent is reused to build the input-method screen, just as the main
		// screen would launch it.
		Intent entry = shadowOf(settings).getNextStartedActivity();
		ActivityController<InputMethodSettingActivity> c = Robolectric.buildActivity(InputMethodSettingActivity.class, entry).setup();
		clickPreference(c.get(), R.string.setting_ime_zhuyin_key);
		clickPreference(c.get(), R.string.setting_voice_key);
		c.pause().stop().destroy();
		assertFalse(Settings.getVoice(c.get()));

		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		List<String> cycle = new ArrayList<String>();
		// Six switches show five keyboards and then English again. Zhuyin is no longer in the
		// cycle.
		for (int i = 0; i < 6; i++) {
			cycle.add(h.ime.getCurrentKeyboard().getClass().getSimpleName());
			h.nextKeyboard();
		}
		assertEquals(Arrays.asList("EnglishKeyboard", "GridHandwriteKeyboard", "Pinyin", "Cangjie", "QKCangjie",
				"EnglishKeyboard"), cycle);
	}

	@Test
	public void voiceTurnedOffOnThisScreenAloneStaysOff() throws Exception {
		// a new process: nothing holds the settings yet; voice was stored on before
		LicenceState.reset();
		// Voice is on both in the static and in storage, so the single click below must turn it
		// off.
		ReflectionHelpers.setStaticField(Settings.class, "mVoice", true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("Voice", true).commit();
		ActivityController<InputMethodSettingActivity> c = Robolectric.buildActivity(InputMethodSettingActivity.class).setup();
		clickPreference(c.get(), R.string.setting_voice_key);
		c.pause().stop().destroy();
		assertFalse(Settings.getVoice(c.get()));
	}
}
