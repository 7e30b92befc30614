/*
 * Taps the voice key on a text field three times under different device state. Without the
 * microphone permission the tap must start the permission request activity with RECORD_AUDIO in
 * its REQUESTED_PERMISSIONS extra. With the permission but no speech recogniser it must show the
 * not-supported toast, and with a recogniser registered in the shadow package manager it must
 * start that recogniser.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.InputType;

import com.zenvetia.ime.freewriter.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the voice key asks for the microphone, then hands voice input to a recogniser if one is installed. */
@RunWith(RobolectricTestRunner.class)
public class VoiceKeyTest {
	@Test
	public void voiceKeyAsksPermissionThenNeedsARecogniser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ImeHarness h = new ImeHarness().start(InputType.TYPE_CLASS_TEXT);
		h.tap(-401);
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionHelper.PermissionRequestActivity.class.getName(), asked.getComponent().getClassName());
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.getStringArrayExtra("REQUESTED_PERMISSIONS"));

		// Granting on the shadow application before the second tap removes the permission branch,
		// so this tap tests only the missing recogniser.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		h.tap(-401);
		assertEquals(app.getString(R.string.voice_not_supported), ShadowToast.getTextOfLatestToast());

		// A ResolveInfo carrying just a package and class name is enough for the shadow package
		// manager to resolve the speech intent to that activity.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "com.example.speech";
		recogniser.activityInfo.name = "com.example.speech.Recognise";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		h.start(InputType.TYPE_CLASS_TEXT).tap(-401);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
		// The component must be the registered class, so the speech intent was resolved to the
		// recogniser before it was started.
		assertEquals("com.example.speech.Recognise", started.getComponent().getClassName());
	}
}
