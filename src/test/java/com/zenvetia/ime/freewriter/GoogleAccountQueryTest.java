/*
 * Checks what happens when no Google account is known. Starting the service opens
 * queryGoogleAccountActivity, which launches the system account chooser; on a pick it stores the
 * name through Utility, starts ActivateActivity and finishes. The settings screen also launches
 * the chooser at setup, and a cancelled pick must not make it ask again when it resumes. Both
 * tests deliver activity results by hand through Robolectric's shadow activities.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountQueryTest {
	@Test
	public void imeWithoutAccountAsksForOneAndStoresThePick() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Building the harness only creates the service, with no field started, so that start
		// alone must queue the account query.
		new ImeHarness();
		Intent query = shadowOf(app).getNextStartedActivity();
		assertEquals(queryGoogleAccountActivity.class.getName(), query.getComponent().getClassName());

		// setup() runs create, start and resume, and the chooser request is read from the activity
		// after that.
		queryGoogleAccountActivity a = Robolectric.buildActivity(queryGoogleAccountActivity.class, query).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		// The result carries only the account-name extra under AccountManager's key, which is what
		// the test expects to be stored.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
		assertEquals("picked@example.com", Utility.getGoogleAccountName(app));
		assertEquals(ActivateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsWithoutAccountAskOnceWhenThePickIsCancelled() throws Exception {
		// a new process: no settings object or account picked by an earlier test
		LicenceState.reset();
		ActivityController<PPSettingsActivity> c = Robolectric.buildActivity(PPSettingsActivity.class).setup();
		ShadowActivity s = shadowOf(c.get());
		ShadowActivity.IntentForResult picker = s.getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		// Pausing before the result and resuming after keeps the framework's order, where
		// onActivityResult comes between onPause and onResume.
		c.pause();
		s.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		c.resume();
		// Null means the resume after the cancel started no second chooser.
		assertNull(s.getNextStartedActivityForResult());
	}
}
