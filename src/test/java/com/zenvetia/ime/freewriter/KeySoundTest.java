/*
 * Checks that key taps play the click sound and vibrate as Settings says, that a silent ringer
 * mutes the click, and that turning both settings off stops both. The SoundPool is read from
 * SoundManager's private field so its shadow can report which paths were played. @After turns both
 * settings off again after each test.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.InputType;

import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: key sound and vibration as set in the settings. */
@RunWith(RobolectricTestRunner.class)
public class KeySoundTest {
	/**
	 * The path the pool must report as played for a key click.
	 */
	private static final String CLICK = "/system/media/audio/ui/KeypressStandard.ogg";

	@After
	public void quiet() {
		Settings.setKeySound(RuntimeEnvironment.getApplication(), false);
		Settings.setVibrate(RuntimeEnvironment.getApplication(), "0");
	}

	@Test
	public void keysClickAndVibrateAsSet() {
		ImeHarness h = new ImeHarness();
		Settings.setKeySound(h.ime, true);
		// Vibration is stored as a string of milliseconds; "30" is expected back as 30 ms from the
		// vibrator shadow.
		Settings.setVibrate(h.ime, "30");
		// A phone field puts the digits straight into the text, so the taps '1', '2' and '3' must
		// end as "123".
		h.start(InputType.TYPE_CLASS_PHONE);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getInstance(h.ime), "mSoundPool"));
		ShadowVibrator vibrator = shadowOf((Vibrator) h.ime.getSystemService(Context.VIBRATOR_SERVICE));
		// Clears anything played before the tap, so only the tap's sound is checked.
		pool.clearPlayed();
		h.tap('1');
		assertTrue(pool.wasPathPlayed(CLICK));
		assertEquals(30, vibrator.getMilliseconds());

		// a silent ringer silences the click
		pool.clearPlayed();
		((AudioManager) h.ime.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		h.tap('2');
		assertFalse(pool.wasPathPlayed(CLICK));

		((AudioManager) h.ime.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Settings.setKeySound(h.ime, false);
		Settings.setVibrate(h.ime, "0");
		// Clears the earlier 30 ms vibration, so isVibrating reflects only the tap on '3'.
		ShadowVibrator.reset();
		h.tap('3');
		assertFalse(pool.wasPathPlayed(CLICK));
		assertFalse(vibrator.isVibrating());
		// All three digits still reach the field, including the ones tapped while muted.
		assertEquals("123", h.text());
	}

	@Test
	public void keySoundTurnedOffWhileNoKeyboardRunsStaysOff() throws Exception {
		// a new process: nothing holds the settings yet; key sound was on before
		LicenceState.reset();
		// Key sound is stored on and then off before any service exists, so the service must read
		// the latest stored value.
		Settings.setKeySound(RuntimeEnvironment.getApplication(), true);
		Settings.setKeySound(RuntimeEnvironment.getApplication(), false);
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_PHONE);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getInstance(h.ime), "mSoundPool"));
		pool.clearPlayed();
		h.tap('1');
		assertFalse(pool.wasPathPlayed(CLICK));
	}
}
