/*
 * Provides the abstract base for a handwriting soft keyboard inside an input method service.
 * setType configures the shared HandwriteModel with a writing box, a resolution and a recognition
 * type; these come from mRecogMode, the grid view's half sizes and the handwriting settings.
 * Subclasses recognize strokes and show candidates, while this class turns gesture characters into
 * key events. It also keeps mComposingText in step with the InputConnection. The lifecycle hooks
 * call handleClose before delegating to BaseKeyboard, and onFinishInput releases the grid view,
 * the layout and the toolbar keyboard, which later calls must tolerate or recreate.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;

/**
 *
 * HandwriteKeyboard is the base SoftKeyboard class, which responses to input from handwriting
 *
 */
public abstract class HandwriteKeyboard extends BaseKeyboard {
	private final static String TAG = "HandwriteKeyboard";	
	/**
	 * Selects the branch taken by setType: 2 and 3 use fixed types with half-size boxes, and any
	 * other value uses aMode and the recognition settings.
	 */
	private short mRecogMode = 0;

    protected HandwriteView mHWGridView;
    protected ZenvetiaSkb mToolbarKeyboard;

    protected HandwriteModel mModel;

    protected RecogResult[] mRecogResults = null;
    protected String[] mOverlapResult = null;

    protected static final short SPACE_KEY = 32;
    /**
     * Holds the text still being composed; onKey pushes it to the InputConnection after each
     * delete and clears it on space.
     */
    public  StringBuilder mComposingText = new StringBuilder();

    /**
     * Character codes a recognizer can return as gestures; processGesture maps both 8 and 16 to
     * the same delete key event.
     */
    private static final short ENTER_KEY = 13;
    private static final short BACKSPACE_KEY = 8;
    private static final short DELETE_KEY = 16;
    
    protected LinearLayout mHWLayout;
    protected ZenvetiaSkbView mToolbarSkbView;
    
	protected CandidateController mCandidateView;
	
	protected CandidateController mRelationView;

    protected abstract void processRecogResult(RecogResult[] aResults);
    public abstract RecogResult[] recognize(short[] aInputStroke);
    protected abstract void handleClose();
    protected abstract void viewActionDown();
    protected abstract void showCandidateAndRelation(char[] aRecogResultStr, int aSelection);

    public abstract void onLongPress(int aPrimaryCode);
    	    
    /**
     * Reads the full display height from the default display's metrics through the WindowManager.
     */
    private int GetScreenHeightInPixel()
    {
    	DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

    	return dm.heightPixels;
    }
    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, so the result stays 0.
     */
    private int getStatusBarHeight() 
    {
        int result = 0;
        Resources resources = mInputMethodService.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Derives the bar height as whatever screen height is left after the status bar and the IME
     * window's decor view, for example 1920 - 72 - 1700 = 148; it yields 0 while the decor view is
     * not shown.
     */
    public int getNavigationBarHeight() 
    {
        Dialog dlg = mInputMethodService.getWindow();
        
        View decorView = dlg.getWindow().getDecorView();
        int decorViewHeight = decorView.getHeight();
        
        int navBarHeight = 0;
        if (decorView.isShown()) {
            // Screen height not covered by the status bar and the decor view
        	navBarHeight = GetScreenHeightInPixel() - getStatusBarHeight() - decorViewHeight;
        }
        
        return navBarHeight;
    }
    
    /**
     * Refreshes mModel from the singleton and returns early when there is no model or no grid
     * view, so this is a no-op after onFinishInput has released mHWGridView.
     */
    public void setType(int aMode)
    {
        mModel = HandwriteModel.getInstance();
        if (mModel == null) return;

        if (mHWGridView == null) {
            return;
        }
        int halfHeight = mHWGridView.getHalfHeight();
        int halfWidth = mHWGridView.getHalfWidth();
        boolean noTimerWriting = HWSettings.getWaitWriting();
        
        // Mode 2 passes the corners (0, halfHeight) and (halfWidth, 2*halfHeight), and mode 3
        // passes (halfWidth, halfHeight) and (2*halfWidth, 2*halfHeight); in both, the timer
        // setting picks one of two fixed types.
        if (mRecogMode == 2) {
	        if (noTimerWriting == false) {
	            mModel.setType(131);
	        } else {
	            mModel.setType(3);
	        }	        
	        mModel.setBox(0, halfHeight, halfWidth, halfHeight * 2);
        } else if (mRecogMode == 3) {
        	
        	if (noTimerWriting == false) {
	            mModel.setType(252);
	        } else {
	            mModel.setType(124);
	        }
	        mModel.setBox(halfWidth, halfHeight, halfWidth*2, halfHeight*2);        	
        } else { 
        	// In the default branch, aMode 0, 1 and 3 all set a square box whose side is
        	// 2*halfHeight, and only aMode 3 also sets a resolution: with halfHeight 150 and
        	// density 2.0 it becomes 600 x 600.
        	DisplayMetrics metrics = mInputMethodService.getResources().getDisplayMetrics();
        	int min_bound = halfHeight; 
		        	
        	if (aMode == 0) {
		        mModel.setBox(0, 0, min_bound*2, min_bound*2);
		    } else if (aMode == 1) {
		    	mModel.setBox(0, 0, min_bound*2, min_bound*2);
		    } else if (aMode == 3) {
		    	mModel.setBox(0, 0, min_bound*2, min_bound*2); 
		    	mModel.setResolution((int)(min_bound*2 * metrics.density),(int)(min_bound*2 * metrics.density));
		    }else {
		        // For any other aMode the resolution uses the smaller side of the box. For
		        // example, halfWidth 200 and halfHeight 150 give 400 - 300 = 100 >= 0, so
		        // min_bound is 300, and at density 1.5 the resolution becomes 450 x 450.
		        mModel.setBox(0, 0, halfHeight*2, halfHeight*2);
		        int halfWidthForBoundBox = (halfWidth*2);
		        int halfHeightForBoundBox = (halfHeight*2);
		        int widthHeightDiff = halfWidthForBoundBox - halfHeightForBoundBox;
		        
		        // Use the smaller side of the writing box for the resolution
		        if( widthHeightDiff >=0 ){
		        	min_bound =halfHeightForBoundBox;
		        }else{
		        	min_bound =halfWidthForBoundBox;
		        }
		        mModel.setResolution((int)(min_bound*metrics.density), (int)(min_bound*metrics.density));
		    }
	    
	        // Here the type is set after the box and resolution; a Japan environment gets one
	        // fixed type regardless of the recognition settings.
	        if (Utility.isJapanEnv(mInputMethodService)) {
	            //Set type for Japan	        
	            mModel.setType(51199);		
	        } else {
		        boolean isSupplementHKSCS = HWSettings.getSupplementHKSCS(mInputMethodService);
		        int recognizeResult = HWSettings.getRecognizeResult();
		        // Only values 0, 1 and 2 set a type; any other value leaves the model's type as an
		        // earlier call left it. In cases 0 and 2 the HKSCS supplement setting picks
		        // between two types.
		        switch(recognizeResult)
		        {
		        case 0:
		            if (noTimerWriting == false) {
		                if (isSupplementHKSCS)
		                {
		                    mModel.setType(274183);
		                }
		                else
		                {
		                    mModel.setType(12039);
		                }    
		            } else {
		                if (isSupplementHKSCS)
		                {
		                    mModel.setType(274183);
		                }
		                else
		                {
		                    mModel.setType(12039);                
		                }    
				}
		            break;
		        case 1:
		            if (noTimerWriting == false) {
				mModel.setType(5895);
		            } else 	{
		                mModel.setType(5895);
		            }    
		            break;
		        case 2:
		            if (noTimerWriting == false) {
		                if (isSupplementHKSCS)
		                {
		                    mModel.setType(265991);
		                }
		                else
		                {
		                    mModel.setType(3847);
		                }
		            } else {
		                if (isSupplementHKSCS)
		                {
		                    mModel.setType(265991);
		                }
		                else
		                {
		                    mModel.setType(3847);
		                }
		            }
		            break;		        
		        }
	        }
        }
    }

    /**
     * Calls BaseKeyboard.onKey directly, so this class's onKey override with its composing-text
     * handling is bypassed. It returns true only for the four gesture codes, which lets callers
     * treat any other character as recognized text.
     */
    protected boolean processGesture(char aGestureCode)
    {
    	boolean isGesture = false;
        if (aGestureCode == BACKSPACE_KEY) {
            super.onKey(KeyEvent.KEYCODE_DEL, null);
            isGesture = true;
        } else if (aGestureCode == DELETE_KEY) {
        	super.onKey(KeyEvent.KEYCODE_DEL, null);
            isGesture = true;
        } else if (aGestureCode == ENTER_KEY) {
            	super.onKey(KeyEvent.KEYCODE_ENTER, null);
            	isGesture = true;
        } else if (aGestureCode == SPACE_KEY) {
            super.onKey(KeyEvent.KEYCODE_SPACE, null);
            isGesture = true;
        }
        
        return isGesture;
    }

    /**
     * Returns package signature as a String
     */
    protected String getSignatureString() {
        // Asks the PackageManager for this package's signatures and returns the first one as a
        // character string via toCharsString; getOverlapWriteSegmentInk sends it to native code as
        // bytes.
        Signature[] szSignature = null;

        try {
            szSignature = mInputMethodService.getPackageManager().getPackageInfo(
                mInputMethodService.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return szSignature[0].toCharsString();
    }

    /**
     * The definition of recognize() function.
     *
     * @param aInputStrokePtr Stroke trace coordinate content
     * @param aLastStroke   Last stroke serial number information
     * @param aRecognize    Recognition options
     * @return              Always null in this base class
     */
    public char[] recognize(short[] aInputStrokePtr, short aLastStroke, char[] aRecognize) {
    	// Base version ignores all arguments; callers get a result only from an overriding
    	// subclass.
    	return null;
    }

    /**
     * Sends the box straight to the native recognizer, unlike setType, which goes through
     * HandwriteModel.
     */
    public void setOverlapWriteBox(int aLeft, int aTop, int aRight, int aBottom) {
        JNISDK_HWR.HWRSetBox(aLeft, aTop, aRight, aBottom);
    }

    /**
     * Uses the smaller side; when width and height are equal, the height is used. Both arguments
     * are scaled by density.
     */
    public void setOverlapWriteResolution(int aWidth, int aHeight) {
    	// Example: 480 x 320 at density 2.0 picks 320 and sets a resolution of 640 x 640.
    	int min_bound = aWidth;
    	if(aWidth >= aHeight){
    		min_bound = aHeight;
    	}
    	DisplayMetrics metrics = mInputMethodService.getResources().getDisplayMetrics();
        JNISDK_HWR.HWRSetResolution((int)(min_bound*metrics.density), (int)(min_bound*metrics.density));

    }

    /**
     * Looks up the package signature again on every call and appends its bytes to the native
     * segmentation call, whose return value is passed back unchanged.
     */
    public int getOverlapWriteSegmentInk(short[] aTrace, short aX, short aY,
        char[] aRecogResult, char[] aResult) {
        return JNISDK_HWR.PPHWROverlapWriteSegmentInk(aTrace, aX, aY,
            aRecogResult, aResult, getSignatureString().getBytes());
    }

    /**
     * Main initialization of the input method component
     */
    @Override
    public void onCreate() {
    	// Set ExceptionHandler;
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));

        // The settings singleton and the locale country are set up before BaseKeyboard's onCreate
        // runs.
        WindowManager wm = (WindowManager)mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        
        HWSettings.getInstance(mInputMethodService, wm);

        // Store the locale country in the settings
		String strLocaleCountry = mInputMethodService.getResources().getConfiguration().locale.getCountry(); 
		HWSettings.setLocaleSetting(strLocaleCountry);
		
        super.onCreate();
    }
    

    /**
     * Pre-initialize the view interface
     */
    @Override
    public void onInitializeInterface() {
        // Inflates the toolbar view without a parent; any UI style other than 0 keeps the layout's
        // own background.
        mToolbarSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.handwritingview, null);
        if (Settings.getUIStyle(mInputMethodService) == 0) {
            mToolbarSkbView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }

        super.onInitializeInterface();
    }

    /**
     * Re-setup keyboard with newer settings
     *  - Voice support
     */
    @Override
    public void onStartInputView(EditorInfo aEditorInfo, boolean aIsRestarting) {
    	// Runs on every start of the input view, so it also follows the
    	// JNISDK_ASW.PhraseDisconnect done in onFinishInput.
    	RelationModel.getInstance(mInputMethodService).initASWSDK(-1);
        
        // Setup Voice Key
        boolean voiceEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        // enableVoice dereferences mToolbarKeyboard, and onFinishInput sets it to null, so it must
        // be assigned again before the next input view starts.
        enableVoice(mToolbarKeyboard, voiceEnable);
        
        super.onStartInputView(aEditorInfo, aIsRestarting);
    }

    /**
     * Finds the key by VOICE_INPUT or else by KEYCODE_SWITCH_FULLSCREEN and rewrites its codes, so
     * repeated calls can switch one key back and forth between the two roles. When voice is off,
     * the fullscreen icon follows mHWGridView.mIsFullScreen, which needs a grid view. If neither
     * code is on the keyboard, nothing changes.
     */
    @Override
    protected void enableVoice(ZenvetiaSkb aCurKeyboard, boolean aIsEnable) {
        ZenvetiaSkb.SkbKey voiceKey = (ZenvetiaSkb.SkbKey) aCurKeyboard.searchKey(VOICE_INPUT);
        if (voiceKey == null) {
            voiceKey = (ZenvetiaSkb.SkbKey) aCurKeyboard.searchKey(KEYCODE_SWITCH_FULLSCREEN);
        }

        if (voiceKey != null) {
            if (aIsEnable == false) {
            	if (mHWGridView.mIsFullScreen) {
	                voiceKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen);
			        voiceKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen_popup);
		        } else {
	                voiceKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen);
			        voiceKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);
		        }
                // Gives the preview drawable bounds at its intrinsic size so the key popup can
                // draw it.
                voiceKey.iconPreview.setBounds(0, 0, voiceKey.iconPreview.getIntrinsicWidth(), voiceKey.iconPreview.getIntrinsicHeight());
		        voiceKey.codes = new int[] {KEYCODE_SWITCH_FULLSCREEN};	// Also modify this key code.
	        } else {
                voiceKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.voice_keyboard_mic);
	            voiceKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.voice_subtype_mic);
	            voiceKey.iconPreview.setBounds(0, 0, voiceKey.iconPreview.getIntrinsicWidth(), voiceKey.iconPreview.getIntrinsicHeight());
	            voiceKey.codes = new int[] {VOICE_INPUT};		// Also modify this key code.
	        }
        }
    }
    
    /**
     * Both configuration changes and the end of the input view close the handwriting state before
     * the base class reacts.
     */
    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        handleClose();
        super.onConfigurationChanged(aNewConfig);
    }        
    @Override
    public void onFinishInputView(boolean aIsFinishingInput) {
        handleClose();
        super.onFinishInputView(aIsFinishingInput);
    }

    /**
     * Space clears the buffer, commits the composition and resets the key bars, then still reaches
     * the base class. Delete with a non-empty buffer removes one code point, updates the
     * composition and consumes the key. With an empty buffer, the base class handles the delete.
     * Enter commits the composition first.
     */
    @Override
    public void onKey(final int aPrimaryCode, int[] aKeyCodes) {
    	final InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (aPrimaryCode == SPACE_KEY) {
            resetComposingText();
            ic.finishComposingText();
            resetAllKeybar();

            if(mComposingText.length() > 0)
                return;
        } else if (aPrimaryCode == Keyboard.KEYCODE_DELETE) {
            if (mComposingText.length() > 0) {
                deleteLastComposingChar();
                // newCursorPosition 1 places the cursor just after the updated composing text.
                ic.setComposingText(mComposingText, 1); 
                if (mComposingText.length() == 0) {
                    resetAllKeybar();
                }
                return;
            }
        } else if (aPrimaryCode == KEYCODE_ENTER) {            
        	ic.finishComposingText();
        } 
    
        super.onKey(aPrimaryCode, aKeyCodes);
    }

    protected void appendComposingText(String aText) {
    	mComposingText.append(aText);
    }

    /**
     * Removes one code point from the end: a trailing low surrogate removes two code units, so "a"
     * plus an emoji (length 3) shrinks to length 1. The buffer must be non-empty; onKey checks
     * this before calling.
     */
    protected void deleteLastComposingChar() {    
    	mComposingText.codePointBefore(mComposingText.length());
    	char char_check = mComposingText.charAt(mComposingText.length() - 1);
    	// Check LowSurrogate or not. If yes, the deleted code unit should be 2.
    	if (Character.isLowSurrogate(char_check)) {
    		mComposingText.deleteCharAt(mComposingText.length() - 1);
    	}
    	mComposingText.charAt(mComposingText.length() - 1);
    	mComposingText.deleteCharAt(mComposingText.length() - 1);
    }

    /**
     * Clears only the local buffer; the InputConnection is untouched, which is why onKey follows
     * it with finishComposingText.
     */
    @Override
    public void resetComposingText() {
    	mComposingText.setLength(0);
    }

    protected abstract void resetAllKeybar();
    @Override
    public void onPress(int aPrimaryCode) {
        super.onPress(aPrimaryCode);
    }

    @Override
    public void onFinishInput() {
    	// Closes writing first, then recycles and drops the grid view and empties the layout.
    	// Nulling these makes setType return early until a new grid view is assigned.
    	handleClose(); 

		if (mHWGridView != null){
			mHWGridView.recycle();
			mHWGridView = null;
		}

		if (mHWLayout != null){
			mHWLayout.removeAllViews();
			mHWLayout = null;
		}

	    // Disconnects the phrase engine; onStartInputView initializes the relation model again on
	    // the next start.
	    JNISDK_ASW.PhraseDisconnect();
	    
    	mToolbarKeyboard = null;
        super.onFinishInput();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
 	@Override
	public View getInputView() {
 		// No input view is built in this class.
 		return null;
	}
    
    /**
     * Returns the service itself rather than calling the service's own getApplicationContext.
     */
    public Context getApplicationContext() {
    	return mInputMethodService;
    }

    public InputMethodService getInputMethodService() {
    	return mInputMethodService;
    }
    
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aKeyEvent) {
        // Back and DEL both close the writing state first; every key then reaches
        // BaseKeyboard.onKeyDown, whose result decides whether the event is consumed.
        switch(aKeyCode) {
        case KeyEvent.KEYCODE_BACK:
        	handleClose();
            break;
        case KeyEvent.KEYCODE_DEL:
        	handleClose();
            break;
        default:
        	//Do nothing
            break;
        }
        return super.onKeyDown(aKeyCode, aKeyEvent);
    }
    

}
