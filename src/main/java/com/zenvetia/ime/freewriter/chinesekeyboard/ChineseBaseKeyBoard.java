package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.util.List;

public abstract class ChineseBaseKeyBoard extends BaseKeyboard {
    private static final String TAG = "ChineseBaseKeyBoard";

    protected static final int KEYCODE_SPACE = 32;
    protected static final int KEYCODE_FULL_STOP = 12290;// "。" the chinese char keycode
    protected static final int KEYCODE_PAUSE = 12289;// "、" the chinese char keycode
    protected static final int KEYCODE_FULLWIDTH_COMMA = 65292;// "，" the chinese char keycode
    protected static final int KEYCODE_ENTER = 10;// "\n"

    protected static final int DELETE = -599;

    /**
     * mCandidateView:only set candidate data to fill in the buttons of candidate layout that is located above the
     * keyboard
     **/
    protected CandidateController mCandidateView;
    protected CandidateController mRelationView;

    /**
     * current keyboard
     */
    public ZenvetiaSkb mCurrentKeyboard;
    protected ZenvetiaSkbView mInputView = null;

    protected StringBuilder mStringCandidates = new StringBuilder();
    protected StringBuilder mPhoneticStr = new StringBuilder();

    private static final int MAX_KEY_NUM = 40;
    private static final short MAX_PHRASE = 1024;

    private EditorInfo mAttribute;

    /* keyspace state,0: original state: space, 1: composed, 2: tone one*/
    protected static final int KEY_SPACE_STATE_SPACE = 0;
    protected static final int KEY_SPACE_STATE_COMPOSED = 1;
    protected static final int KEY_SPACE_STATE_TONE_1 = 2;
    protected static int mKeySpaceState = KEY_SPACE_STATE_SPACE;

    protected int mInquiringKeyNum = 0;
    /**
     * 這個 boolean 值是用來控制 candidate 是否要打開的...
     */
    boolean mShowCandidate = false;
    static char[] mPhrase;

    /**
     * 用來記錄每一個按鍵到底是 Released or Pressed
     */
    char[] mKeyStatus = new char[47];
    protected int[] keyIndex = null;
    protected CharSequence[] mLabel = new CharSequence[MAX_KEY_NUM];

    public void reInit() {
        setStringLengthIsZero(mPhoneticStr);
        setStringLengthIsZero(mStringCandidates);
        mInputMethodService.setCandidatesViewShown(false);

        if (mInputView == null) {

            mInputView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.chineseboardview, null);

            if (Settings.getUIStyle(mInputMethodService) == 0)
                mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);

            mInputView.setOnKeyboardActionListener(this);

        }

        mInputView.invalidateAllKeys();
        for (int i = 0; i < mKeyStatus.length; i++)
            mKeyStatus[i] = '\u0001';

        if (mCandidateView != null) {
            PPLog.debugLog(TAG, "mCandidateView = "+mCandidateView.toString()+" real view = "+mCandidateView.getLayout());
            mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        }
    }

    /**
     * 將 StringBuilder 的長度歸零
     *
     * @param strBuilder the string builder
     */
    public void setStringLengthIsZero(StringBuilder strBuilder) {
        try {
            if ((strBuilder != null) && (strBuilder.length() != 0))
                strBuilder.setLength(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onInitializeInterface() {
        PPLog.debugLog(TAG, "onInitializeInterface");
        mInputView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.chineseboardview, null);

        if (Settings.getUIStyle(mInputMethodService) == 0)
            mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);

        mInputView.setOnKeyboardActionListener(this);
        mCandidateView = new CandidateController();
        mRelationView = new CandidateController();
        PPLog.debugLog("Tester 測試", "ChineseBaseKeyBoard.onInitializeInterface, mRelationView 已經配置.");

        mCandidateView.setService(this);
        mRelationView.setService(this);

        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        if (mCandidateView.getLayout() != null) {
            CandidateView horizontalScrollView = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
            LinearLayout ll = (LinearLayout) horizontalScrollView.findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++) {
                Button btn = (Button) ll.getChildAt(i);
                unbindDrawables(btn);
            }
            ll.removeAllViews();
        }
        if (mRelationView.getLayout() != null) {
            CandidateView horizontalScrollView = (CandidateView) mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
            LinearLayout ll = (LinearLayout) horizontalScrollView.findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++) {
                Button btn = (Button) ll.getChildAt(i);
                unbindDrawables(btn);
            }
            ll.removeAllViews();
        }
        super.onInitializeInterface();
    }

    /**
     * 列出每個 key 在目前鍵盤的 index 是多少
     *
     * @param IndexCode the index code
     */
    protected void initKeyIndex(char[] IndexCode) {

        List<PenKeyboard.Key> keys;
        if (keyIndex == null)
            keyIndex = new int[IndexCode.length];

        keys = mCurrentKeyboard.getKeys();
        for (int i = 0; i < IndexCode.length; i++) {
            for (int index = 0; index < keys.size(); index++) {
                PenKeyboard.Key key = keys.get(index);
                if (IndexCode[i] == (char) key.codes[0]) {
                    keyIndex[i] = index;
                    mLabel[index] = key.label;
                    index = keys.size();
                }
            }
        }

    }

    /**
     * Sets the relation on candidates.
     *
     * @param cs the cs
     * @return true, if successful
     */
    public boolean setRelationOnCandidates(CharSequence cs) {
        boolean bRelation = false;
        PPLog.debugLog(TAG, "setRelationOnCandidates");
        mInputMethodService.setCandidatesView(mRelationView.getLayout());
        RelationModel mRelationModel = RelationModel.getInstance(mInputMethodService);
        char target = cs.charAt(0);
        String[] relationList = mRelationModel.getAssociate(String.valueOf(target));
        if (relationList != null) {
            PPLog.debugLog(TAG, "relations result set");
            mRelationView.setRelationData(relationList);
            bRelation = true;
        }

        return bRelation;
    }

    @Override
    public FreeWriterIme getIME() {
        return mInputMethodService;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {

        boolean enable_voice = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        enableVoice(mCurrentKeyboard, enable_voice);
        mAttribute = attribute;

        super.onStartInputView(attribute, restarting);

        mInputView.closing();
        mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        mInputMethodService.setInputView(mInputView);
        mInputMethodService.setCandidatesViewShown(false);

        setStringLengthIsZero(mPhoneticStr);
        setStringLengthIsZero(mStringCandidates);
        ImeShareProcess.mIsFirstCheck = true;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        PPLog.debugLog(TAG, "onFinishInputView");
        if (mCandidateView != null) {
            CandidateView horizontalScrollView = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
            PPLog.debugLog(TAG, "******** mCandidateView.getLayout() = "+mCandidateView.getLayout()+" horizontalScrollView = "+horizontalScrollView);
            LinearLayout ll = (LinearLayout) horizontalScrollView.findViewById(R.id.linearLayout1);
            PPLog.debugLog(TAG, "******** ll = "+ll);
            for (int i = 0; i < ll.getChildCount(); i++) {
                Button btn = (Button) ll.getChildAt(i);
                unbindDrawables(btn);
            }
            ll.removeAllViews();
        }
        mCandidateView = null;
        PPLog.debugLog("Tester 測試", "onFinishInputView, 正在釋放 mRelationView 的資源");
        if (mRelationView != null) {
            CandidateView horizontalScrollView = (CandidateView) mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
            LinearLayout ll = (LinearLayout) horizontalScrollView.findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++) {
                Button btn = (Button) ll.getChildAt(i);
                unbindDrawables(btn);
            }
            ll.removeAllViews();
        }
        mRelationView = null;
        PPLog.debugLog("Tester 測試", "ChineseBaseKeyBoard.onFinishInputView, 已經將 mRelationView 設置為 null.");
    }

    /**
     * Unbind drawables.
     *
     * @param view the view
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if ((view instanceof ViewGroup)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onFinishInput() {//拼音螢幕會叫 切到新的edittext 會呼叫
        mInputView.closing();
        mInputView = null;

        mCurrentKeyboard = null;
        JNISDK_SKB.SkbDisconnect();
        JNISDK_ASW.PhraseDisconnect();
    }

    @Override
    public void onDestroy() {
        JNISDK_SKB.SkbDisconnect();

        super.onDestroy();
    }


    /**
     * 改變 keySpace Label
     */
    protected void ChangeKeySpaceLabel(int mode) {
        if (mCurrentKeyboard != null) {
            PenKeyboard.Key key_space = mCurrentKeyboard.searchKey(KEYCODE_SPACE);
            if (key_space == null)
                return;

            mKeySpaceState = mode;

            switch (mode) {
                case KEY_SPACE_STATE_COMPOSED:
                    key_space.label = mInputMethodService.getString(R.string.key_composed);
                    break;
                case KEY_SPACE_STATE_TONE_1:
                    key_space.label = mInputMethodService.getString(R.string.key_tone_1);
                    break;
                case KEY_SPACE_STATE_SPACE:
                default:
                    key_space.label = mInputMethodService.getString(R.string.key_space);
                    break;

            }
        }
    }

    @Override
    public void resetComposingText() {
        PPLog.releaseLog(TAG, "resetComposingText");
        reInit();
    }
}
