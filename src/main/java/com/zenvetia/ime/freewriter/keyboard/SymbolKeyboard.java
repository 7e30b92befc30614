/*
 * Shows two pages of symbol keys and commits the tapped symbol, while paired brackets are inserted
 * as a pair with the cursor stepped back between them. onStartInputView builds a new view and both
 * pages, then shows page one through setKeyboardTo, which also finds that page's Enter key and
 * refreshes its icon. Codes -300 and -301 switch to page one or two and rebuild that page if it
 * was cleared, the main-mode code returns to the main keyboard, and onFinishInputView drops every
 * view and page reference.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

public class SymbolKeyboard extends BaseKeyboard {
	private static final String TAG = "SymbolKeyboard";
	
	/**
	 * Looked up again on every page switch because each layout has its own Enter key object.
	 */
	ZenvetiaSkb.SkbKey mEnterKey;
	ZenvetiaSkb mSymbolSkb1; 
	ZenvetiaSkb mSymbolSkb2;
	/**
	 * The page currently shown, and the one that getKeyboard returns to the base class.
	 */
	ZenvetiaSkb mCurrentSkb;
	
	ZenvetiaSkbView mInputView;
	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		mInputView = (ZenvetiaSkbView) mInputMethodService
				.getLayoutInflater().inflate(R.layout.keyboard_view, null);

		mSymbolSkb1 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page1);
		mSymbolSkb2 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page2);
		
		mInputView.setOnKeyboardActionListener(this);
		
		if (Settings.getUIStyle(mInputMethodService) == 0) 
			mInputView.mBackground = mInputMethodService.getResources().getDrawable(
					R.drawable.funbtn_select_img);
			
		initKeyStyle(mSymbolSkb1);
		initKeyStyle(mSymbolSkb2);

		// setKeyboardTo does nothing while mInputView is null, so it has to run after the view is
		// inflated.
		setKeyboardTo(mSymbolSkb1);
		mInputMethodService.setInputView(mInputView);

		super.onStartInputView(attribute, restarting);
	}
	
	@Override
	public void resetComposingText() {

	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		
		// The switch back still falls through to the base onKey below.
		if (primaryCode == Const.KEYCODE_MODE_MAIN_SKB) {
			mInputMethodService.symbolSwitchBack();
		} else if (primaryCode == -300) {
			// Pages are null after onFinishInputView, so a switch key rebuilds the page and styles
			// it again before showing it.
			if (mSymbolSkb1 == null) {
				mSymbolSkb1 = new ZenvetiaSkb(mInputMethodService,
						R.xml.symbols_page1);
				initKeyStyle(mSymbolSkb1);
			}
			
			PPLog.releaseLog(TAG, "切換到一號符號鍵盤");
			setKeyboardTo(mSymbolSkb1);
			
		} else if (primaryCode == -301) {
			if (mSymbolSkb2 == null) {
				mSymbolSkb2 = new ZenvetiaSkb(mInputMethodService,
						R.xml.symbols_page2);
				initKeyStyle(mSymbolSkb2);
			}
			
			
			PPLog.releaseLog(TAG, "切換到二號符號鍵盤");
			setKeyboardTo(mSymbolSkb2);

		} else {
			if (!isFunctionKey(primaryCode)) {
				// Paired brackets are committed together and the cursor is moved back between them
				if (primaryCode == 125) {
					mInputMethodService.getCurrentInputConnection().commitText("{}", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					// Each pair is two chars and the cursor ends after both, so one left step puts
					// it between them.
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (primaryCode == 93) {
					mInputMethodService.getCurrentInputConnection().commitText("[]", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (primaryCode == 3376) {
					mInputMethodService.getCurrentInputConnection().commitText("「」", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (primaryCode == 3888) {
					mInputMethodService.getCurrentInputConnection().commitText("『』", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (primaryCode == 4400) {
					mInputMethodService.getCurrentInputConnection().commitText("【】", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (primaryCode == 2864) {
					mInputMethodService.getCurrentInputConnection().commitText("《》", 1);
					mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
				} else {
					mInputMethodService.getCurrentInputConnection().commitText(
							String.valueOf((char) primaryCode), 1);
				}	
			}
		} 
		
		// Every code, page switches included, also goes through the base class.
		super.onKey(primaryCode, keyCodes);
	}
	
	private void setKeyboardTo(ZenvetiaSkb skb) {
		PPLog.releaseLog(TAG, "setKeyboardTo, mInputView = " + mInputView + ", skb = " + skb);
		
		// Does nothing and keeps the previous page when it is called with no page or after
		// onFinishInputView has cleared the view.
		if (skb == null || mInputView == null)
			return;
		
		mCurrentSkb = skb;

		mInputView.setKeyboard(mCurrentSkb);

		// The Enter key is found by KEYCODE_ENTER on the new page and cast to SkbKey before its
		// icon is refreshed.
		mEnterKey = (ZenvetiaSkb.SkbKey) mCurrentSkb.searchKey(KEYCODE_ENTER);
		refreshEnterKeyIcon();
	}
	
	@Override
	public View getInputView() {
		return mInputView;
	}
	
	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mCurrentSkb;
	}
	
	@Override
	public void onFinishInputView(boolean finishingInput) {
		mInputView = null;
		mCurrentSkb = null;
		mSymbolSkb1 = null;
		mSymbolSkb2 = null;
		super.onFinishInputView(finishingInput);
	}
}
