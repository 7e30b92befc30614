/*
 * Quick Cangjie keyboard that reuses Cangjie's behavior but swaps in its own engine data and
 * switch-key images. onCreate installs a crash handler and copies the Quick Cangjie core files.
 * onInitializeInterface then reconnects the SKB engine to pphkqk.bin and pphkqk_ai.bin in the app
 * data directory, which relies on that copy having run first. onStartInputView runs the parent
 * setup, then sets shift, enables all keys and replaces the switch key's icon and preview.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

/**
 * Quick Cangjie variant: uses its own engine tables and its own switch-key icons.
 */
public class QKCangjie extends Cangjie {
    private static final String TAG = "QKCangjie";

    @Override
    public void onCreate() {
        PPLog.releaseLog(TAG, "Cangjie onCreate");
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));
        Manager.copyCoreFileForQKCangjie(mInputMethodService);

        if (mInputMethodService == null) {
            PPLog.debugLog(TAG, "mInputMethodService==null");
        }
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        // Drops any existing SKB connection before connecting the Quick Cangjie tables, so only
        // one engine connection is active.
        JNISDK_SKB.SkbDisconnect();
        String bin_path = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk.bin";
        String external_bin_path = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk_ai.bin";
        // Paths are passed as byte arrays in the platform default encoding.
        JNISDK_SKB.SkbConnect(bin_path.getBytes(), external_bin_path.getBytes());
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        PPLog.debugLog(TAG, "QKCangjie: onStartInputView");
        super.onStartInputView(attribute, restarting);
        setShift();

        enableAllKeys();
        PenKeyboard.Key keySwitch = mCurrentKeyboard.searchKey(KEYCODE_SWITCH_KEYBOARD);
        keySwitch.icon = mInputMethodService.getResources().getDrawable(R.drawable.hw_setting_eng_qk);
        keySwitch.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.chinese_quick_cangjie_popup);
        // Gives the preview drawable its intrinsic size, so it has bounds to draw in.
        if (keySwitch.iconPreview != null) {
            keySwitch.iconPreview.setBounds(0, 0, keySwitch.iconPreview.getIntrinsicWidth(),
                    keySwitch.iconPreview.getIntrinsicHeight());
        }
    }
}
