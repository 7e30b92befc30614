/*
 * Shows a phone-number keypad from the phone_mode2 layout and commits each non-function key as one
 * character, with the pause and wait keys turned into ',' and ';'. onStartInputView builds a new
 * view and keyboard every time input starts, makes this object the view's key listener and gives
 * the view to the service. onFinishInputView drops both references, so getInputView and
 * getKeyboard return null until the next start.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;

public class PhoneKeyboard extends BaseKeyboard {
	ZenvetiaSkb mPhoneSkb;
	ZenvetiaSkbView mInputView;
	
	private static final int KEYCODE_PHONE_P = 80;
	private static final int KEYCODE_PHONE_W = 87;
	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		mInputView = (ZenvetiaSkbView) mInputMethodService
				.getLayoutInflater().inflate(R.layout.keyboard_view, null);

		mPhoneSkb = new ZenvetiaSkb(mInputMethodService, R.xml.phone_mode2);
		
		// Only UI style 0 replaces the view's background with the function-button highlight
		// drawable; other styles keep the view's default.
		if (Settings.getUIStyle(mInputMethodService) == 0) 
			mInputView.mBackground = mInputMethodService.getResources().getDrawable(
					R.drawable.funbtn_select_img);
			
		initKeyStyle(mPhoneSkb);
		
		mInputView.setKeyboard(mPhoneSkb);
		mInputView.setOnKeyboardActionListener(this);
		mInputMethodService.setInputView(mInputView);

		super.onStartInputView(attribute, restarting);
	}
	
	@Override
	public void resetComposingText() {

	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

		if (!isFunctionKey(primaryCode)) {
			// The pause (P) and wait (W) keys are committed as ',' and ';'
			if (primaryCode == KEYCODE_PHONE_P) {
				mInputMethodService.getCurrentInputConnection().commitText(String.valueOf(','), 1);
			} else if (primaryCode == KEYCODE_PHONE_W) {
				mInputMethodService.getCurrentInputConnection().commitText(String.valueOf(';'), 1);
			} else {
				// Any other non-function code is cast to a char and committed alone, with the
				// cursor placed after it (newCursorPosition 1).
				mInputMethodService.getCurrentInputConnection().commitText(
						String.valueOf((char) primaryCode), 1);
			}
		}
		
		// The base class sees every key, function keys included, and those are handled only there.
		super.onKey(primaryCode, keyCodes);
	}
	
	@Override
	public View getInputView() {
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mPhoneSkb;
	}
	
	@Override
	public void onFinishInputView(boolean finishingInput) {
		mInputView = null;
		mPhoneSkb = null;
		super.onFinishInputView(finishingInput);
	}
}
