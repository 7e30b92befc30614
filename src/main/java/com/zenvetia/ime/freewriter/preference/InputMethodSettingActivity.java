/*
 * Shows a settings screen where the user turns each input method, and voice input, on or off.
 * onCreate loads the preference XML and seeds each method checkbox from a static flag in
 * HWSettings. Each checkbox gets a listener that writes the toggled value straight back to that
 * flag. Voice state is kept in Settings, plus the static mIsVoiceServiceEnable. The static
 * mFirstCheckVoice makes the first voice check run once per process. onResume sets the handwriting
 * title and, in the Japan environment, removes the four other method entries; onPause saves the
 * voice checkbox and calls Settings.writeBack.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;

import java.util.List;

public class InputMethodSettingActivity extends PreferenceActivity {

	private final String TAG = "IMSA";
	private final boolean DEBUG = false;
	
	private CheckBoxPreference mEnableHandWritePref = null;
	private CheckBoxPreference mEnableCangjiePref = null;
	private CheckBoxPreference mEnableQKCangjiePref = null;
	private CheckBoxPreference mEnablePinyinPref = null; 
	private CheckBoxPreference mEnableZhuyinPref = null; 

	private CheckBoxPreference mVoicePref = null;
	/**
	 * Static, so it is shared by every instance of this activity and keeps its value after the
	 * activity is destroyed; setVoiceEnable is what updates it here.
	 */
	public static boolean mIsVoiceServiceEnable = true;
	/**
	 * Stays true until the first onCreate in the process finishes the voice check; later instances
	 * skip that block.
	 */
	public static boolean mFirstCheckVoice = true;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        
		addPreferencesFromResource(R.xml.settings_input_methods);
		
	    PreferenceScreen prefSet = getPreferenceScreen();

		// The cast assumes the XML holds this key as a CheckBoxPreference; a missing key gives
		// null and a NullPointerException on the next line.
		mEnableHandWritePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_handwrite_key));
		// Each checkbox gets its own listener instance, and the listener tells them apart by
		// reference comparison against these fields.
		mEnableHandWritePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
		mEnableHandWritePref.setChecked(HWSettings.mEnableHandWriteIM);
		if (Utility.isJapanEnv(this)) {
			mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
		} else {
			mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);
		}
		
		mEnableZhuyinPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_zhuyin_key));
		mEnableZhuyinPref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
		mEnableZhuyinPref.setChecked(HWSettings.mEnableZhuyinIM);


		mEnablePinyinPref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_pinyin_key));
		mEnablePinyinPref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
		mEnablePinyinPref.setChecked(HWSettings.mEnablePinyinIM);
				

		mEnableCangjiePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_cangjie_key));
		mEnableCangjiePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
		mEnableCangjiePref.setChecked(HWSettings.mEnableCangjieIM);

		mEnableQKCangjiePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_qkcangjie_key));
		mEnableQKCangjiePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
		mEnableQKCangjiePref.setChecked(HWSettings.mEnableQKCangjieIM);

		mVoicePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_voice_key));
		if (mFirstCheckVoice){
			PackageManager pm = getPackageManager();
		    // Finds activities that handle the speech-recognition intent; an empty list means no
		    // recognizer is installed.
		    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		    if (activities.size() == 0) {
		    	mIsVoiceServiceEnable = false;
		    }
		    else {
		    	mIsVoiceServiceEnable = true;
		    }
			
			// The stored setting takes precedence over the detected recognizer availability
			mIsVoiceServiceEnable = Settings.getVoice(this);
			// Writes the stored value back through Settings.setVoice and into the static field, so
			// both agree before the checkbox reads it.
			setVoiceEnable(this, mIsVoiceServiceEnable);
			mFirstCheckVoice = false;
		}
		// The checkbox is seeded from Settings on every onCreate, not from mIsVoiceServiceEnable.
		mVoicePref.setChecked(getSettingVoiceEnable(this));
		
		// Hide the voice category when voice input is disabled for this build
		if (!Manager.Settings_Voice_Enable){
			// The voice-title key names the group that holds mVoicePref; the checkbox is removed
			// from the group first, then the group itself from the screen.
			PreferenceGroup category = (PreferenceGroup) prefSet.findPreference(getString(R.string.setting_voice_title));
	        category.removePreference(mVoicePref);
	        prefSet.removePreference(prefSet.findPreference(getString(R.string.setting_voice_title)));
		}
	}
    
    /**
     * Does nothing when the key is not found, so a second call for a preference that is already
     * removed is harmless.
     */
    public void updatePreference2(PreferenceGroup parentPref, String prefKey) {
		// Find the specified Preference from the parentPref and remove it

		Preference pref = parentPref.findPreference(prefKey);
		if (pref != null)
			parentPref.removePreference(pref);
	}
    
	@Override
    protected void onResume() {
    	super.onResume();
        
	    PreferenceScreen prefSet = getPreferenceScreen();

		// On every resume in the Japan environment the four keys are removed again; after the
		// first time, findPreference returns null and updatePreference2 skips them.
		mEnableHandWritePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_ime_handwrite_key));
		if (Utility.isJapanEnv(this)){
			mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
			updatePreference2(prefSet, getString(R.string.setting_ime_zhuyin_key));
			updatePreference2(prefSet, getString(R.string.setting_ime_pinyin_key));
			updatePreference2(prefSet, getString(R.string.setting_ime_cangjie_key));
			updatePreference2(prefSet, getString(R.string.setting_ime_qkcangjie_key));
		}
		else {
			mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);
		}

        
    }

	@Override
    protected void onPause() {
        super.onPause();
        
    	// The voice state is saved only here, not in a change listener, so Settings follows the
    	// checkbox once the activity pauses.
    	Settings.setVoice(this, mVoicePref.isChecked());
    	
    	Settings.writeBack();
    }    

    
    /**
     * Reads Settings on each call; it does not consult mIsVoiceServiceEnable.
     */
    public static boolean getSettingVoiceEnable(Context context){
		return Settings.getVoice(context);
    }
    
    /**
     * Sets the static field and the stored setting together so they stay in step.
     */
    public static void setVoiceEnable(Context context, boolean b){
		mIsVoiceServiceEnable = b;
		Settings.setVoice(context, b);
    }
    
	private void log(String msg) {
	}    

	
	/**
	 * Listener for check list setting for handwriting/zhuyin etc.
	 * 
	 */
	private final class InputMethodListPrefOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
		
		InputMethodListPrefOnPreferenceChangeListener() {
			super();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object objValue) {
			
			// A CheckBoxPreference passes its new state as a Boolean, so this cast holds for every
			// preference wired to this listener.
			Boolean boolValue = (Boolean) objValue;
			if (preference == mEnableHandWritePref) {
				HWSettings.mEnableHandWriteIM = boolValue;
			} else if (preference == mEnableZhuyinPref) {
				HWSettings.mEnableZhuyinIM = boolValue;
			} else if (preference == mEnablePinyinPref) {
				HWSettings.mEnablePinyinIM = boolValue;
			} else if (preference == mEnableCangjiePref) {
				HWSettings.mEnableCangjieIM = boolValue;
			} else if (preference == mEnableQKCangjiePref) {
				HWSettings.mEnableQKCangjieIM = boolValue;
			}
			
			// Returning true lets the checkbox accept the new state; false would keep the old one.
			return true;
		} // public boolean onPreferenceChange(Preference preference, Object
			// objValue)
	} // private final class InputMethodListPrefOnPreferenceChangeListener
		// implements OnPreferenceChangeListener

}
