/*
 * Opens the main settings screen before each test and drives its preferences. The tests check the
 * values the keyboards read back, the activities each entry starts, and the feedback mail. The
 * feedback mail is a chooser that wraps an ACTION_SEND_MULTIPLE intent whose attachments must be
 * content URIs.
 */
package com.zenvetia.ime.freewriter.preference;

import static com.zenvetia.ime.freewriter.ImeHarness.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.zenvetia.ime.freewriter.ImeHarness;
import com.zenvetia.ime.freewriter.License_register;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.manual.HelpActivity;
import com.zenvetia.ime.freewriter.manual.PrivacyPolicyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
	private Application app;
	private ActivityController<PPSettingsActivity> c;

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		Utility.setGoogleAccountName(app, "user@example.com");
		// A fresh activity is built for every test, so no dialog or started intent carries over
		// between them.
		c = Robolectric.buildActivity(PPSettingsActivity.class, new Intent()).setup();
	}

	private void choose(int keyRes, int entry) {
		clickPreference(c.get(), keyRes);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		ImeHarness.idle();
	}

	@Test
	public void soundVibrationAndStyleAreWhatTheKeyboardsRead() {
		clickPreference(c.get(), R.string.setting_sound_key);
		// Vibrate entry 2 is read back as the string "25".
		choose(R.string.setting_vibrate_key, 2);
		// Style entry 1 is read back as FLAT_STYLE_GRAY.
		choose(R.string.setting_pp_ime_keyboard_style_key, 1);
		c.pause().stop().destroy();
		assertTrue(Settings.getKeySound(app));
		assertEquals("25", Settings.getVibrate(app));
		assertEquals(Settings.FLAT_STYLE_GRAY, Settings.getUIStyle(app));
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		PPSettingsActivity a = c.get();
		ShadowActivity s = shadowOf(a);
		clickPreference(a, R.string.setting_ac_key);
		// The licence screen is started for a result, so it is read from the for-result queue.
		ShadowActivity.IntentForResult unlock = s.getNextStartedActivityForResult();
		assertEquals(License_register.class.getName(), unlock.intent.getComponent().getClassName());
		clickPreference(a, R.string.setting_pp_ime_help_key);
		assertEquals(HelpActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		clickPreference(a, R.string.setting_privacy_policy_key);
		assertEquals(PrivacyPolicyActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		clickPreference(a, R.string.setting_pp_ime_about_key);
		assertEquals(a.getString(R.string.setting_handwriting_about_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Feedback needs device storage, a mail app and write permission. The started intent is a
		// chooser holding the mail in EXTRA_INTENT.
		ImeHarness.deviceStorage();
		ImeHarness.mailApp();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		clickPreference(a, R.string.setting_pp_ime_feedback_key);
		Intent mail = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(a.getString(R.string.setting_pp_ime_feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void logWithQRCodeGoesToTheMailAppAsContentUris() throws Exception {
		ImeHarness.deviceStorage();
		ImeHarness.mailApp();
		// Only qr.png is created beforehand, yet two attachments are expected below.
		File log = new File(app.getExternalFilesDir(null), "log.txt");
		File qr = new File(app.getExternalFilesDir(null), "qr.png");
		assertTrue(qr.createNewFile());
		LogCollector lc = new LogCollector(c.get());
		// what logcat gave (there is no logcat here)
		((List<String>) ImeHarness.field(lc, "mLastLogs")).add("E/AndroidRuntime( 1): boom");
		// Earlier starts are cleared, so the next started activity is the mail chooser.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(lc.sendLogFile("to@example.com", "subject", "text", "preface", log.getPath(), qr.getPath()));
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		for (Uri file : files) {
			// Each attachment is a content URI, not a file URI.
			assertEquals("content", file.getScheme());
		}
	}
}
