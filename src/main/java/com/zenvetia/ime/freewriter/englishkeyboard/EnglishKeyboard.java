/*
 * An English soft keyboard for the input method service. It builds two layouts, a lowercase/digit
 * one and an uppercase/symbol one, picked for mail, URL or plain mode, shows one of them in a
 * keyboard view and sends key presses through onKey. In ordinary fields, typed letters build up in
 * mPhrasePrediction as composing text, and searchEngHWPredictionString asks the native handwriting
 * library for corrected prefixes to fill the candidate bar. Tapping a candidate commits it and
 * resets the phrase. Password, URI and email fields commit each character directly. A long press
 * on some keys shows a popup with an alternate, which onTouch commits when the finger lifts.
 */
package com.zenvetia.ime.freewriter.englishkeyboard;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the touch listener of the keyboard view so it sees finger-up events that end
 * a long-press popup.
 */
public class EnglishKeyboard extends BaseKeyboard implements View.OnTouchListener{ 
    
    /**
     * Sentinel passed to handlePharsePredicion after a trim, so prediction runs again on the
     * shortened phrase without appending a character.
     */
    private static final int DELETE = -599;
    
    /**
     * -105 toggles caps through handleCapsLock; -107 switches to the symbol keyboard, and a long
     * press on it offers an alternate in the popup.
     */
    private static final int KEYCODE_MODE_ENG_SWTICH_CASE = -105;
    private static final int KEYCODE_MODE_SYMBOL_SKB = -107;
    
    private static final int KEYCODE_SPACE = 32;
    private static final int KEYCODE_ENTER = 10;
    
    private String TAG = "EnglishKeyboard";
    /**
     * Set in onStartInputView; onKey and the candidate click listener read its inputType to spot
     * password, URI and email fields.
     */
    public EditorInfo mAttribute;
    /**
     * Points at one of the two layouts below; handleShift and resetShiftStatus swap it and hand it
     * to the keyboard view.
     */
    private ZenvetiaSkb     mCurKeyboard;
    private ZenvetiaSkb     mEngNum_LoNum_Keyboard;  //qwerty
    private ZenvetiaSkb     mEngNum_UpSym_Keyboard;  //@#@$%
    /**
     * Alternate text of the popup opened by onLongPress; onTouch commits or acts on it at
     * finger-up and then clears it to "".
     */
    private String SecondChoice;
    private int mLastOrientation;
    
    LinearLayout mInputView;
    ZenvetiaSkbView mEngKeyboardView;
    /**
     * mShiftOn is a one-shot shift that onKey clears after the next character; mShiftLock, set by
     * a long press on shift, keeps it on.
     */
    private boolean mShiftOn = false;
    private boolean mShiftLock  = false;
    private boolean mCapsLock = false;
    
    /**
     * Letters typed since the last reset; it drives the composing text and the candidate search,
     * and onEngPhraseReset and resetComposingText set it back to "".
     */
    private String mPhrasePrediction = "";
    /**
     * Read only in onInitializeInterface, so enableMailMode/enableUrlMode take effect only if
     * called before it.
     */
    private boolean mEnableMailMode = false;
    private boolean mEnableUrlMode = false;
    
    /**
     * Set when prediction runs without compose mode; onUpdateSelection uses it up once to skip one
     * phrase reset.
     */
    boolean mShowCandidate = false;   
    
    CandidateController mCandidate;
                
    private TextView mPreviewText = null;
    
    private int mPreviewTextSizeLarge = 0;
    private PopupWindow mPreviewPopup = null;
    
    /**
     * Labels for the -52 mail-domain key; selected_diff_email indexes it, is loaded from
     * HWSettings at init, saved in onFinishInputView and cycled by a long press.
     */
    private String[] diff_email = {".cn", ".hk"};
    private int selected_diff_email = 0;

    @Override
    public void onInitializeInterface() {
        // Mail mode wins over URL mode if both are enabled; otherwise the plain digit/symbol pair
        // is used.
        if (mEnableMailMode){
            mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_lomail_mode2);
            mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_upmail_mode2);
        }else if (mEnableUrlMode) {                
                mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_lourl_mode2);
                mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_upurl_mode2);
        }else{
            mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_lonum_mode2);
            mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, R.xml.eng_num_upsym_mode2);
        }    
        
        initKeyStyle(mEngNum_LoNum_Keyboard);
        initKeyStyle(mEngNum_UpSym_Keyboard);
        
        ImeShareProcess.setService(mInputMethodService);
        // A new candidate controller is built on each init and wired to onbtnClickListener, so
        // candidate taps come back to this class.
        mCandidate = new CandidateController();
        mCandidate.setService(this);
        
        mCandidate.onInitialize(onbtnClickListener, 30);
        
        // Input always starts on the lowercase layout.
        mCurKeyboard = mEngNum_LoNum_Keyboard;
        
        selected_diff_email = HWSettings.getSelectedEmailArea(mInputMethodService);
        // Only the lowercase layout's -52 key gets the stored domain here; onLongPress later
        // relabels the key on whichever layout is current.
        ZenvetiaSkb.SkbKey mailKey = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(-52);
        if(mailKey != null) {
            mailKey.label = diff_email[selected_diff_email];
        }
        
        // Clears both shift flags; the layout is pushed to the view only when an input view
        // already exists.
        resetShiftStatus();
    }
    
    /**
     * Stored only; onInitializeInterface reads it when choosing the layout XML.
     */
    public void enableMailMode(boolean enable){
        mEnableMailMode = enable;        
    }
    
     public void enableUrlMode(boolean enable){
        mEnableUrlMode = enable;
    }
     
    public void switchUrlKeys(){
    	PPLog.releaseLog(TAG, "switchUrlKeys");
        try{ 
            List<PenKeyboard.Key> keyList = mCurKeyboard.getKeys(); 
            for (int i = 0; i < keyList.size(); i++) 
            {
            	ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keyList.get(i);
            	
                key.mbEnable=true;                
                if (key.codes[0] == 49){ //'1'
                	PPLog.debugLog(TAG,"key.codes[0] == 49"); 
                	key.label = "www.";
                	PPLog.debugLog(TAG,"key.label = " + key.label);
                	return;
                } 
            }           
        }
        
        catch ( Exception ex){  
            ex.printStackTrace();
        }         
    }
    
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
    	PPLog.releaseLog(TAG, "onStartInputView");
    	PPLog.debugLog(TAG, "******** EditorInfo = " + info.toString());
    	PPLog.debugLog(TAG, "******** restarting = " + restarting);
    	PPLog.debugLog(TAG, "******** if(mInputMethodService.getCurrentInputConnection()!=null)? " + mInputMethodService.getCurrentInputConnection());
        
        // Applies the voice-input setting to the current layout before it is attached to the new
        // view.
        boolean voiceEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        enableVoice(mCurKeyboard, voiceEnable );
        
        mAttribute = info;
        // Inflates a new container and a new keyboard view on each start, replacing the ones from
        // an earlier start.
        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);
    
        mEngKeyboardView = (ZenvetiaSkbView)mInputMethodService.getLayoutInflater().inflate(R.layout.keyboard_view, null);
        PPLog.debugLog("20170921DevLogA", "EnglishKeyboard.onStartInputView, mEngKeyboardView = " + mEngKeyboardView);    
        
        // UI style 0 gives the dark theme, which has a black keyboard background.
        if(Settings.getUIStyle(mInputMethodService) == 0) {
            mEngKeyboardView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
        }
          
        mEngKeyboardView.setKeyboard(mCurKeyboard);
        mEngKeyboardView.setOnKeyboardActionListener(this);
        
        // Needed for onTouch to commit the long-press alternate when the finger lifts.
        mEngKeyboardView.setOnTouchListener( EnglishKeyboard.this);
                        
        // Uses mCandidate, which onFinishInputView sets to null, so onInitializeInterface must
        // have run again since then.
        mInputMethodService.setCandidatesView(mCandidate.getLayout());              
        mInputView.addView(mEngKeyboardView);
        
        PPLog.debugLog(TAG, "setInputView");
        mInputMethodService.setInputView(mInputView);
        // Drops any phrase left from the previous field and hides the candidate bar.
        onEngPhraseReset();             
        
        // On the lock screen the keyboard-switch and voice keys, whose codes come from integer
        // resources, are disabled; otherwise they are re-enabled.
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);  
        if( myKM.inKeyguardRestrictedInputMode()){
            PPLog.debugLog(TAG, "KeyGuard locked.");
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), false);
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), false);
        }
        else{
            PPLog.debugLog(TAG, "KeyGuard NOT locked.");
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), true);
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), true);
        }
        super.onStartInputView(info, restarting);
        ImeShareProcess.mIsFirstCheck = true;        
    }
    
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        
    	PPLog.debugLog(TAG, "onKey = "+ String.valueOf((char)primaryCode));
        PPLog.debugLog(TAG, "Hexof(onKey) = "+ Integer.toHexString(primaryCode));
        // -52 .. -48 are the mail / url shortcut keys
        if (primaryCode <= -48 && 
                primaryCode >= -52){
            // Ends any composing word first, so the shortcut text goes after it instead of
            // replacing it.
            if (mInputMethodService.getCurrentInputConnection() != null)
            mInputMethodService.getCurrentInputConnection().finishComposingText();
            
            switch (primaryCode) {
                case -48:
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().commitText("www.", 1);  
                    break;
                case -49:
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().commitText("gmail", 1);
                    break;
                case -50:
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().commitText(".com", 1);
                    break;
                case -51:
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().commitText(".tw", 1);
                    break;
                case -52:
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().commitText(diff_email[selected_diff_email], 1);
                    break;
                default: break;
            }
            
        }        
        else if (primaryCode == Keyboard.KEYCODE_DELETE) {
        
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_DELETE");
            onhandleDelete();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
		
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_SHIFT");
            // A short press always clears the lock before toggling. Example: after a long press,
            // shift is locked with mShiftOn true; a tap sets the lock false, and handleShift flips
            // mShiftOn to false and goes back to lowercase.
            mShiftLock = false;
            handleShift();
            refreshEnterKeyIcon();
        } else if (primaryCode == KEYCODE_MODE_ENG_SWTICH_CASE) {
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_MODE_ENG_SWTICH_CASE");
            handleCapsLock();
            refreshEnterKeyIcon();    
        } else if (primaryCode == 9786) { // emoji key
          		
          PPLog.debugLog(TAG, "切換到表情符號鍵盤");
          if (mInputMethodService.getCurrentInputConnection() != null)
          mInputMethodService.getCurrentInputConnection().finishComposingText();
  			mInputMethodService.switchToEmojiKeyboard();
         } else if (primaryCode == KEYCODE_MODE_SYMBOL_SKB) {
  		
          PPLog.debugLog(TAG, "切換到符號數字鍵盤");
          mInputMethodService.getCurrentInputConnection().finishComposingText();
  			mInputMethodService.switchToSymbolKeyboard();
        }
        else if (!isFunctionKey(primaryCode)) {
            
            // Only the variation bits of inputType are compared, so flags such as multi-line do
            // not affect the match below.
            int variation = mAttribute.inputType & EditorInfo.TYPE_MASK_VARIATION;
            
            // Secure, URI and email fields get each character committed directly, with no
            // composing text and no candidates.
            if ((variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_URI
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
                
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char)primaryCode), 1);
                    PPLog.debugLog(TAG, "onKey = "+ String.valueOf((char)primaryCode));
                    PPLog.debugLog(TAG, "Hexof(onKey) = "+ Integer.toHexString(primaryCode));
                }
            }
            else{
                // Ordinary fields build a phrase for prediction; digits and listed punctuation are
                // committed inside handlePharsePredicion instead.
                handlePharsePredicion(primaryCode);     
            }
            
            // One-shot shift: one character is typed from the uppercase layout, then this returns
            // to lowercase unless shift is locked.
            if ((mShiftLock == false) && (mShiftOn == true)) {
                resetShiftStatus();
            }
        }
        else{            
            // Function keys end the current phrase before the base class handles them.
            onEngPhraseReset();
            super.onKey(primaryCode, keyCodes);
         }
    }   
    
    @Override
    public void onFinishInputView(boolean finishingInput) {
        
        if(mCandidate != null) {            
            // Removes the candidate buttons from the row and drops the controller;
            // onInitializeInterface creates a new one.
            LinearLayout m_linearLayout1 = (LinearLayout) mCandidate.getLayout().findViewById(R.id.ChineseCandidateScrollView).findViewById(R.id.linearLayout1);
            m_linearLayout1.removeAllViews();
            mCandidate = null;
        } 
        // Saves the chosen domain index so the next onInitializeInterface restores it.
        HWSettings.setSelectedEmailArea(selected_diff_email);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ends the phrase so no composing text or candidate bar outlasts the configuration change.
        onEngPhraseReset();
    }
    
    @Override
    public View getInputView() {
        return mInputView;
    }
    
    @Override
    protected ZenvetiaSkb getKeyboard() {        
        return mCurKeyboard;
    }
    
    @Override
    public void keyDownUp(int keyEventCode) {
        // Sends a down and then an up event; onhandleDelete uses this with KEYCODE_DEL when there
        // is no phrase to trim.
        mInputMethodService.getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        mInputMethodService.getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }
    
    private boolean isLandscape(){
        PPLog.releaseLog(TAG, "isLandscape");
        Configuration mConfig = mInputMethodService.getResources().getConfiguration();
        return mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    /**
     * Returns twice the key height in every case except below 160 dpi in portrait, which uses 1.5
     * times. Example: a key 80 px high on a 120 dpi portrait screen gives a 120 px popup.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key penKey) {
        int mPreviewHeight = 0;

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        int mDensityDpi = metric.densityDpi;
        
        if(mDensityDpi >= 240) {
            if (isLandscape()) {
                mPreviewHeight = penKey.height * 2 ;
            } else {
                mPreviewHeight = penKey.height * 2 ;
            }
        } else if(mDensityDpi < 240 && mDensityDpi >= 160) {
            if (isLandscape()) {
                mPreviewHeight = penKey.height * 2 ;
            } else {
                mPreviewHeight = penKey.height * 2 ;
            }
        } else {
            if (isLandscape()) {
                mPreviewHeight = penKey.height * 2 ;
            } else {
                mPreviewHeight = (int) (penKey.height * 1.5);
            }
        }
        return mPreviewHeight;
      }
    
    public void onLongPress(int primaryCode) {
        // Ends any phrase first, so composing text is finished before an alternate is committed.
        onEngPhraseReset();
             
        String tmp = "";
        
        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT:  
                
                // Long press locks shift: mShiftOn is forced false so handleShift flips it to true
                // and picks the uppercase layout, and the key then gets the "on" background in
                // place of the "off" one handleShift set. tmp stays empty, so no popup appears.
                mShiftLock = true;
                mShiftOn = false;
                handleShift();
                
                ZenvetiaSkb.SkbKey shiftKey = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(Keyboard.KEYCODE_SHIFT);
                
                if(Settings.getUIStyle(mInputMethodService) == 0) {
                    shiftKey.keyBackground= mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_on);
                } else {
                    shiftKey.keyBackground= mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
                }                
                     
                break;
			// Long-press alternates for ',', '.' and the digits, e.g. code 50 ('2') gives "@";
			// onTouch commits the chosen one at finger-up.
			case 44:
				tmp = "?";
				break;
			case 46:
				tmp = "'";
				break;
			case 48:
				tmp = ">";
				break;
			case 49:
				tmp = "!";
				break;
			case 50:
				tmp = "@";
				break;
			case 51:
				tmp = "/";
				break;
			case 52:
				tmp = "_";
				break;
			case 53:
				tmp = "-";
				break;
			case 54:
				tmp = "+";
				break;
			case 55:
				tmp = "=";
				break;
			case 56:
				tmp = ":";
				break;
			case 57:
				tmp = "<";
				break;
			case -52:
			    // toggle the mail domain key between its alternatives
			    selected_diff_email = (selected_diff_email + 1) % 2;
				tmp = diff_email[selected_diff_email];
			    
			    ZenvetiaSkb.SkbKey mailKey = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(-52);
	            if(mailKey != null) {
	                mailKey.label = diff_email[selected_diff_email];
	            }
			    
				break;
            case KEYCODE_MODE_SYMBOL_SKB:  
                             
                // From API 16 the alternate is the smiley, shown as an image whose finger-up opens
                // the emoji keyboard; before that it is a label string whose finger-up opens the
                // symbol keyboard.
                if(Build.VERSION.SDK_INT >= 16){
                    tmp = "\u263a";
                    SecondChoice = tmp;
                    PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = "+ tmp);        
                } else {
                    tmp = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
                    SecondChoice = tmp;
                    PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = "+ tmp);
                }     
                break; 
            default:
                break;
        }
              
        // Closes an earlier popup so only one is ever showing; SecondChoice is set again below if
        // a new popup opens.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {        
            
            mPreviewPopup.dismiss();           
            mPreviewPopup = null;
            SecondChoice = "";
        }      
        
        PPLog.debugLog(TAG, "出現第二按鍵 : " + tmp + " mEngKeyboardView = " + mEngKeyboardView);      
        
        // A popup appears only when there is alternate text and a keyboard view; otherwise the
        // state is cleared so onTouch ignores the finger-up.
        if (!tmp.isEmpty() && mEngKeyboardView !=null) {
            
            // Looked up by code on the current layout; the popup is placed from this key's
            // geometry.
            ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(primaryCode);
            mPreviewPopup = new PopupWindow(mEngKeyboardView);

            LayoutInflater inflate =
                    (LayoutInflater) mEngKeyboardView.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The popup needs no input method and, from API 22, is not attached to the window
            // decor.
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            if (Build.VERSION.SDK_INT >= 22) {
                mPreviewPopup.setAttachedInDecor(false);
            }  
            View pView = null;
        	if(!"\u263a".equalsIgnoreCase(tmp)){     
                mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null );
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewText.setLayoutParams(params);
                mPreviewText.setTextColor(Color.BLACK);
                mPreviewText.setCompoundDrawables(null, null, null, null);
                mPreviewText.setText(tmp);
            
                // The view gives a text size for the alternate; multi-character alternates such as
                // ".cn" are set in bold.
                int expected_size = (int) mEngKeyboardView.getLongPressKeySize(tmp);          
            
                if (tmp.length() >  1){
                    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
                    mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);   
                  
                } else {
                    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
                    mPreviewText.setTypeface(Typeface.DEFAULT);    
                }   
                PPLog.debugLog(TAG, "******** expected_size = " + expected_size);
                // Measures the text view as an exact square of expected_size on each side.
                mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY), 
                        View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));
                
                mPreviewTextSizeLarge = (int) (mPreviewText.getTextSize());
                PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
                
                mPreviewPopup.setContentView(mPreviewText);
                
                pView = mPreviewText;
            }
        	else{
                
                ImageView mPreviewImage = (ImageView)inflate.inflate(R.layout.keyboard_key_preview_image, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewImage.setLayoutParams(params);                
                
                Drawable image_popup = null;
                if("\u263a".equalsIgnoreCase(tmp)){
                  image_popup = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                }
                                        
                if (image_popup != null){
                 image_popup.setBounds(0, 0, image_popup.getIntrinsicWidth(), image_popup.getIntrinsicHeight());
                }
                mPreviewImage.setImageDrawable(image_popup); 
                
                mPreviewPopup.setContentView(mPreviewImage);               
                pView = mPreviewImage;
            }
            
        
            int mPaddingLeft = 0;
            int mPreviewOffset = mEngKeyboardView.mPreviewOffset;
            
            // Puts the popup's bottom just above the key, moved by the view's preview offset, then
            // adds the view's window offset to turn key coordinates into window coordinates.
            int popupHeight = getPreviewheightDevcesDensityDpi(key);   
            int mPopupPreviewX = key.x - pView.getPaddingLeft()  + mPaddingLeft;                    
            int mPopupPreviewY = key.y - popupHeight + mPreviewOffset;
            
            PPLog.debugLog("20170921DevLogA", "EnglishKeyboard.onLongPress, mEngKeyboardView = " + mEngKeyboardView);
            mPopupPreviewX += mEngKeyboardView.mOffsetInWindow[0];
            mPopupPreviewY += mEngKeyboardView.mOffsetInWindow[1];
    
            int[] mWindowLocation = new int[2];
            mEngKeyboardView.getLocationOnScreen(mWindowLocation);
            int mWindowY=mWindowLocation[1];            
                       
            // Matches the key width plus the preview view's side padding, with 1 as the minimum so
            // the width is never zero.
            int popupWidth = Math.max(1,key.width + pView.getPaddingLeft() + pView.getPaddingRight());
                      
            // If the popup would start above the top of the screen, it moves 2.5 key widths toward
            // the middle and down by its height. Example: a 100 px key at x=0 in a 1080 px view is
            // on the left half, so x grows by 250.
            if (mPopupPreviewY + mWindowY < 0) {
                // If the popup cannot be shown above the key, put it on the side
                if (key.x + key.width <= mEngKeyboardView.getWidth() / 2) {
                    mPopupPreviewX += (int) (key.width * 2.5);
                } else {
                    mPopupPreviewX -= (int) (key.width * 2.5);
                }
                mPopupPreviewY += popupHeight;
            }         
            
            // Not touchable, so finger events keep going to the keyboard view, where onTouch sees
            // the finger-up.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(mEngKeyboardView, Gravity.NO_GRAVITY, mPopupPreviewX, mPopupPreviewY);
            SecondChoice = tmp;
            
        } else { 
            mPreviewPopup = null;
            SecondChoice = "";
        }
     
    }
    
    /**
     * Delegates to the service's current connection, which may be null between fields.
     */
    public InputConnection getCurrentInputConnection() {
        return mInputMethodService.getCurrentInputConnection();
    }

    /**
     * Delegates to the service; onEngPhraseReset and handlePharsePredicion hide and show the
     * candidate bar through it.
     */
    public void setCandidatesViewShown(boolean param) {
        PPLog.releaseLog(TAG, "setCandidatesViewShown, receive value = " + param);
        mInputMethodService.setCandidatesViewShown(param);
    }
    
    public Object getSystemService(String name) {
        return mInputMethodService.getSystemService(name);
    }
    
    //-------------- operator code -----------------
    private void resetShiftStatus(){
        PPLog.releaseLog(TAG, "resetShiftStatus");
        mShiftOn = false;
        mShiftLock = false;
        // With no input view yet only the flags are cleared; otherwise the lowercase layout is
        // restored and given to the view.
        if (mInputView != null) {
            mCurKeyboard = mEngNum_LoNum_Keyboard;
            mCurKeyboard.setShiftKeyEnable(mShiftOn);
            mEngKeyboardView.setKeyboard(mCurKeyboard);
        }
    }
    private void handleShift() {
        PPLog.releaseLog(TAG, "handleShift");
        // Returns before toggling when there is no view, so the shift flags stay as they were.
        if (mInputView == null) {
            return;
        }
        PPLog.debugLog(TAG, "******** 1 now mShiftOn is " + mShiftOn + " mShiftLock = "+ mShiftLock);
        if (mShiftOn == true ) {
            mShiftOn = false;
        } else {            
            mShiftOn = true;            
        }
        
        PPLog.debugLog(TAG, "******** 2 now mShiftOn is " + mShiftOn + " mShiftLock = "+ mShiftLock);

        ZenvetiaSkb.SkbKey shiftKey = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(Keyboard.KEYCODE_SHIFT);
        
        // Resets the shift key's background to the "off" look; onLongPress overrides this to "on"
        // after calling here.
        if(Settings.getUIStyle(mInputMethodService) == 0) {
            shiftKey.keyBackground= mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_off);
        } else {
            shiftKey.keyBackground= mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
        }
        
        if (mShiftOn)
            mCurKeyboard = mEngNum_UpSym_Keyboard;
        else
            mCurKeyboard = mEngNum_LoNum_Keyboard;    
        
        // The voice setting is applied again because each layout is a separate object with its own
        // key state.
        boolean voiceEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        enableVoice(mCurKeyboard, voiceEnable);
        
        mCurKeyboard.setShiftKeyEnable(mShiftOn);
        mEngKeyboardView.setKeyboard(mCurKeyboard);
    }
    
    private void handleCapsLock() {
        // Re-applies the current layout with the unchanged shift state and only flips mCapsLock;
        // the layout choice does not change.
        mCurKeyboard.setShiftKeyEnable(mShiftOn);
        mEngKeyboardView.setKeyboard(mCurKeyboard);
        mCapsLock = !mCapsLock;
    }        
    
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd, int candidatesStart,
            int candidatesEnd) {
        // Acts only when a composing region exists and the cursor or selection no longer sits at
        // its end. Example: composing spans 3..6 and the user taps at 2, so composing is finished
        // there.
        if (candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0) {
            if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
                InputConnection ic = mInputMethodService.getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                    // A flag set by handlePharsePredicion absorbs one such update and keeps the
                    // phrase; otherwise the phrase is reset.
                    if (mShowCandidate == false) {
                        onEngPhraseReset();
                    } else {
                        mShowCandidate = false;
                    }
                }
            }
        }
    }

    @Override
    public void onFinishInput() {
    	PPLog.debugLog("20170921DevLogA", "EnglishKeyboard.onFinishInput, mEngKeyboardView 會被設置為 null");
        // Drops both layouts and the views; onStartInputView inflates new views and
        // onInitializeInterface builds new layouts.
        mEngNum_LoNum_Keyboard = null;
        mEngNum_UpSym_Keyboard = null;
    	if(mEngKeyboardView != null) mEngKeyboardView.closing();
    	mEngKeyboardView = null;
    	mInputView = null;    	
        super.onFinishInput();
    }
    
    public void onhandleDelete(){
    // A one-letter phrase is removed from the editor (deleted before the cursor without compose,
    // cleared as composing text with compose) and the phrase reset. A longer phrase loses its last
    // letter, e.g. "abc" becomes "ab". With no phrase, a DEL key event goes to the editor.
    if ((mPhrasePrediction.length() == 1)) {
                
                if (ImeShareProcess.CheckEnableCompose() == false){// 不打字清除字串
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
                }
                else{
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                }
                
                onEngPhraseReset();
            }else if(mPhrasePrediction.length() > 1){
    
                mPhrasePrediction = mPhrasePrediction.substring(0, mPhrasePrediction.length()-1);
                PPLog.debugLog(TAG, "onhandleDelete mPhrasePrediction="+mPhrasePrediction);
                // Without compose one committed character is deleted; with compose, the DELETE
                // pass below rewrites the composing text as the trimmed phrase.
                if (ImeShareProcess.CheckEnableCompose() == false){// 不打字清除字串
                    if (mInputMethodService.getCurrentInputConnection() != null)
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                }
                handlePharsePredicion(DELETE);
            }else{
                keyDownUp(KeyEvent.KEYCODE_DEL);
            }    
        
    }   
        public void onEngPhraseReset(){
             // Finishes composing only when a phrase exists; when the service is set, the
             // candidate bar is always hidden and the phrase cleared.
             if(mInputMethodService != null) {
                if((mPhrasePrediction != null) && (mPhrasePrediction.length() > 0)){
                    if (mInputMethodService.getCurrentInputConnection() != null)
                     mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                setCandidatesViewShown(false);
                mPhrasePrediction = "";
            }
        }
    
    public void handlePharsePredicion(int primaryCode) {
        PPLog.debugLog(TAG, "handlePharsePredicion");
            
        if(mInputMethodService == null) {
            PPLog.debugLog(TAG, "mInputMethodService is null");
            return;
        }
            
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if(ic == null ) { 
            PPLog.debugLog(TAG, "Current Input Connection is null");
            return;
        }
         
        String StrWord = String.valueOf((char) primaryCode);   
        // Digits end any current phrase and are committed at once without prediction.
        if ((primaryCode >= 48) && (primaryCode <= 57))  
        {  
            if (mPhrasePrediction.length() >= 1)
            {                     
                ic.finishComposingText();    
                onEngPhraseReset();
            }
            ic.commitText(StrWord, StrWord.length());
            return;    
        } 
        // These punctuation codes are the long-press alternates plus '.' and ','; each ends the
        // phrase and is committed directly.
        if (   (primaryCode == 46)||(primaryCode ==44)||(primaryCode ==33)||(primaryCode ==64)      
            || (primaryCode == 47)||(primaryCode ==95)||(primaryCode ==45)||(primaryCode ==43) 
            || (primaryCode == 61)||(primaryCode ==58)||(primaryCode ==60)||(primaryCode ==62) 
            || (primaryCode == 63)||(primaryCode ==39))  
        {  
            if (mPhrasePrediction.length() >= 1)
            {                     
                ic.finishComposingText();    
                onEngPhraseReset();
            }
            ic.commitText(StrWord, StrWord.length());
         }   
        else
        {
            // Letters, and the DELETE sentinel, show candidates; the sentinel is never appended to
            // the phrase.
            setCandidatesViewShown(true);
            if(primaryCode != DELETE) {
                mPhrasePrediction = mPhrasePrediction + StrWord;
            }
                // With compose the whole phrase is the composing text. Without it only the newest
                // character is set as composing text, and mShowCandidate shields the phrase from
                // the next onUpdateSelection.
                if (ImeShareProcess.CheckEnableCompose() == true){// 打字頁面
                    ic.setComposingText(mPhrasePrediction, 1);
                }
                else{// 不打字頁面
                    mShowCandidate = true;
                    if(primaryCode != DELETE) {
                        ic.setComposingText(StrWord, 1);
                    }
                }
            // Candidates are always searched for the whole phrase, including after a trim by
            // onhandleDelete.
            searchEngHWPredictionString(mPhrasePrediction);
            }
    }  
        
    public void searchEngHWPredictionString(String cs) {          
        if(mCandidate != null) {
            PPLog.debugLog(TAG,"searchEngHWPrefixString Enter = "+ cs.length());
            PPLog.debugLog(TAG,"searchEngHWPrefixString Enter = "+ cs);
            ArrayList<String> list = new ArrayList<String>(); 
            // A single letter is its own only candidate; the native lookup runs only for two or
            // more characters.
            if(cs.length() == 1) {  
                list.add(cs);
                mCandidate.SetCandidatePhrasePopupWindow(list);
            } else {
                char[] newPfefixString = new char[750*2];
                char []tmpkey;
                tmpkey = MyCharSequenceToCharArray(cs);
                PPLog.debugLog(TAG,"tmpkey = "+String.valueOf(tmpkey));
                int len = 0;
                PPLog.debugLog(TAG,"calling HWRGetCorrectPrefixString");
                // The key goes in zero-terminated (see MyCharSequenceToCharArray), and the results
                // are written into the 1500-char buffer.
                JNISDK_HWR.HWRGetCorrectPrefixString(tmpkey, newPfefixString, (short) 15, (short) 15);
                PPLog.debugLog(TAG,"HWRGetCorrectPrefixString returned");
                String strDic = "";
                // entries are separated by length markers (1..30); 0 ends the result
                int i;
                // Example: a buffer holding 3,'c','a','t',3,'c','a','r',0 gives ["cat","car"].
                // Characters before the first marker are skipped because len is still 0. After 25
                // entries the loop stops and any partial entry is dropped.
                for(i=0;i<750*2 && list.size() < 25 ;i++){
                        
                    PPLog.debugLog(TAG,"After HWRGetCorrectPrefixString forloop "+ i);
                    PPLog.debugLog(TAG,"After HWRGetCorrectPrefixString list size "+ list.size());
                    PPLog.debugLog(TAG,"After HWRGetCorrectPrefixString Content " + (int) newPfefixString[i]+","+newPfefixString[i]);          
                    if(newPfefixString[i] <= 30 && newPfefixString[i] != 0 ){
                        len = newPfefixString[i];
                        PPLog.debugLog(TAG,"Find " + strDic);
                        if(strDic.length()>0){
                            list.add(strDic);
                        }
                        strDic = "";
                    } else if(newPfefixString[i] == 0){
                        if(strDic.length()>0){
                            list.add(strDic);
                        }
                        break;
                    } else {
                        if(len>0) {
                            PPLog.debugLog(TAG,"After HWRGetprefixString Current " + strDic);
                            strDic = strDic + newPfefixString[i];
                            PPLog.debugLog(TAG,"After HWRGetPrefixString Current2 " + strDic);
                        }
                    }
                }
                PPLog.debugLog(TAG,"leave parsing result, list size = " + list.size() + ", i = " + i + ", strDic = " + strDic + ", strDic.size = " + strDic.length());
                // If nothing was parsed, the typed phrase itself is offered as the only candidate.
                if(list.size() == 0) {
                    list.add(cs);
                }
                PPLog.debugLog(TAG,"SetCandidatePhrasePopupWindow, list size = " + list.size());
                mCandidate.SetCandidatePhrasePopupWindow(list);
            }
        }
    }
    
    /**
     * Copies the text into an array one longer than it, so a 0 follows the last character; empty
     * input gives null.
     */
    private char []MyCharSequenceToCharArray(CharSequence cs){
        char []tmpkey;
        if(cs.length() == 0){
            tmpkey = null;
        }else{
            tmpkey = new char[cs.length()+1];
            for(int i=0; i< (cs.length()+1) ;i++){
                tmpkey[i]=0;
            }
            for(int i=0; i< cs.length() ;i++){
                tmpkey[i] = cs.charAt(i);
            }
        }
        
        return tmpkey;
    }
    
    /**
     * Handles a tap on a candidate button; empty button text is ignored.
     */
    View.OnClickListener onbtnClickListener= new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    final Button btn = (Button)v;
                    final CharSequence cs = btn.getText();
                    String strSend = "";
                    if(cs==null||cs.length()<=0){
                        return;
                    }
                    int variation = mAttribute.inputType & EditorInfo.TYPE_MASK_VARIATION;
    
                    // Secure, URI and email fields get the candidate without a space; other fields
                    // add a trailing space when auto-space is on.
                    if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                            || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD
                            || variation == EditorInfo.TYPE_TEXT_VARIATION_URI 
                            || variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 
                            || variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ) {
                        strSend = cs.toString();
                    } else if(Settings.getAutoSpace(mInputMethodService)){
                            strSend = cs.toString() + " ";
                    } else{
                        strSend = cs.toString();
                    }
    
                    // Without compose the typed letters were committed, so in one batch edit as
                    // many characters as the phrase has are deleted before the cursor and the
                    // candidate is committed. Example: "teh" with auto-space deletes 3 and commits
                    // "the ".
                    if(ImeShareProcess.CheckEnableCompose() == false)
                    {// 不打字頁面
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                        mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                        mInputMethodService.getCurrentInputConnection().commitText(strSend, 1);
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                            mInputMethodService.getCurrentInputConnection().endBatchEdit();
                    } 
                    else{
                        // With compose the candidate replaces the composing text and is then
                        // finished in place.
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                        mInputMethodService.getCurrentInputConnection().setComposingText(strSend, 1);
                        if ((mInputMethodService.getCurrentInputConnection() != null)) 
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                    }
    
                    onEngPhraseReset();
                }
    };

    @Override
    public FreeWriterIme getIME() {
        return mInputMethodService;
    }

    @Override
    public void resetComposingText() {
       mPhrasePrediction = "";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger-up while a long-press popup exists is handled; every other event goes on
        // to the keyboard view.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "手指已經離開 : " + SecondChoice);
            if (mPreviewPopup != null) {
                // The symbol-switch label opens the symbol keyboard through onKey.
                if(mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
                    onKey(KEYCODE_MODE_SYMBOL_SKB, null);
                } 
                else if("\u263a".equalsIgnoreCase(SecondChoice)){
                    // The smiley's code point is 9786, the emoji key code in onKey, so this opens
                    // the emoji keyboard.
                    onKey(SecondChoice.codePointAt(0), null);
                    if (mPreviewPopup.isShowing()) mPreviewPopup.dismiss();
                    mPreviewPopup = null;
                    SecondChoice = "";  
                    return true;
                }
                else {
                    mInputMethodService.getCurrentInputConnection().commitText(SecondChoice, 1);
                    PPLog.debugLog(TAG, "******** commitText secondChoice = " + SecondChoice);
                }
                if (mPreviewPopup.isShowing()) mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
                // Returning true consumes the finger-up, so the keyboard view does not also
                // process this release of the long-pressed key.
                return true;
            }
        }
        return false;
    }
    
}
