/*
 * Decides whether the current editor can take composing text and caches the answer in static
 * fields. The IME service must be stored with setService before CheckEnableCompose runs on Ice
 * Cream Sandwich or later, since it reads the service's editor info and input connection. Only
 * email-address fields are probed, by writing a composing space twice and comparing the editor's
 * text lengths; every other field is taken to accept composing text. Setting mIsFirstCheck back to
 * true makes the next call probe again.
 */
package com.zenvetia.ime.freewriter;

import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ppbasicsupport.PPLog;

public class ImeShareProcess {
    private final static String TAG = "ImeShareProcess";

    /**
     * Held statically, so it stays set until setService is called again.
     */
    private static FreeWriterIme mService = null;
    /**
     * Public so other code can set it to true and force a fresh probe.
     */
    public static boolean mIsFirstCheck = true;
    /**
     * Starts as true, so below Ice Cream Sandwich the method returns true unless this was changed.
     */
    private static Boolean mIsCompose = true;

    public static void setService(FreeWriterIme aService) {
        mService = aService;
    }

    /**
     * Checks once whether the current editor accepts composing text; the result is cached afterwards.
     * @return true if composing text can be used
     */
    public static boolean CheckEnableCompose() {
        boolean isCompose = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isCompose = mIsCompose;
        } else {
            if (mIsFirstCheck == true) {
                // Only the email-address variation is probed; every other variation is cached as
                // accepting composing text without touching the editor.
                if ((mService.mEditorInfo.inputType & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                    isCompose = true;
                    mIsFirstCheck = false;
                    mIsCompose = true;
                } else {
                    ExtractedTextRequest editRequest = new ExtractedTextRequest();
                    String strPreview, strNext;
                    InputConnection ic = mService.getCurrentInputConnection();
                    // The batch edit groups the probe edits; a composing space is set twice with a
                    // text read after each, because replaced composing text keeps the length the
                    // same while committed text grows it.
                    ic.beginBatchEdit();
                    ic.setComposingText(" ", 1);
                    ExtractedText editText = ic.getExtractedText(editRequest, 1);
                    ic.setComposingText(" ", 1);
                    // An editor that gives no extracted text can't be probed; it is taken to keep
                    // composing text, as the other variations are.
                    strPreview = editText == null ? "" : editText.text.toString();
                    editText = ic.getExtractedText(editRequest, 1);
                    strNext = editText == null ? "" : editText.text.toString();
                    PPLog.debugLog(TAG, "CheckEnableCompose strNext="
                            + strNext + ",strPreview=" + strPreview);
                    // Example: field holds "ab"; first read gives "ab " (3). If the second space
                    // replaces the composing one the next read is still 3, so composing works; if
                    // the first space was committed the text becomes "ab  " (4), so composing is
                    // off.
                    if (strPreview.length() != strNext.length()) {
                        // Composing was not kept, so both probe spaces are in the text; deleting
                        // two characters before the cursor removes them.
                        ic.deleteSurroundingText(2, 0);
                        isCompose = false;
                    } else {
                        // Clearing the composing span removes the single probe space.
                        ic.setComposingText("", 0);
                        isCompose = true;
                    }
                    ic.endBatchEdit();
                    // The result is cached so later calls skip the probe and the extra edits to
                    // the field.
                    mIsFirstCheck = false;
                    mIsCompose = isCompose;
                }
            } else {
                isCompose = mIsCompose;
            }
        }
        return isCompose;
    }

}
