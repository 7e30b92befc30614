/*
 * Checks that a Play purchase unlocks a lite build. With no owned purchase, initBilling leaves the
 * licence mode at 0, writes no payment file, keeps the unlock entry enabled, and the keyboard
 * stays English. Once IabHelper reports an owned purchase, the same call writes a payment file
 * that verifies for the account, clears Const.isLiteVersion, stores LICENSE_MODE.PLAY and disables
 * the entry. After that, switching reaches another keyboard.
 */
package com.zenvetia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.text.InputType;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.LicenceState;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.JNISDK_LITE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Job 25: the Play purchase the unlock entry starts where the build's mechanism is the Play
 * purchase (PPSettingsActivity.createListPreferenceDialog calls initBilling): run directly here,
 * since this build's package chooses the activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * This runs both before and after each test, so the static test purchase and LicenceState
	 * never carry over into another test.
	 */
	@Before
	@After
	public void reset() throws Exception {
		IabHelper.sTestOwnedPurchase = null;
		LicenceState.reset();
	}

	/**
	 * initBilling is private, so it is reached by reflection. ImeHarness.idle follows before the
	 * caller's assertions.
	 */
	private static void initBilling(PPSettingsActivity settings) throws Exception {
		Method m = PPSettingsActivity.class.getDeclaredMethod("initBilling");
		m.setAccessible(true);
		m.invoke(settings);
		ImeHarness.idle();
	}

	/**
	 * The class of the keyboard the IME shows after the harness moves to the next one.
	 */
	private static Class<?> nextKeyboard(ImeHarness h) throws InterruptedException {
		return h.nextKeyboard().ime.getCurrentKeyboard().getClass();
	}

	@Test
	public void unpaidUnlocksNothingAnOwnedLicenceUnlocksAll() throws Exception {
		ImeHarness h = new ImeHarness().addGoogleAccount("buyer@example.com").start(InputType.TYPE_CLASS_TEXT);
		// Pushes the count past Const.LITE_VERSION_LIMITATION, so the count <= limit check in
		// Utility.allowEvaluation fails and only an unlock enables all functions.
		Settings.setEvaluationCount(h.ime, Const.LITE_VERSION_LIMITATION + 1);
		PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class).setup().get();
		ImeHarness.joinWorkers();
		Preference unlock = settings.findPreference(settings.getString(R.string.setting_ac_key));
		// The payment file in the data directory, asserted absent before any purchase.
		File paymentFile = new File(settings.getApplicationInfo().dataDir, "lite2.dat");

		initBilling(settings);
		assertTrue(Const.isLiteVersion);
		assertEquals(0, Settings.getActiveLicenseMode(settings));
		assertFalse(paymentFile.exists());
		assertTrue(unlock.isEnabled());
		// Two switches in a row still give EnglishKeyboard, so a locked trial cannot leave it.
		assertEquals(EnglishKeyboard.class, nextKeyboard(h));
		assertEquals(EnglishKeyboard.class, nextKeyboard(h));

		// Makes IabHelper report freewriter_license as owned for this package, so the second
		// initBilling takes the owned path.
		IabHelper.sTestOwnedPurchase = new Purchase("freewriter_license", settings.getPackageName());
		initBilling(settings);
		// The file is checked in the data directory, given with a trailing slash, against the
		// account name in upper case, and 0 is expected.
		assertEquals(0, JNISDK_LITE.VerifyPaymentFile((settings.getApplicationInfo().dataDir + "/").getBytes(), "BUYER@EXAMPLE.COM".getBytes(), 10));
		// Utility.isUnlocked answers false while Const.isLiteVersion is set, so the PLAY mode only
		// counts once this flag is cleared.
		assertFalse(Const.isLiteVersion);
		assertEquals(Const.LICENSE_MODE.PLAY, Settings.getActiveLicenseMode(settings));
		assertFalse(unlock.isEnabled());
		assertTrue(unlock.getSummary().toString().endsWith(settings.getString(R.string.unlocked_by_purchase)));
		assertNotEquals(EnglishKeyboard.class, nextKeyboard(h));
	}
}
