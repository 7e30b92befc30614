/*
 * Checks the licence check the service runs when an input view starts, in the build that uses
 * activation codes. With no payment or registration, the user stays on the free trial: every
 * keyboard is offered until the evaluation count passes Const.LITE_VERSION_LIMITATION, and after
 * that only English. A stored code that a local LicenseServer refuses is revoked: the licence mode
 * goes back to 0, the lite flag is set and an error toast is shown. LicenceState is reset before
 * and after each test.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.server.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;

/** Job 24: the licence check the service runs at each input view (activation-code build). */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckAtStartTest {
	@Before
	@After
	public void reset() throws Exception {
		LicenceState.reset();
	}

	/**
	 * Taps the next key after the switch guard has passed and returns the class of the keyboard
	 * then current.
	 */
	private static Class<?> nextKeyboard(ImeHarness h) throws InterruptedException {
		return h.nextKeyboard().ime.getCurrentKeyboard().getClass();
	}

	@Test
	public void unpaidUnregisteredUserStaysOnTheTrial() throws Exception {
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT);
		ImeHarness.joinWorkers();
		assertTrue(Const.isLiteVersion);
		assertEquals(BillingModel.LicenseEnum.FREE, BillingModel.mLicenseVersion);
		assertEquals(0, Settings.getActiveLicenseMode(h.ime));
		assertTrue(Utility.allowEvaluation(h.ime));
		// while the trial lasts every keyboard is offered
		assertEquals(GridHandwriteKeyboard.class, h.ime.getCurrentKeyboard().getClass());
		assertNotEquals(EnglishKeyboard.class, nextKeyboard(h));
		// once it is used up, only English
		Settings.setEvaluationCount(h.ime, Const.LITE_VERSION_LIMITATION + 1);
		assertEquals(EnglishKeyboard.class, nextKeyboard(h));
		assertEquals(EnglishKeyboard.class, nextKeyboard(h));
	}

	@Test
	public void aStoredCodeTheServerRefusesIsRevoked() throws Exception {
		ImeHarness h = new ImeHarness();
		Settings.setProductSNCode(h.ime, "ABCDEFGHIJKLMNOP");
		// The stored account is the device value PPLicenseChecker reports, so the code is stored
		// together with this device's identity.
		Settings.setAccount(h.ime, PPLicenseChecker.getWifiMacAddress(h.ime));
		Settings.setActiveLicenseMode(h.ime, Const.LICENSE_MODE.CODE);
		// The server stays up while the field starts and the check's workers are joined, and it is
		// closed before the asserts.
		try (Closeable server = LicenseServer.start(80)) {
			h.start(InputType.TYPE_CLASS_TEXT);
			ImeHarness.joinWorkers();
		}
		assertEquals(0, Settings.getActiveLicenseMode(h.ime));
		assertTrue(Const.isLiteVersion);
		assertEquals(h.ime.getString(R.string.setting_active_code_error_sn), ShadowToast.getTextOfLatestToast());
	}
}
