// Small replacement for the voiceime library's VoiceRecognitionTrigger, not the library: it finds an installed recogniser (RecognizerIntent.ACTION_RECOGNIZE_SPEECH) and starts it as a new task.
package com.google.android.voiceime;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;

import java.util.List;

public class VoiceRecognitionTrigger {

	public interface Listener {
		void onVoiceImeEnabledStatusChange();
	}

	private final InputMethodService mInputMethodService;
	private ComponentName mRecognizer;
	private BroadcastReceiver mReceiver;

	public VoiceRecognitionTrigger(InputMethodService aInputMethodService) {
		mInputMethodService = aInputMethodService;
		mRecognizer = findRecognizer();
	}

	private ComponentName findRecognizer() {
		List<ResolveInfo> list = mInputMethodService.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (list == null || list.isEmpty()) {
			return null;
		}
		ActivityInfo info = list.get(0).activityInfo;
		return new ComponentName(info.packageName, info.name);
	}

	public boolean isInstalled() {
		return mRecognizer != null;
	}

	// Recognisers need the network.
	public boolean isEnabled() {
		ConnectivityManager cm = (ConnectivityManager) mInputMethodService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public void onStartInputView() {
		mRecognizer = findRecognizer();
	}

	public void startVoiceRecognition() {
		if (mRecognizer == null) {
			return;
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.setComponent(mRecognizer);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mInputMethodService.startActivity(intent);
	}

	// The listener hears of every connectivity change.
	public void register(final Listener aListener) {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				aListener.onVoiceImeEnabledStatusChange();
			}
		};
		mInputMethodService.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregister(Context aContext) {
		if (mReceiver != null) {
			aContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
