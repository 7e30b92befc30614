package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	// The wizard sends its shortcut intent twice: to remove the old icon, then to install it.
	private int shortcutBroadcasts(Application app) {
		int n = 0;
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			n += b.hasExtra(Intent.EXTRA_SHORTCUT_INTENT) ? 1 : 0;
		}
		return n;
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** A signed-in user whose device uses another input method starts the wizard from the launcher. */
	private ActivityController<ActivateActivity> launch() {
		Utility.setGoogleAccountName(app, "user@example.com");
		android.provider.Settings.Secure.putString(app.getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.other/.Ime");
		return Robolectric.buildActivity(ActivateActivity.class, LAUNCHER).setup();
	}

	@Test
	public void stepsLeadToSettingsAndTheShortcutIsMadeOnce() throws Exception {
		ActivityController<ActivateActivity> c = launch();
		ActivateActivity a = c.get();
		assertEquals(2, shortcutBroadcasts(app));
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(1).getAction());
		// a second launch makes no second shortcut and goes on to the settings
		ActivateActivity again = Robolectric.buildActivity(ActivateActivity.class, LAUNCHER).setup().get();
		assertEquals(2, shortcutBroadcasts(app));
		assertEquals(PPSettingsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// step 1: the input-method settings; the user turns this input method on there
		a.findViewById(R.id.btn_first_step_activate).performClick();
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		InputMethodInfo me = new InputMethodInfo(app.getPackageName(), FreeWriterIme.class.getName(), "FreeWriter", null);
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(me));
		c.pause().resume();
		assertTrue(a.findViewById(R.id.btn_click_me_to_select).isEnabled());
		assertFalse(a.findViewById(R.id.btn_done).isEnabled());

		// step 2: the picker; the user picks this input method
		a.findViewById(R.id.btn_click_me_to_select).performClick();
		android.provider.Settings.Secure.putString(app.getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + FreeWriterIme.class.getName());
		app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
		ImeHarness.idle();
		assertTrue(a.findViewById(R.id.btn_done).isEnabled());
		a.findViewById(R.id.btn_done).performClick();
		assertEquals(PPSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pollingForTheEnabledInputMethodStopsWhenTheUserComesBack() throws Exception {
		ActivateActivity a = launch().get();
		a.onWindowFocusChanged(false); // the input-method settings open on top
		Thread.sleep(50);
		a.onWindowFocusChanged(true); // the user comes back without turning this input method on
		Thread polling = (Thread) ImeHarness.field(a, "waitingEnableThread");
		polling.join(1000);
		assertFalse(polling.isAlive());
	}
}
