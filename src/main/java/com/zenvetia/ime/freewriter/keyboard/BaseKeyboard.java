/*
 * Base class for this input method's keyboards. It takes key events from the pen keyboard view,
 * turns the function key codes into actions on the owning FreeWriterIme service, and fits the
 * shared enter, symbol, voice and space keys to the current editor. The lifecycle hooks follow the
 * InputMethodService callbacks, and most of them use mInputMethodService, so setInputMethodService
 * must run first. onStartInput and onStartInputView store the editor's imeOptions in
 * mLastImeOption, and refreshEnterKeyIcon reads that value to choose the enter key's label or
 * icon. The options menu is a dialog attached to the input view's window token, with a receiver
 * that dismisses it on home press; mBoolReceiverUnregistered makes sure each close path
 * unregisters that receiver only once.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.PenKeyboardView;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for IME keyboard implementation
 */
public abstract class BaseKeyboard implements PenKeyboardView.OnKeyboardActionListener {

    private static final String TAG = "BaseKeyboard";

    /**
     * Function keys without a character use negative codes here. Space and enter use their
     * character values, so isFunctionKey and onKey must list them explicitly to treat them as
     * actions.
     */
    protected static final int KEYCODE_SWITCH_KEYBOARD = -106;
    protected static final int KEYBOARD_SPACE = ' ';
    protected static final int KEYCODE_SYMBOL = -107;
    protected static final int VOICE_INPUT = -401;
    protected static final int KEYCODE_SWITCH_FULLSCREEN = -800;
    protected static final int KEYCODE_ENTER = '\n';

    /**
     * imeOptions of the editor last passed to onStartInput or onStartInputView. The value 0 makes
     * refreshEnterKeyIcon take its default branch.
     */
    private int mLastImeOption = 0;

    /**
     * Static, so every BaseKeyboard instance shares it. Only onStartInput updates it;
     * onStartInputView does not.
     */
    protected static EditorInfo mCurrentEditor = null;
    /**
     * Static and shared like mCurrentEditor; onUpdateSelection overwrites it with newSelEnd on
     * each selection change.
     */
    protected static int mCurrentCursorPos = 0;
    protected FreeWriterIme mInputMethodService;
    /**
     * Dialog built by showOptionsMenu. It is kept so a second dialog is not built while one is
     * showing, and so onFinishInputView and the home receiver can dismiss it.
     */
    protected Dialog mOptionsDialog;

    /**
     * Looks up the enter key by its code '\n' in the subclass's keyboard. Gives null when there is
     * no keyboard or no such key, and relies on searchKey returning SkbKey objects.
     */
    private ZenvetiaSkb.SkbKey getEnterKey() {
        ZenvetiaSkb keyboard = getKeyboard();
        if (keyboard == null) { return null; }
        return (ZenvetiaSkb.SkbKey)keyboard.searchKey(BaseKeyboard.KEYCODE_ENTER);
    }

    /**
     * Same lookup as getEnterKey, but for the symbol key code -107; a null keyboard gives null.
     */
    protected ZenvetiaSkb.SkbKey getSymbolKey() {
        ZenvetiaSkb keyboard = getKeyboard();
        if (keyboard == null) { return null; }
        return (ZenvetiaSkb.SkbKey)keyboard.searchKey(BaseKeyboard.KEYCODE_SYMBOL);
    }

    /**
     * Every visible attribute of the enter key is cleared before setting only those for the
     * action, so a label left from a previous editor cannot show beside a new icon. Without an
     * enter key the method returns after fetching resources.
     */
    protected void refreshEnterKeyIcon() {
        Resources res = mInputMethodService.getResources();
        ZenvetiaSkb.SkbKey enter_key = getEnterKey();
        if (enter_key == null) { return; }
        enter_key.popupCharacters = null;
        enter_key.popupResId = 0;
        enter_key.text = null;
        enter_key.iconPreview = null;
        enter_key.icon = null;
        enter_key.label = null;

        // The mask keeps the action bits plus IME_FLAG_NO_ENTER_ACTION. With the flag set, the
        // value matches no case and the plain enter icon is used. Example: IME_ACTION_SEARCH gives
        // the search icon, but IME_ACTION_DONE | IME_FLAG_NO_ENTER_ACTION falls to default.
        switch (mLastImeOption & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                enter_key.label = res.getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                enter_key.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enter_key.iconPreview = res.getDrawable(R.drawable.hw_search_popup);
                // Preview bounds are set to the drawable's intrinsic size, because a drawable with
                // empty bounds draws nothing.
                enter_key.iconPreview.setBounds(0, 0, enter_key.iconPreview.getIntrinsicWidth(), enter_key.iconPreview.getIntrinsicHeight());
                enter_key.icon = res.getDrawable(R.drawable.hw_search);
                break;
            case EditorInfo.IME_ACTION_SEND:
                enter_key.label = res.getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                enter_key.label = res.getText(R.string.label_done_key);
                break;
            default:
                enter_key.iconPreview = res.getDrawable(R.drawable.handwriting_ico_enter_popup);
                enter_key.iconPreview.setBounds(0, 0, enter_key.iconPreview.getIntrinsicWidth(), enter_key.iconPreview.getIntrinsicHeight());
                enter_key.icon = res.getDrawable(R.drawable.hw_enter);
                break;
        }
    }

    /**
     * Shows or hides the voice key by moving and resizing the space key; if either key is missing
     * from the layout, nothing changes. When disabled, the voice key gets zero height and no
     * icons, and the space key takes over its position and width.
     */
    protected void enableVoice(ZenvetiaSkb aCurKeyboard, boolean aIsEnable) {
        ZenvetiaSkb.SkbKey voiceKey = (ZenvetiaSkb.SkbKey)aCurKeyboard.searchKey(BaseKeyboard.VOICE_INPUT);
        ZenvetiaSkb.SkbKey spaceKey = (ZenvetiaSkb.SkbKey)aCurKeyboard.searchKey(BaseKeyboard.KEYBOARD_SPACE);
        if(voiceKey==null || spaceKey==null) {
            return;
        }

        if(!aIsEnable) {// 這裡要判斷是否出現一直隱藏的問題
            voiceKey.icon = null;
            voiceKey.iconPreview = null;
            voiceKey.height = 0;

            // The x check stops a repeated disable from widening space twice. Example: voice at
            // x=0 with width 100 and space at x=100 with width 300 becomes space at x=0 with width
            // 400; a second call sees equal x and leaves it.
            if(spaceKey.x != voiceKey.x) {
                spaceKey.x = voiceKey.x;
                spaceKey.width += voiceKey.width;
            }
        } else {
            voiceKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.general_voice_keyboard_mic);
            voiceKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.general_voice_subtype_mic);
            voiceKey.iconPreview.setBounds(0, 0, voiceKey.iconPreview.getIntrinsicWidth(), voiceKey.iconPreview.getIntrinsicHeight());
            voiceKey.height = spaceKey.height;
            // Enabling always puts space right after the voice key, at 1.5 times the voice key's
            // width, whatever its width was before. Example: voice x=0, width 100 gives space
            // x=100, width 150.
            spaceKey.x = voiceKey.x + voiceKey.width;
            spaceKey.width = (int)(voiceKey.width * 1.5);
        }
    }
    /**********************************************************************
     *              Override functions
     *********************************************************************/
    /**
     * Call this to start input.
     *
     * @param attribute the attribute of an editor
     * @param restarting true if restarting
     */
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // Stored so that a later refreshEnterKeyIcon reflects this editor's action.
        mLastImeOption = attribute.imeOptions;
        mCurrentEditor = attribute;
    }

    /**
     * Call this to start input.
     *
     * @param attribute the attribute of an editor
     * @param restarting true if restarting
     */
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // Stored before the service check, so the options stay current even when no service is set
        // yet.
        mLastImeOption = attribute.imeOptions;
        // Without a service no resources can be loaded, so all key updates are skipped.
        if (mInputMethodService == null) { return; }
        refreshEnterKeyIcon();
        // From API 16 the symbol key shows an icon; its label is cleared so only the icon is
        // drawn. On older versions the layout's label stays.
        if (Build.VERSION.SDK_INT >= 16) {
            ZenvetiaSkb.SkbKey symbol_key = getSymbolKey();
            if (symbol_key != null) {
                symbol_key.label = null;
                symbol_key.icon = mInputMethodService.getResources().getDrawable(R.drawable.emoji_symbol_numa_normal);
                symbol_key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.symbol_numa_popup);
                symbol_key.icon.setBounds(0, 0, symbol_key.icon.getIntrinsicWidth(), symbol_key.icon.getIntrinsicHeight());
                symbol_key.iconPreview.setBounds(0, 0, symbol_key.iconPreview.getIntrinsicWidth(), symbol_key.iconPreview.getIntrinsicHeight());
            }
        }
    }

    /**
     * Set soft keyboard service
     *
     * @param service soft keyboard service
     */
    public void setInputMethodService(FreeWriterIme service) {
        // Must be called before onStartInputView, onKey, onUpdateSelection and the other methods
        // that dereference this field.
        mInputMethodService = service;
    }

    /**
     * Returns the same service object, typed as a plain InputMethodService.
     */
    public InputMethodService getIME() {
        return mInputMethodService;
    }

    /**
     * Called when service is started
     */
    public void onCreate() {

        // Default Exception on main
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));
    }

    /**
     * Passes the service to ImeShareProcess each time the interface is initialized.
     */
    public void onInitializeInterface() {
        ImeShareProcess.setService(mInputMethodService);
    }

    /**
     * Called when configuration changed
     *
     * @param newConfig the new configuration
     */
    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * Called when soft keyboard UI created
     *
     * @return the view of keyboard input
     */
    public View onCreateInputView() {
        // Returns null by default; subclasses that have a view return it instead.
        return null;
    }

    /**
     * Called when soft keyboard service is destroyed
     */
    public void onDestroy() {}

    /**
     * Called when input has finished
     */
    public void onFinishInput() {}

    /**
     * Called when input view finished
     *
     * @param finishingInput finish
     */
    public void onFinishInputView(boolean finishingInput) {
        // The cleanup runs on a newly started thread, so this method returns before the dialog is
        // dismissed and the switch menu is hidden.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only a dialog that is still showing is dismissed; a null or closed one is left
                // alone.
                if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
                    mOptionsDialog.dismiss();
                }

                // The service is copied to a local so the null check and the call use the same
                // reference.
                FreeWriterIme fwime = mInputMethodService;
                if(fwime!=null) {
                    fwime.hideSwitchKeyboardMenu();
                }
            }

        }).start();
    }

    /**
     * Called before key down
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Returns false, so by default the key event is not consumed here.
        return false;
    }

    /**
     * Called when the selection in the editor changes
     *
     * @param oldSelStart Old selected start
     * @param oldSelEnd Old selected end
     * @param newSelStart New selected start
     * @param newSelEnd New selected end
     * @param candidatesStart Candidates start
     * @param candidatesEnd Candidates end
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // Tracks the selection end as the cursor position shared by all keyboards.
        mCurrentCursorPos = newSelEnd;

        // Finish composing when the cursor leaves the end of the composing region
        if (candidatesEnd != candidatesStart &&
                candidatesStart >= 0 && candidatesEnd > 0 &&
                (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            // Example: composing text spans 5 to 8. A cursor at 8 keeps composing; a cursor at 3
            // or a selection from 6 to 8 commits the text as it stands. A region of -1 or zero
            // length never triggers this.
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    /**
     * True exactly for the listed codes, which include space and enter as well as the negative
     * control codes. Every other code, including ordinary characters, gives false.
     */
    protected boolean isFunctionKey(int primaryCode) {
        boolean returnValue = false;
        switch (primaryCode) {
            case Keyboard.KEYCODE_CANCEL                :
            case Keyboard.KEYCODE_DELETE                :
            case BaseKeyboard.KEYCODE_SYMBOL            :// = -107;
            case BaseKeyboard.KEYCODE_SWITCH_KEYBOARD   :// = -106;
            case BaseKeyboard.VOICE_INPUT               :// = -401
            case KEYCODE_ENTER                          :
            case Const.KEYCODE_SWITCH_SKB               :
            case KEYCODE_SWITCH_FULLSCREEN:
            case KEYBOARD_SPACE                         :
            case -109                                   :
            case Const.KEYCODE_OPTIONS                  :
                returnValue = true;
                break;
        }

        return returnValue;
    }

    /**
     * The subclass's current key model. It may be null, which getEnterKey and getSymbolKey handle.
     */
    protected abstract ZenvetiaSkb getKeyboard();

    /**
     * Hide preview popup and finish key stroke
     */
    public abstract void resetComposingText();

    /**
     * Sends a down event and then an up event, so the editor sees a complete key press. If no
     * input connection is bound, nothing is sent.
     */
    public void keyDownUp(int keyEventCode) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic != null) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
        }
    }

    /**
     * Maps each function key to a service action. Codes not listed do nothing here, so character
     * keys must be handled by subclasses. The connection is fetched up front but used only by the
     * space case.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        switch (primaryCode) {
            // handleClose has no body; requestHideSelf(0) then hides the keyboard window.
            case Keyboard.KEYCODE_CANCEL            : // close keyboard
                handleClose();
                mInputMethodService.requestHideSelf(0);
                break;
            case Keyboard.KEYCODE_DELETE            : // delete
                // Delete goes out as a KEYCODE_DEL key press instead of removing text directly, so
                // the editor applies its own deletion rules.
                keyDownUp(KeyEvent.KEYCODE_DEL);
                break;
            case Const.KEYCODE_SWITCH_SKB           : // switch keyboard menu
                mInputMethodService.showSwitchKeyboardMenu();
                break;
            case KEYCODE_SYMBOL                     :  // = -107;
                mInputMethodService.switchToSymbolKeyboard();
                break;
            case KEYCODE_SWITCH_KEYBOARD            : // = -106;
                mInputMethodService.switchToNextKeyboard();
                break;
            case KEYCODE_ENTER                      : // = '\n';
                // InputMethodService.sendKeyChar treats '\n' by first trying the editor's default
                // action and otherwise sending an enter key press. This matches the action shown
                // on the enter key.
                mInputMethodService.sendKeyChar('\n');
                break;
            case KEYCODE_SWITCH_FULLSCREEN:
                mInputMethodService.switchHandwriteFullscreen();
                break;
            case VOICE_INPUT                        :
            {
                FreeWriterIme controller = mInputMethodService;
                // Before voice input starts, a fullscreen handwriting keyboard gets
                // changeAlertAttribute(false). The options dialog makes the same call when shown,
                // and calls it with true when closed.
                if (controller.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    FullscreenHandwriteKeyboard fhk = (FullscreenHandwriteKeyboard)controller.getCurrentKeyboard();
                    fhk.changeAlertAttribute(false);
                }

                mInputMethodService.startVoiceInput(this);
            }
            break;
            case KEYBOARD_SPACE                     : // ' ';
                // Space is committed as text with the cursor placed after it; no key event is
                // sent.
                if (ic != null) {
                    ic.commitText(" ", 1);
                }
                break;
            case Const.KEYCODE_OPTIONS              :
                // Falls through to default, which only breaks, so nothing else runs.
                showOptionsMenu();
            default                                 :
                break;

        }
    }

    // Stub for swipeRight event from keyboard view
    @Override
    public void swipeRight() {
    }

    // Stub for swipeLeft event from keyboard view
    @Override
    public void swipeLeft() {
    }

    // Stub for swipeDown event from keyboard view
    @Override
    public void swipeDown() {
    }

    // Stub for swipeUp event from keyboard view
    @Override
    public void swipeUp() {
    }

    /**
     * Builds a new dialog only when none is showing, so pressing the options key again while it is
     * open does nothing. The order in which items are added fixes the positions used in onClick: 0
     * opens settings, 1 opens the input method picker.
     */
    private void showOptionsMenu() {
        if (mOptionsDialog == null || !mOptionsDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
            builder.setCancelable(true);
            builder.setIcon(R.drawable.setting_logo);
            builder.setNegativeButton(android.R.string.cancel, null);
            CharSequence itemSettings = mInputMethodService.getString(R.string.option_menu_item_setting_name);
            CharSequence itemInputMethod = mInputMethodService.getString(R.string.option_menu_item_switch_ime_name);
            ArrayList<CharSequence> MenuItemsList = new ArrayList<CharSequence>();
            MenuItemsList.add(itemSettings);
            MenuItemsList.add(itemInputMethod);
            CharSequence[] itemArray = new CharSequence[MenuItemsList.size()];
            for (int i = 0; i < MenuItemsList.size(); i++) {
                itemArray[i] = MenuItemsList.get(i);
            }
            // The cancel, dismiss and click handlers share the same cleanup: unregister the home
            // receiver at most once, then call changeAlertAttribute(true) on a fullscreen
            // handwriting keyboard. Cancel is followed by dismiss, so the flag is what keeps the
            // second pass from unregistering again; exceptions from unregistering are printed and
            // ignored.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (mHomePressReceiver != null && !mBoolReceiverUnregistered) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    FreeWriterIme controller = mInputMethodService;
                    if (controller.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard fhk = (FullscreenHandwriteKeyboard)controller.getCurrentKeyboard();
                        fhk.changeAlertAttribute(true);
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (mHomePressReceiver != null && !mBoolReceiverUnregistered) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    FreeWriterIme controller = mInputMethodService;
                    if (controller.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard fhk = (FullscreenHandwriteKeyboard)controller.getCurrentKeyboard();
                        fhk.changeAlertAttribute(true);
                    }
                }
            });
            builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int position) {
                    if (mHomePressReceiver != null && !mBoolReceiverUnregistered) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    // Dismissing here also runs the dismiss listener, whose unregister step is
                    // skipped because the flag is already set.
                    di.dismiss();
                    FreeWriterIme controller = mInputMethodService;
                    if (controller.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard fhk = (FullscreenHandwriteKeyboard)controller.getCurrentKeyboard();
                        fhk.changeAlertAttribute(true);
                    }
                    switch (position) {
                        case 0 :
                            // The keyboard is hidden before settings are launched, and in case 1
                            // before the system input method picker is opened.
                            mInputMethodService.requestHideSelf(0);
                            launchSettings();
                            break;
                        case 1 :
                            mInputMethodService.requestHideSelf(0);
                            InputMethodManager imManager = (InputMethodManager)mInputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imManager.showInputMethodPicker();
                            break;
                    }
                }
            });
            builder.setTitle(Utility.getAPPName(mInputMethodService));
            mOptionsDialog = builder.create();
            // A dialog built from the service has no activity window, so it borrows the input
            // view's window token and uses the attached-dialog type. With no view or no token, the
            // dialog is created but never shown, and no receiver is registered.
            Window window = mOptionsDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            View windowTokenView= getInputView();
            if (windowTokenView != null) {
                lp.token = windowTokenView.getWindowToken();
            }
            if (lp.token != null) {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(lp);
                // For a focusable window, FLAG_ALT_FOCUSABLE_IM marks it as not needing to
                // interact with the input method, so the dialog does not claim input method focus.
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // Registering and clearing the flag right before show pairs with the guarded
                // unregister on every close path.
                mInputMethodService.registerReceiver(mHomePressReceiver, mHomeFilter);
                mBoolReceiverUnregistered = false;
                // The shown-state call with false is undone by the true calls in the close
                // listeners.
                mOptionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        FreeWriterIme controller = mInputMethodService;
                        if (controller.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                            FullscreenHandwriteKeyboard fhk = (FullscreenHandwriteKeyboard)controller.getCurrentKeyboard();
                            fhk.changeAlertAttribute(false);
                        }
                    }
                });
                // A touch outside cancels the dialog, which goes through the cancel listener and
                // then the dismiss listener.
                mOptionsDialog.setCanceledOnTouchOutside(true);
                mOptionsDialog.show();
            }
        }
    }

    /**
     * View whose window token anchors the options dialog; null means the dialog is not shown.
     */
    public abstract View getInputView();

    /**
     * Starts the settings activity from the context of the input method window's decor view. That
     * context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start it.
     */
    private void launchSettings() {
        Intent intent = new Intent();
        Dialog dlg = mInputMethodService.getWindow();
        View decorView =  dlg.getWindow().getDecorView();
        Context cx = decorView.getContext();
        intent.setClass(cx, PPSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cx.startActivity(intent);
    }


    /**
     * Has no body; the cancel key in onKey calls it right before hiding the keyboard.
     */
    private void handleClose() {
    }
    /********************************************************
     * Interface methods
     *********************************************************/

    /**
     * Not implement this methods. Stub for onPress event from keyboard view
     *
     * @param primaryCode primary code
     */
    @Override
    public void onPress(int primaryCode) {}

    /**
     * Not implement this methods. Stub for onRelease event from keyboard view
     *
     * @param primaryCode
     */
    @Override
    public void onRelease(int primaryCode) {
    }

    /**
     * Text sent by keys that carry text is ignored here and never committed by this class.
     */
    @Override
    public void onText(CharSequence text) {
    }

    /**
     * When the UI style setting is 0, every key's background is replaced with the function button
     * drawable; other styles keep the layout's backgrounds. The setting is read again for each
     * key, and an empty key list changes nothing.
     */
    public void initKeyStyle (ZenvetiaSkb aCurrentKeyboard) {
        List<PenKeyboard.Key> keys = aCurrentKeyboard.getKeys();
        for(int index=0;index<keys.size();index++) {
            PenKeyboard.Key key = keys.get(index);

            // UI style 0 uses the function button background for every key
            if(Settings.getUIStyle(mInputMethodService)==0) {
                key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
            }
        }
    }

    /**
     * Matches ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends for example on a home press. The
     * receiver is registered with it only while the options dialog is set up to show.
     */
    private final IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Becomes true once the receiver has been unregistered since its last registration. It guards
     * against unregistering twice, which Android rejects with an exception for an unknown
     * receiver.
     */
    private boolean mBoolReceiverUnregistered;

    /**
     * Dismisses the options dialog only when the broadcast's reason extra equals "homekey"; a
     * missing or different reason leaves it open. It unregisters itself without checking the flag,
     * then sets the flag so the dismiss listener skips a second unregister.
     */
    private final BroadcastReceiver mHomePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = aIntent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    if ((mOptionsDialog != null) && (mOptionsDialog.isShowing())) {
                        if (mHomePressReceiver != null) {
                            mBoolReceiverUnregistered = true;
                            try {
                                mInputMethodService.unregisterReceiver(mHomePressReceiver);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        mOptionsDialog.dismiss();
                    }
                }
            }
        }
    };
}
