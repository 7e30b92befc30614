/*
 * Drives the activation-code screen through Robolectric, checking the error text it shows against
 * string resources. The tests fill the account field and four serial fields, click submit, wait
 * for the harness's workers, and read the error label. Licence statics are reset before and after
 * each test, so every activity starts from the free, unactivated state. The refusal cases run with
 * a LicenseServer opened in try-with-resources, so it is closed even when an assertion inside
 * fails.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.server.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Closeable;

/** Job 23: the activation code screen, its field errors and the licence server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRegisterTest {
	private ActivityController<License_register> controller;
	private License_register activity;

	@Before
	public void setUp() throws Exception {
		// Resetting before the activity is built means it is created from the reset statics, not
		// from whatever a previous test in the same process left in them.
		LicenceState.reset();
		// setup() takes the activity through create, start and resume, so its views exist before
		// any test looks them up.
		controller = Robolectric.buildActivity(License_register.class, new Intent()).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// Resetting again keeps this class's licence changes from reaching later test classes that
		// share the static fields.
		LicenceState.reset();
	}

	/**
	 * Serial parts not given are set to empty, so submit(account) with no parts also clears all
	 * four fields left by an earlier call on the same activity.
	 */
	private String submit(String account, String... serial) throws Exception {
		((TextView) activity.findViewById(R.id.product_account)).setText(account);
		int[] ids = { R.id.product_sn1, R.id.product_sn2, R.id.product_sn3, R.id.product_sn4 };
		for (int i = 0; i < ids.length; i++) {
			((TextView) activity.findViewById(ids[i])).setText(i < serial.length ? serial[i] : "");
		}
		activity.findViewById(R.id.textview_submit).performClick();
		// The label is read only after ImeHarness.joinWorkers returns, so work that the submit
		// started on those threads has ended before the assertion.
		ImeHarness.joinWorkers();
		return ((TextView) activity.findViewById(R.id.active_code_error_message)).getText().toString();
	}

	@Test
	public void fieldErrorsThenTheServersRefusal() throws Exception {
		// Each call changes one thing: an empty account with four parts, an account with no parts,
		// then only two parts, each giving its own message.
		assertEquals(activity.getString(R.string.setting_active_code_error_account), submit("", "ABCD", "EFGH", "IJKL", "MNOP"));
		assertEquals(activity.getString(R.string.setting_active_code_error_no_sn), submit("me@example.com"));
		assertEquals(activity.getString(R.string.setting_active_code_error_sn), submit("me@example.com", "ABCD", "EF"));
		try (Closeable server = LicenseServer.start(80)) {
			assertEquals(activity.getString(R.string.setting_active_code_error_sn_not_found),
					submit("me@example.com", "ABCD", "EFGH", "IJKL", "MNOP"));
		}
		// After the refusal the stored licence mode is still 0 and the lite flag still true, the
		// values reset set, so a refused code changes neither.
		assertEquals(0, Settings.getActiveLicenseMode(activity));
		assertEquals(true, Const.isLiteVersion);
	}

	@Test
	public void thePickedAccountIsKeptAndSubmitted() throws Exception {
		// On creation the screen has started an account picker for a result; the test answers that
		// request with a chosen account name.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
		// Pausing and resuming with the account now stored must not start the picker again, as the
		// null check below shows.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("picked@example.com", Utility.getGoogleAccountName(activity));
		try (Closeable server = LicenseServer.start(80)) {
			// The account field is empty, yet the reply is the server's refusal and not the
			// empty-account error, so the picked account is used in place of the field.
			assertEquals(activity.getString(R.string.setting_active_code_error_sn_not_found),
					submit("", "ABCD", "EFGH", "IJKL", "MNOP"));
		}
	}
}
