/*
 * A keyboard view that routes long presses by primary key code. The hide key sends the options
 * code and two switch codes send the keyboard-switch code, both with click and vibration. Several
 * other codes go to an onLongPress on the current keyboard of the FreeWriterIme that is this
 * view's context, and anything left unhandled falls back to PenKeyboardView. The view also redraws
 * every key when a touch lifts, runs scrolling from its Scroller in computeScroll, and can enable
 * or disable keys. Its feedback follows the same settings and ringer check as ZenvetiaSkb.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.zenvetia.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.HandwriteKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.util.List;

public class ZenvetiaSkbView extends PenKeyboardView {
    /**
     * Long presses on this code are handled only while the Zhuyin keyboard is current.
     */
    private final static int KEYCODE_DOUBLE_LONG_PRESS = 45;
	private static final String TAG = "ZenvetiaSkbView";	
	
	private SoundManager mSoundManager = null;
	private Vibrator mVibrator = null;
    private ZenvetiaSkb mNumberKeyboard = null;
	
	private Context mContext = null;
	
	private Scroller mScroller;

	public ZenvetiaSkbView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		mContext = aContext;		
		mSoundManager = SoundManager.getInstance(aContext);
		mVibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
	
		mScroller = new Scroller(aContext);
	}

	public ZenvetiaSkbView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		mContext = aContext;
		mSoundManager = SoundManager.getInstance(aContext);
		mVibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
		
		mScroller = new Scroller(aContext);
	}
	
	@Override
	protected boolean onLongPress(PenKeyboard.Key aKey) {

		int		iHideKeyCode;
		boolean bResult = false;
		
		// The hide-key code comes from a resource integer, so it is compared at run time instead
		// of in a switch.
		iHideKeyCode = mContext.getResources().getInteger(R.integer.hide_keyboard);
		if (aKey.codes[0] == iHideKeyCode) {
			PlaySoundAndVibrate();
			// A long press on the hide key sends KEYCODE_OPTIONS to the listener rather than
			// hiding the keyboard.
			getOnKeyboardActionListener().onKey(Const.KEYCODE_OPTIONS, null);

			bResult = true;
		}
		else if ((aKey.codes[0] == -201) ||
				 (aKey.codes[0] == -106)) {
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(Const.KEYCODE_SWITCH_SKB, null);

			bResult = true;
		}
		else if (aKey.codes[0] == KEYCODE_DOUBLE_LONG_PRESS) {
			// Casting mContext requires the view to have been created with the FreeWriterIme as
			// its context; any other context throws ClassCastException.
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			// Keyboards are told apart by reference. If none of them is current, bResult stays
			// false and the key falls through to the default handling below.
			if (Controller.mCurrentKeyboard == Controller.mZhuyinKeyboard) {
				((Zhuyin) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}
		else if ((aKey.codes[0] == -107)) {
			// Code -107 is passed to whichever of seven keyboards is current, each cast to its own
			// class.
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if (Controller.mCurrentKeyboard == Controller.mZhuyinKeyboard) {
				((Zhuyin) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
			else if (Controller.mCurrentKeyboard == Controller.mCangjieKeyboard) {
				((Cangjie) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
			else if (Controller.mCurrentKeyboard == Controller.mQKCangjieKeyboard) {
				((Cangjie) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}		
			else if (Controller.mCurrentKeyboard == Controller.mPinyinKeyboard) {
				((Pinyin) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}	
			else if (Controller.mCurrentKeyboard == Controller.mEnglishKeyboard) {
				((EnglishKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}		
			else if (Controller.mCurrentKeyboard == Controller.mFullscreenHandwriteKeyboard) {
				((FullscreenHandwriteKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
			else if (Controller.mCurrentKeyboard == Controller.mGridHandwriteKeyboard) {
				((GridHandwriteKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}
		else if ((aKey.codes[0] >= 0x30) && (aKey.codes[0] <= 0x39)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if (Controller.mCurrentKeyboard == Controller.mEnglishKeyboard) {
				((EnglishKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}
		else if ((aKey.codes[0] == 0x2C) || (aKey.codes[0] == 0x2E)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if (Controller.mCurrentKeyboard == Controller.mEnglishKeyboard) {
				((EnglishKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}		
		else if ((aKey.codes[0] == PenKeyboard.KEYCODE_SHIFT)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if (Controller.mCurrentKeyboard == Controller.mEnglishKeyboard) {
				((EnglishKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}		
		else if ((aKey.codes[0] == -52)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if (Controller.mCurrentKeyboard == Controller.mEnglishKeyboard) {
				((EnglishKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}
		else if ((aKey.codes[0] == 65292) ||
				 (aKey.codes[0] == 12290)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			// The fullscreen and grid handwriting keyboards are both handled through the
			// HandwriteKeyboard type.
			if ((Controller.mCurrentKeyboard == Controller.mFullscreenHandwriteKeyboard) ||
			    (Controller.mCurrentKeyboard == Controller.mGridHandwriteKeyboard)) {
				((HandwriteKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}	
		else if ((aKey.codes[0] == -401)) {
			FreeWriterIme Controller = (FreeWriterIme) mContext;
			if ((Controller.mCurrentKeyboard == Controller.mFullscreenHandwriteKeyboard) ||
			    (Controller.mCurrentKeyboard == Controller.mGridHandwriteKeyboard)) {
				((HandwriteKeyboard) Controller.mCurrentKeyboard).onLongPress(aKey.codes[0]);

				bResult = true;
			}
		}	
		
		if (bResult == false) {
			if (getKeyboard() == mNumberKeyboard) {
				if (aKey.codes[0] == 0x50) {
					aKey.popupCharacters = "P";
				}
				else if (aKey.codes[0] == 0x30) {
					aKey.popupCharacters = "0";
				}
			}
			// Any long press not claimed above is handled, and its result decided, by
			// PenKeyboardView.
			bResult = super.onLongPress(aKey);
  		}

        return bResult;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent me) {
		// The base class handles every event first. This method returns true for all of them, so
		// the view consumes every touch.
		super.onTouchEvent(me); 
		
        switch (me.getAction()) {
          	case MotionEvent.ACTION_UP: {
          		// On release the whole keyboard is redrawn, not only the key that was touched.
          		invalidateAllKeys();
           	}
           	break;
           	
           	case MotionEvent.ACTION_DOWN:
           	case MotionEvent.ACTION_MOVE:                               	
           	case MotionEvent.ACTION_CANCEL:                          	
            default:
            {
            	
            }
        }
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// Function		: GetKeySoundEnable()
	//----------------------------------------------------------------------------------------------
	/*! \brief Interface to check key sound
	 */
	//---------------------------------------------------------------------------------------------
	public boolean GetKeySoundEnable() {
		// Works like ZenvetiaSkb.GetKeySoundEnable, but uses this view's own context: silent and
		// vibrate both disable sound.
		boolean	bState = true;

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
    public void PlaySoundAndVibrate() {
        int     vibrateDuration;
        if (Settings.getKeySound(mContext) && GetKeySoundEnable()) {	
        	mSoundManager.playKeyDown();
		}	

		if (!Settings.getVibrate(mContext).equals("0")) {
			// The setting holds milliseconds as text, so "50" vibrates for 50 ms and "0" turns
			// vibration off.
			vibrateDuration = Integer.valueOf(Settings.getVibrate(mContext));
			mVibrator.vibrate(vibrateDuration);
		}
    }
    
	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the scroller is running. postInvalidate leads to
		// another draw, which calls computeScroll again, so scrolling advances frame by frame
		// until it ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
	
	//------------------------------------------------------------------------------------------
    // Function      : ZenvetiaSkbView.setEnabled
    //------------------------------------------------------------------------------------------
	@Override
    public void setEnabled(boolean enabled) {
		List<PenKeyboard.Key> KeysList;
		int		  i;

		// The view's own enabled state is set first; then each key's flag is set to match.
		super.setEnabled(enabled);
		
		if (mKeyboard != null) {
			KeysList = mKeyboard.getKeys();
			for (i=0; i<KeysList.size(); i++) {
				// Only the keys of the keyboard shown now are changed, so a keyboard set later
				// keeps its own flags.
				KeysList.get(i).mbEnable = enabled;
			}
		}
    }
	
	//------------------------------------------------------------------------------------------
    // Function      : ZenvetiaSkbView.setEnabled
    //------------------------------------------------------------------------------------------
    public void setEnabled(int PrimaryKeyCode, boolean enabled) {
		List<PenKeyboard.Key> KeysList;
		PenKeyboard.Key		  key;
		int		  i;

		if (mKeyboard != null) {
			KeysList = mKeyboard.getKeys();
			for (i=0; i<KeysList.size(); i++) {
				key = KeysList.get(i);
				
				// Every key with this primary code is changed, not just the first one as in
				// searchKey. This overload neither calls super nor redraws.
				if (key.codes[0] == PrimaryKeyCode) {					
					key.mbEnable = enabled;
				}
			}
		}
    }
}
