/*
 * Tests the storage-permission round trip started from the feedback entry of the settings screen.
 * askFromSettings stores an account, prepares storage and a mail app through ImeHarness, clicks
 * the entry, checks that the permission request activity was the one started, and then builds that
 * activity from the captured intent with the rationale flag on. One test accepts the rationale,
 * follows the platform request and feeds back a grant, expecting a multi-attachment send; the
 * other declines it and expects a toast.
 */
package com.zenvetia.ime.freewriter;

import static com.zenvetia.ime.freewriter.ImeHarness.clickPreference;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final Application app = RuntimeEnvironment.getApplication();

	/** The feedback entry of the settings asks for storage; the request's screen opens with its rationale. */
	private ActivityController<PermissionHelper.PermissionRequestActivity> askFromSettings() throws Exception {
		Utility.setGoogleAccountName(app, "user@example.com");
		ImeHarness.deviceStorage();
		ImeHarness.mailApp();
		PPSettingsActivity caller = Robolectric.buildActivity(PPSettingsActivity.class, new Intent()).setup().get();
		clickPreference(caller, R.string.setting_pp_ime_feedback_key);
		// Robolectric records started activities instead of launching them, so the intent is taken
		// from the application and the request activity is built from it by hand below.
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionHelper.PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());

		// Set after the click and before the build, so the request activity sees that a rationale
		// should be shown as it is created.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		return Robolectric.buildActivity(PermissionHelper.PermissionRequestActivity.class, ask).setup();
	}

	@Test
	public void rationaleThenRequestThenResultBackToTheCaller() throws Exception {
		ActivityController<PermissionHelper.PermissionRequestActivity> c = askFromSettings();
		PermissionHelper.PermissionRequestActivity a = c.get();
		// The rationale must be the latest dialog shown, with the app name put into the resource's
		// format string.
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(com.zenvetia.ppbasicsupport.R.string.promptWithoutExternalStoragePermission),
				Utility.getAPPName(app)), shadowOf(rationale).getMessage().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ImeHarness.idle();
		// Accepting the rationale must lead to one platform request for exactly the write-storage
		// permission.
		assertArrayEquals(new String[] { WRITE }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
		// the platform answers only an activity that is still there, also while its dialog pauses it
		assertFalse(a.isFinishing());
		// Pausing and idling the main looper for two seconds lets any delayed work run; the
		// activity must still not be finishing after it.
		c.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(a.isFinishing());
		c.resume();

		// The grant is set on the shadow application before the callback, so a permission check
		// made inside the callback finds it granted.
		shadowOf(app).grantPermissions(WRITE);
		a.onRequestPermissionsResult(101, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_GRANTED });
		ImeHarness.idle();
		// The next started intent carries the mail intent in its EXTRA_INTENT extra; that inner
		// intent's action must be a multi-attachment send.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
	}

	@Test
	public void aDeclinedRationaleStillAnswersTheCaller() throws Exception {
		askFromSettings();
		// Declining still gives a response: a toast built from the write-storage request text and
		// the app name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ImeHarness.idle();
		assertEquals(String.format(app.getString(com.zenvetia.ppbasicsupport.R.string.PermissionRequestContentExternalStorageWrite),
				Utility.getAPPName(app)), ShadowToast.getTextOfLatestToast());
	}
}
