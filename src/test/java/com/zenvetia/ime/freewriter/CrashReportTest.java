/*
 * Exercises the crash report flow. An uncaught exception, raised after a screen has opened, writes
 * a crash file and starts PPSettingsActivity with the file's path in CRASH_REPORT. Accepting the
 * dialog hands the file to a mail app and finishes the screen; declining deletes the file and
 * finishes it. setUp stores a Google account name and calls the harness's deviceStorage and
 * mailApp before each test.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.zenvetia.ime.freewriter.manual.HelpActivity;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Utility.setGoogleAccountName(app, "user@example.com");
		ImeHarness.deviceStorage();
		ImeHarness.mailApp();
	}

	/**
	 * Builds the settings screen from a report intent, clicks the given button of the newest alert
	 * dialog, idles, and returns the screen so the test can check that it is finishing.
	 */
	private PPSettingsActivity answer(Intent report, int button) {
		PPSettingsActivity a = Robolectric.buildActivity(PPSettingsActivity.class, report).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ImeHarness.idle();
		return a;
	}

	@Test
	public void crashAfterAScreenOpensWritesTheFileAndOffersToSendIt() throws Exception {
		new ImeHarness();
		// Opening a screen puts a MyExceptionHandler in place as the default handler. The
		// exception below is handed to that handler directly instead of being thrown.
		Robolectric.buildActivity(HelpActivity.class).setup();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		// The report intent names PPSettingsActivity, and its CRASH_REPORT extra is the path of
		// the written file, which must exist.
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(PPSettingsActivity.class.getName(), report.getComponent().getClassName());
		File crash = new File(report.getStringExtra(PPSettingsActivity.CRASH_REPORT));
		assertTrue(crash.exists());
		PPSettingsActivity a = answer(report, AlertDialog.BUTTON_POSITIVE);
		// The mail intent is wrapped in EXTRA_INTENT of the started activity. The first Uri in its
		// EXTRA_STREAM list must end with the crash file's name.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(files.get(0).getPath().endsWith(crash.getName()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void declinedReportDeletesTheFile() throws Exception {
		// A crash file placed directly in the external files directory, where MyExceptionHandler
		// writes them. The name need not follow the time-stamp pattern.
		File crash = new File(app.getExternalFilesDir(null), "crash_test.txt");
		assertTrue(crash.createNewFile());
		PPSettingsActivity a = answer(new Intent(app, PPSettingsActivity.class)
				.putExtra(PPSettingsActivity.CRASH_REPORT, crash.getPath()), AlertDialog.BUTTON_NEGATIVE);
		// Declining removes the file, and the screen closes either way.
		assertFalse(crash.exists());
		assertTrue(a.isFinishing());
	}
}
