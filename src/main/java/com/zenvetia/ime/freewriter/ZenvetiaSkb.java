/*
 * A PenKeyboard whose keys give sound and vibration feedback when pressed. createKeyFromXml builds
 * every key as an SkbKey and keeps the shift key, so setShiftKeyEnable can swap its icon.
 * SkbKey.onPressed calls PlaySoundAndVibrate. That method plays the shared SoundManager click when
 * the key-sound setting is on and the ringer is normal. It then vibrates for the number of
 * milliseconds stored in the vibrate setting, unless that setting is "0".
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.util.List;

public class ZenvetiaSkb extends PenKeyboard {

	private static final String TAG = "ZenvetiaSkb";

	/**
	 * These fields are static, so every ZenvetiaSkb shares them and the context of the most
	 * recently constructed keyboard wins.
	 */
	private static SoundManager mSoundManager = null;
	private static Vibrator mVibrator = null;
	private static Context mContext = null;
	
	/**
	 * Null until a key whose primary code is KEYCODE_SHIFT is parsed, and setShiftKeyEnable
	 * dereferences it. If several keys carry that code, the last one parsed is kept.
	 */
	private Key mShiftKey;
	
	public ZenvetiaSkb(Context aContext, int aXmlLayoutResId) {
		super (aContext, aXmlLayoutResId);
		mContext = aContext;		
		// After the first call, getInstance returns the existing SoundManager, so the sound keeps
		// the context it was first created with.
		mSoundManager = SoundManager.getInstance(aContext);
		mVibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public ZenvetiaSkb(Context aContext, int aXmlLayoutResId, CharSequence aCharacters, int aColumns, int aHorizontalPadding) {
		super (aContext, aXmlLayoutResId, aCharacters, aColumns, aHorizontalPadding);
		mContext = aContext;
		mSoundManager = SoundManager.getInstance(aContext);
		mVibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
   
	@Override
    protected Key createKeyFromXml(Resources aRes, Row aParent, int aX, int aY, XmlResourceParser aParser) {
    	Key		key;
    	
    	// Every key becomes an SkbKey, so every key gets the press feedback and the cancel-key
    	// hit-test offset.
    	key = new SkbKey(aRes, aParent, aX, aY, aParser);

    	if (key.codes[0] == KEYCODE_SHIFT) {
    		mShiftKey = key;
    	}
    	
    	return key;
    }
	
	public void setShiftKeyEnable(boolean aIsEnable) {
		if (aIsEnable) {
			// Only the key icon depends on the state. The preview icon below is the same either
			// way.
			mShiftKey.icon = mContext.getResources().getDrawable(R.drawable.hw_num_shift_on);
		}
		else {
			mShiftKey.icon = mContext.getResources().getDrawable(R.drawable.hw_num_shift);
		}

		mShiftKey.iconPreview = mContext.getResources().getDrawable(R.drawable.hw_num_shift_popup);
		if (mShiftKey.iconPreview != null) {
			// Setting bounds to the drawable's intrinsic size lets the preview draw at its natural
			// size.
			mShiftKey.iconPreview.setBounds(0, 0, mShiftKey.iconPreview.getIntrinsicWidth(), 
										  mShiftKey.iconPreview.getIntrinsicHeight());
		}
	}
	
	//----------------------------------------------------------------------------------------------
    // Function      : searchKey
    //----------------------------------------------------------------------------------------------
    public Key searchKey(int aCode) {
    	List<Key>	ListKeys;
    	Key			ResultKey = null;
    	int			i;

    	// A linear scan on each key's primary code: the first match wins, and the result is null
    	// when no key matches or there is no key list.
    	ListKeys = getKeys();

    	if (ListKeys != null) {
    		for (i=0; i<ListKeys.size(); i++) {
    			if (ListKeys.get(i).codes[0] == aCode) {
    				ResultKey = ListKeys.get(i);
    				break;
    			}
    		}
    	}

    	return ResultKey;
    }
	
	//----------------------------------------------------------------------------------------------
	// Function		: GetKeySoundEnable()
	//----------------------------------------------------------------------------------------------
	/*! \brief Interface to check key sound
	 */
	//---------------------------------------------------------------------------------------------
	public static boolean GetKeySoundEnable() {
		boolean	bState = true;

		// Static, so it reads the static mContext, which holds a value only after some keyboard
		// has been constructed.
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
				audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			bState = false;
		}

		return bState;
	}
	
	//--------------------------------------------------------------------------------------------
    // Function      : PlaySoundAndVibrate
    //--------------------------------------------------------------------------------------------
    /*! \brief Play key sound and vibration
    //--------------------------------------------------------------------------------------------
    */
    private void PlaySoundAndVibrate() {
        int     vibrateDuration;
        // Sound needs both the user's key-sound setting and a normal ringer mode.
        if (Settings.getKeySound(mContext) && GetKeySoundEnable()) {	
        	mSoundManager.playKeyDown();
		}	

		if (!Settings.getVibrate(mContext).equals("0")) {
			// The vibrate setting holds a duration in milliseconds as text, so "30" vibrates for
			// 30 ms. Text that is not a number makes Integer.valueOf throw NumberFormatException.
			vibrateDuration = Integer.valueOf(Settings.getVibrate(mContext));
			mVibrator.vibrate(vibrateDuration);
		}
    }
    
	//----------------------------------------------------------------------------------------------
	// Class	: SkbKey
	//----------------------------------------------------------------------------------------------
	public class SkbKey extends Key {

		public Drawable mIconDrawed = null;
		
		public SkbKey(Resources res, Row parent, int x, int y,
				XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
		
		//------------------------------------------------------------------------------------------
		// Function 	: SkbKey.isInside
		//------------------------------------------------------------------------------------------
		@Override
		public boolean isInside(int x, int y) {
			boolean	bInside = false;
			int		dY = y;

			// Cancel key is hit-tested 10 pixels higher
			if (codes[0] == -3) {
				// The parent is tested with y minus 10, so a touch at y 160 is checked as if it
				// were at y 150.
				dY = y - 10;
			}

			if (super.isInside(x, dY)) {
				bInside = true;
			}

			return bInside;
		}
		
		//------------------------------------------------------------------------------------------
		// Function 	: SkbKey.onPressed
		//------------------------------------------------------------------------------------------
		public void onPressed() {
			
			super.onPressed();

			// Feedback plays when the key goes down, not when it is released.
			PlaySoundAndVibrate();
		}

		//------------------------------------------------------------------------------------------
		// Function 	: SkbKey.onReleased
		//------------------------------------------------------------------------------------------
		public void onReleased(boolean inside) {
			super.onReleased(inside);

		}
	}
}
