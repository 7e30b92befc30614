/*
 * Draws a PenKeyboard's keys and turns touches into listener calls through a small state machine.
 * onTouchEvent tracks the held key in mCurrentKey, mAbortKey blocks the rest of a gesture, and
 * mRepeated marks a key already sent by auto-repeat. A main-thread handler delivers the repeat and
 * long-press timers, which releases, cancels, keyboard changes and detaching clear. A preview
 * popup follows the held key, and a long press can open a second PenKeyboardView in a popup window
 * that forwards its keys to this view's listener. Nothing is drawn or hit until setKeyboard
 * supplies a keyboard.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.cn.R;

/**
 * Draws a PenKeyboard and turns touches on its keys into OnKeyboardActionListener calls. A key
 * with height 0 is neither drawn nor hit, and a key whose mbEnable is false sends nothing.
 */
public class PenKeyboardView extends View {

	/**
	 * onPress and onRelease receive the key's primary code, onKey or onText carries the output,
	 * and the swipe methods report flings detected over the view.
	 */
	public interface OnKeyboardActionListener {
		void onPress(int primaryCode);
		void onRelease(int primaryCode);
		void onKey(int primaryCode, int[] keyCodes);
		void onText(CharSequence text);
		void swipeLeft();
		void swipeRight();
		void swipeDown();
		void swipeUp();
	}

	/**
	 * REPEAT_START_DELAY ms pass before the first repeat, then REPEAT_INTERVAL ms separate the
	 * following ones.
	 */
	private static final int MSG_REPEAT = 3;
	private static final int MSG_LONGPRESS = 4;
	private static final int REPEAT_INTERVAL = 50;
	private static final int REPEAT_START_DELAY = 400;
	/**
	 * The long-press wait is read once from the system configuration when the class loads.
	 */
	private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

	protected PenKeyboard mKeyboard;

	/** Keyboard background, drawn behind the keys; read at every draw. */
	public Drawable mBackground;
	/** Vertical offset of the key previews, in px. */
	public int mPreviewOffset;
	/** The view's location in its window, refreshed on every touch down. */
	public int[] mOffsetInWindow = new int[2];

	private OnKeyboardActionListener mKeyboardActionListener;

	private Drawable mKeyBackground;
	private int mKeyTextSize;
	private int mLabelTextSize;
	private int mKeyTextColor;
	private int mPreviewHeight;
	private int mKeyPopupTextSize;
	private float mShadowRadius;
	private int mShadowColor;

	private final Paint mPaint = new Paint();
	private final Rect mPadding = new Rect();

	/**
	 * Forced off when no preview layout was given, and setPreviewEnabled cannot turn it back on in
	 * that case.
	 */
	private boolean mShowPreview = true;
	private TextView mPreviewText;
	private PopupWindow mPreviewPopup;
	private PopupWindow mPopupKeyboard;

	/**
	 * Key being held and drawn pressed; null between gestures.
	 */
	private PenKeyboard.Key mCurrentKey;
	/**
	 * Set after a keyboard change or a consumed long press; moves and ups are ignored until the
	 * next down clears it.
	 */
	private boolean mAbortKey;
	/**
	 * True once a repeatable key has sent itself, so its release doesn't send it again.
	 */
	private boolean mRepeated;
	private int mSwipeThreshold;
	private GestureDetector mGestureDetector;

	/**
	 * MSG_REPEAT resends the held key and reposts itself every 50 ms while a repeatable key is
	 * held; MSG_LONGPRESS tries to open the popup.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REPEAT:
					if (mCurrentKey != null && mCurrentKey.repeatable) {
						sendKey(mCurrentKey);
						sendMessageDelayed(obtainMessage(MSG_REPEAT), REPEAT_INTERVAL);
					}
					break;
				case MSG_LONGPRESS:
					openPopupIfRequired();
					break;
			}
		}
	};

	public PenKeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Styling attributes use fixed px fallbacks: preview height 80, key text 18, label text 14,
	 * black text.
	 */
	public PenKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PenKeyboardView, defStyle, 0);
		mKeyBackground = a.getDrawable(R.styleable.PenKeyboardView_android_keyBackground);
		mPreviewOffset = a.getDimensionPixelOffset(R.styleable.PenKeyboardView_android_keyPreviewOffset, 0);
		mPreviewHeight = a.getDimensionPixelSize(R.styleable.PenKeyboardView_android_keyPreviewHeight, 80);
		mKeyTextSize = a.getDimensionPixelSize(R.styleable.PenKeyboardView_android_keyTextSize, 18);
		mKeyTextColor = a.getColor(R.styleable.PenKeyboardView_android_keyTextColor, 0xFF000000);
		mLabelTextSize = a.getDimensionPixelSize(R.styleable.PenKeyboardView_android_labelTextSize, 14);
		int previewLayout = a.getResourceId(R.styleable.PenKeyboardView_android_keyPreviewLayout, 0);
		mShadowColor = a.getColor(R.styleable.PenKeyboardView_android_shadowColor, 0);
		mShadowRadius = a.getFloat(R.styleable.PenKeyboardView_android_shadowRadius, 0f);
		mKeyPopupTextSize = a.getDimensionPixelSize(R.styleable.PenKeyboardView_keyPopupTextSize, 0);
		a.recycle();

		mPreviewPopup = new PopupWindow(context);
		if (previewLayout != 0) {
			mPreviewText = (TextView) LayoutInflater.from(context).inflate(previewLayout, null);
			// Popup text size falls back to the preview view's own size, then to the key text
			// size.
			if (mKeyPopupTextSize == 0) {
				mKeyPopupTextSize = (int) mPreviewText.getTextSize();
			}
			mPreviewPopup.setContentView(mPreviewText);
			mPreviewPopup.setBackgroundDrawable(null);
		} else {
			mShowPreview = false;
		}
		mPreviewPopup.setTouchable(false);
		if (mKeyPopupTextSize == 0) {
			mKeyPopupTextSize = mKeyTextSize;
		}

		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);

		// Fling speed needed for a swipe: 500 dp per second converted to px, e.g. 1000 px/s at
		// density 2.
		mSwipeThreshold = (int) (500 * getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
				if (me1 == null || mKeyboardActionListener == null) {
					return false;
				}
				final float absX = Math.abs(velocityX);
				final float absY = Math.abs(velocityY);
				final float deltaX = me2.getX() - me1.getX();
				final float deltaY = me2.getY() - me1.getY();
				final int travelX = getWidth() / 2;
				final int travelY = getHeight() / 2;
				// A horizontal swipe needs speed over the threshold, more horizontal than vertical
				// speed, and travel beyond half the view's width; the vertical case mirrors it
				// with the height. Returning true makes onTouchEvent drop the held key.
				if (absX > mSwipeThreshold && absY < absX && Math.abs(deltaX) > travelX) {
					if (deltaX > 0) {
						mKeyboardActionListener.swipeRight();
					} else {
						mKeyboardActionListener.swipeLeft();
					}
					return true;
				} else if (absY > mSwipeThreshold && absX < absY && Math.abs(deltaY) > travelY) {
					if (deltaY > 0) {
						mKeyboardActionListener.swipeDown();
					} else {
						mKeyboardActionListener.swipeUp();
					}
					return true;
				}
				return false;
			}
		});
		// Long presses are timed by the handler instead, so the detector only reports flings.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
		mKeyboardActionListener = listener;
	}

	protected OnKeyboardActionListener getOnKeyboardActionListener() {
		return mKeyboardActionListener;
	}

	/**
	 * Attaches the keyboard. A key still held goes to neither the old nor the new keyboard.
	 */
	public void setKeyboard(PenKeyboard keyboard) {
		mHandler.removeMessages(MSG_REPEAT);
		mHandler.removeMessages(MSG_LONGPRESS);
		releaseCurrentKey();
		mKeyboard = keyboard;
		// Stays true until the next down, so the gesture in progress sends nothing.
		mAbortKey = true;
		requestLayout();
		invalidate();
	}

	public PenKeyboard getKeyboard() {
		return mKeyboard;
	}

	public boolean setShifted(boolean shifted) {
		// Redraws only when the keyboard reports a change of state.
		if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
			invalidateAllKeys();
			return true;
		}
		return false;
	}

	public boolean isShifted() {
		return mKeyboard != null && mKeyboard.isShifted();
	}

	public void setPreviewEnabled(boolean previewEnabled) {
		mShowPreview = previewEnabled && mPreviewText != null;
	}

	public void invalidateAllKeys() {
		invalidate();
	}

	/** Text size in px for a long-press popup showing text; a single character gets keyPopupTextSize. */
	public float getLongPressKeySize(String text) {
		// Counts code points, so a surrogate pair still counts as one character.
		if (text.codePointCount(0, text.length()) > 1) {
			return mLabelTextSize;
		}
		return mKeyPopupTextSize;
	}

	/**
	 * Called when a key is held. The default opens the popup keyboard of a key that has
	 * popupCharacters or popupKeyboard. Returning true consumes the key: it is not sent on release.
	 */
	protected boolean onLongPress(PenKeyboard.Key popupKey) {
		// Needs popup content and an attached window, since the popup is shown against this view's
		// window token.
		if ((popupKey.popupResId == 0 && TextUtils.isEmpty(popupKey.popupCharacters))
				|| getWindowToken() == null) {
			return false;
		}
		PenKeyboard keyboard;
		// Characters take precedence over a popup layout; the layout, if any, serves as the
		// template for key sizes, and rows wrap at the display width less this view's padding.
		if (popupKey.popupCharacters != null) {
			keyboard = new PenKeyboard(getContext(), popupKey.popupResId, popupKey.popupCharacters,
					-1, getPaddingLeft() + getPaddingRight());
		} else {
			keyboard = new PenKeyboard(getContext(), popupKey.popupResId);
		}
		// Styling fields are copied directly, since the mini view is built without attributes.
		PenKeyboardView miniView = new PenKeyboardView(getContext(), null);
		miniView.mKeyBackground = mKeyBackground;
		miniView.mKeyTextSize = mKeyTextSize;
		miniView.mLabelTextSize = mLabelTextSize;
		miniView.mKeyTextColor = mKeyTextColor;
		miniView.mShadowColor = mShadowColor;
		miniView.mShadowRadius = mShadowRadius;
		miniView.mBackground = mBackground;
		miniView.setKeyboard(keyboard);
		// Forwards presses and output to this view's listener and closes the popup after a key or
		// text is sent; swipes inside the popup are ignored.
		miniView.setOnKeyboardActionListener(new OnKeyboardActionListener() {
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				mKeyboardActionListener.onKey(primaryCode, keyCodes);
				dismissPopupKeyboard();
			}

			@Override
			public void onText(CharSequence text) {
				mKeyboardActionListener.onText(text);
				dismissPopupKeyboard();
			}

			@Override
			public void onPress(int primaryCode) {
				mKeyboardActionListener.onPress(primaryCode);
			}

			@Override
			public void onRelease(int primaryCode) {
				mKeyboardActionListener.onRelease(primaryCode);
			}

			@Override
			public void swipeLeft() {}

			@Override
			public void swipeRight() {}

			@Override
			public void swipeDown() {}

			@Override
			public void swipeUp() {}
		});
		// Measured at most at this view's size, so onMeasure narrows a wide popup to it.
		miniView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		int width = miniView.getMeasuredWidth();
		int height = miniView.getMeasuredHeight();
		// Aligns the popup with the key's left edge, clamped inside the view: view width 1080,
		// popup 400 and key x 900 give 680. y puts the popup's bottom on the key's top edge.
		int x = Math.max(0, Math.min(popupKey.x + getPaddingLeft(), getWidth() - width));
		int y = popupKey.y + getPaddingTop() - height;

		// Any previous popup is closed before the new window replaces the reference.
		dismissPopupKeyboard();
		mPopupKeyboard = new PopupWindow(miniView, width, height);
		// Window coordinates come from mOffsetInWindow, refreshed on the down that started this
		// press.
		mPopupKeyboard.showAtLocation(this, Gravity.NO_GRAVITY,
				x + mOffsetInWindow[0], y + mOffsetInWindow[1]);
		return true;
	}

	/** Dismisses previews and popups and drops any pending long press or repeat. */
	public void closing() {
		mHandler.removeMessages(MSG_REPEAT);
		mHandler.removeMessages(MSG_LONGPRESS);
		releaseCurrentKey();
		dismissPopupKeyboard();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears timers and popups so no message acts after the view leaves its window.
		closing();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mKeyboard == null) {
			setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
		} else {
			int width = mKeyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
			// Keeps the keyboard's own width unless the parent offers less than 10 px beyond it,
			// in which case the offered size wins. Example: min width 1000 with AT_MOST 1005 gives
			// 1005; AT_MOST 1080 gives 1000. Height always follows the keyboard.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
					&& MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			setMeasuredDimension(width, mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackground != null) {
			// The background covers the whole view, padding included.
			mBackground.setBounds(0, 0, getWidth(), getHeight());
			mBackground.draw(canvas);
		}
		if (mKeyboard == null) {
			return;
		}
		final Paint paint = mPaint;
		final Rect padding = mPadding;
		for (PenKeyboard.Key key : mKeyboard.getKeys()) {
			if (key.height == 0) {
				continue;
			}
			canvas.save();
			canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());

			// A per-key background overrides the view's; its padding shrinks the area where the
			// label or icon is centred.
			Drawable keyBackground = (key.keyBackground != null) ? key.keyBackground : mKeyBackground;
			padding.setEmpty();
			if (keyBackground != null) {
				keyBackground.setState(key.getCurrentDrawableState());
				keyBackground.setBounds(0, 0, key.width, key.height);
				keyBackground.draw(canvas);
				keyBackground.getPadding(padding);
			}
			final int innerWidth = key.width - padding.left - padding.right;
			final int innerHeight = key.height - padding.top - padding.bottom;

			if (key.label != null) {
				String label = key.label.toString();
				// A multi-character label on a key with fewer than two codes, such as a word, gets
				// the bold label size; single characters and keys with several codes use the key
				// text size.
				if (label.codePointCount(0, label.length()) > 1 && key.codes.length < 2) {
					paint.setTextSize(mLabelTextSize);
					paint.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					paint.setTextSize(mKeyTextSize);
					paint.setTypeface(Typeface.DEFAULT);
				}
				// setColor restores full alpha for each key, so a disabled key's grey doesn't
				// carry over to the next label.
				paint.setColor(mKeyTextColor);
				// A disabled key's label is greyed
				if (!key.mbEnable) {
					paint.setAlpha(0x60);
				}
				paint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
				// Centres horizontally in the inner area; the baseline sits below the centre by
				// half of text size minus descent, which centres the glyphs roughly.
				canvas.drawText(label, padding.left + innerWidth / 2,
						padding.top + innerHeight / 2 + (paint.getTextSize() - paint.descent()) / 2, paint);
				paint.setShadowLayer(0, 0, 0, 0);
			} else if (key.icon != null) {
				int iconWidth = key.icon.getIntrinsicWidth();
				int iconHeight = key.icon.getIntrinsicHeight();
				// Icons with no intrinsic size fill the inner area; larger ones shrink by the
				// smaller ratio, e.g. an inner area of 80x60 and an icon of 100x100 give scale 0.6
				// and 60x60.
				if (iconWidth <= 0 || iconHeight <= 0) {
					iconWidth = innerWidth;
					iconHeight = innerHeight;
				} else if (iconWidth > innerWidth || iconHeight > innerHeight) {
					// An icon larger than the key is scaled down to fit, keeping its proportions
					float scale = Math.min((float) innerWidth / iconWidth, (float) innerHeight / iconHeight);
					iconWidth = (int) (iconWidth * scale);
					iconHeight = (int) (iconHeight * scale);
				}
				int left = padding.left + (innerWidth - iconWidth) / 2;
				int top = padding.top + (innerHeight - iconHeight) / 2;
				key.icon.setBounds(left, top, left + iconWidth, top + iconHeight);
				key.icon.draw(canvas);
			}
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (mKeyboard == null) {
			return false;
		}
		// Refreshed so that previews and popups opened during this gesture are placed in window
		// coordinates.
		getLocationInWindow(mOffsetInWindow);

		if (mGestureDetector.onTouchEvent(me)) {
			// A swipe was reported; the key under it is dropped
			mHandler.removeMessages(MSG_REPEAT);
			mHandler.removeMessages(MSG_LONGPRESS);
			releaseCurrentKey();
			return true;
		}

		// Padding is removed to get keyboard coordinates; key is null when no visible enabled key
		// contains the point.
		PenKeyboard.Key key = getKey((int) me.getX() - getPaddingLeft(), (int) me.getY() - getPaddingTop());

		switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A key still pressed here lost its up event to another touch listener
				releaseCurrentKey();
				dismissPopupKeyboard();
				mAbortKey = false;
				mRepeated = false;
				// A repeatable key is sent at once on down with its first repeat after 400 ms;
				// other keys start the long-press timer inside pressKey.
				if (key != null) {
					if (mKeyboardActionListener != null) {
						mKeyboardActionListener.onPress(key.codes[0]);
					}
					pressKey(key);
					if (key.repeatable) {
						mRepeated = true;
						sendKey(key);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REPEAT), REPEAT_START_DELAY);
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Sliding onto another key, or off all keys, cancels timers and releases the old
				// key; the new one is pressed only if no repeat has fired, so a slide after
				// auto-repeat leaves nothing held.
				if (!mAbortKey && key != mCurrentKey) {
					mHandler.removeMessages(MSG_REPEAT);
					mHandler.removeMessages(MSG_LONGPRESS);
					releaseCurrentKey();
					if (!mRepeated) {
						pressKey(key);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				mHandler.removeMessages(MSG_REPEAT);
				mHandler.removeMessages(MSG_LONGPRESS);
				// After a keyboard change or a consumed long press, the up only releases.
				if (mAbortKey) {
					releaseCurrentKey();
					break;
				}
				// Lifting over a different key than the held one sends that key instead, unless a
				// repeat already sent the held one; lifting over no key sends nothing.
				if (key != mCurrentKey) {
					releaseCurrentKey();
					if (mRepeated) {
						break;
					}
					mCurrentKey = key;
				}
				if (key != null) {
					dismissPreview();
					mCurrentKey = null;
					// A sticky key toggles here, before the key is sent.
					key.onReleased(true);
					invalidate();
					if (!mRepeated) {
						sendKey(key);
					}
					if (mKeyboardActionListener != null) {
						// onRelease always follows the send.
						mKeyboardActionListener.onRelease(key.codes[0]);
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				mHandler.removeMessages(MSG_REPEAT);
				mHandler.removeMessages(MSG_LONGPRESS);
				releaseCurrentKey();
				break;
		}
		return true;
	}

	/**
	 * Keys are checked in list order and the first match wins, which matters where edge flags let
	 * a key take touches outside its own rectangle.
	 */
	private PenKeyboard.Key getKey(int x, int y) {
		for (PenKeyboard.Key key : mKeyboard.getKeys()) {
			if (key.height > 0 && key.mbEnable && key.isInside(x, y)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * A null key only clears mCurrentKey; a repeatable key gets no long-press timer because
	 * holding it means repeat.
	 */
	private void pressKey(PenKeyboard.Key key) {
		mCurrentKey = key;
		if (key == null) {
			return;
		}
		key.onPressed();
		invalidate();
		showPreview(key);
		if (!key.repeatable) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS), LONGPRESS_TIMEOUT);
		}
	}

	/**
	 * Passes false so an aborted press doesn't toggle a sticky key; the preview is dismissed even
	 * when nothing is held.
	 */
	private void releaseCurrentKey() {
		dismissPreview();
		if (mCurrentKey != null) {
			mCurrentKey.onReleased(false);
			mCurrentKey = null;
			invalidate();
		}
	}

	/**
	 * Runs from the long-press message; when onLongPress opens a popup, the press is aborted so
	 * its up sends nothing.
	 */
	private void openPopupIfRequired() {
		if (mCurrentKey == null || mAbortKey) {
			return;
		}
		if (onLongPress(mCurrentKey)) {
			mAbortKey = true;
			releaseCurrentKey();
		}
	}

	private void sendKey(PenKeyboard.Key key) {
		if (mKeyboardActionListener == null) {
			return;
		}
		// Output text takes precedence over codes.
		if (key.text != null) {
			mKeyboardActionListener.onText(key.text);
		} else {
			mKeyboardActionListener.onKey(key.codes[0], key.codes);
		}
	}

	private void showPreview(PenKeyboard.Key key) {
		if (!mShowPreview || getWindowToken() == null) {
			return;
		}
		// A multi-character label on a key with fewer than two codes uses the key text size in
		// bold, other labels the popup size; an icon key shows iconPreview, or else its icon, as
		// the bottom compound drawable.
		if (key.label != null) {
			mPreviewText.setCompoundDrawables(null, null, null, null);
			String label = key.label.toString();
			mPreviewText.setText(label);
			if (label.codePointCount(0, label.length()) > 1 && key.codes.length < 2) {
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyTextSize);
				mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyPopupTextSize);
				mPreviewText.setTypeface(Typeface.DEFAULT);
			}
		} else if (key.icon != null) {
			mPreviewText.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					key.iconPreview != null ? key.iconPreview : key.icon);
			mPreviewText.setText(null);
		} else {
			dismissPreview();
			return;
		}
		mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// At least as wide as the key plus the preview's own padding, and x shifts left by that
		// padding so the content lines up with the key; y places the popup above the key, moved by
		// mPreviewOffset.
		int popupWidth = Math.max(mPreviewText.getMeasuredWidth(),
				key.width + mPreviewText.getPaddingLeft() + mPreviewText.getPaddingRight());
		int popupHeight = mPreviewHeight;
		int x = key.x - mPreviewText.getPaddingLeft() + getPaddingLeft() + mOffsetInWindow[0];
		int y = key.y - popupHeight + mPreviewOffset + mOffsetInWindow[1];
		// A preview already showing is moved and resized in place rather than reopened.
		if (mPreviewPopup.isShowing()) {
			mPreviewPopup.update(x, y, popupWidth, popupHeight);
		} else {
			mPreviewPopup.setWidth(popupWidth);
			mPreviewPopup.setHeight(popupHeight);
			mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
		}
	}

	private void dismissPreview() {
		if (mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
		}
	}

	private void dismissPopupKeyboard() {
		if (mPopupKeyboard != null && mPopupKeyboard.isShowing()) {
			mPopupKeyboard.dismiss();
		}
		// The reference is dropped even when the window was already gone.
		mPopupKeyboard = null;
	}
}
