/*
 * Turns the letter keys of a soft keyboard into Cangjie-style lookups against a native engine,
 * then commits the chosen Chinese character. Each letter press is turned into a key index by
 * JNISDK_SKB, stored in the zero-terminated mCangjieIndex array and echoed as a radical in
 * mPhoneticStr. SkbGetResult then fills the candidate buffer and the per-key status array
 * mKeyStatus, which handleKey uses to grey out keys that cannot extend the code. Picking a
 * candidate, or pressing space, commits it, trains the engine and asks RelationModel for follow-on
 * candidates. The engine must be connected in onInitializeInterface before any lookup, and reInit
 * resets the index array, the key states and the space label between words. A long press on the
 * symbol key shows a preview popup, and the choice it holds is acted on when onTouch sees the
 * finger lift.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.annotation.SuppressLint;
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
 * Keyboard mode whose state lives partly here (index array, candidate buffer, long-press choice)
 * and partly in ChineseBaseKeyBoard fields such as mPhoneticStr, mStringCandidates, mKeyStatus,
 * mInquiringKeyNum, keyIndex and mLabel, which every method below reads or resets.
 */
@SuppressLint("UseSparseArrays")
public class Cangjie extends ChineseBaseKeyBoard implements View.OnTouchListener
{

    private static final String TAG = "Cangjie";

    private static final int MAX_CANGJIE_BTN_NUM = 26;

    /**
     * Zero-terminated list of engine key indexes for the code typed so far, passed whole to
     * SkbGetResult and UpdateAIRecord; mInquiringKeyNum is the write position and
     * clearCangjieIndexArr zeroes all eight slots.
     */
    char[] mCangjieIndex = new char[8];
    /**
     * Output buffer that SkbGetResult fills with candidate characters; only the first count
     * returned by the call is copied into mStringCandidates, so stale characters past that count
     * are ignored.
     */
    char[] mCangjieCandidate = new char[2048];
    /**
     * Set in onKey to the number of disabled keys seen before the new letter is added; when it
     * equals CANGJIE_KEY_NUM the letter starts a new code.
     */
    public int keyNumber = 0;
    /**
     * Candidate count from the most recent successful SkbGetResult call; it is not reset when a
     * lookup returns zero.
     */
    public int mCangjieNum = 0;


    /**
     * Choice armed by onLongPress and consumed by onTouch on ACTION_UP; null or empty means no
     * long-press action is pending.
     */
    private String SecondChoice = null;

    /**
     * Mirrors the shift state that setShift last pushed to mInputView; it is not read back,
     * because setShift asks the view for its current state.
     */
    private boolean mShift = false;

    /**
     * How many leading entries of mKeyStatus are checked; a count of disabled keys equal to this
     * value means no key can extend the current code.
     */
    protected static final int CANGJIE_KEY_NUM = 26;


    /**
     * The 25 letters that onKey treats as code input; 'z' is absent, so a 'z' press never reaches
     * addKeyIndexToArray.
     */
    int[] mkeyboardKeyCodes = {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
            'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
            'x', 'c', 'v', 'b', 'n', 'm'};
    /**
     * Keys committed directly as text: 48 to 57 are the ASCII digits, followed by three further
     * code points; pressing one ends any composition first.
     */
    int[] mNumberKeyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65292, 12290, 65311};

    /**
     * The 25 letters a to y handed to initKeyIndex in onInitializeInterface to build keyIndex, the
     * list of keyboard positions that enableAllKeys and handleKey walk.
     */
    private char cangjieIndexCode[] = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
            's', 't', 'u', 'v', 'w', 'x', 'y'};

    /**
     * Letter-to-radical table with all 26 lowercase letters as keys, each value a single
     * character, so mPhoneticStr grows by exactly one character per key added; it is built by an
     * instance initializer in an anonymous HashMap subclass.
     */
    private static HashMap<String, String> mPhoneticMap = new HashMap<String, String>()
    {
        // Needed because the anonymous subclass inherits HashMap's Serializable.
        private static final long serialVersionUID = 1L;

        {
            put("q", "\u624B");
            put("a", "\u65E5");
            put("z", "\u91CD");
            put("w", "\u7530");
            put("s", "\u5C38");
            put("x", "\u96E3");
            put("e", "\u6C34");
            put("d", "\u6728");
            put("c", "\u91D1");
            put("r", "\u53E3");
            put("f", "\u706B");
            put("v", "\u5973");
            put("t", "\u5EFF");
            put("g", "\u571F");
            put("b", "\u6708");
            put("y", "\u535C");
            put("h", "\u7AF9");
            put("n", "\u5F13");
            put("u", "\u5C71");
            put("j", "\u5341");
            put("m", "\u4E00");
            put("i", "\u6208");
            put("k", "\u5927");
            put("o", "\u4EBA");
            put("l", "\u4E2D");
            put("p", "\u5FC3");
        }
    };

    /**
     * Another reference to the same static map, not a copy; addKeyIndexToArray and
     * getResultCandidates read radicals through it.
     */
    HashMap<String, String> radicalMap = mPhoneticMap;


    /**
     * Runs before onInitializeInterface; it installs the crash handler process-wide and copies the
     * engine's data files, which onInitializeInterface later opens from the app data directory.
     */
    @Override
    public void onCreate()
    {
        PPLog.releaseLog(TAG, "Cangjie onCreate");

        // Set before the file copy so that an uncaught failure during the copy also reaches the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));

        Manager.copyCoreFileForCangjie(mInputMethodService);
        if (mInputMethodService == null)
        {
            PPLog.debugLog(TAG, "mInputMethodService==null");
        }
    }

    /**
     * Reconnects the native engine and rebuilds the keyboard, so it must run before
     * onStartInputView attaches mCurrentKeyboard to the view.
     */
    @Override
    public void onInitializeInterface()
    {
        // Disconnect first so that a repeated call replaces any earlier engine session instead of
        // stacking connections.
        JNISDK_SKB.SkbDisconnect();
        // Both paths point into the app's data directory, where onCreate's copy step places the
        // engine files; they are passed to the engine as platform-default byte arrays.
        String cangjieBinPath = mInputMethodService.getApplicationInfo().dataDir + "/pphkcj.bin";
        String aiPathString = mInputMethodService.getApplicationInfo().dataDir + "/pphkcj_ai.bin";
        JNISDK_SKB.SkbConnect(cangjieBinPath.getBytes(), aiPathString.getBytes());

        // The base class runs before mCurrentKeyboard is built, so fields it prepares
        // (mCandidateView, mRelationView) exist when the listeners are attached below.
        super.onInitializeInterface();
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_cangjie_layout);

        // Candidate buttons go to onbtnClickListener (commit plus learning), and relation buttons
        // go to onRelationBtnClickListener (commit of follow-on text).
        mCandidateView.onInitialize(onbtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);

        // Builds keyIndex from the 25 letters; enableAllKeys and handleKey rely on it, so it must
        // come after the keyboard is created.
        initKeyIndex(cangjieIndexCode);

        initKeyStyle(mCurrentKeyboard);
    }

    /**
     * Commits the pending composition when the cursor leaves the end of the composing span, for
     * example a tap elsewhere in the field. With candidatesStart 5 and candidatesEnd 6, a
     * selection of 3..3 commits, while 6..6 leaves the composition alone.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
    {

        // Acts only while a non-empty composing span exists; -1 or equal bounds mean nothing is
        // being composed.
        if (candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0)
        {
            if ((newSelStart != candidatesEnd || newSelEnd != candidatesEnd))
            {
                //do completion
                InputConnection ic = mInputMethodService.getCurrentInputConnection();
                if (ic != null)
                {
                    ic.finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                reInit();
            }
        }
    }

    /**
     * Commits whatever is composing so no text is left half-finished when the editor loses input,
     * then clears local state before the base class runs.
     */
    @Override
    public void onFinishInput()
    {
        PPLog.debugLog(TAG, "onFinishInput");
        if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null)
        {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

    /**
     * Resets composition on rotation or other configuration changes, so no key states or indexes
     * survive into the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        reInit();
    }

    /**
     * Common reset for a finished or abandoned word: clears the index array and counter, turns
     * every letter key back on, and puts the plain label back on the space key. mPhoneticStr and
     * mStringCandidates are left to the base reInit or to callers.
     */
    @Override
    public void reInit()
    {
        clearCangjieIndexArr();
        // The guard covers calls that arrive before onInitializeInterface has built the keyboard.
        if (mCurrentKeyboard != null)
            enableAllKeys();
        ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE);
        super.reInit();
    }

    /**
     * Toggles shift by reading the view's current state rather than mShift, so the two cannot
     * drift apart.
     */
    protected void setShift()
    {
        if (mInputView.isShifted())
        {
            mShift = false;
        }
        else
            mShift = true;

        mInputView.setShifted(mShift);
    }

    /**
     * Swaps the shift key icon between its two drawables and always sets the same preview icon,
     * giving the preview intrinsic bounds so it can be drawn.
     */
    private void setKeyboardShift(boolean bEnable)
    {
        PPLog.debugLog(TAG, "setKeyboardShift");
        PenKeyboard.Key shiftKey = mCurrentKeyboard.searchKey(PenKeyboard.KEYCODE_SHIFT);
        if (bEnable)
            shiftKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_shift);
        else
            shiftKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick);
        shiftKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_popup);
        if (shiftKey.iconPreview != null)
        {
            shiftKey.iconPreview.setBounds(0, 0,
                    shiftKey.iconPreview.getIntrinsicWidth(),
                    shiftKey.iconPreview.getIntrinsicHeight());
        }
    }

    /**
     * Puts the keyboard into its clean enabled state and attaches it to the view each time input
     * starts, and registers this class as touch listener so long-press releases reach onTouch.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting)
    {
        RelationModel.getInstance(mInputMethodService).initASWSDK(950);
        enableAllKeys();
        mInputView.setKeyboard(mCurrentKeyboard);
        mInputView.setOnTouchListener(this);

        // 叫 到 super
        super.onStartInputView(info, restarting);
    }

    /**
     * Central key dispatcher. Delete, shift, symbol and emoji keys have fixed cases; every other
     * code goes through the default branch, which tries number keys, then function keys, then
     * Cangjie letters, in that order.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
        boolean IsSymbol = false;
        switch (primaryCode)
        {
            case Keyboard.KEYCODE_DELETE:
                // handleBackspace returns true only when nothing is being composed, so the base
                // class deletes real text only in that case; otherwise the backspace trims the
                // code.
                if (handleBackspace())
                super.onKey(primaryCode, keyCodes);
                break;

            case PenKeyboard.KEYCODE_SHIFT:
                setShift();
                break;

            // The composition is finished before switching, so pending text is committed rather
            // than lost.
            case KEYCODE_SYMBOL:
                PPLog.debugLog(TAG, "切換到符號數字鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToSymbolKeyboard();
                break;

            case 9786:
            {
                PPLog.debugLog(TAG,"切換到表情符號鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToEmojiKeyboard();
            }
            break;

            default:

                // Number and punctuation keys end the composition, reset state and commit the
                // character itself; IsSymbol then keeps the letter loop below from treating the
                // key as code input.
                for (int i = 0; i < mNumberKeyCodes.length; i++)
                {
                    if (primaryCode == mNumberKeyCodes[i])
                    {
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                        reInit();
                        mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                        IsSymbol = true;
                        break;
                    }
                }

                // Function keys always return here, so they never reach the letter loop.
                if (isFunctionKey(primaryCode))
                {
                    // Space while composing commits the first candidate; space with no radicals
                    // typed falls to the else branch and reaches the base class as a normal key.
                    if (primaryCode == KEYCODE_SPACE && mPhoneticStr.length() > 0)
                    {

                        if (mStringCandidates.length() > 0)
                        {
                            // The first candidate is the engine's top-ranked one, matching what
                            // getResultCandidates shows in the composing text once the code is
                            // complete.
                            String strCandidates = mStringCandidates.substring(0, 1);
                            // When CheckEnableCompose() is false, mPhoneticStr.length() characters
                            // before the cursor are removed and the candidate is committed inside
                            // one batch edit; otherwise the commit alone replaces the composing
                            // span.
                            if (!ImeShareProcess.CheckEnableCompose())
                            {
                                mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                                mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                                mInputMethodService.getCurrentInputConnection().commitText(strCandidates, 1);
                                mInputMethodService.getCurrentInputConnection().endBatchEdit();
                            }
                            else
                                mInputMethodService.getCurrentInputConnection().commitText(strCandidates, 1);

                            // Candidates are cleared before reInit so the relation lookup below
                            // starts from an empty candidate list.
                            setStringLengthIsZero(mStringCandidates);

                            reInit();

                            // Follow-on candidates are looked up from the committed character; the
                            // candidate bar stays visible only when some exist.
                            if (setRelationOnCandidates(strCandidates))
                            {
                                mShowCandidate = true;
                                mInputMethodService.setCandidatesViewShown(true);
                            }
                            else
                            {
                                mShowCandidate = false;
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Other function keys (for example enter) commit the composition first and
                        // are then handled by the base class.
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                        super.onKey(primaryCode, keyCodes);
                    }
                    // Also reached by space when radicals exist but the engine gave no candidates;
                    // the state is reset and nothing is committed.
                    reInit();
                    return;
                }

                if (!IsSymbol)
                {
                    for (int i = 0; i < mkeyboardKeyCodes.length; i++)
                    {
                        if (primaryCode == mkeyboardKeyCodes[i])
                        {

                            // Counted before the new letter is added; all 26 statuses being zero
                            // means the previous code can no longer be extended, so the new letter
                            // starts a fresh code instead of appending.
                            keyNumber = countDisableKeyNum(mKeyStatus, CANGJIE_KEY_NUM);
                            PPLog.debugLog(TAG, "keyNumber=" + keyNumber);
                            // Example: after a full code every status is 0, so keyNumber is 26;
                            // the index array and radicals are cleared and the letter becomes the
                            // first key of a new code.
                            if (keyNumber == CANGJIE_KEY_NUM)
                            {
                                clearCangjieIndexArr();
                                setStringLengthIsZero(mPhoneticStr);
                                addKeyIndexToArray(primaryCode);
                            }
                            else
                            {
                                addKeyIndexToArray(primaryCode);
                            }

                            mShowCandidate = true;
                            // The lookup uses the updated index array and also refreshes key
                            // states and composing text before the candidate bar is rebuilt.
                            getResultCandidates(primaryCode);
                            // The candidate layout is installed as the IME's candidates view and
                            // then filled with the current candidate string.
                            if (mCandidateView != null)
                                mInputMethodService.setCandidatesView(mCandidateView.getLayout());
                            if (mCandidateView != null)
                                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                            mInputMethodService.setCandidatesViewShown(true);
                            break;
                        }
                    }
                    break;
                }


        }
    }

    /**
     * Queries the engine with the current index array and updates candidates, key states and
     * composing text. The primaryCode argument chooses which radical to show; DELETE means the
     * call comes from handleBackspace and the composing text is left as it is.
     */
    public void getResultCandidates(int primaryCode)
    {
        PPLog.debugLog(TAG, "getResultCandidates() cangjie");
        PPLog.debugLog(TAG, "mPhoneticStr.length=== " + mPhoneticStr.length());
        // Only hides the bar; the lookup below still runs with whatever index array remains.
        if (mPhoneticStr.length() == 0)
        {
            mInputMethodService.setCandidatesViewShown(false);
        }

        int cangjieNumber = 0;
        StringBuilder strCandidates = new StringBuilder();
        try
        {
            // Lookups run only for codes of at most 8 radicals, matching the 8 slots of
            // mCangjieIndex; longer input clears the index array without querying.
            if (mPhoneticStr != null && 8 >= mPhoneticStr.length())
            {
                PPLog.debugLog(TAG, "beforre :mCangjieIndex==  " + mCangjieIndex.length);
                if (mInputView.isShifted())
                {
                    // The same engine call is made whether or not the view is shifted; it writes
                    // candidates into mCangjieCandidate and per-key availability into mKeyStatus,
                    // and returns the candidate count.
                    cangjieNumber = JNISDK_SKB.SkbGetResult(mCangjieIndex, mCangjieCandidate, mKeyStatus);
                }
                else
                {
                    cangjieNumber = JNISDK_SKB.SkbGetResult(mCangjieIndex, mCangjieCandidate, mKeyStatus);
                }
                PPLog.debugLog(TAG, "cangjieNumber==  " + cangjieNumber);
                // A positive count means the typed code matches at least one character; zero or
                // less resets the index array and key states.
                if (cangjieNumber > 0)
                {
                    mCangjieNum = cangjieNumber;
                    // The whole 2048-character buffer is appended, then only the first
                    // cangjieNumber characters are kept; with a count of 3, mStringCandidates
                    // becomes the first three buffer characters.
                    strCandidates.append(mCangjieCandidate);
                    setStringLengthIsZero(mStringCandidates);
                    mStringCandidates.append(strCandidates.substring(0, cangjieNumber));
                    // Greys or enables each letter key from the fresh mKeyStatus before the count
                    // below is taken.
                    handleKey(mKeyStatus, CANGJIE_KEY_NUM);
                    int keyNumber = countDisableKeyNum(mKeyStatus,
                            CANGJIE_KEY_NUM);
                    ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED);
                    mInputView.invalidateAllKeys();
                    PPLog.debugLog(TAG, "keyNumber==  " + keyNumber);
                    // When no key can extend the code, the code is complete, so the top candidate
                    // is shown as composing text instead of the radicals.
                    if (keyNumber == CANGJIE_KEY_NUM)
                    {
                        mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
                    }
                    else
                    {
                        // When CheckEnableCompose() is false, only the radical of the last pressed
                        // key is set as composing text; in compose mode the full radical string is
                        // shown.
                        if (!ImeShareProcess.CheckEnableCompose())
                        {
                            String StrWord = radicalMap.get(String.valueOf((char) primaryCode));
                            // -599 marks a call from backspace handling
                            if (primaryCode != DELETE)
                                mInputMethodService.getCurrentInputConnection().setComposingText(StrWord, 1);
                        }
                        else
                            mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
                    }
                }
                else
                {
                    // No match: the index array is cleared, the composing text is emptied and all
                    // keys are re-enabled. mPhoneticStr is not cleared here.
                    clearCangjieIndexArr();
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                    enableAllKeys();
                }
            }
            else
            {
                clearCangjieIndexArr();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last radical of the code and re-queries, or resets everything once the code is
     * gone. It returns true only when there was nothing to trim, which tells onKey to let the base
     * class delete editor text.
     */
    public boolean handleBackspace()
    {
        PPLog.debugLog(TAG, "mPhoneticStr.length==  " + mPhoneticStr.length());
        boolean handled = false;
        int lengthPhonetic = mPhoneticStr.length();
        // With no radicals typed, the candidate bar is hidden and the candidates are cleared
        // before the delete is passed on.
        if (mPhoneticStr == null || mPhoneticStr.length() == 0)
        {
            mInputMethodService.setCandidatesViewShown(false);
            setStringLengthIsZero(mStringCandidates);
            handled = true;
        }
        else
        {
            // Two or more radicals: trim one and look up again, unless the code is already
            // complete.
            if (lengthPhonetic > 1)
            {
                PPLog.debugLog(TAG, "lengthPhonetic > 1");
                int keyNumber = countDisableKeyNum(mKeyStatus, CANGJIE_KEY_NUM);
                PPLog.debugLog(TAG, "keyNumber = " + keyNumber);
                // A complete code (all keys disabled) is dropped as a whole rather than trimmed
                // one radical at a time.
                if (keyNumber == CANGJIE_KEY_NUM)
                {
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                    reInit();
                }
                else
                {
                    // Example: after typing 'a' then 'b', mInquiringKeyNum is 2 and the slots hold
                    // [index a, index b, 0]; this branch drops the second radical, sets the
                    // counter to 1 and zeroes slot 1, leaving a one-key code to look up.
                    mPhoneticStr.delete(lengthPhonetic - 1, lengthPhonetic);
                    if (mInquiringKeyNum > 0)
                    {
                        mInquiringKeyNum = mInquiringKeyNum - 1;
                        mCangjieIndex[mInquiringKeyNum] = 0;
                    }
                    setStringLengthIsZero(mStringCandidates);
                    mShowCandidate = true;

                    // In non-compose mode the radical was entered as text, so one character before
                    // the cursor is deleted to match the trimmed mPhoneticStr.
                    if (!ImeShareProcess.CheckEnableCompose())
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                    // DELETE is passed so getResultCandidates does not write a radical back as
                    // composing text after the trim.
                    getResultCandidates(DELETE);
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                }
            }
            else if (lengthPhonetic == 1)
            {
                PPLog.debugLog(TAG, "lengthPhonetic = 1");
                // Here the slot at the counter is zeroed before the decrement, the reverse of the
                // branch above; reInit below clears the whole array in any case.
                if (mInquiringKeyNum > 0)
                {
                    mCangjieIndex[mInquiringKeyNum] = 0;
                    mInquiringKeyNum = mInquiringKeyNum - 1;
                }
                setStringLengthIsZero(mStringCandidates);

                // Last radical removed: the editor copy is deleted in non-compose mode, the
                // composing text is emptied and all state is reset.
                if (!ImeShareProcess.CheckEnableCompose())
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                reInit();
            }
            else
            {
                // Reached only for a negative length, which a StringBuilder cannot have; it simply
                // clears the radicals and hides the bar.
                setStringLengthIsZero(mPhoneticStr);
                mInputMethodService.setCandidatesViewShown(false);
            }
        }
        return handled;
    }

    /**
     * Appends one key to the code. Example: with mInquiringKeyNum 0, pressing 'a' stores its
     * engine index in slot 0, writes the terminator into slot 1, moves the counter to 1 and
     * appends the radical for 'a' to mPhoneticStr.
     */
    private void addKeyIndexToArray(int primaryCode)
    {
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:primaryCode==  " + primaryCode);
        char keyIndex = getKeyindex(primaryCode);
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:keyIndex==  " + Integer.toString((int) keyIndex));

        // The terminator written right after each key keeps the array zero-terminated for
        // SkbGetResult; with the 8-slot array this leaves room for at most 7 keys.
        mCangjieIndex[mInquiringKeyNum++] = keyIndex;
        mCangjieIndex[mInquiringKeyNum] = 0;

        // The radical comes from radicalMap; a code missing from the map would append the text
        // "null".
        mPhoneticStr.append(radicalMap.get(String.valueOf((char) primaryCode)));
    }

    /**
     * Asks the engine for the index of a key character. Lowercase letters 97 to 122 are first
     * shifted down by 32 to uppercase, so 'q' (113) is queried as 'Q' (81); other codes are passed
     * unchanged, and a space is returned if the engine call throws.
     */
    public char getKeyindex(int primaryCode)
    {
        char keyindex = ' ';
        try
        {
            if (primaryCode >= 97 && primaryCode <= 122)
            {

                PPLog.debugLog(TAG, "char primaryCode== " + (char) (primaryCode - 32));
                keyindex = (char) JNISDK_SKB.SkbGetKeyIndex(((char) (primaryCode - 32)));


            }
            else
            {
                keyindex = (char) JNISDK_SKB.SkbGetKeyIndex(((char) primaryCode));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return keyindex;
    }

    /**
     * Counts entries equal to 0 among the first CANGJIE_KEY_NUM of arrKeyStatus, always 26
     * regardless of the second argument; a result of 26 means every key is disabled. The array
     * must hold at least 26 entries.
     */
    public int countDisableKeyNum(char arrKeyStatus[], int keyNumber)
    {
        int num = 0;
        for (int j = 0; j < CANGJIE_KEY_NUM; j++)
        {
            if (arrKeyStatus[j] == 0)
                num++;
        }
        return num;
    }

    /**
     * Empties the builder in place so other holders of the same StringBuilder see the change; a
     * null builder is ignored.
     */
    @Override
    public void setStringLengthIsZero(StringBuilder strBuilder)
    {
        if (strBuilder != null)
            strBuilder.setLength(0);
    }

    /**
     * Restores every key listed in keyIndex to its normal label and enabled state. Exceptions,
     * such as a key that is not an SkbKey or an index out of range, are caught and printed.
     */
    public void enableAllKeys()
    {
        try
        {
            List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();

            for (int i = 0; i < keyIndex.length; i++)
            {
                int index = keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keyList.get(index);
                key.mbEnable = true;
                // The 'x' key (code 120) is the exception: it keeps a greyed icon and stays
                // disabled even when all other keys are enabled.
                if (key.codes[0] == 120)
                {
                    key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_x_g);
                    key.mbEnable = false;
                } else if (key.codes[0] == PenKeyboard.KEYCODE_SHIFT)
                {
                    key.label = null;
                    key.mbEnable = false;
                }
                else
                {
                    // Any greyed icon left over from handleKey is removed so the text label from
                    // mLabel shows again.
                    if (key.icon != null)
                        key.icon = null;
                    key.label = mLabel[index];
                }

            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Applies engine key statuses to the keyboard: arrKeyStatus is indexed by position in
     * keyIndex, while mLabel is indexed by the key's position in the keyboard's key list.
     */
    public void handleKey(char arrKeyStatus[], int keyNumber)
    {
        try
        {
            List<PenKeyboard.Key> keyList = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++)
            {
                int index = keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keyList.get(index);

                // A status of 0 disables the key and swaps in its grey icon; any other value
                // enables it and restores its label and text face.
                if (arrKeyStatus[i] == 0)
                {
                    key.label = null;
                    key.mbEnable = false;
                    SwitchCangjieKeyIcon(key, false);
                }
                else
                {
                    key.mbEnable = true;
                    key.label = mLabel[index];
                    SwitchCangjieKeyIcon(key, true);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Per-key look for the enabled and disabled states, keyed on the first key code. Enabling
     * clears the icon and sets the character label; disabling saves the current icon in
     * mIconDrawed and shows the key's greyed drawable.
     */
    private void SwitchCangjieKeyIcon(ZenvetiaSkb.SkbKey key, boolean bEnable)
    {
        Context mContext = mInputMethodService;

        // Only ',' (44), '.' (46) and 'a' to 'y' (97 to 121) have cases; any other key, including
        // 'z', is left unchanged by this method, although handleKey still sets its label and
        // enabled flag.
        switch (key.codes[0])
        {
            case 44://,
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "，";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_comm_g);
                    key.mbEnable = false;
                }
                break;
            case 46://.
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "。";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_domm_g);
                    key.mbEnable = false;
                }
                break;
            case 97://a
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "日";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_a_g);
                    key.mbEnable = false;
                }
                break;
            case 98://b
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "月";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_b_g);
                    key.mbEnable = false;
                }
                break;
            case 99://c
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "金";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_c_g);
                    key.mbEnable = false;
                }
                break;
            case 100://d
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "木";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_d_g);
                    key.mbEnable = false;
                }
                break;
            case 101://e
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "水";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_e_g);
                    key.mbEnable = false;
                }
                break;
            case 102://f
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "火";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_f_g);
                    key.mbEnable = false;
                }
                break;
            case 103://g
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "土";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_g_g);
                    key.mbEnable = false;
                }
                break;
            case 104://h
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "竹";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_h_g);
                    key.mbEnable = false;
                }
                break;
            case 105://i
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "戈";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_i_g);
                    key.mbEnable = false;
                }
                break;
            case 106://j
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "十";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_j_g);
                    key.mbEnable = false;
                }
                break;
            case 107://k
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "大";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_k_g);
                    key.mbEnable = false;
                }
                break;
            case 108://l
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "中";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_l_g);
                    key.mbEnable = false;
                }
                break;
            case 109://m
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "一";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_m_g);
                    key.mbEnable = false;
                }
                break;
            case 110://n
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "弓";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_n_g);
                    key.mbEnable = false;
                }
                break;
            case 111://o
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "人";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_o_g);
                    key.mbEnable = false;
                }
                break;
            case 112://p
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "心";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_p_g);
                    key.mbEnable = false;
                }
                break;
            case 113://q
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "手";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_q_g);
                    key.mbEnable = false;
                }
                break;
            case 114://r
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "口";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_r_g);
                    key.mbEnable = false;
                }
                break;
            case 115://s
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "尸";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_s_g);
                    key.mbEnable = false;
                }
                break;
            case 116://t
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "廿";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_t_g);
                    key.mbEnable = false;
                }
                break;
            case 117://u
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "山";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_u_g);
                    key.mbEnable = false;
                }
                break;
            case 118://v
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "女";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_v_g);
                    key.mbEnable = false;
                }
                break;
            case 119://w
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "田";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_w_g);
                    key.mbEnable = false;
                }
                break;
            case 120://x
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "難";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_x_g);
                    key.mbEnable = false;
                }
                break;
            case 121://y
                if (bEnable)
                {
                    key.icon = null;
                    key.label = "卜";
                    key.mbEnable = true;
                }
                else
                {
                    key.mIconDrawed = key.icon;
                    key.icon = mContext.getResources().getDrawable(R.drawable.cangjie_y_g);
                    key.mbEnable = false;
                }
                break;
        }
    }

    /**
     * Clears the index array and counter only; mPhoneticStr is left alone, which callers handle
     * themselves or leave to reInit.
     */
    public void clearCangjieIndexArr()
    {
        if (mCangjieIndex.length > 0)
        {
            for (int i = 0; i < 8; i++)
            {
                mCangjieIndex[i] = 0;
            }
        }
        mInquiringKeyNum = 0;
    }

    /**
     * The counterpart that clears the radical text and the counter but leaves the index array as
     * it is.
     */
    public void clearString()
    {
        if (mPhoneticStr != null)
            mPhoneticStr.setLength(0);
        mInquiringKeyNum = 0;
    }

    @Override
    public View getInputView()
    {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard()
    {
        return mCurrentKeyboard;
    }

    /**
     * Commits a tapped candidate, records non-first choices with the engine, then offers follow-on
     * candidates for what was committed.
     */
    View.OnClickListener onbtnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            PPLog.debugLog(TAG, "onbtnClickListener : onClick");
            CharSequence cs;
            Button btn = (Button) v;
            cs = btn.getText();
            if (cs != null && cs.length() > 0)
            {
                LinearLayout childLinearLayout = (LinearLayout) ((CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
                // Only a candidate other than the first button in the scroll row is recorded, so
                // taking the default choice adds no learning record.
                if (btn != childLinearLayout.getChildAt(0))
                {
                    PPLog.debugLog(TAG, "not first candidate button");
                    // Sent before reInit, because reInit zeroes mCangjieIndex and the record needs
                    // the code that produced this candidate.
                    JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mCangjieIndex);
                }
                // When CheckEnableCompose() is false, the radicals are deleted and the candidate
                // committed in one batch; in compose mode the candidate replaces the composing
                // span and is finished at once.
                if (!ImeShareProcess.CheckEnableCompose())
                {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                }
                else
                {
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }

                // Candidates are cleared and state reset before the relation lookup fills the bar
                // again.
                setStringLengthIsZero(mStringCandidates);
                reInit();

                // The committed text seeds the follow-on lookup; when it finds nothing, the bar is
                // marked hidden through mShowCandidate.
                if (setRelationOnCandidates(cs))
                {
                    mShowCandidate = true;
                    mInputMethodService.setCandidatesViewShown(true);
                }
                else
                {
                    mShowCandidate = false;
                }
            }
        }
    };


    /**
     * Handles a tap on a follow-on candidate: the association is recorded, the button text minus
     * its first character is committed, and the last committed character seeds the next follow-on
     * lookup.
     */
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
            CharSequence cs;
            Button btn = (Button) v;
            cs = btn.getText();
            PPLog.debugLog(TAG, "cs=" + cs);
            if (cs != null && cs.length() > 0)
            {

                RelationModel model = RelationModel.getInstance(mInputMethodService);
                // The full button text, including the first character, is what is recorded with
                // RelationModel.
                model.updateAssociate(btn.getText().toString());
                // Only the text after the first character is committed; for a button "ABC" the
                // editor receives "BC".
                cs = cs.subSequence(1, cs.length());

                if (!ImeShareProcess.CheckEnableCompose())
                {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                }
                else
                {
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }

                setStringLengthIsZero(mStringCandidates);
                // An empty remainder (a one-character button) ends the chain and resets state.
                if (cs.length() > 0)
                {
                    // The next lookup is seeded with just the last committed character, so "BC"
                    // continues from "C"; if no relation exists, state is reset.
                    cs = cs.subSequence(cs.length() - 1, cs.length());
                    if (setRelationOnCandidates(cs))
                    {
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                    }
                    else
                    {
                        mShowCandidate = false;
                        reInit();
                    }
                }
                else
                {
                    mShowCandidate = false;
                    reInit();
                }

            }
        }
    };

    /**
     * Completes a long-press selection on finger lift. It returns true only when a pending choice
     * was acted on; otherwise false, so the keyboard view handles the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        PPLog.debugLog(TAG, "Cangjie, onTouch");

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            PPLog.debugLog(TAG, "Cangjie, onTouch, ACTION_UP, SecondChoice = " + SecondChoice);
            PPLog.debugLog(TAG, "******** " + "手指已經離開" + " : " + SecondChoice);


            // Requires both a live popup and a non-empty choice, so ordinary key releases pass
            // through untouched.
            if (mPreviewPopup != null && SecondChoice != null && !SecondChoice.isEmpty())
            {
                PPLog.debugLog(TAG, "******** " + "文字釋放" + " : " + SecondChoice);
                PPLog.debugLog(TAG, "******** " + "SecondChoice.codePointAt(0)" + " = " + SecondChoice.codePointAt(0));

                // The symbol label string maps to KEYCODE_SYMBOL; any other choice is fed to onKey
                // as its first code point, which sends the emoji choice to the emoji case.
                if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice))
                {
                    onKey(KEYCODE_SYMBOL, null);
                }
                else
                {
                    onKey(SecondChoice.codePointAt(0), null);
                }

                // The popup is dismissed and the choice cleared so the next release does not fire
                // the same action again.
                if (mPreviewPopup.isShowing())
                {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                return true;
            }
        }
        return false;
    }

    /**
     * Text view used by the most recent text preview; it is rebuilt on every long press.
     */
    private TextView mPreviewText = null;
    /**
     * Text size read back from the preview after setup, in pixels.
     */
    private int mPreviewTextSizeLarge = 0;

    /**
     * Preview shown by onLongPress; onTouch checks it for null to decide whether a long-press
     * choice is pending.
     */
    private PopupWindow mPreviewPopup = null;

    private boolean isLandscape()
    {
        PPLog.releaseLog(TAG, "isLandscape");

        Configuration mConfig = mInputMethodService.getResources().getConfiguration();
        return (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Preview height is twice the key height, except on screens below medium density in portrait,
     * where it is 1.5 times; a 100-pixel key gives 200, or 150 in that case.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key penKey)
    {
        int mDensityDpi = 0;
        int mPreviewHeight;

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        mDensityDpi = metric.densityDpi;

        if (mDensityDpi >= DisplayMetrics.DENSITY_HIGH)
        {
            if (isLandscape())
                mPreviewHeight = penKey.height * 2;
            else
                mPreviewHeight = penKey.height * 2;
        }
        else if (mDensityDpi < DisplayMetrics.DENSITY_HIGH && mDensityDpi >= DisplayMetrics.DENSITY_MEDIUM)
        {
            if (isLandscape())
                mPreviewHeight = penKey.height * 2;
            else
                mPreviewHeight = penKey.height * 2;
        }
        else
        {
            if (isLandscape())
                mPreviewHeight = penKey.height * 2;
            else
                mPreviewHeight = (int) (penKey.height * 1.5);
        }
        return mPreviewHeight;
    }

    /**
     * Arms a long-press choice for the symbol key and shows a preview popup above it. The popup is
     * not touchable, so the finger's release still reaches onTouch, which performs the action.
     */
    @SuppressLint("InflateParams")
    public void onLongPress(int primaryCode)
    {
        PPLog.releaseLog(TAG, "onLongPress");

        String tmp = "";
        // Only KEYCODE_SYMBOL sets a choice; for any other code tmp stays empty and the method
        // ends with no popup and no pending choice.
        switch (primaryCode)
        {
            case KEYCODE_SYMBOL:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    //  長按Emoji圖示, 轉換到Emoji鍵盤.
                    tmp = SecondChoice = "☺";
                }
                else
                {
                    tmp = SecondChoice = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
                }


                PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);
                break;

        }

        // Any popup from an earlier long press is closed before a new one is built.
        if (mPreviewPopup != null && mPreviewPopup.isShowing())
        {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        // A view is needed to anchor and position the popup; without a choice or a view the
        // pending state is cleared in the else branch.
        if (!tmp.isEmpty() && mInputView != null)
        {
            ImageView mPreviewImage = null;
            int mPreviewOffset = 0;
            int mPopupPreviewX = 0;
            int mPopupPreviewY = 0;
            int mPaddingLeft = 0;

            ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);
            // The popup is anchored to the input view so it can be shown over the keyboard window.
            mPreviewPopup = new PopupWindow(mInputView);

            LayoutInflater inflate = (LayoutInflater) mInputView.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The popup never takes the input method, so showing it does not disturb the current
            // input session.
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                mPreviewPopup.setAttachedInDecor(false);
            }

            View pView = null;
            // Any choice other than the emoji shows as text; the emoji shows as an image.
            if (!"☺".equalsIgnoreCase(tmp))
            {
                mPreviewText = (TextView) inflate
                        .inflate(R.layout.keyboard_key_preview, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewText.setLayoutParams(params);
                mPreviewText.setTextColor(Color.BLACK);
                mPreviewText.setCompoundDrawables(null, null, null, null);
                // A "/" choice is displayed as a substitute glyph rather than the slash itself.
                if (tmp.equalsIgnoreCase("/"))
                    mPreviewText.setText("ㄥ");
                else
                    mPreviewText.setText(tmp);

                int indexOfAttrTextSize = 0;
                // The text size is read from the theme attribute keyPopupTextSize on the input
                // service's theme.
                int[] textSizeAttr = new int[]{R.attr.keyPopupTextSize};
                TypedArray attrs = mInputMethodService.obtainStyledAttributes(textSizeAttr);
                attrs.getIndex(indexOfAttrTextSize);
                // Falls back to 30 when the theme gives no keyPopupTextSize. The same value in
                // pixels is the text size and the exact measure size.
                int expected_size = attrs.getDimensionPixelSize(indexOfAttrTextSize, 30);
                attrs.recycle();

                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                }

                PPLog.debugLog(TAG, "******** " + "expected_size" + " = " + expected_size);

                // The text view is measured at exactly expected_size in both directions before it
                // is used as popup content.
                mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));
                mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
                PPLog.debugLog(TAG, "******** " + "文字大小為" + " : " + mPreviewTextSizeLarge);

                mPreviewPopup.setContentView(mPreviewText);
                pView = mPreviewText;
            }
            else
            {
                mPreviewImage = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewImage.setLayoutParams(params);

                Drawable image_popup = null;

                if ("☺".equalsIgnoreCase(tmp))
                {
                    image_popup = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                }

                if (image_popup != null)
                {
                    image_popup.setBounds(0, 0, image_popup.getIntrinsicWidth(), image_popup.getIntrinsicHeight());
                }
                mPreviewImage.setImageDrawable(image_popup);
                mPreviewPopup.setContentView(mPreviewImage);
                pView = mPreviewImage;
            }

            mPreviewOffset = mInputView.mPreviewOffset;
            int popupWidth;
            // 獲取高準備使用
            int popupHeight = getPreviewheightDevcesDensityDpi(key);
            // The width is the key width plus the preview's horizontal padding, never below 1
            // pixel; the height comes from the density rule above.
            popupWidth = Math.max(1, key.width + pView.getPaddingLeft() + pView.getPaddingRight());
            // The popup starts at the key's left edge, moved left by the preview padding;
            // mPaddingLeft is 0 here.
            mPopupPreviewX = key.x - pView.getPaddingLeft() + mPaddingLeft;
            // Placed one popup height above the key, then shifted by the view's preview offset and
            // its offset within the window.
            mPopupPreviewY = key.y - popupHeight + mPreviewOffset;
            mPopupPreviewX += mInputView.mOffsetInWindow[0];
            mPopupPreviewY += mInputView.mOffsetInWindow[1];

            int[] mWindowLocation = new int[2];
            mInputView.getLocationOnScreen(mWindowLocation);
            int mWindowY = mWindowLocation[1];

            // Popup would go above the screen: move it sideways and below the key row
            if (mPopupPreviewY + mWindowY < 0)
            {
                // Keys whose right edge is in the left half of the view move the popup right by
                // 2.5 key widths, and others move it left; with an 80-pixel key that is 200
                // pixels.
                if (key.x + key.width <= mInputView.getWidth() / 2)
                {
                    mPopupPreviewX += (int) (key.width * 2.5);
                }
                else
                {
                    mPopupPreviewX -= (int) (key.width * 2.5);
                }
                // Adding the height back puts the popup's top at the key row instead of above it.
                mPopupPreviewY += popupHeight;
            }

            // Non-touchable, so the finger's release goes to the keyboard view and onTouch.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, mPopupPreviewX, mPopupPreviewY);

            // Set last, after the popup is shown, so onTouch only acts on a choice that has a
            // visible popup.
            SecondChoice = tmp;
        }
        else
        {
            // With no choice, the popup reference is dropped and the choice emptied, so onTouch
            // ignores the next release.
            mPreviewPopup = null;
            SecondChoice = "";
        }
    }
}
