package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start commands (not part of the test suite): the input method and the launcher
 * activity, started as the host starts them, print what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartIme {
	private static void print(String s) {
		System.out.println(s);
	}

	/** A text field gets the focus; English is picked from the switch menu, keys are typed (-Dkeys=...). */
	@Test
	public void inputMethod() {
		Application app = RuntimeEnvironment.getApplication();
		print("Input method in the manifest: " + app.getPackageManager().resolveService(
				new Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo.name);
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT);
		print("Text field opens: " + h.ime.getCurrentKeyboard().getClass().getSimpleName());
		h.longPress(-106);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		print("Switch menu, first item: " + h.ime.getCurrentKeyboard().getClass().getSimpleName());
		String keys = System.getProperty("keys", "hello world");
		h.type(keys).tap(' ');
		print("Keys pressed: " + keys + "\u2423");
		print("The field holds: \"" + h.text() + "\"");
	}

	/** The launcher starts ActivateActivity on a device whose input method is another one. */
	@Test
	public void launcher() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		print("Launcher intent: " + launch);
		View content = Robolectric.buildActivity(ActivateActivity.class, launch).setup().get()
				.findViewById(android.R.id.content);
		printTexts(content);
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			print("Started: " + started);
		}
	}

	private static void printTexts(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			print((v.isEnabled() ? "  " : "  (off) ") + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
