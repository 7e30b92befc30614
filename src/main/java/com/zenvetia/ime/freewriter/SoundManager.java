/*
 * Plays the system key-press click through one shared instance. The constructor loads the sound
 * into a single-stream SoundPool on the notification stream. Each playKeyDown rereads the ringer
 * mode, stays quiet in silent or vibrate mode, and otherwise plays at the notification stream's
 * current volume as a fraction of its maximum.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {
	private SoundPool  mSoundPool;
	private AudioManager mAudioManager;
	private Context mContext;
	
	private final float PLAYBACK_RATE = 1.0f;
    
	private boolean mSilentMode = false;
	
	private static SoundManager mInstance = null;
	
	private int mSoundId = 0;
    
	private SoundManager(Context context){
		mContext = context;
		// With maxStreams 1, at most one click sounds at a time.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0 );
		// SoundPool.load is asynchronous, so a play that comes before loading finishes makes no
		// sound.
		mSoundId = mSoundPool.load("/system/media/audio/ui/KeypressStandard.ogg" , 1);

		updateRingerMode();
	}
	
	//----------------------------------------------------------------------------------------------
    // Function      : updateRingerMode
    //----------------------------------------------------------------------------------------------
    /*! \brief Get ringer mode
    //----------------------------------------------------------------------------------------------
    */
	public void updateRingerMode() {
		if(mAudioManager == null) {
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}

		// Vibrate mode counts as silent, so clicks play only in normal ringer mode.
		mSilentMode = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}
	 
	//----------------------------------------------------------------------------------------------
    // Function      : getInstance
    //----------------------------------------------------------------------------------------------
    /*! \brief Return a SoundManager reference
    //----------------------------------------------------------------------------------------------
    */
	public static SoundManager getInstance(Context context){
		// A null context before the first instance exists returns null. Once the instance exists,
		// the context argument is ignored.
		if ((mInstance == null) && (context != null)) {
			mInstance = new SoundManager(context);
		}

		return mInstance;
	}
	
	//----------------------------------------------------------------------------------------------
    // Function      : playKeyDown
    //----------------------------------------------------------------------------------------------
    /*! \brief Play key down sound
    //----------------------------------------------------------------------------------------------
    */
	public void playKeyDown(){
		if(mAudioManager == null) {
			updateRingerMode();
		}
		else {
			mSilentMode = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || 
						  (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		}

		if (!mSilentMode){
			float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			// Scales the current volume to 0..1 by dividing by the stream maximum. For example,
			// volume 5 of a maximum 7 gives about 0.714, used for both channels.
			volume =  volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

			// Priority 1, loop 0 plays the sound once, at normal speed.
			mSoundPool.play(mSoundId, volume, volume, 1, 0, PLAYBACK_RATE);
		}
	}
	
}
