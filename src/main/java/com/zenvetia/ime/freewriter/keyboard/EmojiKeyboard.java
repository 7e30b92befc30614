package com.zenvetia.ime.freewriter.keyboard;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.List;

/**
 * Emoji keyboard: two pages of emoji and a page of the recently used ones. Emoji keys carry their
 * code point and are committed whole; -300, -301 and -302 switch pages, and -108 goes back to the
 * keyboard that was in use before.
 */
public class EmojiKeyboard extends BaseKeyboard {
	private static final String TAG = "EmojiKeyboard";

	private static final int KEYCODE_BACK = -108;
	private static final int KEYCODE_PAGE1 = -300;
	private static final int KEYCODE_PAGE2 = -301;
	private static final int KEYCODE_RECENT = -302;

	private static final int PAGE_RECENT = 0;
	private static final int PAGE_1 = 1;
	private static final int PAGE_2 = 2;
	private static final int[] PAGE_XML = { R.xml.emoji_recent, R.xml.emoji_page1, R.xml.emoji_page2 };

	/** The number of slot keys (code 0) on emoji_recent. */
	private static final int MAX_RECENT = 32;

	ZenvetiaSkb mCurrentSkb;
	ZenvetiaSkbView mInputView;

	private String[] mRecent = new String[MAX_RECENT];
	private int mRecentCount = 0;

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		mInputView = (ZenvetiaSkbView) mInputMethodService
				.getLayoutInflater().inflate(R.layout.keyboard_view, null);
		mInputView.setOnKeyboardActionListener(this);

		if (Settings.getUIStyle(mInputMethodService) == 0)
			mInputView.mBackground = mInputMethodService.getResources().getDrawable(
					R.drawable.funbtn_select_img);

		mRecentCount = Settings.read_recent_emoji(mInputMethodService, mRecent, MAX_RECENT);

		// With no page saved yet, the recent page opens when it has something on it.
		int page = Settings.read_page_emoji(mInputMethodService);
		if (page < PAGE_RECENT || page > PAGE_2) {
			page = (mRecentCount > 0) ? PAGE_RECENT : PAGE_1;
		}
		setPage(page);

		// A word left open by the previous keyboard has no candidates here.
		mInputMethodService.setCandidatesViewShown(false);
		mInputMethodService.setInputView(mInputView);

		super.onStartInputView(attribute, restarting);
	}

	@Override
	public void resetComposingText() {

	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

		if (primaryCode == KEYCODE_BACK) {
			mInputMethodService.emojiSwitchBack();
		} else if (primaryCode == KEYCODE_RECENT) {
			setPage(PAGE_RECENT);
		} else if (primaryCode == KEYCODE_PAGE1) {
			setPage(PAGE_1);
		} else if (primaryCode == KEYCODE_PAGE2) {
			setPage(PAGE_2);
		} else if (!isFunctionKey(primaryCode)) {
			// Most emoji lie above U+FFFF, so the code point is committed as a whole
			commitEmoji(new String(Character.toChars(primaryCode)));
		}

		super.onKey(primaryCode, keyCodes);
	}

	/** The recent-page keys carry their emoji as output text. */
	@Override
	public void onText(CharSequence text) {
		commitEmoji(text.toString());
	}

	private void commitEmoji(String emoji) {
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic != null) {
			ic.commitText(emoji, 1);
		}
		addRecent(emoji);
	}

	/** Puts the emoji first in the recent list and saves the list. */
	private void addRecent(String emoji) {
		int i;
		int found = mRecentCount;
		for (i = 0; i < mRecentCount; i++) {
			if (emoji.equals(mRecent[i])) {
				found = i;
				break;
			}
		}
		if (found == mRecentCount && mRecentCount < MAX_RECENT) {
			mRecentCount++;
		}
		for (i = Math.min(found, MAX_RECENT - 1); i > 0; i--) {
			mRecent[i] = mRecent[i - 1];
		}
		mRecent[0] = emoji;
		Settings.save_recent_emoji(mInputMethodService, mRecent, mRecentCount);
	}

	private void setPage(int page) {
		if (mInputView == null)
			return;

		PPLog.releaseLog(TAG, "setPage " + page);
		mCurrentSkb = new ZenvetiaSkb(mInputMethodService, PAGE_XML[page]);
		initKeyStyle(mCurrentSkb);
		if (page == PAGE_RECENT) {
			fillRecentKeys(mCurrentSkb);
		}
		mInputView.setKeyboard(mCurrentSkb);
		Settings.save_page_emoji(mInputMethodService, page);
	}

	/** Gives the slot keys the recent emoji in order; an empty slot is disabled. */
	private void fillRecentKeys(ZenvetiaSkb skb) {
		List<PenKeyboard.Key> keys = skb.getKeys();
		int slot = 0;
		for (int i = 0; i < keys.size(); i++) {
			PenKeyboard.Key key = keys.get(i);
			if (key.codes[0] != 0) {
				continue;
			}
			String emoji = (slot < mRecentCount) ? mRecent[slot] : null;
			key.label = emoji;
			key.text = emoji;
			key.mbEnable = (emoji != null);
			slot++;
		}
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
		super.onFinishInputView(finishingInput);
	}
}
