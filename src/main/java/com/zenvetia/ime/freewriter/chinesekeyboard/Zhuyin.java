/*
 * Drives a Zhuyin (Bopomofo) phonetic keyboard on top of ChineseBaseKeyBoard, using a native
 * engine reached through JNISDK_SKB. Each phonetic key press goes from onKey to
 * addKeyIndexToZhuyinIndexArray, which records an engine key index in mZhuyinIndex and the
 * matching symbol in mPhoneticStr. It then goes to getResultCandidates, which asks the engine for
 * candidate characters and for the per-key status array mKeyStatus. handleKey and
 * SwitchZhuyinKeyIcon turn those statuses into enabled or greyed keys, and once all 40 tracked
 * keys are disabled the first candidate becomes the composing text. Candidate buttons, relation
 * buttons, the space key and long-press popups commit text, after which reInit resets the shared
 * index array, counter and key states.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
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

import java.util.HashMap;
import java.util.List;

/**
 * Implementation of the Zhuyin keyboard
 */
public class Zhuyin extends ChineseBaseKeyBoard implements View.OnTouchListener {
  private static final String TAG = "Zhuyin";
  
  /********** 字根試算按鍵最大數目 **********/
  private static final int ZHUYIN_KEY_NUM = 40;

  /********** 結果顯示按鍵最大數目 **********/
  private static final int MAX_ZHUYIN_BTN_NUM = 40;

  /********** 語音按鍵數目 **********/
  private static final int SOUND_KEY_NUM = 5;

  /********** 字根最大數目 **********/
  private static final int MAX_PHONETIC_NUM = 5;

  /********** 聲調符號對應數字 **********/
  static final char ZHUYIN_TONE_0 = 0x002A;

  /********** 聲調符號對應數字 **********/
  static final char ZHUYIN_TONE_1 = 0x0009;

  /********** 聲調符號對應數字 **********/
  static final char ZHUYIN_TONE_2 = 0x000A;

  /********** 聲調符號對應數字 **********/
  static final char ZHUYIN_TONE_3 = 0x000C;
  /********** 聲調符號對應數字 **********/
  static final char ZHUYIN_TONE_4 = 0x000D;

  int keyNumber = 0;

  /********** 輔音按鍵對應代號 **********/
  HashMap<String, String> consonantMap = mPhoneticMap;
  
  /**
   * Maps each key character to the symbol appended to mPhoneticStr. Letters, digits and
   * punctuation give Bopomofo letters from U+3105 to U+3129, and '3', '4', '6' and '7' give tone
   * marks. '-' gives ㄦ, while '/' gives ㄥ, which the '-' key also produces once a symbol has been
   * typed.
   */
  private static HashMap<String, String> mPhoneticMap = new HashMap<String, String>() {
    private static final long serialVersionUID = 1L;
    {
      put("1", "\u3105");
      put("q", "\u3106");
      put("a", "\u3107");
      put("z", "\u3108");
      put("2", "\u3109");
      put("w", "\u310A");
      put("s", "\u310B");
      put("x", "\u310C");
      put("e", "\u310D");
      put("d", "\u310E");
      put("c", "\u310F");
      put("r", "\u3110");
      put("f", "\u3111");
      put("v", "\u3112");
      put("5", "\u3113");
      put("t", "\u3114");
      put("g", "\u3115");
      put("b", "\u3116");
      put("y", "\u3117");
      put("h", "\u3118");
      put("n", "\u3119");
      put("u", "\u3127");
      put("j", "\u3128");
      put("m", "\u3129");
      put("8", "\u311A");
      put("i", "\u311B");
      put("k", "\u311C");
      put(",", "\u311D");
      put("9", "\u311E");
      put("o", "\u311F");
      put("l", "\u3120");
      put(".", "\u3121");
      put("0", "\u3122");
      put("p", "\u3123");
      put(";", "\u3124");
      put("/", "\u3125");
      put("3", "\u02C7");
      put("4", "\u02CB");
      put("6", "\u02CA");
      put("7", "\u00B7");
      put("-", "\u3126");
    }
  };

  public EditorInfo mAttribute;

  /**
   * Last positive candidate count returned by the engine; a query that returns no candidates
   * leaves it unchanged.
   */
  public int mZhuyinNum = 0;

  /********** 語音按鍵陣列 **********/
  public char[] soundKey = new char[] { '3', '4', '6', '7', ' ', ' ' };

  /********** 鍵盤輸入屬性記錄索引 **********/
  char[] mZhuyinIndex = new char[MAX_PHONETIC_NUM];

  /********** 字根鍵盤輸入方式測試結果存放陣列 **********/
  char[] mZhuyinCandidate = new char[2048];

  CharSequence[] mZhuyinLabel = new CharSequence[40];
  /**
   * Holds the alternate character shown by the long-press popup, which onTouch sends on finger
   * release; it is empty when no popup is pending.
   */
  private String SecondChoice;
  /**
   * getKeyindex sets this when a tone or space key is typed; handleBackspace then drops the whole
   * composition instead of one symbol.
   */
  private Boolean isSoundFlag;
  /**
   * One-shot flag: handleKey sets it, and SwitchZhuyinKeyIcon clears it after giving the first
   * enabled '-' key the highlighted icon.
   */
  private boolean mHighlightDashKey = false;

  /********** 注音索引對照（小寫） **********/
  private char[] zhuyinIndexCode = {
      '-', ',', '.', '/', ';', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
      'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
  };
  
  /**
   * Long-press preview state; mPreviewPopup is non-null only while a preview from onLongPress is
   * waiting for the finger to lift.
   */
  private TextView mPreviewText = null;
  private int mPreviewTextSizeLarge = 0;
  private PopupWindow mPreviewPopup = null; 

  private boolean isLandscape(){
    PPLog.releaseLog(TAG, "isLandscape");
    Configuration mConfig = mInputMethodService.getResources().getConfiguration(); 
    return (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);    
  } 
  
  /**
   * Derives the popup height from the key height and the screen density. It is twice the key
   * height, except 1.5 times on screens below medium density in portrait. Example: a 60 px key on
   * a low-density portrait screen gives 90; any other case gives 120.
   */
  private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key mPenKey){
    DisplayMetrics metric = new DisplayMetrics();
    WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metric);  
    int mDensityDpi = metric.densityDpi;
    int mPreviewHeight = 0;
    if(mDensityDpi>=DisplayMetrics.DENSITY_HIGH){
      mPreviewHeight = (isLandscape()) ? (int) (2.0 * mPenKey.height) : (int) (2.0 * mPenKey.height);
    }
    else if((mDensityDpi<DisplayMetrics.DENSITY_HIGH)&&(mDensityDpi>=DisplayMetrics.DENSITY_MEDIUM)){
      mPreviewHeight = (isLandscape()) ? (int) (2.0 * mPenKey.height) : (int) (2.0 * mPenKey.height);
    }
    else{
      mPreviewHeight = (isLandscape()) ? (int) (2.0 * mPenKey.height) : (int) (1.5 * mPenKey.height);
    }
    return mPreviewHeight;    
  }

  /**
   * Shows an alternate-character popup above a long-pressed key. The symbol key offers ☺ on API 16
   * and later and the symbol-switch label before that, and '-' offers ㄥ. The choice is kept in
   * SecondChoice until onTouch handles the release; keys with no alternate clear both fields.
   */
  public void onLongPress(int primaryCode) {
    PPLog.releaseLog(TAG, "onLongPress");
    String tmp = "";
    switch (primaryCode) {
      case KEYCODE_SYMBOL: // 符號鍵
        // Before API 16 the symbol-switch label is offered instead of the emoji character.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
          SecondChoice = "☺";
          tmp = SecondChoice;
        }
        else{
          SecondChoice = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
          tmp = SecondChoice;
        }
        PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);
        break;
      // '-' offers '/', whose map entry is ㄥ; the preview text is replaced with that symbol
      // further down.
      case '-':
        tmp = "/";
        break;
      default:
        break;
    }
    // A leftover popup from an earlier long press is dismissed first, so only one preview exists
    // at a time.
    if ((mPreviewPopup != null) && mPreviewPopup.isShowing()) {
      mPreviewPopup.dismiss();
      mPreviewPopup=null;        
      SecondChoice = "";
    }
    if(!tmp.isEmpty() && mInputView != null){
      // The key supplies the position and size used below; this searchKey belongs to the keyboard,
      // not to this class.
      ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);
      mPreviewPopup = new PopupWindow(mInputView);
      View pView;
      LayoutInflater inflate = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        mPreviewPopup.setAttachedInDecor(false);
      // Every choice gets a text preview except the emoji character, which gets an image preview.
      if (!"☺".equalsIgnoreCase(tmp)) {
        mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
        mPreviewText.setLayoutParams(params);
        mPreviewText.setTextColor(Color.BLACK);
        mPreviewText.setCompoundDrawables(null, null, null, null);
        if (tmp.equalsIgnoreCase("/"))
          mPreviewText.setText("\u3125");
        else
          mPreviewText.setText(tmp);
        // The text size comes from the theme attribute keyPopupTextSize, falling back to 30 px;
        // the TypedArray is recycled right after the read.
        int[] textSizeAttr = new int[] { R.attr.keyPopupTextSize };
        int indexOfAttrTextSize = 0;
        TypedArray typedArray = mInputMethodService.obtainStyledAttributes(textSizeAttr);
        typedArray.getIndex(indexOfAttrTextSize);
        int expected_size = typedArray.getDimensionPixelSize(indexOfAttrTextSize,30);
        typedArray.recycle();
        mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
        mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);  
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
          mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        PPLog.debugLog(TAG, "******** expected_size = " + expected_size);
        // The text view is measured as an exact square of that size before the popup is sized.
        mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));
        mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
        PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
        mPreviewPopup.setContentView(mPreviewText);
        pView = mPreviewText;
      } else {
        ImageView mPreviewImage;
        mPreviewImage = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        mPreviewImage.setLayoutParams(params);
        Drawable image_popup=null;
        if ("☺".equalsIgnoreCase(tmp))
        {
          image_popup = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
        }
        // Bounds are set to the drawable's own size only when it loaded.
        if(image_popup != null){
          image_popup.setBounds(0, 0, image_popup.getIntrinsicWidth(), image_popup.getIntrinsicHeight());
        }
        mPreviewImage.setImageDrawable(image_popup);       
        mPreviewPopup.setContentView(mPreviewImage);
        pView = mPreviewImage;
      }
      int mPaddingLeft=0;
      int mPreviewOffset = mInputView.mPreviewOffset;
      int mPopupPreviewX;
      int mPopupPreviewY;
      int popupHeight = getPreviewheightDevcesDensityDpi(key); 
      // Places the popup over the key. Its left edge is aligned with the key after the view
      // padding, and its top sits popupHeight above the key plus the view's preview offset. Both
      // values are then shifted by mOffsetInWindow into window coordinates for showAtLocation.
      mPopupPreviewX = key.x - pView.getPaddingLeft() + mPaddingLeft;
      mPopupPreviewY = key.y - popupHeight + mPreviewOffset;
      mPopupPreviewX += mInputView.mOffsetInWindow[0];
      mPopupPreviewY += mInputView.mOffsetInWindow[1];
      int[] mWindowLocation = new int[2];
      mInputView.getLocationOnScreen(mWindowLocation);
      final int mWindowY = mWindowLocation[1];
      // Width is kept at 1 px or more, so a zero-width key still gives a valid popup size.
      int popupWidth = Math.max(1, key.width + pView.getPaddingLeft() + pView.getPaddingRight());
      // A popup that would start above the top of the screen is moved beside the key and down by
      // its own height. It shifts 2.5 key widths right for keys in the left half and left
      // otherwise. Example: key x 0, width 40 on a 400 px view gives x + 100.
      if (mPopupPreviewY + mWindowY < 0) {
        if(key.x + key.width <= mInputView.getWidth() / 2)
          mPopupPreviewX += (int) (2.5 * key.width);
        else
          mPopupPreviewX -= (int) (2.5 * key.width);
        mPopupPreviewY += popupHeight;
      }
      // Not touchable, so the finger's release goes to the keyboard view, where onTouch picks it
      // up.
      mPreviewPopup.setTouchable(false);
      mPreviewPopup.setWidth(popupWidth);
      mPreviewPopup.setHeight(popupHeight);
      mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, mPopupPreviewX, mPopupPreviewY);
      // Set only after the popup is shown, so a non-null mPreviewPopup comes with a non-empty
      // SecondChoice when onTouch reads it.
      SecondChoice = tmp;
    }
    else {
      // With no alternate or no view, nothing is shown and SecondChoice is emptied, so onTouch
      // ignores the release.
      mPreviewPopup = null;               
      SecondChoice = "";
    }
  }

  /**
   * Completes a long press: on finger release with a pending preview, the stored choice goes
   * through onKey. The symbol label becomes KEYCODE_SYMBOL; anything else is sent as its first
   * code point, so ☺ arrives as 9786 and '/' is handled as a phonetic key. The handled release
   * returns true; every other event returns false so the keyboard view processes it.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if ((event.getAction() == MotionEvent.ACTION_UP) ){
      PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
      if ((mPreviewPopup != null) && (SecondChoice != null)){
        PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
        // Matching the resource string identifies the pre-API-16 symbol-switch choice.
        if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice))
          this.onKey(KEYCODE_SYMBOL, null);
        else
          this.onKey(SecondChoice.codePointAt(0), null);
        if (mPreviewPopup.isShowing())
          mPreviewPopup.dismiss();
        mPreviewPopup = null;        
        SecondChoice = "";
        return true;
      }
    }
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Sets the default uncaught exception handler for every thread of the process before the core
    // files are prepared.
    Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));
    PPLog.releaseLog(TAG, "Zhuyin onCreate");
    Manager.copyCoreFileForZhuyin(mInputMethodService);

    isSoundFlag = false;
    if (mInputMethodService == null) {
      PPLog.debugLog(TAG, "mInputMethodService==null");
    }
  }

  /**
   * A configuration change such as rotation drops any composition in progress through reInit.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    PPLog.debugLog(TAG, "1 reInit");
    reInit();
  }

  /**
   * Disconnects the native engine, then reconnects it with two data files in the app's data
   * directory, passing their paths as platform-default bytes. It then builds the keyboard from
   * R.xml.chinese_zhuyin_layout and wires the candidate and relation listeners. onStartInputView
   * installs the keyboard built here.
   */
  @Override
  public void onInitializeInterface() {
    /********** 資料初始化 ********/
    JNISDK_SKB.SkbDisconnect();
    String zhuyinBinPath = mInputMethodService.getApplicationInfo().dataDir + "/ppb5zy.bin";
    String aiPathString = mInputMethodService.getApplicationInfo().dataDir + "/ppb5zy_ai.bin";
    int skbConnectResult = JNISDK_SKB.SkbConnect(zhuyinBinPath.getBytes(), aiPathString.getBytes());
    PPLog.debugLog(TAG, "skbConnectResult=" + skbConnectResult);
    super.onInitializeInterface();

    mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_zhuyin_layout);
    // 監聽設定
    mCandidateView.onInitialize(onbtnClickListener);
    mRelationView.onInitialize(onRelationBtnClickListener);

    // initKeyIndex is given zhuyinIndexCode before initKeyStyle styles the new keyboard; handleKey
    // and enableAllKeys later walk keyIndex.
    initKeyIndex(zhuyinIndexCode);
    initKeyStyle(mCurrentKeyboard);
  }

  @Override
  public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
      int candidatesStart, int candidatesEnd) {
    PPLog.debugLog(TAG, "onUpdateSelection");
    PPLog.debugLog(TAG, "oldSelStart = " + oldSelStart);
    PPLog.debugLog(TAG, "oldSelEnd = " + oldSelEnd);
    PPLog.debugLog(TAG, "newSelStart = " + newSelStart);
    PPLog.debugLog(TAG, "newSelEnd = " + newSelEnd);
    PPLog.debugLog(TAG, "candidatesStart = " + candidatesStart);
    PPLog.debugLog(TAG, "candidatesEnd = " + candidatesEnd);
    PPLog.debugLog(TAG, "mShowCandidate = " + mShowCandidate);

    // Ends the composition when the cursor leaves it: if a non-empty composing region exists and
    // the selection is not a caret at its end, the composing text is finished and state reset.
    // Example: region 5..6 with the cursor moved to 2 resets; a caret at 6..6 does not.
    if (candidatesEnd != candidatesStart) {
      if((candidatesStart>=0)&&(candidatesEnd>0)){
        PPLog.debugLog(TAG, "check 1");
        if((newSelStart != candidatesEnd) || (newSelEnd != candidatesEnd)){
          InputConnection ic = mInputMethodService.getCurrentInputConnection();
          PPLog.debugLog(TAG, "check 2, ic = " + ic);
          if (ic != null) {
            ic.finishComposingText();
          }
          setStringLengthIsZero(mStringCandidates);
          reInit();
        }
      }
    }
    PPLog.debugLog(TAG, "onUpdateSelection done");

    // Everything from here only logs whether the first relation button is shown; no state changes.
    PPLog.debugLog("Alex 測試", "onUpdateSelection, 使用 mReletionView");
    if (mRelationView != null && mRelationView.getLayout() != null)
      if (mRelationView.getLayout().getChildCount() > 0)
        if (mRelationView.getLayout().getChildAt(0) != null)
          PPLog.debugLog(TAG, "mRelationView is shown? " + mRelationView.getLayout().getChildAt(0).isShown());
  }

  /**
   * Re-initializes the relation SDK with argument 950 and restores every key to its initial state.
   * It then installs this keyboard and registers this class as touch listener so onTouch can
   * complete long-press choices. The base method runs last.
   */
  @Override
  public void onStartInputView(EditorInfo info, boolean restarting) {
    // 再度初始化 SDK
    RelationModel.getInstance(mInputMethodService).initASWSDK(950);
    enableAllKeys();
    mInputView.setKeyboard(mCurrentKeyboard);
    mInputView.setOnTouchListener(this);
    super.onStartInputView(info, restarting);
  }

  /**
   * Any composing text in the editor is finished before reInit clears the local composition state.
   */
  @Override
  public void onFinishInput() {
    PPLog.debugLog(TAG, "on FinishInput");
    if (mInputMethodService != null)
      if (mInputMethodService.getCurrentInputConnection() != null)
        mInputMethodService.getCurrentInputConnection().finishComposingText();
    PPLog.debugLog(TAG, "5 reInit");
    reInit();
    super.onFinishInput();
  }

  /**
   * Routes key codes. Symbol and emoji codes finish composing and switch keyboards, and delete
   * goes to handleBackspace, which returns true only when the base class should delete. Every
   * other code takes either the function-key path or the phonetic path.
   */
  @Override
  public void onKey(int primaryCode, int[] keyCodes) {
    PPLog.debugLog(TAG, "onKey, primaryCode = " + primaryCode);
    switch (primaryCode) {
      case KEYCODE_SYMBOL: // 符號鍵
        PPLog.debugLog(TAG, "切換到符號數字鍵盤");
        // Finishing the composition leaves the composing text in the editor before the keyboard
        // switches.
        mInputMethodService.getCurrentInputConnection().finishComposingText();
        mInputMethodService.switchToSymbolKeyboard();
        break;
      case Keyboard.KEYCODE_DELETE: // 刪除鍵
        if (handleBackspace())
          super.onKey(primaryCode, keyCodes);
        break;
      // 9786 is the code point of ☺, which onTouch sends after a long press on the symbol key.
      case 9786: // 表情符號鍵
        PPLog.debugLog(TAG, "切換到表情符號鍵盤");
        mInputMethodService.getCurrentInputConnection().finishComposingText();
        mInputMethodService.switchToEmojiKeyboard();
        break;
      default:
        // Counts how many of the 40 tracked keys the engine has disabled; 40 means it accepts no
        // further symbol.
        int keyNumber = countDisableKeyNum(mKeyStatus, ZHUYIN_KEY_NUM);
        // 32 : 空白鍵
        if (isFunctionKey(primaryCode)&&((primaryCode!=KEYCODE_SPACE)||(mPhoneticStr.length()<=0)||(keyNumber==ZHUYIN_KEY_NUM))){
          // Space with a composition commits the first candidate character; if no candidates
          // exist, control falls through to reInit below.
          if((primaryCode==KEYCODE_SPACE)&&(mPhoneticStr.length()>0)){
            if (mStringCandidates.length() > 0) {
              String strCandidates = mStringCandidates.substring(0, 1);
          // Without compose mode, mPhoneticStr.length() characters before the cursor are deleted
          // and the candidate committed inside one batch edit, so the editor sees a single change.
          if (!ImeShareProcess.CheckEnableCompose()) {
            // 先移除部分聲母，否則commitText後會在中間多字
            mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
            mInputMethodService.getCurrentInputConnection().commitText(strCandidates, 1); 
            mInputMethodService.getCurrentInputConnection().endBatchEdit();
          } else {
            mInputMethodService.getCurrentInputConnection().commitText(strCandidates, 1);            
          }            

          // Candidates are cleared and reInit runs before the relation lookup, so relation words
          // replace the candidate list.
          setStringLengthIsZero(mStringCandidates);
          reInit();        
          if (setRelationOnCandidates(strCandidates)) {
            mShowCandidate = true;          
            mInputMethodService.setCandidatesViewShown(true);
          } else {
            mShowCandidate = false;
          }      
          // This break skips the second reInit further down.
          break;
        } 
          }
          else{
            // Other function keys end any composition and let the base class handle the key.
            mInputMethodService.getCurrentInputConnection().finishComposingText();
          super.onKey(primaryCode, keyCodes);          
          }
        PPLog.debugLog(TAG, "6 reInit");
        // Runs after other function keys, and after space when the candidate list is empty.
        reInit();
        } 
        else {
          PPLog.debugLog(TAG, "handZhuyin keyNumber " + keyNumber);
          // All keys disabled means the previous syllable is composed, so a new key starts fresh:
          // the index array and phonetic string are cleared before it is recorded.
          if (keyNumber == ZHUYIN_KEY_NUM) {
            clearZhuyinIndexArr();
            setStringLengthIsZero(mPhoneticStr);
            addKeyIndexToZhuyinIndexArray(primaryCode);
          } else {
            addKeyIndexToZhuyinIndexArray(primaryCode);
          }
          mShowCandidate = true;
          // The engine query updates candidates and key states. The candidate layout is then set
          // as the candidates view and the popup refilled on every phonetic key.
          getResultCandidates(primaryCode);
          if (mCandidateView != null) {
            mInputMethodService.setCandidatesView(mCandidateView.getLayout());
            mCandidateView.SetCandidatePopupWindow(mStringCandidates);
            mInputMethodService.setCandidatesViewShown(true);
          }
        }
        break;
    }
  }

  /**
   * Records one typed symbol: its engine index goes to mZhuyinIndex[mInquiringKeyNum] and its
   * symbol to mPhoneticStr, then the counter advances. A store past the five slots throws, and the
   * exception is caught and printed before anything is appended or counted.
   */
  private void addKeyIndexToZhuyinIndexArray(int primaryCode) {
    try {
      if ((mPhoneticStr != null) && (mPhoneticStr.length() != 0)) {
        // '-' is read as '/' once a symbol exists, so it maps to ㄥ instead of ㄦ. Example: '-'
        // alone gives ㄦ; '2' then '-' gives ㄉㄥ.
        if (primaryCode == '-') {
          primaryCode = '/';
        }
      }
      char keyIndex = getKeyindex(primaryCode);
      mZhuyinIndex[mInquiringKeyNum] = keyIndex;
      // Tone 0 (the space key) appends a blank, since the map has no entry for space.
      if (keyIndex != ZHUYIN_TONE_0) {
        mPhoneticStr.append(consonantMap.get(String.valueOf((char) primaryCode)));
      } else {
        mPhoneticStr.append(" ");
      }
      PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray mPhoneticStr len " + mPhoneticStr.length());
      mInquiringKeyNum++;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Queries the engine with the recorded indexes, refreshes mStringCandidates and key states, and
   * sets the composing text. It does nothing once mPhoneticStr holds five or more characters, or
   * when the engine returns no candidates. primaryCode selects the symbol shown as composing text;
   * DELETE shows none.
   */
  public void getResultCandidates(int primaryCode) {
    PPLog.debugLog(TAG, "setResultOnInputText() zhuyin");
    StringBuilder strCandidates = new StringBuilder();
    try {
      PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length());
      if ((mPhoneticStr != null) && (MAX_PHONETIC_NUM > mPhoneticStr.length())) {
        // SkbGetResult fills mZhuyinCandidate and mKeyStatus and returns how many candidates it
        // wrote.
        int zhuyinNumber = JNISDK_SKB.SkbGetResult(mZhuyinIndex, mZhuyinCandidate, mKeyStatus);
        PPLog.debugLog(TAG, "zhuyinNumber = " + zhuyinNumber);
        if (zhuyinNumber > 0) {
          mZhuyinNum = zhuyinNumber;
          // The whole 2048-char buffer is appended, then cut to the returned count. Example: a
          // count of 3 keeps only the first three chars.
          strCandidates.append(mZhuyinCandidate);
          setStringLengthIsZero(mStringCandidates);
          mStringCandidates.append(strCandidates.substring(0, zhuyinNumber));
          // Passing true lets the first enabled '-' key show the highlighted icon after this
          // query.
          handleKey(mKeyStatus, ZHUYIN_KEY_NUM, true);
          int keyNumber = countDisableKeyNum(mKeyStatus, ZHUYIN_KEY_NUM);
          // The space label shows the tone-1 state while any tracked key remains enabled, and the
          // composed state once all 40 are disabled.
          if ((mPhoneticStr.length() >= 0) && (keyNumber < ZHUYIN_KEY_NUM)) {
            ChangeKeySpaceLabel(KEY_SPACE_STATE_TONE_1);
          } else if (keyNumber >= ZHUYIN_KEY_NUM) {
            ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED);
          }
          mInputView.invalidateAllKeys();

          // For a composed syllable, the first candidate becomes the composing text. Without
          // compose mode, length minus one characters before the cursor are deleted first and
          // mPhoneticStr is replaced by that character.
          if (keyNumber == ZHUYIN_KEY_NUM) {
            if (!ImeShareProcess.CheckEnableCompose()) {
              mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length() - 1, 0);
              setStringLengthIsZero(mPhoneticStr);
              mPhoneticStr.append(String.valueOf(mStringCandidates.charAt(0)));
            }
            mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
          } else {
            PPLog.debugLog(TAG, "keyNumber = " + keyNumber);
            // Without compose mode, only this key's symbol is set as composing text, and DELETE
            // sets none; in compose mode the whole phonetic string is the composing text.
            if (!ImeShareProcess.CheckEnableCompose()) {
              // After the first symbol '-' stands for '/', as addKeyIndexToZhuyinIndexArray stored it.
              String StrWord = consonantMap.get(String.valueOf((char) (primaryCode == '-' && mPhoneticStr.length() > 1 ? '/' : primaryCode)));
              if (primaryCode != DELETE) {
                mInputMethodService.getCurrentInputConnection().setComposingText(StrWord, 1);
              }
            } else {
              mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 計算停用按鍵數目
   * @param arrKeyStatus 按鍵狀態陣列
   * @param keyNumber 檢查的按鍵數目
   * @return 狀態為 0 的按鍵數目
   */
  public int countDisableKeyNum(char[] arrKeyStatus, int keyNumber) {
    // Example: statuses {1, 0, 0} with keyNumber 3 give 2. The array must hold at least keyNumber
    // entries.
    int disableKeyNumber = 0;
    for (int j = 0; j < keyNumber; j++) {
      if (arrKeyStatus[j] == 0x00) {
        disableKeyNumber++;
      }
    }
    return disableKeyNumber;
  }

  /**
   * Backspace 鍵動作
   */
  public boolean handleBackspace() {
    PPLog.debugLog(TAG, "handleBackspace() zhuyin");

    // Returns true only when nothing is composed or an exception occurred, telling onKey to pass
    // delete to the base class; otherwise the composition absorbs the key.
    boolean bRet = false;
    int lengthPhonetic = mPhoneticStr.length();
    try {
      // After a tone or space key, the whole composition is cleared at once.
      if (isSoundFlag) { // 如果是語音鍵盤
        setStringLengthIsZero(mStringCandidates);        // 刪除 mStringCandidates 資料
        mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
        PPLog.debugLog(TAG, "7 reInit");
        reInit();
        isSoundFlag = false;
      } else if ((mPhoneticStr == null) || (mPhoneticStr.length() == 0)) {  // 無輸入
        mInputMethodService.setCandidatesViewShown(false);
        setStringLengthIsZero(mStringCandidates);
        bRet = true;
      } else if (lengthPhonetic > 1) {
        mPhoneticStr.delete(lengthPhonetic - 1, lengthPhonetic);
        if (mInquiringKeyNum > 0) {
          mInquiringKeyNum--;
          mZhuyinIndex[mInquiringKeyNum] = 0x00;
        }
        setStringLengthIsZero(mStringCandidates);
        mShowCandidate = true;
        if (!ImeShareProcess.CheckEnableCompose()) {
          // Without compose mode, the removed symbol is also deleted from the editor.
          mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
        }
        getResultCandidates(DELETE);
        mCandidateView.SetCandidatePopupWindow(mStringCandidates);
      } else if (lengthPhonetic == 1) {
        if (mInquiringKeyNum > 0) {
          mZhuyinIndex[mInquiringKeyNum] = 0x00;
          mInquiringKeyNum--;
        }
        setStringLengthIsZero(mStringCandidates);
        if (!ImeShareProcess.CheckEnableCompose()) {
          mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
        }
        mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
        PPLog.debugLog(TAG, "8 reInit");
        reInit();
      } else {
        setStringLengthIsZero(mPhoneticStr);
        mInputMethodService.setCandidatesViewShown(false);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      bRet = true;
    }
    return bRet;
  }

  /**
   * Resets composition state. It clears the tone flag and index array and reapplies mKeyStatus
   * without highlight. enableAllKeys then overrides those key states with the initial layout, tone
   * keys disabled and '-' enabled, and the space label is restored before the base reset.
   */
  @Override
  public void reInit() {
    PPLog.debugLog(TAG, "reInit body");
    isSoundFlag = false;
    clearZhuyinIndexArr();
    handleKey(mKeyStatus, ZHUYIN_KEY_NUM, false);

    if (mCurrentKeyboard != null) {
      enableAllKeys();
    }

    ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE); // 將空白鍵還原

    super.reInit();
  }

  /**
   * Zeros all five index slots and resets the counter, so the next symbol is stored at slot 0.
   */
  public void clearZhuyinIndexArr() {
    PPLog.debugLog(TAG, "clearZhuyinIndexArr");
    try {
      if (mZhuyinIndex.length > 0) {
        for (int i = 0; i < MAX_PHONETIC_NUM; i++) {
          mZhuyinIndex[i] = 0;
        }
      }
      mInquiringKeyNum = 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Maps a key code to the engine's key index. Lowercase letters are sent uppercased (code minus
   * 32, so 'a' 97 becomes 'A' 65), soundKey entries become the tone constants and set isSoundFlag,
   * and other codes are sent unchanged. If an exception occurs, the result stays a blank.
   */
  public char getKeyindex(int primaryCode) {
    char keyindex = ' ';
    try {
      // Computed for every code, but used only when the code is not a lowercase letter.
      int soundKeyFlag = searchKey(soundKey, SOUND_KEY_NUM, (char) primaryCode);
      if ((primaryCode >= 97) && (primaryCode <= 122)) {
        keyindex = (char) JNISDK_SKB.SkbGetKeyIndex((char) (primaryCode - 32));
      } else if (soundKeyFlag >= 0) {
        isSoundFlag = true;
        if ('3' == (char) primaryCode) {
          keyindex = ZHUYIN_TONE_1;
        } else if ('4' == (char) primaryCode) {
          keyindex = ZHUYIN_TONE_2;
        } else if ('6' == (char) primaryCode) {
          keyindex = ZHUYIN_TONE_3;
        } else if ('7' == (char) primaryCode) {
          keyindex = ZHUYIN_TONE_4;
        } else {
          PPLog.debugLog(TAG, "ZHUYIN_TONE_0");
          keyindex = ZHUYIN_TONE_0;
        }
      } else {
        keyindex = (char) JNISDK_SKB.SkbGetKeyIndex((char) primaryCode);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return keyindex;
  }

  /**
   * Sentinel linear search: key is written into charKey[n] so the loop always stops, and stopping
   * at n or beyond means not found. Example: '6' in soundKey returns 2; 'a' stops at 5 and returns
   * -1. charKey needs more than n slots, and slot n is overwritten.
   */
  public int searchKey(char[] charKey, int n, char key) {
    int i = -1;
    try {
      for (charKey[n] = key, i = 0; key != charKey[i]; i++)
        ;
      if (i >= n) {
        i = -1;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      i = -1;
    }
    return i;
  }

  @Override
  public View getInputView() {
    return mInputView;
  }

  @Override
  protected ZenvetiaSkb getKeyboard() {
    return mCurrentKeyboard;
  }

  /**
   * Restores the initial key appearance: every key in keyIndex is enabled, except the four tone
   * keys, which get greyed icons and stay disabled. '-' gets its own icon and preview. Does
   * nothing before the keyboard exists.
   */
  public void enableAllKeys() {
    if (mCurrentKeyboard == null) {
      PPLog.debugLog(TAG, "enableAllKeys : mCurrentKeyboard = null");
      return;
    }

    try {
      List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();
      for (int i = 0; i < keyIndex.length; i++) {
        int index = keyIndex[i];
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keyList.get(index);
        key.mbEnable = true;

        if (key.codes[0] == '3') {
          key.label = null;
          key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_03_word_g);
          key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_03_word_popup);
          // Preview bounds are set to the drawable's own size only when it loaded.
          if(key.iconPreview != null)
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
          key.mbEnable = false;
        }
        else if (key.codes[0] == '4') {
          key.label = null;
          key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_04_word_g);
          key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_04_word_popup);
          if(key.iconPreview != null)
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
          key.mbEnable = false;
        }
        else if (key.codes[0] == '6') {
          key.label = null;
          key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_06_word_g);
          key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_06_word_popup);
          if(key.iconPreview != null)
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
          key.mbEnable = false;
        }
        else if (key.codes[0] == '7') {
          key.label = null;
          key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_07_word_g);
          key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_07_word_popup);
          if(key.iconPreview != null)
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
          key.mbEnable = false;
        }
        else if (key.codes[0] == '-') {
          key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_42_word);
          key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_42_word_popup_2);
          if(key.iconPreview != null)
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
          key.mbEnable = true;
        }
        else {
          // Other keys show their text label from mLabel instead of an icon.
          key.icon = null;
          key.label = mLabel[index];
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /* arrKeyStatus : 按鍵狀態陣列 */
  // bHighlightDashKey : 狀態旗標
  public void handleKey(char[] arrKeyStatus, int keyNumber, boolean bHighlightDashKey) {
    // Applies engine statuses to the keys in keyIndex order: status 0 disables a key, blanks its
    // label and greys its icon. Any other status enables it, restoring the label or, for tone keys
    // and '-', the normal icon. The first key is enabled whenever status entry 3 is 1, whatever
    // its own status.
    PPLog.debugLog(TAG, "handleKey : Start");

    if (arrKeyStatus == null) {
      PPLog.debugLog(TAG, "handleKey : arrKeyStatus = null");
      return;
    }

    if (mCurrentKeyboard == null) {
      PPLog.debugLog(TAG, "handleKey : mCurrentKeyboard = null");
      return;
    }

    // Stored for SwitchZhuyinKeyIcon, which consumes it on the first enabled '-' key.
    mHighlightDashKey = bHighlightDashKey;

    try {
      List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();
      for (int i = 0; i < keyIndex.length; i++) {
        int index = keyIndex[i];
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keyList.get(index);
        if (key == null) {
          PPLog.debugLog(TAG, " i = " + i);
          PPLog.debugLog(TAG, "index = " + index);
        }
        if ((i == 0) && (arrKeyStatus[3] == 1)) {
          key.mbEnable = true;
          SwitchZhuyinKeyIcon(key, true);
        } else if (arrKeyStatus[i] == 0x00) {
          key.label = null;
          key.mbEnable = false;
          SwitchZhuyinKeyIcon(key, false);
        } else {
          key.mbEnable = true;
          char code = (char) key.codes[0];
          // Tone keys and '-' are drawn as icons, so their labels are cleared and the enabled icon
          // reloaded.
          if ((code != '3') && (code != '4') && (code != '6') && (code != '7') && (code != '-')) {
            key.label = mLabel[index];
          } else {
            key.icon = null;
            key.label = null;
            SwitchZhuyinKeyIcon(key, true);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    PPLog.debugLog(TAG, "handleKey : End");
  }

  /**
   * Swaps a key's drawable by key code. Enabling loads the normal icon; disabling saves the
   * current icon in mIconDrawed and loads the greyed '_g' variant. mbEnable is set to match, and
   * codes without a case are left untouched.
   */
  @SuppressWarnings("deprecation")
  private void SwitchZhuyinKeyIcon(ZenvetiaSkb.SkbKey key, boolean bEnable) {
    Context mContext = mInputMethodService;

    switch (key.codes[0]) {
      case 'z':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_32_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_32_word_g);
          key.mbEnable = false;
        }
        break;
      case ',':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_39_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_39_word_g);
          key.mbEnable = false;
        }
        break;
      // Only the first enabled '-' key after handleKey(true) gets the highlighted icon and popup,
      // because the flag is cleared here.
      case '-':
        PPLog.debugLog(TAG, "45, mHighlightDashKey = " + mHighlightDashKey + ", bEnable = " + bEnable);

        if (bEnable) {
          if (mHighlightDashKey){
            key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word_1);
            key.iconPreview = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word_popup);
            if(key.iconPreview != null)
              key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
            mHighlightDashKey = false;
          }
          else
            key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word);

          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word_g);
          key.mbEnable = false;
        }
        break;
      case '.':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_40_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_40_word_g);
          key.mbEnable = false;
        }
        break;
      case '/':
        PPLog.debugLog(TAG, "47");
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word);
          key.iconPreview = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word_popup);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_41_word_g);
          key.mbEnable = false;
        }
        break;
      case '0':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_10_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_10_word_g);
          key.mbEnable = false;
        }
        break;
      case '1':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_01_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_01_word_g);
          key.mbEnable = false;
        }
        break;
      case '2':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_02_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_02_word_g);
          key.mbEnable = false;
        }
        break;
      case '3':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_03_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_03_word_g);
          key.mbEnable = false;
        }
        break;
      case '4':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_04_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_04_word_g);
          key.mbEnable = false;
        }
        break;
      case '5':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_05_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_05_word_g);
          key.mbEnable = false;
        }
        break;
      case '6':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_06_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_06_word_g);
          key.mbEnable = false;
        }
        break;
      case '7':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_07_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_07_word_g);
          key.mbEnable = false;
        }
        break;
      case '8':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_08_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_08_word_g);
          key.mbEnable = false;
        }
        break;
      case '9':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_09_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_09_word_g);
          key.mbEnable = false;
        }
        break;
      case 'a':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_22_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_22_word_g);

          key.mbEnable = false;
        }
        break;
      case 'b':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_36_word);

          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_36_word_g);
          key.mbEnable = false;
        }
        break;
      case 'c':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_34_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_34_word_g);

          key.mbEnable = false;
        }
        break;
      case 'd':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_24_word);

          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_24_word_g);
          key.mbEnable = false;
        }
        break;
      case 'e':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_14_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_14_word_g);
          key.mbEnable = false;
        }
        break;
      case 'f':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_25_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_25_word_g);
          key.mbEnable = false;
        }
        break;
      case 'g':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_26_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_26_word_g);
          key.mbEnable = false;
        }
        break;
      case 'h':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_27_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_27_word_g);
          key.mbEnable = false;
        }
        break;
      case 'i':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_19_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_19_word_g);
          key.mbEnable = false;
        }
        break;
      case 'j':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_28_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_28_word_g);
          key.mbEnable = false;
        }
        break;
      case 'k':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_29_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_29_word_g);
          key.mbEnable = false;
        }
        break;
      case 'l':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_30_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_30_word_g);
          key.mbEnable = false;
        }
        break;
      case 'm':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_38_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_38_word_g);
          key.mbEnable = false;
        }
        break;
      case 'n':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_37_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_37_word_g);
          key.mbEnable = false;
        }
        break;
      case 'o':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_20_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_20_word_g);
          key.mbEnable = false;
        }
        break;
      case 'p':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_21_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_21_word_g);
          key.mbEnable = false;
        }
        break;
      case 'q':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_12_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_12_word_g);
          key.mbEnable = false;
        }
        break;
      case 'r':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_15_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_15_word_g);
          key.mbEnable = false;
        }
        break;
      case 's':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_23_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_23_word_g);
          key.mbEnable = false;
        }
        break;
      case 't':
        if (bEnable) {
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_16_word);
          key.mbEnable = true;
        } else {
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_16_word_g);
          key.mbEnable = false;
        }
        break;
      case 'u':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_18_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_18_word_g);
          key.mbEnable = false;
        }
        break;
      case 'v':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_35_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_35_word_g);
          key.mbEnable = false;
        }
        break;
      case 'w':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_13_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_13_word_g);
          key.mbEnable = false;
        }
        break;
      case 'x':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_33_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_33_word_g);
          key.mbEnable = false;
        }
        break;
      case 'y':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_17_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_17_word_g);
          key.mbEnable = false;
        }
        break;
      case ';':
        if (bEnable){
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_31_word);
          key.mbEnable = true;
        }
        else{
          key.mIconDrawed = key.icon;
          key.icon = mContext.getResources().getDrawable(R.drawable.phonetic_btn_31_word_g);
          key.mbEnable = false;
        }
        break;
      default:
    }
  }

  /**
   * Relation button: records the chosen phrase with RelationModel and commits the text after its
   * first character. It then looks up relations for the last committed character and resets the
   * composition state if there are none.
   */
  View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
      Button btn = (Button) v;      // 宣告按鈕
      CharSequence cs = btn.getText();// 取得按鈕上的文字

      PPLog.debugLog(TAG, "cs=" + cs);

      // The index dump is diagnostic logging only.
      if (mZhuyinIndex != null) {
        for (int i = 0; i < mZhuyinIndex.length; i++) {
          PPLog.debugLog(TAG, "mZhuyinIndex[ " + i + " ] = " + (int) mZhuyinIndex[i]);
        }
      }

      if ((cs != null) && (cs.length() > 0)) {
        RelationModel model = RelationModel.getInstance(mInputMethodService);  
        model.updateAssociate(btn.getText().toString());       
        // Only the text after the first character is written; a one-character button commits
        // nothing and ends in reInit below.
        cs = cs.subSequence(1, cs.length());
        // Without compose mode, mPhoneticStr.length() characters before the cursor are removed in
        // the same batch edit as the commit; in compose mode the text is set as composing and then
        // finished.
        if (!ImeShareProcess.CheckEnableCompose()) {
          mInputMethodService.getCurrentInputConnection().beginBatchEdit();
          mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
          mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
          mInputMethodService.getCurrentInputConnection().endBatchEdit();
        } else {
          mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
          mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        
        setStringLengthIsZero(mStringCandidates);
        if(cs.length()>0){
          CharSequence lastWord = cs.subSequence(cs.length() - 1, cs.length());
          PPLog.debugLog(TAG, "lastWord = " + lastWord);
  
          if (setRelationOnCandidates(lastWord)) {
            mShowCandidate = true;
            mInputMethodService.setCandidatesViewShown(true);
          } else {
            mShowCandidate = false;
            PPLog.debugLog(TAG, "2 reInit");
            reInit();
          }
        } else{
          mShowCandidate = false;
          reInit();
        }
      }
    }
  };

  /**
   * Candidate button: commits the button text and, when a non-first candidate was chosen, updates
   * the engine's learning record. It then resets state and shows relation words for the committed
   * text if any exist.
   */
  View.OnClickListener onbtnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      PPLog.debugLog(TAG, "onbtnClickListener : onClick");
      Button btn = (Button) v;      // 宣告按鈕
      CharSequence cs = btn.getText();// 取得按鈕上的文字

      PPLog.debugLog(TAG, "cs=" + cs);
      if (mZhuyinIndex != null) {
        for (int i = 0; i < mZhuyinIndex.length; i++) {
          PPLog.debugLog(TAG, "mZhuyinIndex[ " + i + " ] = " + (int) mZhuyinIndex[i]);
        }
      }

      if ((cs != null) && (cs.length() > 0)) {

        LinearLayout childLinearLayout = (LinearLayout) ((CandidateView) mCandidateView.getLayout().findViewById(
            R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);

        // UpdateAIRecord runs before reInit because it is given mZhuyinIndex, which reInit zeros;
        // picking the first button records nothing.
        if (btn != childLinearLayout.getChildAt(0)) {
          PPLog.debugLog(TAG, "not first candidate button");
          JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mZhuyinIndex);
        }

        if (!ImeShareProcess.CheckEnableCompose()) {
          // 先移除部分聲母,否則commitText後會在中間多字
          mInputMethodService.getCurrentInputConnection().beginBatchEdit();
          mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
          mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
          mInputMethodService.getCurrentInputConnection().endBatchEdit();
        }else {
          mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
          mInputMethodService.getCurrentInputConnection().finishComposingText();
        }

        // State is reset before the relation lookup, so setRelationOnCandidates fills the
        // candidate view for the next word.
        setStringLengthIsZero(mStringCandidates);
        PPLog.debugLog(TAG, "3 reInit");
        reInit();        

        // 取得聯想
        if (setRelationOnCandidates(cs)) {
          PPLog.debugLog(TAG, "show relation view");
          mShowCandidate = true;          
          mInputMethodService.setCandidatesViewShown(true);
        } else {
          mShowCandidate = false;
        }
      }
    }
  };
}
