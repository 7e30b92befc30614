/*
 * Implements the pinyin mode of a Chinese soft keyboard: letter taps are turned into engine key
 * indices, a native engine (JNISDK_SKB) returns candidate characters plus a per-key status array,
 * and the keyboard greys out letters that cannot follow the typed prefix. Letter input flows
 * through onKey → addKeyIndexToPinyinIndexArray → getResultCandidates → handleKey, while candidate
 * and relation button taps, space and backspace commit or trim the composition and call reInit to
 * reset shared state. mPinyinIndex, mInquiringKeyNum, mPhoneticStr, mStringCandidates and
 * mKeyStatus are shared across these paths and must be cleared together. A long press on the
 * symbol key shows a preview popup whose choice is applied by onTouch on finger release.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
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

import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.util.List;


/**
 * chinese pinyin softkeyboard
 */
public class Pinyin extends ChineseBaseKeyBoard implements View.OnTouchListener{
	private static final int RELATION_MODE = 1;
 	/**
 	 * Letter key statuses live in mKeyStatus from index 10 up to (not including) 36, giving 26
 	 * slots, one per letter key; a zero status means that key is disabled.
 	 */
 	private static final int PINYIN_STATUS_START = 10;
 	private static final int STATUS_LENGTH = 36;
 	private static final int KEYCODE_DELETE = -5;
 
 	/**
 	 * At most six key indices are stored per syllable; mPhoneticStr longer than this makes
 	 * getResultCandidates reset instead of querying.
 	 */
 	private static final int MAX_PHONETIC_NUM = 6;	
	private static final String TAG = "Pinyin";

    /**
     * Equals the number of status slots, so a disabled count equal to this value means every
     * letter key is greyed out.
     */
    private static final int MAX_PINYIN_BTN_NUM = 26;
 	private static final int PINYIN_KEY_NUM = 46;
    

	/**
	 * Holds the text of the current long-press preview; onTouch reads it on finger release and it
	 * is reset to empty whenever the popup goes away.
	 */
	private String SecondChoice;
	
	/**
	 * Set to the engine's candidate count by getResultCandidates; onKey treats a positive value as
	 * "composing" when space is pressed.
	 */
	public int 	mPinyinNum = 0;
	public int 	keyNumber = 0;

	/**
	* Pinyin IndexCode
	*/     
	private char[]        pinyinIndexCode={'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
	/**
	* Pinyin KeyIndex
	*/  
	char mPinyinIndex[] = new char [MAX_PHONETIC_NUM] ;
	/**
	 * Output buffer for SkbGetResult; only the first N chars, where N is the returned count, are
	 * copied into mStringCandidates.
	 */
	char mPinyinCandidate[] = new char [2048];
	
	@Override
	public void onFinishInput() {	
		// Committing the composing text first keeps typed letters in the field rather than leaving
		// a dangling composing span once input ends.
		if(mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null){
			mInputMethodService.getCurrentInputConnection().finishComposingText();
		}
		reInit();
			
		super.onFinishInput();
	}

	
	@Override
	public void reInit(){
		// Resets the index array and mInquiringKeyNum; handleKey then re-applies the current
		// status array and enableAllKeys runs after it so the final state is the fully enabled
		// layout.
		clearPinyinIndexArr();
        if(mCurrentKeyboard != null){
            handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);				//handle for software keyboard
    		enableAllKeys();
        }
		ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE); 
		super.reInit();
	}
	
	/**
	 * Main initialization of the input method component.	 
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		// Register to catch uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));
		PPLog.releaseLog(TAG, "Pinyin onCreate");
		// Runs before any engine connection; onInitializeInterface later opens the two engine
		// files from the application data directory.
		Manager.copyCoreFileForPinyin(mInputMethodService);
		if(mInputMethodService == null){
			PPLog.debugLog(TAG, "mInputMethodService==null");
		}	
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// A rotation or other configuration change drops any partial pinyin entry rather than
		// carrying it across the new layout.
		reInit();
	}
	
	@Override
	public void onInitializeInterface() {
	    //init resources
		JNISDK_SKB.SkbDisconnect();
       	String pinyinBinPath = mInputMethodService.getApplicationInfo().dataDir + "/ppgbpy.bin"; 
   	    String aiPathString = mInputMethodService.getApplicationInfo().dataDir + "/ppgbpy_ai.bin"; 

	    // Paths are handed to native code as raw bytes of the platform default charset; the result
	    // is only logged, so a failed connect does not stop initialization.
	    int skbConnectResult = JNISDK_SKB.SkbConnect(pinyinBinPath.getBytes(),aiPathString.getBytes());
		PPLog.debugLog(TAG, "skbConnectResult="+skbConnectResult);
		
		//call superClass method onInitializeInterface 
		super.onInitializeInterface();	

		//init keyboard ,mInputView, and candidate view
		mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_pinyin_layout);
		// Wires candidate taps to onbtnClickListener and relation-word taps to
		// onRelationBtnClickListener; both listeners must exist before any candidates are shown.
		mCandidateView.onInitialize(onbtnClickListener);
		mRelationView.onInitialize(onRelationBtnClickListener);
		
		/** get pinyin key index from pinyinIndexCode**/
		initKeyIndex(pinyinIndexCode);
		initKeyStyle(mCurrentKeyboard);
	}	
	
	

	/**
	 * Finishes composing and resets the state when the selection moves away from the composing text.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		// Fires only with a non-empty composing span whose end is not where the selection now
		// sits. Example: composing 5..7 and the cursor moves to 3, so the text is finished and
		// state reset; a cursor at 7..7 leaves composition alone.
		if(candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0 &&  (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)){
				InputConnection ic = mInputMethodService.getCurrentInputConnection();
				if(ic != null) {
					ic.finishComposingText();
				}
				setStringLengthIsZero(mStringCandidates );
	        	reInit();
		}

	}
	
	/**
	 * onStartInput when restart softkeyboard.
	 *  
	 */

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
	    // Initializes the relation (word association) engine on every input-view start, before
	    // candidates for the new field can be requested.
	    RelationModel.getInstance(mInputMethodService).initASWSDK(936);

		// Apply the selected keyboard to the input view.
		enableAllKeys();
		mInputView.setKeyboard(mCurrentKeyboard);
		// Registering this class as the touch listener is what lets onTouch see ACTION_UP after a
		// long press and apply the preview choice.
		mInputView.setOnTouchListener(this);
	
		
		super.onStartInputView(attribute, restarting);
	}

	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
        // Dispatch order matters: explicit switch cases first, then function keys, then ASCII
        // digits '0'..'9' (48..57), and anything else is treated as a pinyin letter.
        switch(primaryCode) {
		case KEYCODE_SYMBOL://symbol keyboard switch key
			PPLog.debugLog(TAG, "切換到符號數字鍵盤");
			mInputMethodService.getCurrentInputConnection().finishComposingText();	
            mInputMethodService.switchToSymbolKeyboard();
	    	break;										
	    case 9786://emoji keyboard switch key
			PPLog.debugLog(TAG, "切換到表情符號鍵盤");
			// Composition is finished before switching so partially typed letters are not lost
			// when the emoji keyboard takes over.
			mInputMethodService.getCurrentInputConnection().finishComposingText();	
            mInputMethodService.switchToEmojiKeyboard();
	    	break;
	    case KEYCODE_DELETE: 
	    	// handleBackspace returns true only when no pinyin is being composed, in which case
	    	// the base class deletes text from the field itself.
	    	if(handleBackspace()){
	    		super.onKey(primaryCode, keyCodes);
	    	}
	    	break;
        case KEYCODE_FULLWIDTH_COMMA://，
        case KEYCODE_FULL_STOP://。
            // Full-width punctuation first commits any composition and resets, then inserts the
            // punctuation mark after it.
            mInputMethodService.getCurrentInputConnection().finishComposingText();
            reInit();
            mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode),1);
            break;
	    default:
	    	if(isFunctionKey(primaryCode)){
				// Captured before finishComposingText because the composing state is what decides
				// whether space selects a candidate or acts as a normal space.
				boolean inComposing = mPinyinNum > 0;
				mInputMethodService.getCurrentInputConnection().finishComposingText();
	    		if (primaryCode == KEYCODE_SPACE && inComposing){
					if(primaryCode == KEYCODE_SPACE && inComposing){
						if(mStringCandidates.length() > 0){
				    		String strCandidates = mStringCandidates.substring(0, 1);
				    		// When all 26 letter keys are disabled the typed letters have already
				    		// been replaced by the first candidate in getResultCandidates, so no
				    		// deletion is done here; otherwise the typed letters are deleted and
				    		// the candidate committed in one batch.
				    		int keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
				    		if(keyNumber != MAX_PINYIN_BTN_NUM){
					    		mInputMethodService.getCurrentInputConnection().beginBatchEdit();
					    		mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(),0);
					    		mInputMethodService.getCurrentInputConnection().commitText(strCandidates,1);
					    		mInputMethodService.getCurrentInputConnection().endBatchEdit();
				    		}
				            setStringLengthIsZero(mStringCandidates );
				            reInit();
				            if(setRelationOnCandidates(strCandidates)){
				            	mShowCandidate = true;
				            	mInputMethodService.setCandidatesViewShown(true);
				            }else{
				            	mShowCandidate = false;
				            }
				            // Leaves the switch directly; reInit has already run above, so the
				            // trailing reInit below is skipped on this path.
				            break;
						}else{
		    	    		super.onKey(primaryCode, keyCodes);					
						}
					}
	    		}else{
	    			super.onKey(primaryCode, keyCodes);
	    		}
	        	reInit();
	    	}else if(primaryCode>=48&&primaryCode<=57){
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                reInit();
                mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode),1);
            }else{
	    		// Updates the keyNumber field (not a local) with the count of disabled letter keys
	    		// before the new letter is processed.
	    		keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
	    		PPLog.debugLog(TAG, "handZhuyin keyNumber " + keyNumber);
	    		// With every letter key disabled, the previous syllable is complete, so the new
	    		// letter starts a fresh sequence by clearing both the index array and the typed
	    		// string.
	    		if(keyNumber == MAX_PINYIN_BTN_NUM){
	    			//First Phonetic Clear all.
		    		clearPinyinIndexArr();
		    		setStringLengthIsZero(mPhoneticStr) ;
		    		addKeyIndexToPinyinIndexArray(primaryCode);
	    		}else{
		    		addKeyIndexToPinyinIndexArray(primaryCode);
	    		}
	    		mShowCandidate = true;
        		// Queries the engine with the updated index array; this also refreshes key states
        		// and composing text before the candidate strip is rebuilt below.
        		getResultCandidates(primaryCode);		//select predict word candidate
        		if(mCandidateView != null){
            		mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        			mCandidateView.SetCandidatePopupWindow(mStringCandidates);
        		}
        		mInputMethodService.setCandidatesViewShown(true);
	    	}
	    	break;
        }		
	}
		
	/**
	 * Reacts to candidates selected by the user from the completions list.
	 */
     View.OnClickListener onbtnClickListener = new View.OnClickListener(){
        public void onClick(View v){
    		PPLog.debugLog(TAG, "onbtnClickListener : onClick");
        	Button btn = (Button) v;
            CharSequence cs = btn.getText();
            if (null != cs && cs.length()>0) {
        		PPLog.debugLog(TAG, "cs.charAt(0)="+cs.charAt(0));
            	// Locates the row of candidate buttons so the tapped button can be compared with
            	// the first one.
            	LinearLayout childLinearLayout = (LinearLayout) ((CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
            	PPLog.debugLog(TAG, "cs.charAt(0)="+cs.charAt(0));
	    		if(mPinyinIndex != null ){
	    			for(int i=0;i<mPinyinIndex.length;i++){
	    				PPLog.debugLog(TAG, "mPinyinIndex[ "+ i +" ] = "+(int) mPinyinIndex[i]);
	    			}
	    		}
            	// Only picking a non-first candidate is recorded for the engine's AI ordering,
            	// pairing the chosen character with the index array that produced it; mPinyinIndex
            	// must still be populated here, which is why reInit runs later.
            	if(btn != childLinearLayout.getChildAt(0)){//first candidate  can't update AI 
            		PPLog.debugLog(TAG, "not first candidate button");
            		JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mPinyinIndex);	
            	}
            	// Without compose mode the typed letters were written as plain text and must be
            	// deleted before the candidate is committed; with compose mode the candidate
            	// replaces the composing span and is then committed.
            	if(!ImeShareProcess.CheckEnableCompose()){
		    		mInputMethodService.getCurrentInputConnection().beginBatchEdit();
		    		mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(),0);
		    		mInputMethodService.getCurrentInputConnection().commitText(cs,1);
		    		mInputMethodService.getCurrentInputConnection().endBatchEdit();
            	}else{
            		mInputMethodService.getCurrentInputConnection().setComposingText(cs,1);
            		mInputMethodService.getCurrentInputConnection().finishComposingText();	
            	}
	            setStringLengthIsZero(mStringCandidates );
	            reInit();
	            // After committing, association words for the chosen text are offered; the
	            // candidate view stays visible only if any were found.
	            if(setRelationOnCandidates(cs)){
	            	mShowCandidate = true;
	            	mInputMethodService.setCandidatesViewShown(true);
	            }else{
	            	mShowCandidate = false;
	            }
            }
        }
    };
    
	
	/**
	 * Reacts to candidates relatin selected by the user from the completions list.
	 */
     View.OnClickListener onRelationBtnClickListener = new View.OnClickListener(){
        public void onClick(View v){
    		PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
        	Button btn = (Button) v;
            CharSequence cs = btn.getText();
    		PPLog.debugLog(TAG, "cs="+cs);
			if(mPinyinIndex != null ){
				for(int i=0;i<mPinyinIndex.length;i++){
					PPLog.debugLog(TAG, "mPinyinIndex[ "+ i +" ] = "+ mPinyinIndex[i]);
				}
			}
            if (null != cs && cs.length()>0) {
            	// The full button label is sent to the relation model before its first character
            	// is dropped for committing.
            	RelationModel mRM = RelationModel.getInstance(mInputMethodService);
                mRM.updateAssociate(btn.getText().toString());
            	// Example: a label of "中國" commits only "國", and later association uses "國" as its
            	// seed.
            	cs = cs.subSequence(1, cs.length()); //skip the first character of the label
				        	
            	if(!ImeShareProcess.CheckEnableCompose()){
		    		mInputMethodService.getCurrentInputConnection().beginBatchEdit();
			        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
		    		mInputMethodService.getCurrentInputConnection().commitText(cs,1);
		    		mInputMethodService.getCurrentInputConnection().endBatchEdit();
	            }else{
		    		mInputMethodService.getCurrentInputConnection().setComposingText(cs,1);
            		mInputMethodService.getCurrentInputConnection().finishComposingText();	
		    	}

				setStringLengthIsZero(mStringCandidates );            
	            
	            
	        	//關聯詞預測
				if(cs.length() > 0){
		            CharSequence lastWord = cs.subSequence(cs.length() - 1, cs.length());
		            if(setRelationOnCandidates(lastWord)){
		            	mShowCandidate = true;
		            	mInputMethodService.setCandidatesViewShown(true);
		            }else{
		            	mShowCandidate = false;
		            	reInit();
		            }
				}else{
					mShowCandidate = false;
	            	reInit();
				}
            }
        }
    };
    
	@Override
	public View getInputView() {
		return mInputView;   
	}
	
	/**
	 * Counts the disabled pinyin keys in the key status array.
	 */
	public int countDisableKeyNum(char[] arrKeyStatus, int keyNumber){
    	// The keyNumber parameter is not read; the count always covers slots 10..35. Example: 20
    	// zero slots there returns 20, and 26 means every letter key is disabled.
    	int i,num=0;
    	for(i=PINYIN_STATUS_START; i<(STATUS_LENGTH); i++)
    	{
    		if(arrKeyStatus[i] == 0){
    			num++;
    		}
    	}
		return num;
		
	}
	
	
	/**
	 * clear pinyin index  from pinyin key index array.
	 * @return void .
	 */
	  public void clearPinyinIndexArr(){
			try {
				  int i;
				  // Always clears all six slots and resets mInquiringKeyNum, so the next letter is
				  // written at position 0.
				  if ( mPinyinIndex.length > 0) {
					  for ( i = 0; i < MAX_PHONETIC_NUM; i++ ) 
						  mPinyinIndex[i] = 0;
				  }	
				  mInquiringKeyNum = 0;
			}catch ( Exception ex ) { ex.printStackTrace(); }		
		}  
	  
			
	  /**
	   * add  pinyin key index to the pinyin index array.
	   * @return void .
	   */
	
	private void addKeyIndexToPinyinIndexArray(int primaryCode){
		char keyIndex;
		PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:primaryCode==  " + primaryCode);
        // Converts the letter into the engine's key index before storing it.
        keyIndex = getKeyindex(primaryCode);
		PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:keyIndex==  " + keyIndex);
	  	try {
	  		// mInquiringKeyNum is the write position; once six indices are stored this write
	  		// throws, the exception is caught and logged, and neither mPhoneticStr nor the count
	  		// changes.
	  		mPinyinIndex[mInquiringKeyNum] = keyIndex;	
	  		mPhoneticStr.append( (char)primaryCode );
	  		mInquiringKeyNum ++;
	  		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	  
	  
   /**
	* query candidate result for the current pinyin index and update the keys and composing text.
	*/
	
	public void getResultCandidates( int primaryCode)
	{			
		PPLog.debugLog(TAG, "getResultCandidates() pinyin");
	    PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length()); 
		StringBuilder strCandidates = new StringBuilder();
	 	try   
	    {  	
	        // Example: a seventh letter makes mPhoneticStr length 7, so the index array is cleared
	        // and no query runs.
	        if(mPhoneticStr == null || MAX_PHONETIC_NUM < mPhoneticStr.length() ){
				 clearPinyinIndexArr() ;
	    		return ;
	    	}

	    	int pinyinNumber;

			PPLog.debugLog(TAG, "beforre :mPinyinIndex==  " + mPinyinIndex.toString());

	    	// The engine reads the index array and fills both the candidate buffer and mKeyStatus,
	    	// which handleKey then applies to the keys.
	    	pinyinNumber = JNISDK_SKB.SkbGetResult(mPinyinIndex,mPinyinCandidate,mKeyStatus);			
	    	PPLog.debugLog(TAG, "pinyinNumber==  " + pinyinNumber);

	    	if(pinyinNumber>0){
	    		
	    		mPinyinNum = pinyinNumber;
	    		// Appends the whole 2048-char buffer, then keeps only the first pinyinNumber
	    		// characters as the candidate string.
	    		strCandidates.append(mPinyinCandidate);
	    		setStringLengthIsZero(mStringCandidates);
	    		mStringCandidates.append(strCandidates.substring(0,pinyinNumber));
	    		
				handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);
				int keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
				ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED); 
				mInputView.invalidateAllKeys();

				
				PPLog.debugLog(TAG, "getResultCandidates keyNumber==  " + keyNumber);
				//all keys disabled
				if (keyNumber == MAX_PINYIN_BTN_NUM) {
					if(!ImeShareProcess.CheckEnableCompose()){
						mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length()-1, 0);
						setStringLengthIsZero(mPhoneticStr);	
					    mPhoneticStr.append(String.valueOf(mStringCandidates.charAt(0)));
					}
                    mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)),1);
				}else {
					if(!ImeShareProcess.CheckEnableCompose()){
						String StrWord = String.valueOf((char)primaryCode);            
						// DELETE is passed by handleBackspace, which has already removed the last
						// letter, so no letter is written as composing text in that case.
						if(primaryCode != DELETE)//called from backspace
						{								
	                        mInputMethodService.getCurrentInputConnection().setComposingText(StrWord,1);
						}
					}else{
						// In compose mode the whole typed string is shown as composing text, so
						// each query replaces the previous composing span.
						mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(),1);
					}
				}
	    		
	    	}else{
				 // A zero or negative count from the engine resets the index array and
				 // mInquiringKeyNum but leaves mPhoneticStr and the keys as they were.
				 clearPinyinIndexArr() ;
	    	}
	    }
	    catch ( Exception e )
	    {
	        e.printStackTrace();
	    }	    
	}	  
	  
	
	 /**
	  * get keyindex symbol key index    
	  * 
	  * @return       char key index from the SKB engine
	  */
	 public char getKeyindex(int input) {
		char keyIndex=' ';
	    try {
	    	// Lowercase ASCII letters are shifted by 32 to uppercase before lookup; other codes go
	    	// to the engine unchanged. If the lookup throws, a space character is returned.
	    	if(input>=97 && input<=122)//小寫
	    		keyIndex = (char)JNISDK_SKB.SkbGetKeyIndex((char)(input-32));
			else
				keyIndex = (char)JNISDK_SKB.SkbGetKeyIndex((char)input);		         

	    } catch (Exception ex) {
	    	ex.printStackTrace();
		}      
		return keyIndex;
	} 
		
	  
	  
	
	 /**
	  * Backspace with the edit field, delete the last char in the edit field and change the candidate view ,or delete the char before the mStringCandidates string.
	  * @return boolean 		if true , call super.onKey to delete char,	
	  */
	public boolean handleBackspace() {
		// Three outcomes: more than one letter trims the last letter and re-queries, exactly one
		// letter clears the composition, and an empty string returns true so the caller deletes
		// from the field.
		int lengthPhonetic = mPhoneticStr.length();
		try { 
		    	if((mPhoneticStr != null && mPhoneticStr.length() != 0 )){
		    		if( lengthPhonetic > 1){//trim the last character,update the pinyin index
		    			int keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);  
		    			PPLog.debugLog(TAG, "keyNumber = " +keyNumber);
					    // With all letter keys disabled the composition already holds a chosen
					    // candidate, so backspace discards it and resets rather than trimming a
					    // letter.
					    if (keyNumber == MAX_PINYIN_BTN_NUM) {
							mInputMethodService.getCurrentInputConnection().setComposingText("",1);
						    reInit();
					    }
					    else {	            	
					        mPhoneticStr.delete(lengthPhonetic-1, lengthPhonetic);
					        // Removes the last stored index so the array stays in step with
					        // mPhoneticStr, which just lost its last letter.
					        if(mInquiringKeyNum>0)				
					        {
					        	mInquiringKeyNum--;	    
								mPinyinIndex[mInquiringKeyNum] = 0;
					        }
					        setStringLengthIsZero(mStringCandidates);
	    		    		mShowCandidate = true;			 
						    if(!ImeShareProcess.CheckEnableCompose())
					           mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1,0);

					        // Re-queries with the shortened index array; DELETE prevents
					        // getResultCandidates from writing a letter as composing text.
					        getResultCandidates(DELETE);
					        mCandidateView.SetCandidatePopupWindow(mStringCandidates);
					    }
		    			
		    		}else if(lengthPhonetic == 1){//only one character
				        if(mInquiringKeyNum>0){
				        	mInquiringKeyNum--;	        	 
				        	mPinyinIndex[mInquiringKeyNum] = 0;
				        }
				        setStringLengthIsZero(mStringCandidates);
				        
						if(!ImeShareProcess.CheckEnableCompose())
				        	mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1,0);					        
				        
						// Clearing the composing span before reInit leaves the field without any
						// remaining pinyin.
						mInputMethodService.getCurrentInputConnection().setComposingText("",1);
						reInit();
		    			
		    			
				    }else{//trim mPhoneticStr,and candidatesView disappear           	
		        		setStringLengthIsZero(mPhoneticStr );			    	 
		    			mInputMethodService.setCandidatesViewShown(false);
				    }
			
		    		return false;
		    	}else{// mPhoneticStr.length()  ==   0 ,candidatesView disappear   
 	    			mInputMethodService.setCandidatesViewShown(false);
	        		setStringLengthIsZero(mStringCandidates );
	        		// No composition, so the caller falls through to normal backspace handling;
	        		// any exception above also returns true.
	        		return true;
		    	}
		    } catch (Exception ex)
	        { ex.printStackTrace(); return true; }
	}


	
	
	/**
	 * Use this function to make all keys enable 
	 * From candidate view or key pressed
	 */
	public void enableAllKeys() {
		try {
			List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();
	        // keyIndex maps each of the letter positions to a key position in the keyboard; i
	        // indexes pinyinIndexCode and the status slots, j indexes the key list.
	        for (int j,i = 0; i < keyIndex.length; i++) {
                j = keyIndex[i];
	    		ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey)keyList.get(j);
	    		key.mbEnable = true;
	    		PPLog.debugLog(TAG, "keys.get["+i+"].label = "+key.label);
	    		PPLog.debugLog(TAG, "IndexCode["+i+"] = "+pinyinIndexCode[i]);
	    		PPLog.debugLog(TAG, "keyIndex["+i+"] = "+keyIndex[i]);
	    		// The keys with codes 'u', 'v' and 'i' are shown with their grey icon and stay
	    		// disabled even in this reset state.
	    		if(key.codes[0] == 'u')
	    		{
	    			key.label = null;
	    			key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_u_g);
                	key.mbEnable = false;

	    		}
	    		else if(key.codes[0] == 'v')
	    		{
	    			key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_v_g);
                	key.mbEnable = false;
	    		}
	    		else if(key.codes[0] == 'i')
	    		{
	    			key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_i_g);
                	key.mbEnable = false;
	    		}
	    		else{
		    		if (key.icon != null) {
		    			key.icon = null;//key draw label.
		    		}
			   		// Other keys drop any grey icon and get their stored label back from mLabel by
			   		// key position.
			   		key.label = mLabel[j];	    			
	    		}
	        }		        
		}catch (Exception ex) { ex.printStackTrace(); }
	}
	
	
   /**
	* Use this function to make some keys enable or disable
	* Which key will be disabled by the key status array
	*/	
	public void handleKey(char[] arrKeyStatus, int keyNumber) {

		try{			
			List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();
	        for (int j,i = 0; i < keyIndex.length; i++) {
                j = keyIndex[i];
				// Status slot i+10 belongs to the key at keyIndex[i]; a zero slot disables and
				// greys the key, anything else enables it. The keyNumber parameter is not read.
				ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey)keyList.get(j);
				if (arrKeyStatus[i + PINYIN_STATUS_START] == 0)
				{
					key.label = null;
					key.mbEnable = false;
					SwitchPinyinKeyIcon(key,false);
				}  		  		
				else{ 
					key.mbEnable = true;
					key.label = mLabel[j];
					SwitchPinyinKeyIcon(key,true);
				}  								
	        }
		}catch (Exception ex) { ex.printStackTrace(); }
	}
		
	/**
	 * switch Pinyin key icon by get key status from candidate view.
	 * @return void .
	 */	
	
	private void SwitchPinyinKeyIcon(ZenvetiaSkb.SkbKey key , boolean bEnable){
		Context mContext = mInputMethodService;
		// Keys whose first code is not listed are left untouched. Enabling clears the icon and
		// sets the plain label, overriding the mLabel value set by handleKey; disabling saves the
		// current icon into mIconDrawed before swapping in the grey drawable.
		switch (key.codes[0]) {

		case 'a':			 
	    	if(bEnable){
	    		key.icon = null;
				key.label = "a";	  
            	key.mbEnable = true;
	    	}else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_a_g);
            	key.mbEnable = false;
	    	}	      	
			break;
		case 'e':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "e";	  
            	key.mbEnable = true;
	    	}else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_e_g);
            	key.mbEnable = false;
	    	}          	
			break;	
			
		case 'u':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "u";	  
            	key.mbEnable = true;
	    	}	       	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_u_g);
            	key.mbEnable = false;
	    	}      	
			break;
	
		case 'o':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "o";	  
            	key.mbEnable = true;
	    	}	       	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_o_g);
            	key.mbEnable = false;
	    	}          		
			break;								
		
		case 'i':			 
	    	if(bEnable){
	    		key.icon = null;			    		
	    		key.label = "i";	  
            	key.mbEnable = true;
	    	}
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_i_g);
            	key.mbEnable = false;
	    	}          	
			break; 				
	
		case 'y':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "y";	  
            	key.mbEnable = true;
	    	}	       	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_y_g);
            	key.mbEnable = false;
	    	}      	
			break;  
			
		case 'b':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "b";	  
            	key.mbEnable = true;
	    	}	       	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_b_g);
            	key.mbEnable = false;
	    	}              	
			break;	
	
		case 'p':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "p";	  
            	key.mbEnable = true;
	    	}	       	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_p_g);
            	key.mbEnable = false;
	    	}         	
			break;								
		
		case 'm':			 
	    	if(bEnable){
	    		key.icon = null;			    		
	    		key.label = "m";	  
            	key.mbEnable = true;
	    	}
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_m_g);
            	key.mbEnable = false;
	    	}         	
			break; 				
	
		case 'f':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "f";	  
            	key.mbEnable = true;
	    	}	        	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_f_g);
            	key.mbEnable = false;
	    	}         	
			break;  
			
		case 'd':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "d";	  
            	key.mbEnable = true;
	    	}	     	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_d_g);
            	key.mbEnable = false;
	    	}        	
			break;	
			
		case 't':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "t";	  
            	key.mbEnable = true;
	    	}	

	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_t_g);
            	key.mbEnable = false;
	    	}              	
			break;	
	
		case 'n':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "n";	  
            	key.mbEnable = true;
	    	}	       	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_n_g);
            	key.mbEnable = false;
	    	}        	
			break;								
		
		case 'l':			 
	    	if(bEnable){
	    		key.icon = null;			    		
	    		key.label = "l";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_l_g);
            	key.mbEnable = false;
	    	}        	
			break;				 				
	
		case 'g':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "g";	  
            	key.mbEnable = true;
	    	}	      	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_g_g);
            	key.mbEnable = false;
	    	}       	
			break;   
			
		case 'k':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "k";	  
            	key.mbEnable = true;
	    	}	   	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_k_g);
            	key.mbEnable = false;
	    	}         	
			break;	
			
		case 'h':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "h";	  
            	key.mbEnable = true;
	    	}	
	    		       	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_h_g);
            	key.mbEnable = false;
	    	}               	
			break;	

		case 'j':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "j";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_j_g);
            	key.mbEnable = false;
	    	}        	
			break;								
		
		case 'q':			 
	    	if(bEnable){
	    		key.icon = null;			    		
	    		key.label = "q";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_q_g);
            	key.mbEnable = false;
	    	}        	
			break; 				
	
		case 'x':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "x";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_x_g);
            	key.mbEnable = false;
	    	}       	
			break; 
			
		case 'z':			 
	    	if(bEnable){
	    		key.icon = null;
				key.label = "z";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_z_g);
            	key.mbEnable = false;
	    	}          	
			break;	
			
		case 'c':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "c";	  
            	key.mbEnable = true;
	    	}	

	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_c_g);
            	key.mbEnable = false;
	    	}             	
			break;	
	
		case 'r':			 
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "r";	  
            	key.mbEnable = true;
	    	}	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_r_g);
            	key.mbEnable = false;
	    	}       	
			break;								
		
		case 's':			 
	    	if(bEnable){
	    		key.icon = null;			    		
	    		key.label = "s";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_s_g);
            	key.mbEnable = false;
	    	}          	
			break; 				
	
		case 'w':	
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "w";	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_w_g);
            	key.mbEnable = false;
	    	}            	
			break; 
			
		case 'v':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "v";	  
            	key.mbEnable = true;
	    	}	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_v_g);
            	key.mbEnable = false;
	    	}               	
			break; 
			
		case ',':
	    	if(bEnable){
	    		key.icon = null;
	    		// The comma and period keys show full-width punctuation as their enabled labels.
	    		key.label = "，";//0xff0c	  
            	key.mbEnable = true;
	    	}	    	
	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_comm_g);
            	key.mbEnable = false;
	    	}              	
			break;	
		case '.':
	    	if(bEnable){
	    		key.icon = null;
	    		key.label = "。";//0x3002	  
            	key.mbEnable = true;
	    	}

	    	
	    	else{
	   	  		key.mIconDrawed = key.icon ;
	    		key.icon = mContext.getResources().getDrawable(R.drawable.pinyin_domm_g);
            	key.mbEnable = false;
	    	}         	
			break;			
		}

	}
	 

	 @Override
	 protected ZenvetiaSkb getKeyboard()
	 {
		 return mCurrentKeyboard;
	 }
	
	 private boolean isLandscape() {
		 PPLog.debugLog(TAG, "isLandscape");
		 Configuration mConfig= mInputMethodService.getResources().getConfiguration();
		 return mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	 }
	 private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key penKey)
	 {
		 int mPreviewHeight  = 0;
		 DisplayMetrics metric = new DisplayMetrics();
		 WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
		 wm.getDefaultDisplay().getMetrics(metric);
		 int mDensityDpi = metric.densityDpi;	 
		 // Every branch uses twice the key height except low-density portrait, which uses 1.5
		 // times. Example: a 60-pixel key gives 120, or 90 on a low-density portrait screen.
		 if(mDensityDpi >= DisplayMetrics.DENSITY_HIGH ){//高密度設備
			 if( isLandscape() ) {
				 mPreviewHeight = penKey.height * 2;
			 } else {
				 mPreviewHeight = penKey.height * 2;
			 }
		 } else if(mDensityDpi < DisplayMetrics.DENSITY_HIGH && mDensityDpi >= DisplayMetrics.DENSITY_MEDIUM ){//中等密度設備
			 if( isLandscape() ) {
				 mPreviewHeight = penKey.height * 2;
			 } else {
				 mPreviewHeight = penKey.height * 2;
			 }
		 }else{//低密度設備  
			 if( isLandscape() ) {
				 mPreviewHeight = penKey.height * 2;
			 } else {
				 mPreviewHeight = (int)(1.5 *penKey.height);//原來圖片的 1.5 倍
			 }			 
		 }
		 return mPreviewHeight;
	 }
	 
	 /**
	  * Long-press preview state: the text view, its measured text size, and the popup, which
	  * onTouch dismisses on release.
	  */
	 private TextView mPreviewText =null;
	 private int mPreviewTextSizeLarge = 0;
	 private PopupWindow mPreviewPopup = null;
	 public void onLongPress(int primaryCode) {
		 PPLog.debugLog(TAG, "onLongPress");
		 String tmp = "";
		 // Only the symbol key produces a preview choice; any other code leaves tmp empty, so no
		 // popup is shown.
		 switch (primaryCode) {

		 case KEYCODE_SYMBOL:
			 // long press on the SYMBOL key
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			    	SecondChoice = "☺";
					tmp = "☺"; 
			    }else{
					SecondChoice = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
					tmp = SecondChoice;
			    }			 
			
			 PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = "+tmp);
			 break;
		 default:
			 break;
		 }		
		 
		 
		 //舊按鍵移除
         if (null != mPreviewPopup && mPreviewPopup.isShowing())
         {
        	 mPreviewPopup.dismiss();
	       	 mPreviewPopup = null;
	       	 SecondChoice="";
         }
		 //新按鍵顯示
		 if (!tmp.isEmpty() && mInputView != null)
		 {   			
		    ZenvetiaSkb.SkbKey key =  (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);
		    mPreviewPopup = new PopupWindow(mInputView);
		    LayoutInflater inflate = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);    
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            	mPreviewPopup.setAttachedInDecor(false);
            }
		    View pView = null;
		    // Text choices use a TextView preview; the "☺" choice uses an image preview instead.
		    if(!"☺".equalsIgnoreCase(tmp)){ //字串的論理比較不是 =="☺" ; 

		    	mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
		    	ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	mPreviewText.setLayoutParams(params);
			    
		    	mPreviewText.setTextColor(Color.BLACK);
		    	mPreviewText.setCompoundDrawables(null, null,null, null);

			    // A "/" choice is displayed as "ㄥ" in the preview, while the stored choice stays
			    // "/".
			    if(tmp.equalsIgnoreCase("/")){
				    mPreviewText.setText("ㄥ");
			    }else{
				    mPreviewText.setText(tmp);
			    }
			    int[] textSizeAttr  = new int[]{ R.attr.keyPopupTextSize};
			    TypedArray typedArray = mInputMethodService.obtainStyledAttributes(textSizeAttr);
                int indexOfAttrTextSize = 0;
			    typedArray.getIndex(indexOfAttrTextSize);
			    // Reads the theme's keyPopupTextSize in pixels, falling back to 30 if the
			    // attribute is not set.
			    int expected_size =	typedArray.getDimensionPixelSize(indexOfAttrTextSize, 30);
			    typedArray.recycle();
			    
			    
			    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
			    mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			    	mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
			    }
			    PPLog.debugLog(TAG, "******** expected_size = " + expected_size);		    
				// The preview is measured as a square exactly expected_size pixels on each side.
				mPreviewText.measure( View.MeasureSpec.makeMeasureSpec( expected_size, View.MeasureSpec.EXACTLY),	View.MeasureSpec.makeMeasureSpec( expected_size, View.MeasureSpec.EXACTLY));
				mPreviewTextSizeLarge =	(int) mPreviewText.getTextSize();
			    PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
			    mPreviewPopup.setContentView(mPreviewText);
			    pView = mPreviewText;
		    }else{
			    ImageView mPreviewImage = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
		    	ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	mPreviewImage.setLayoutParams(params);
		    	Drawable iconPreview = null;
			     if ("☺".equalsIgnoreCase(tmp)) {
			    	 iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
			     }
			     if(iconPreview != null){
			    	 iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(), iconPreview.getIntrinsicHeight());	
			     }
			     mPreviewImage.setImageDrawable(iconPreview);	    	
			    mPreviewPopup.setContentView(mPreviewImage);
			    pView = mPreviewImage;
		    }
		    
            int mPreviewOffset = mInputView.mPreviewOffset , mPaddingLeft = 0;
            int popupHeight = getPreviewheightDevcesDensityDpi(key);
            int mPopupPreviewX = key.x - pView.getPaddingLeft()  + mPaddingLeft;
            // The popup sits one preview height above the key, shifted by the view's preview
            // offset and then by the view's offset within its window.
            int mPopupPreviewY = key.y - popupHeight + mPreviewOffset;        
            mPopupPreviewX+= mInputView.mOffsetInWindow[0];
            mPopupPreviewY+= mInputView.mOffsetInWindow[1];
            int[] mWindowLocation = new int[2];
            mInputView.getLocationOnScreen(mWindowLocation);
            int mWindowY = mWindowLocation[1];
            int popupWidth = Math.max(1, key.width +  pView.getPaddingLeft() + pView.getPaddingRight());
            
            // If the popup would sit above the top of the screen, it moves sideways by 2.5 key
            // widths toward the keyboard's center and down by its own height. Example: key.x 100,
            // width 40, view width 720 gives 140 ≤ 360, so it moves right by 100.
            if (mPopupPreviewY + mWindowY < 0) {
                // If the popup cannot be shown above the key, put it on the side
                int maxXDef = key.x + key.width;
                int centerXDef = mInputView.getWidth()/2;
                
                if(maxXDef <= centerXDef){
                    mPopupPreviewX +=  (int) (key.width * 2.5f);
                } else {
                    mPopupPreviewX -=  (int) (key.width * 2.5f);
                }
                mPopupPreviewY += popupHeight;
            }
            
            // Not touchable, so the finger's release still reaches the input view and onTouch.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, mPopupPreviewX, mPopupPreviewY);
            // Stored only once the popup is shown; onTouch uses this value as the selected choice.
            SecondChoice = tmp;
		 }else{ 
	       	 mPreviewPopup = null;
	       	 SecondChoice="";
		 }
	 }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // Only a finger release with an active preview is handled; the event is then consumed so
        // the keyboard view does not also treat it as a key press.
        if (event.getAction() == MotionEvent.ACTION_UP) 
        {
    		PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice );
            if ( mPreviewPopup != null && SecondChoice != null )
            {
        		PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice );
                // The symbol switch label maps back to the symbol key; any other choice is sent as
                // its first code point, which onKey dispatches like a typed key.
                if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice))
                {
					onKey(KEYCODE_SYMBOL , null);//symbol keyboard switch key
                }else{
                	onKey(SecondChoice.codePointAt(0), null);
                }
            	if ( mPreviewPopup.isShowing() ){
            		mPreviewPopup.dismiss();
            	}
            	// Both the popup and the choice are cleared so a later release without a new long
            	// press does nothing.
            	mPreviewPopup = null;
            	SecondChoice ="";
                return true;
            }
        }
        return false;
	}
}
