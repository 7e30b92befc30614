package com.zenvetia.ime.freewriter.handwrite;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class FullscreenHandwriteKeyboard extends HandwriteKeyboard implements
		View.OnTouchListener {
	private int mFullscreenHWGridHeight;
	private CandidateView mMultiRecogBufferSkbView;
	private CandidateController mMultiRecogBufferKeyboard;
	private LinearLayout mInputView;
	private static final int LANDSCAPE_CANDIDATE_NUM = 4;
	private static final int LANDSCAPE_RELATION_NUM = 4;
	private static final int LANDSCAPE_RELATION_START_INDEX = 6;
	private ZenvetiaSkb mMoveCursorKeyboard;
	private ZenvetiaSkbView mMoveCursorKeyboardView;
	private ZenvetiaSkb mSymbolKeyboard;
	private ZenvetiaSkbView mSymbolSkbView;
	private FullscreenPopupDelayShowTimer mPopupDelayShowTimer = new FullscreenPopupDelayShowTimer();
	Rect mVisibleDisplayRect = new Rect();

	private int mCurrentBufferIndex = 0;
	private Drawable[] mBufferNormalKeyBackground = null;
	private boolean mUseComposing = true;
	private int mSelectedButton = 0;
	private int mActiveButtons = 0;

	protected PopupWindow mFullscreenHWPopupWindow;
	private PopupWindow mFullscreenTempPopupWindow;
	private static boolean DoubleDraw = true;
	private HandwriteView mTempView;
	private static final String TAG = "FHK";// FullscreenHandwriteKeyboard
	private static final long MAX_POPUPTIME = 50;

	private class FullscreenPopupDelayShowTimer extends Handler implements
			Runnable {
		private boolean mTimerPending = false;

		public void run() {
			if (mInputMethodService.getWindow().isShowing() == false) {
				PPLog.debugLog(TAG,
						"mInputMethodService.getWindow().isShowing return false");
				return;
			}

			if (mInputView == null) {
				PPLog.debugLog(TAG, "mInputView==null");
				return;
			}

			if (mInputView.isShown() == false) {
				PPLog.debugLog(TAG, "mInputView.isShown()==false");
				return;
			}

			if (mHWGridView != null) {
				PPLog.debugLog(TAG, "Popupwindow HW Fulscreen ");

				Dialog window = mInputMethodService.getWindow();
				window.getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(mVisibleDisplayRect);
				mFullscreenHWGridHeight = mVisibleDisplayRect.height()
						- mInputView.getHeight();

				if (mFullscreenTempPopupWindow == null) {
					mFullscreenTempPopupWindow = new PopupWindow(mTempView,
							mVisibleDisplayRect.width(),
							mFullscreenHWGridHeight);
					mFullscreenTempPopupWindow.setBackgroundDrawable(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						mFullscreenTempPopupWindow.setAttachedInDecor(false);
					}
				} else {
					mFullscreenTempPopupWindow.setWidth(mVisibleDisplayRect
							.width());
					mFullscreenTempPopupWindow
							.setHeight(mFullscreenHWGridHeight);
				}
				mFullscreenTempPopupWindow.setContentView(mTempView);

				if (mFullscreenHWPopupWindow == null) {
					mFullscreenHWPopupWindow = new PopupWindow(mHWGridView,
							mVisibleDisplayRect.width(),
							mVisibleDisplayRect.height());
					mFullscreenHWPopupWindow.setBackgroundDrawable(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						mFullscreenHWPopupWindow.setAttachedInDecor(false);
					}
				} else {
					mFullscreenHWPopupWindow.setWidth(mVisibleDisplayRect
							.width());
					mFullscreenHWPopupWindow.setHeight(mVisibleDisplayRect
							.height());
				}
				mFullscreenHWPopupWindow.setContentView(mHWGridView);

				PPLog.debugLog(TAG, "show popup window onStartInputView");
				mFullscreenTempPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
				mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
				mFullscreenHWPopupWindow.dismiss();
			}
		}

		public void startTimer(long afterMillis) {
			PPLog.debugLog(TAG, "Popupwindow startTimer ");
			removeTimer();
			mTimerPending = true;
			postDelayed(this, afterMillis);
			return;
		}

		public boolean removeTimer() {
			boolean bCancel = false;
			if (mTimerPending) {
				mTimerPending = false;
				removeCallbacks(this);
				bCancel = true;
			}
			return bCancel;
		}
	};

	@Override
	public void onInitializeInterface() {
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		super.onInitializeInterface();
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		ImeShareProcess.setService(mInputMethodService);
		mUseComposing = ImeShareProcess.CheckEnableCompose();
		PPLog.debugLog(TAG, "mUseComposing=" + mUseComposing);
		super.onStartInput(attribute, restarting);
	}

	View.OnClickListener onCandidateBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String improveString;
			CharSequence word;
			String wordResult;
			String reduceString;
			CharSequence firstWord;
			String result;
			int selectWordIndex;
			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke();
				mTempView.clearInputStroke();
			}

			Button btn = (Button) v;
			improveString = btn.getText().toString();
			wordResult = convertCode3216(improveString);
			word = wordResult.subSequence(0, wordResult.length());

			if (word != null && word.length() > 0) {
				HandwriteModel model = HandwriteModel.getInstance();
				LinearLayout childLinearLayout;
				childLinearLayout = (LinearLayout) ((CandidateView) mCandidateView
						.getLayout().findViewById(
								R.id.ChineseCandidateScrollView))
						.findViewById(R.id.linearLayout1);
				Button firstButton = (Button) childLinearLayout.getChildAt(0);
				// If the first word and current selected word are not same
				if (btn != firstButton) {
					reduceString = firstButton.getText().toString();
					result = convertCode3216(reduceString);
					firstWord = result.subSequence(0, result.length());
					selectWordIndex = childLinearLayout.indexOfChild(btn);
					PPLog.debugLog(TAG,
							"firstWord.charAt(0) = " + firstWord.charAt(0));
					PPLog.debugLog(
							TAG,
							"mRecogResults[mCurrentBufferIndex].mAI[0] = "
									+ (int) ((short) mRecogResults[mCurrentBufferIndex].mAI[0]));
					PPLog.debugLog(TAG,
							"word.charAt(0) = " + word.charAt(0));
					PPLog.debugLog(
							TAG,
							"mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex] = "
									+ (int) ((short) mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex]));
					int FullScreenMode = HWSettings.getFullScreenMode();
					if (FullScreenMode == 2) {
						model.updateAI(firstWord.charAt(0),
								(short) mRecogResults[mCurrentBufferIndex].mAI[0],
								word.charAt(0),
								(short) mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex],
								getStrokeArrayByIndex(
										mHWGridView.mInputStrokeAI,
										mRecogResults[mCurrentBufferIndex].first_stroke,
										mRecogResults[mCurrentBufferIndex].last_stroke));
					} else if (FullScreenMode == 0) {
						model.updateAI(firstWord.charAt(0),
								(short) mRecogResults[mCurrentBufferIndex].mAI[0],
								word.charAt(0),
								(short) mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex],
								mHWGridView.mInputStrokeAI);
					} else {
						PPLog.debugLog(TAG,
								"Bug! It should not be here! for Single/Multi Character(s) in FullScreen");
					}

					mComposingText.replace(mCurrentBufferIndex,
							mCurrentBufferIndex + reduceString.length(),
							improveString);

					InputConnection ic = mInputMethodService
							.getCurrentInputConnection();

					if (mUseComposing == false) {
						ic.beginBatchEdit();
						ic.deleteSurroundingText(mComposingText.length(), 0);
						ic.endBatchEdit();
					}

					ic.setComposingText(mComposingText,
							1);

					// Update the candidate data and buffer text
					char[] newComposingTextCharArray = mComposingText
							.toString().toCharArray();
					mCandidateView.setData(newComposingTextCharArray);
					setKeybarLabel(mMultiRecogBufferKeyboard,
							mCurrentBufferIndex, newComposingTextCharArray,
							newComposingTextCharArray.length);

					// Plus swap the candidate[0] with the new choice
					char tempFirstCandidate = mRecogResults[mCurrentBufferIndex].mCandidate[0];
					mRecogResults[mCurrentBufferIndex].mCandidate[0] = mRecogResults[mCurrentBufferIndex].mCandidate[selectWordIndex];
					mRecogResults[mCurrentBufferIndex].mCandidate[selectWordIndex] = tempFirstCandidate;

					// update AI as well
					char tempFirstCandidateAI = mRecogResults[mCurrentBufferIndex].mAI[0];
					mRecogResults[mCurrentBufferIndex].mAI[0] = mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex];
					mRecogResults[mCurrentBufferIndex].mAI[selectWordIndex] = tempFirstCandidateAI;
				}

				if (mRecogResults != null) {
					showCandidateAndRelation(
							mRecogResults[mCurrentBufferIndex].mCandidate,
							mRecogResults[mCurrentBufferIndex].num);
				}
			}
		}
	};
	View.OnClickListener onMultiRecogBufferBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke();
				mTempView.clearInputStroke();
			}
			CharSequence word;
			int p;
			int btnCount;
			LinearLayout ll;

			if (mRecogResults != null) {
				Button btn = (Button) v;
				word = btn.getText();
				// limit extra click processing
				ll = (LinearLayout) mMultiRecogBufferSkbView.getChildAt(0);
				btnCount = ll.getChildCount();
				btnCount = Math.min(mRecogResults.length, btnCount);

				if (word != null && word.length() > 0) {
					for (p = 0; p < btnCount; p++) {
						if (ll.getChildAt(p) == v) {
							break;
						}
					}

					if (p < btnCount) {
						mCurrentBufferIndex = p;
					} else {
						mCurrentBufferIndex = btnCount - 1;
					}

					if (mRecogResults != null) {
						showCandidateAndRelation(
								mRecogResults[mCurrentBufferIndex].mCandidate,
								mRecogResults[mCurrentBufferIndex].num);
						setBufferKeyDownDrawable(mCurrentBufferIndex);
					}
				}
			}
		}
	};

	View.OnClickListener onNewCandidateBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (mHWGridView != null) {
				PPLog.debugLog(TAG, "clear input stroke mHWGridView");
				mHWGridView.clearInputStroke();
			}

			if (mTempView != null) {
				PPLog.debugLog(TAG, "clear input stroke mTempView");
				mTempView.clearInputStroke();
			}

			Button btn = (Button) v;
			CharSequence word = btn.getText();
			InputConnection ic = mInputMethodService
					.getCurrentInputConnection();
			ic.commitText(word, 1);
			resetComposingText();
			ic.finishComposingText();
			resetAllKeybar();

			// to show associate words
			String[] converted_value = convertRelations(word);
			if (converted_value != null && converted_value.length > 0) {
				mRelationView.setRelationData(converted_value);
			}
		}
	};

	View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke();
				mTempView.clearInputStroke();
			}

			Button btn = (Button) v;
			CharSequence tmp = btn.getText();

			if (tmp != null && tmp.length() >= 2) {
				CharSequence word = tmp.subSequence(1, tmp.length());

				if (word != null && word.length() > 0) {
					String value = btn.getText().toString();
					updateAssociate(value);

					InputConnection ic = mInputMethodService
							.getCurrentInputConnection();
					if (mUseComposing == false) {
						ic.beginBatchEdit();
						ic.deleteSurroundingText(mComposingText.length(), 0);
						ic.endBatchEdit();
					}
					PPLog.debugLog(TAG, "mHWGridView.mFullscreen ? "
							+ mHWGridView.mIsFullScreen);
					PPLog.debugLog(TAG, "mTempView.mFullscreen ? "
							+ mTempView.mIsFullScreen);
					PPLog.debugLog(TAG,
							"overlap writing ? "
									+ HWSettings.getOverlapWritingState());
					PPLog.debugLog(TAG, "full screen mode = ? "
							+ HWSettings.getFullScreenMode());
					PPLog.debugLog(TAG, "mCurrentBufferIndex = "
							+ mCurrentBufferIndex);
					if (mHWGridView.mIsFullScreen
							&& mTempView.mIsFullScreen
							&& HWSettings.getOverlapWritingState()
							&& (HWSettings.getFullScreenMode() == 1)) {
						mHWGridView.clearInputStroke();
						mTempView.clearInputStroke();
						mComposingText.insert(mComposingText.length(), word);
					} else {
						if (mComposingText.length() == 0) {
							// 初始為0時, 直接從索引0插入
							mComposingText.insert(0, word);
						} else {
							// 此為選擇索引位置 | 接續字產生, 須把index + 1 | 不然將會蓋舊的字
							mComposingText.insert(mCurrentBufferIndex + 1, word);
						}
					}

					word = mComposingText.subSequence(0,
							mComposingText.length());
					if (Utility.allowEvaluation(mInputMethodService)) {
						ic.setComposingText(mComposingText,
								1);
					}
					ic.finishComposingText();
					resetComposingText();
					resetAllKeybar();

					// to show associate words
					RelationModel.getInstance(mInputMethodService);
					PPLog.debugLog(TAG,
							"******** FullscreenHandwriteKeyboard, calling convertRelations with word = "
									+ word);
					String[] converted_value2 = convertRelations(word);
					if (converted_value2 != null && converted_value2.length > 0) {
						mRelationView.setRelationData(converted_value2);
					}
				}
			}
		}
	};

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		WindowManager wm;

		wm = (WindowManager) mInputMethodService
				.getSystemService(Context.WINDOW_SERVICE);

		mCurrentEditor = info;
		mCurrentCursorPos = info.initialSelEnd;

		mInputView = (LinearLayout) mInputMethodService.getLayoutInflater()
				.inflate(R.layout.sbk, null);
		if (mInputView != null) {
			mInputView.removeAllViews();
		}

		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);

		int FullScreenMode = HWSettings.getFullScreenMode();
		LinearLayout.LayoutParams lpBufferView;
		LinearLayout.LayoutParams lpCursorView;
		LinearLayout moveCursorLayout;
		LinearLayout candidateLayout;
		LinearLayout.LayoutParams lpCandidateView;
		LinearLayout.LayoutParams lpRelationView;
		LinearLayout.LayoutParams lpSymbolView;
		float horizontalGapPx;

		moveCursorLayout = (LinearLayout) mInputMethodService
				.getLayoutInflater().inflate(R.layout.handwriting_buffer_row,
						null);
		moveCursorLayout.setBackgroundColor(Color.BLACK);
		moveCursorLayout.setOrientation(LinearLayout.HORIZONTAL);
		moveCursorLayout.setWeightSum(1f);
		moveCursorLayout.removeViewAt(0);

		// Buffer & Cursor key view here
		Resources r = mInputMethodService.getResources();
		lpBufferView = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 0.5f);
		horizontalGapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, r.getDisplayMetrics());

		if (FullScreenMode == 2) {
			// Buffer View for multi-character mode
			mMultiRecogBufferKeyboard = new CandidateController();
			mMultiRecogBufferKeyboard.setService(this);

			mMultiRecogBufferKeyboard.onInitialize(
					onMultiRecogBufferBtnClickListener, 6);
			mMultiRecogBufferKeyboard.setPageButtonVisibility(false);

			mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0,
					(int) horizontalGapPx, 0);
			mMultiRecogBufferKeyboard.getLayout().setLayoutParams(
					lpBufferView);

			moveCursorLayout.addView(mMultiRecogBufferKeyboard.getLayout(), 0);

			mMultiRecogBufferSkbView = (CandidateView) ((LinearLayout) moveCursorLayout
					.getChildAt(0)).getChildAt(1);

			LinearLayout ll = (LinearLayout) mMultiRecogBufferSkbView
					.getChildAt(0);
			int btnCount = ll.getChildCount();
			mBufferNormalKeyBackground = new Drawable[btnCount];
			for (int i = 0; i < btnCount; i++) {
				mBufferNormalKeyBackground[i] = ll.getChildAt(i)
						.getBackground();
			}
		} else {
			mMultiRecogBufferKeyboard = new CandidateController();
			mMultiRecogBufferKeyboard.setService(this);

			mMultiRecogBufferKeyboard.onInitialize(
					onMultiRecogBufferBtnClickListener, 0);
			mMultiRecogBufferKeyboard.setPageButtonVisibility(false);

			mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0,
					(int) horizontalGapPx, 0);
			mMultiRecogBufferKeyboard.getLayout().setLayoutParams(
					lpBufferView);

			moveCursorLayout.addView(mMultiRecogBufferKeyboard.getLayout(), 0);

			mMultiRecogBufferKeyboard = null;
		}
		lpCursorView = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 0.5f);

		mMoveCursorKeyboardView = (ZenvetiaSkbView) moveCursorLayout
				.getChildAt(1);

		mMoveCursorKeyboard = new ZenvetiaSkb(mInputMethodService,
				R.xml.handwriting_move_cursor_continuous);
		PPLog.debugLog(TAG, "mMoveCursorKeyboard = " + mMoveCursorKeyboard);
		mMoveCursorKeyboardView.setKeyboard(mMoveCursorKeyboard);
		PPLog.debugLog(TAG, "mMoveCursorKeyboardView width: "
				+ mMoveCursorKeyboardView.getWidth());
		mMoveCursorKeyboardView.setOnKeyboardActionListener(this);
		mMoveCursorKeyboardView.setPreviewEnabled(false);

		mMoveCursorKeyboardView.setLayoutParams(lpCursorView);

		mInputView.addView(moveCursorLayout);

		// Candidate & Relation Keybar
		mCandidateView = new CandidateController();
		mCandidateView.setService(this);

		if (HWSettings.getFullScreenMode() != 1) {
			mCandidateView.onInitialize(onCandidateBtnClickListener);
		} else {
			mCandidateView.onInitialize(onNewCandidateBtnClickListener);
		}

		mRelationView = new CandidateController();
		PPLog.debugLog("Jordan 測試", "FullscreenHandwriteKeyboard.onStartInputView, mRelationView 已經配置.");
		mRelationView.setService(this);
		mRelationView.onInitialize(onRelationBtnClickListener);

		// Symbol View
		mSymbolSkbView = (ZenvetiaSkbView) mInputMethodService
				.getLayoutInflater().inflate(R.layout.handwriting_symbol_view,
						null);
		mSymbolKeyboard = new ZenvetiaSkb(mInputMethodService,
				R.xml.handwriting_symbols);
		mSymbolSkbView.setKeyboard(mSymbolKeyboard);
		mSymbolSkbView.setOnKeyboardActionListener(this);
		mSymbolSkbView.setOnTouchListener(this);

		r = mInputMethodService.getResources();
		if (Utility.isPortrait(mInputMethodService)) {
			candidateLayout = new LinearLayout(mInputMethodService);
			candidateLayout.setBackgroundColor(Color.BLACK);
			candidateLayout.setOrientation(LinearLayout.HORIZONTAL);
			candidateLayout.setWeightSum(1f);

			lpCandidateView = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0.75f);

			horizontalGapPx = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
			mCandidateView.getLayout().setPadding(0, 0,
					(int) horizontalGapPx, 0);
			mCandidateView.getLayout().setLayoutParams(lpCandidateView);
			mCandidateView.setPageButtonVisibility(false);

			lpCandidateView = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0.25f);
			mSymbolSkbView.setLayoutParams(lpCandidateView);

			candidateLayout.addView(mCandidateView.getLayout());
			candidateLayout.addView(mSymbolSkbView);

			mInputView.addView(candidateLayout);

			mInputMethodService.getResources().getDisplayMetrics();

			lpRelationView = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			mRelationView.getLayout().setLayoutParams(lpRelationView);
			mRelationView.setPageButtonVisibility(false);
			mRelationView.getLayout().setMinimumHeight(50);
			mInputView.addView(mRelationView.getLayout());
		} else {
			candidateLayout = new LinearLayout(mInputMethodService);
			candidateLayout.setBackgroundColor(Color.BLACK);
			candidateLayout.setOrientation(LinearLayout.HORIZONTAL);
			candidateLayout.setWeightSum(1f);

			lpCandidateView = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0.35f);

			horizontalGapPx = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics());

			mCandidateView.getLayout().setPadding(0, 0,
					(int) horizontalGapPx, 0);
			mCandidateView.getLayout().setLayoutParams(lpCandidateView);
			mCandidateView.setPageButtonVisibility(false);

			lpRelationView = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f);
			mRelationView.getLayout().setPadding(0, 0,
					(int) horizontalGapPx, 0);
			mRelationView.getLayout().setLayoutParams(lpRelationView);
			mRelationView.setPageButtonVisibility(false);

			lpSymbolView = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0.15f);
			mSymbolSkbView.setLayoutParams(lpSymbolView);

			candidateLayout.addView(mCandidateView.getLayout());
			candidateLayout.addView(mRelationView.getLayout());
			candidateLayout.addView(mSymbolSkbView);

			mInputView.addView(candidateLayout);
		}

		mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService,
				R.xml.handwriting_fullscreen);
		initKeyStyle(mToolbarKeyboard);

		// No key preview on API level 11
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
			mToolbarSkbView.setPreviewEnabled(false);
		} else {
			mToolbarSkbView.setPreviewEnabled(true);
		}

		mToolbarSkbView.setKeyboard(mToolbarKeyboard);
		mToolbarSkbView.setOnKeyboardActionListener(this);
		mToolbarSkbView.setOnTouchListener(this);

		mInputView.addView(mToolbarSkbView);

		mInputMethodService.getWindow().getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(mVisibleDisplayRect);
		mFullscreenHWGridHeight = mVisibleDisplayRect.height()
				- mInputView.getHeight();

		PPLog.debugLog(TAG,
				"******** mVisibleDisplayRect.height() = "
						+ mVisibleDisplayRect.height()
						+ " mInputView.getHeight() = "
						+ mInputView.getHeight());
		PPLog.debugLog("測試", "全螢幕書寫, 版面配置的高度為 : " + mInputView.getHeight());
		PPLog.debugLog("測試",
				"全螢幕書寫, 可見的顯示區的高度為 : " + mVisibleDisplayRect.height());
		PPLog.debugLog("測試", "全螢幕書寫, 上方書寫區的高度為 : "
				+ mFullscreenHWGridHeight);

		mHWGridView = (HandwriteView) mInputMethodService.getLayoutInflater()
				.inflate(R.layout.fullscreen_input, null);
		mHWGridView.mIsFullScreen = true;
		mHWGridView.mFullScreenColor = Color.TRANSPARENT;
		mHWGridView.setBackgroundDrawable(null);
		mHWGridView.init(this, wm.getDefaultDisplay().getWidth(),
				mFullscreenHWGridHeight);

		mTempView = (HandwriteView) mInputMethodService.getLayoutInflater()
				.inflate(R.layout.fullscreen_input, null);
		// 全螢幕模式配置文字

		String[] fullscreenModeArray = mInputMethodService
				.getResources().getStringArray(
						R.array.setting_fullscreen_mode_list);

		mTempView.setBackgroundDrawable(null);
		if (HWSettings.getFullScreenMode() == 2) {
			mTempView.mBottomString = fullscreenModeArray[2];
		} else if (HWSettings.getFullScreenMode() == 0) {
			mTempView.mBottomString = fullscreenModeArray[0];
		} else if (HWSettings.getFullScreenMode() == 1){
			mTempView.mBottomString = fullscreenModeArray[1];
		}
				
		if (Const.isLiteVersion) {
			mTempView.mBottomString = mTempView.mBottomString
					+ " - "
					+ mInputMethodService.getString(R.string.lite_version);
		}
				
		mTempView.setBackgroundDrawable(null);

		mTempView.mIsFullScreen = true;
		if (DoubleDraw) {
			mTempView.init(null, wm.getDefaultDisplay().getWidth(),
					mFullscreenHWGridHeight);
			mTempView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// Show the handwriting popup again on touch down
						if (mFullscreenHWPopupWindow != null) {
							PPLog.debugLog(TAG,
									"show popup window while onTouch");
							mFullscreenHWPopupWindow.showAtLocation(
									mToolbarSkbView,
									Gravity.TOP | Gravity.LEFT, 0,
									-mFullscreenHWGridHeight);
						}
					}
					if (mHWGridView != null) {
						mHWGridView.onTouchEvent(event);
					}
					return false;
				}
			});

			mHWGridView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (HWSettings.getWaitWriting()) {
						if (mTempView != null) {
							mTempView.onTouchEvent(event);
						}
					}
					return false;
				}
			});
		} else {
			mTempView.init(this, wm.getDefaultDisplay().getWidth(),
					mFullscreenHWGridHeight);
		}

		mInputMethodService.setInputView(mInputView);

		resetAllKeybar();
		super.onStartInputView(info, restarting);

		PPLog.debugLog(TAG, "onStartInputView : popup window show delay = 500");
		mPopupDelayShowTimer.startTimer(500);
	}

	private void updateAssociate(String value) {
		RelationModel model = RelationModel
				.getInstance(mInputMethodService);
		boolean bConverter = HWSettings
				.getPUAConverter(mInputMethodService);
		if (bConverter) {
			int i;
			PPLog.debugLog(TAG, "******** value = " + value);
			short[] UTF_16 = new short[value.length() * 2 + 1];
			int[] UTF_32 = new int[value.length() * 2 + 1];
			for (i = 0; i < value.length(); i++) {
				UTF_32[i] = value.codePointAt(i);
			}
			JNISDK_HWR.HWRConvertUTF32_2_UTF16(UTF_32, UTF_16,
					i);
			String smaller_string = "";
			for (i = 0; i < value.length(); i++) {
				smaller_string = smaller_string
						+ String.copyValueOf(Character
								.toChars(UTF_16[i] & 0xFFFF));
			}
			model.updateAssociate(smaller_string);
		} else {
			model.updateAssociate(value);
		}
	}

	@Override
	protected void resetAllKeybar() {
		if (mCandidateView != null) {
			mCandidateView.setData(null);
		}
		if (mRelationView != null) {
			mRelationView.setData(null);
		}
		setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
		resetBufferKeyDownDrawable(true);
		resetComposingText();
	}

	@Override
	protected void showCandidateAndRelation(char[] candidateStr, int num) {
		PPLog.releaseLog(TAG, "showCandidateAndRelation");
		String[] relations;

		if ((mCandidateView != null) && (mRelationView != null)) {
			try {
				char[] candidates = convertCode(candidateStr);
				mCandidateView.setData(candidates);

				String[] converted_value;
				boolean bConverter = HWSettings
						.getPUAConverter(mInputMethodService);
				if (bConverter) {
					String value = String.copyValueOf(Character
							.toChars(String.valueOf(candidateStr)
									.codePointAt(0) & 0xFFFF));
					CharSequence word = value.subSequence(0, value.length());
					converted_value = convertRelations(word);
				} else {
					String value = String.valueOf(Character
							.toChars(String.valueOf(candidateStr)
									.codePointAt(0) & 0xFFFF));
					CharSequence word = value.subSequence(0, value.length());
					converted_value = convertRelations(word);
				}

				// Set relation data
				relations = converted_value;
				final int relationsLength = (relations != null) ? relations.length
						: 0;
				if (!Utility.allowEvaluation(mInputMethodService)) {
					String[] strArrayAlertMessage = {
							// "limited version"
							getApplicationContext().getResources().getString(
									R.string.lite_version_limition) };
					relations = strArrayAlertMessage;
					mCandidateView.setData(null);
					PPLog.debugLog(TAG, "Casey showCandidateAndRelatio :" + relations[0]);
				}
				mRelationView.setRelationData(relations);
			} catch (Exception ex) {
				PPLog.releaseLog(TAG,
						"showCandidateAndRelation exception, " + ex.getMessage(), ex);
			}
		}
	}

	boolean bRepeatRecognize = false;

	@Override
	public RecogResult[] recognize(short[] inputStrokePtr) {
		RecogResult[] results = null;
		int FullScreenMode = HWSettings.getFullScreenMode();
		PPLog.debugLog(TAG, "full screen mode = ? " + FullScreenMode);
		PPLog.debugLog(TAG,
				"overlap write = " + HWSettings.getOverlapWritingState());
		if ( FullScreenMode == 1) {
			bRepeatRecognize = true;
		} else {
			bRepeatRecognize = false;
		}

		PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecognize);
		try {
			if (bRepeatRecognize == false) {
				if (!Utility.updateEvaluationCount(mInputMethodService)) {
					// Evaluation limit exceeded: flag it in the stroke data
					inputStrokePtr[4] = -1;
					inputStrokePtr[5] = 0;
				}
				if (FullScreenMode == 2) {
					PPLog.debugLog(TAG, "multi recog");
					this.mRecogResults = mModel.multiRecognize(
							getSignatureString(), inputStrokePtr);
				} else {
					PPLog.debugLog(TAG, "single recog");
					this.mRecogResults = mModel.singleRecognize(
							getSignatureString(), inputStrokePtr);
				}
				results = this.mRecogResults;
			}
		} catch (Exception e) {
			PPLog.releaseLog(TAG, e.getMessage(), e);
			results = this.mRecogResults;
		}

		return results;
	}

	@Override
	public char[] recognize(short[] inputStrokePtr, short lastStroke,
			char[] recogResult) {
		char[] resultPtr = null;
		PPLog.releaseLog(TAG, "recognize");
		int FullScreenMode = HWSettings.getFullScreenMode();

		if (FullScreenMode == 1
				&& HWSettings.getOverlapWritingState()) {
			bRepeatRecognize = true;
		}

		PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecognize);
		if (bRepeatRecognize == false) {
			PPLog.debugLog(TAG,
					"in repeat recognize function, but not for repeat recognition!");
		} else {
			if ((mModel == null) || (inputStrokePtr == null)) {
				return resultPtr;
			} else {

				try {
					PPLog.debugLog(TAG, "calling repeatInkRecognize");
					if (!Utility.updateEvaluationCount(mInputMethodService)) {
						// Evaluation limit exceeded: flag it in the stroke data
						inputStrokePtr[4] = -1;
						inputStrokePtr[5] = 0;
					}

					resultPtr = mModel.repeatInkRecognize(
							getSignatureString(), inputStrokePtr, lastStroke,
							recogResult);

					PPLog.debugLog(TAG, "repeatInkRecognize done");
				} catch (Exception e) {
					PPLog.releaseLog(TAG, e.getMessage());
					e.printStackTrace();
				}
				PPLog.debugLog(TAG, "lastStroke = " + lastStroke);
			}
		}
		return resultPtr;
	}

	private void showCandidateAndRelation(String[] candidateStr) {
		PPLog.releaseLog(TAG, "showCandidateAndRelation");
		String[] relations;
		if ((mCandidateView != null) && (mRelationView != null)) {
			RelationModel.getInstance(mInputMethodService);
			mCandidateView.setRelationData(candidateStr);

			mComposingText = new StringBuilder(candidateStr[0]);
			InputConnection ic = mInputMethodService
					.getCurrentInputConnection();
			if (mUseComposing == false) {
				ic.beginBatchEdit();
				ic.deleteSurroundingText(mComposingText.length(), 0);
				ic.endBatchEdit();
			}
			ic.setComposingText(mComposingText,
					1);

			String value = String.copyValueOf(Character
					.toChars(candidateStr[0]
							.codePointBefore(candidateStr[0].length())));
			CharSequence word = value.subSequence(0, value.length());
			relations = convertRelations(word);
			if (!Utility.allowEvaluation(mInputMethodService)) {
				String[] strArrayAlertMessage = {
						// "limited version"
						getApplicationContext().getResources().getString(
								R.string.lite_version_limition) };
				relations = strArrayAlertMessage;
				mCandidateView.setData(null);
				PPLog.debugLog(TAG, "Casey showCandidateAndRelatio :" + relations[0]);
			}
			final int relationsLength = (relations != null) ? relations.length
					: 0;
			boolean bConverter = HWSettings.getPUAConverter(mInputMethodService);
			if (bConverter && (relationsLength != 0)) {
				int i;
				String[] converted_relations = new String[relationsLength];
				short[] UTF_16 = new short[16];
				int[] UTF_32 = new int[16];
				for (i = 0; i < relationsLength; i++) {
					String s = relations[i];
					int index;
					for (index = 0; index < s.length() && index < 16; index++) {
						UTF_16[index] = (short) s.codePointAt(index);
					}

					JNISDK_HWR.HWRConvertUTF16_2_UTF32(UTF_16, UTF_32, index);
					converted_relations[i] = "";
					for (index = 0; index < s.length(); index++) {
						converted_relations[i] = converted_relations[i]
								+ String.valueOf(Character.toChars(UTF_32[index]));
					}
				}
				mRelationView.setRelationData(converted_relations);
			} else {
				mRelationView.setRelationData(relations);
			}
		}
	}

	public void processRecogResult(char[] result) {
		PPLog.debugLog(TAG, "result length = " + result.length);
		PPLog.debugLog(TAG, "processRecogResult(char[] result");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

		int index = 0; // character position index
		ArrayList<String> candidates = new ArrayList<String>();
		while (index < result.length) {
			if (result[index] == 0) {
				break;
			}

			int count = result[index];
			String word = "";

			short[] UTF_16 = new short[16];
			int[] UTF_32 = new int[16];

			boolean bConverter = HWSettings
					.getPUAConverter(mInputMethodService);

			if ((index + count + 1) < result.length) {
				for (int i = 0; i < count; i++) {
					if (bConverter) {
						UTF_16[0] = (short) result[index + 1 + i];
						JNISDK_HWR.HWRConvertUTF16_2_UTF32(UTF_16, UTF_32, 1);
						word += String.valueOf(Character.toChars(UTF_32[0]));
					} else {
						PPLog.debugLog(TAG,
								"******** result[index + 1 + i] = 0x"
										+ Integer.toHexString(result[index + 1
												+ i]));
						word += result[index + 1 + i];
					}

				}
			}
			index += count * 2 + 1;

			if (word.length() != 0) {
				candidates.add(word);
			}
		} // end of while

		if (candidates.size() != 0) {
			mOverlapResult = candidates
					.toArray(new String[candidates.size()]);
			showCandidateAndRelation(mOverlapResult);
		} else {
			mOverlapResult = null;
		}

		mToolbarSkbView.invalidateAllKeys();
	}

	private String[] convertRelations(CharSequence word) {
		boolean bConverter = HWSettings.getPUAConverter(mInputMethodService);
		RelationModel model = RelationModel
				.getInstance(mInputMethodService);
		int i;
		String[] relations;
		if (bConverter) {
			short[] UTF_16 = new short[16];
			int[] UTF_32 = new int[16];
			String key = String.valueOf(word);
			String[] new_relations;
			if (key != null && !key.isEmpty()) {
				PPLog.debugLog(TAG,
						"******** key = " + key + " word.length() = "
								+ word.length() + " key.length() = "
								+ key.length());
				UTF_32[0] = key.codePointBefore(key.length());
				JNISDK_HWR.HWRConvertUTF32_2_UTF16(UTF_32, UTF_16, 1);
				char c = (char) UTF_16[0];
				new_relations = model.getAssociate(String.valueOf(Character.toChars(UTF_16[0] & 0xFFFF)));
				final int RelationsLength;
				if (new_relations == null) {
					RelationsLength = 0;
				} else {
					RelationsLength = new_relations.length;
				}
				if (RelationsLength != 0) {
					relations = new String[RelationsLength];
					for (i = 0; i < new_relations.length; i++) {
						int index;
						for (index = 0; index < new_relations[i].length()
								&& index < 16; index++) {
							UTF_16[index] = (short) new_relations[i]
									.codePointAt(index);
						}
						JNISDK_HWR.HWRConvertUTF16_2_UTF32(UTF_16, UTF_32,
								new_relations[i].length());
						relations[i] = "";
						for (index = 0; index < new_relations[i].length(); index++) {
							relations[i] = relations[i]
									+ String.copyValueOf(Character
											.toChars(UTF_32[index]));
						}
					}
				} else {
					relations = null;
				}
			} else {
				PPLog.debugLog(TAG,
						"******** key = " + key + " word.length() = "
								+ word.length() + " key.length() = 0");
				relations = null;
			}
		} else {
			relations = model
					.getAssociate(String.valueOf(word.subSequence(
							word.length() - 1, word.length())));
		}
		return relations;
	}

	private char[] convertCode(char[] candidates) {
		char[] candidateStr;
		short[] UTF_16 = new short[candidates.length * 2 + 1];
		int[] UTF_32 = new int[candidates.length * 2 + 1];
		boolean bConverter = HWSettings.getPUAConverter(mInputMethodService);
		if (bConverter) {
			// converter
			char[] old_value = candidates;
			int i;
			for (i = 0; i < old_value.length; i++) {
				UTF_16[i] = (short) (Character.codePointAt(old_value, i) & 0xFFFF);
				PPLog.debugLog(TAG,
						"******** FullscreenHandwriteKeyboard, oldvalue[" + i
								+ "]=0x" + Integer.toHexString(UTF_16[i]));
			}
			JNISDK_HWR.HWRConvertUTF16_2_UTF32(UTF_16, UTF_32, i);
			String candidate = "";
			for (i = 0; i < old_value.length; i++) {
				PPLog.debugLog(TAG,
						"******** FullscreenHandwriteKeyboard, newvalue[" + i +
						"]=0x" + Integer.toHexString(UTF_32[i]));
				candidate += String.valueOf(Character.toChars(UTF_32[i]));
			}
			PPLog.debugLog(TAG,
					"******** FullscreenHandwriteKeyboard, candidate = "
							+ candidate);
			candidateStr = candidate.toCharArray();
		} else {
			candidateStr = candidates;
		}
		// end of conversion
		return candidateStr;
	}

	private String convertCode3216(String str) {
		String result = "";
		short[] UTF_16 = new short[str.length() * 2 + 1];
		int[] UTF_32 = new int[str.length() * 2 + 1];
		boolean bConverter = HWSettings.getPUAConverter(mInputMethodService);
		if (bConverter) {
			// converter
			char[] old_value = str.toCharArray();
			int i;
			int UsedCode = 0;
			int OrignAllCode = str.codePointCount(0, str.length());


			for (i = 0; i < OrignAllCode; i++) {
				char high = old_value[UsedCode];
				char low = '\u0000';
				if (Character.isHighSurrogate(high)
						&& Character.isLowSurrogate(old_value[UsedCode + 1])) {
					// Surrogate pair
					low = old_value[UsedCode + 1];
					UsedCode += 1;
				}
				UsedCode += 1;
				if (low != '\u0000') {
					UTF_32[i] = Character.toCodePoint(high, low);
				} else {
					UTF_32[i] = high;
				}
			}

			JNISDK_HWR.HWRConvertUTF32_2_UTF16(UTF_32, UTF_16, i);
			for (i = 0; i < OrignAllCode; i++) {
				result += String
						.valueOf(Character.toChars(UTF_16[i] & 0xFFFF));
			}

		} else {
			result = str;
		}
		// end of conversion
		return result;
	}

	@Override
	protected void processRecogResult(RecogResult[] rrs) {
		PPLog.releaseLog(TAG, "processRecogResult");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

		if (rrs != null) {
			int resultCount = rrs.length;
			char[] candidateStr = rrs[resultCount - 1].mCandidate;
			int num = rrs[resultCount - 1].num;

			// converter
			candidateStr = convertCode(candidateStr);

			resetComposingText();

			PPLog.debugLog(TAG, "candidateStr num=" + num);
			PPLog.debugLog(TAG, "candidateStr[0] =" + candidateStr[0]);
			if (num == 1 && candidateStr[0] == '\u9f98') {
				PPLog.debugLog(TAG, "Inking data is not enough!!!!");
				candidateStr[0] = 0x0060;
			}
			
			// process handwriting gesture mapping
			if (processGesture(candidateStr[0]) == false) {
				showCandidateAndRelation(rrs[resultCount-1].mCandidate, num);

				String bufferStr = "";
				for (int i = 0; i < resultCount; i++) {
					char[] data = rrs[i].mCandidate;

					// converter
					data = convertCode(String.valueOf(data[0]).toCharArray());
					// end of conversion
					bufferStr += String.copyValueOf(data);

					appendComposingText(String.copyValueOf(data));
				}
				InputConnection ic = mInputMethodService
						.getCurrentInputConnection();
				ic.setComposingText(mComposingText,
						1);
				setBufferWords(bufferStr.toCharArray());
			}
		}
	}

	protected void setKeybarLabel(CandidateController skb, int startIndex,
			char[] chars, int charsLength) {
		if (skb == null) {
			return;
		}

		skb.setData(chars);
		skb.setCurrentBtn(startIndex);
	}

	protected void setBufferWords(char[] bufferChars) {
		PPLog.releaseLog(TAG, "setBufferWords");
		if (mMultiRecogBufferKeyboard == null) {
			PPLog.debugLog(TAG, "mMultiRecogBufferKeyboard==null");
			return;
		}

		if (bufferChars == null) {
			setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
		} else {
			LinearLayout ll;

			ll = (LinearLayout) ((CandidateView) mMultiRecogBufferKeyboard
					.getLayout().findViewById(
							R.id.ChineseCandidateScrollView))
					.findViewById(R.id.linearLayout1);
			int btnCount = ll.getChildCount();
			String bufferStr = String.copyValueOf(bufferChars);
			int codePointCount = bufferStr.codePointCount(0, bufferStr.length());
			if (btnCount < codePointCount) {
				mMultiRecogBufferKeyboard
						.addButtonToScrollView(codePointCount - btnCount + 10);
			}

			this.mCurrentBufferIndex = codePointCount - 1;
			setKeybarLabel(mMultiRecogBufferKeyboard, 0, bufferChars,
					codePointCount);

			this.mSelectedButton = this.mCurrentBufferIndex;
			this.mActiveButtons = codePointCount;

			setBufferKeyDownDrawable(this.mCurrentBufferIndex);
		}
	}

	private void resetBufferKeyDownDrawable(boolean invalidateNow) {
		PPLog.releaseLog(TAG, "resetBufferKeyDownDrawable");
		if ((mBufferNormalKeyBackground == null)
				|| (mMultiRecogBufferKeyboard == null))
			return;

		CandidateView bufferView = (CandidateView) mMultiRecogBufferKeyboard
				.getLayout().findViewById(R.id.ChineseCandidateScrollView);
		LinearLayout ll = (LinearLayout) bufferView
				.findViewById(R.id.linearLayout1);
		int btnCount = ll.getChildCount();
		for (int i = 0; i < btnCount; i++) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ll.getChildAt(i).setBackground(mBufferNormalKeyBackground[0]);
			} else {
				ll.getChildAt(i).setBackgroundDrawable(
						mBufferNormalKeyBackground[0]);
			}
		}

		bufferView.invalidate();
	}

	private void setBufferKeyDownDrawable(int currentBufferIndex) {
		PPLog.releaseLog(TAG, "setBufferKeyDownDrawable");
		PPLog.debugLog(TAG, "currentBufferIndex = " + currentBufferIndex);
		LinearLayout ll = (LinearLayout) ((CandidateView) mMultiRecogBufferKeyboard
				.getLayout().findViewById(R.id.ChineseCandidateScrollView))
				.findViewById(R.id.linearLayout1);
		int btnCount = ll.getChildCount();
		PPLog.debugLog(TAG, "in setBufferKeyDownDrawable : btnCount = "
				+ btnCount);
		// Use mActiveButtons for the boundary
		if (btnCount > this.mActiveButtons) {
			btnCount = this.mActiveButtons;
		}
		PPLog.debugLog(TAG, "******** btnCount = " + btnCount);

		for (int i = 0; i < btnCount; i++) {
			if (i != currentBufferIndex && mBufferNormalKeyBackground != null) {

				PPLog.debugLog(TAG,
						"********mBufferNormalKeyBackground[0] = "
								+ mBufferNormalKeyBackground[0]);
				ll.getChildAt(i)
						.setBackgroundDrawable(mBufferNormalKeyBackground[0]);
			}
		}

		ll.getChildAt(currentBufferIndex).setBackgroundResource(
				R.drawable.candidate_btn_bg_down);
	}

	@Override
	protected void handleClose() {
		PPLog.releaseLog(TAG, "handleClose");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		if (mHWGridView != null) {
			mHWGridView.clearInputStroke();
		}
		if (mInputMethodService.getCurrentInputConnection() != null) {
			mInputMethodService.getCurrentInputConnection()
					.finishComposingText();
		}
		resetAllKeybar();
		if (mToolbarSkbView != null) {
			mToolbarSkbView.closing();
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Resources res = mInputMethodService.getResources();

		final int CANDIDATE1 = res.getInteger(R.integer.candidate_1);
		final int CANDIDATE8 = res.getInteger(R.integer.candidate_8);
		final int RELATION1 = res.getInteger(R.integer.relation_1);
		final int RELATION8 = res.getInteger(R.integer.relation_8);
		final int BUFFER1 = res.getInteger(R.integer.buffer_mode_char1);
		final int BUFFER8 = res.getInteger(R.integer.buffer_mode_char8);
		final int MOVE_LEFT = res.getInteger(R.integer.move_cursor_left);
		final int MOVE_RIGHT = res.getInteger(R.integer.move_cursor_right);
		final int MOVE_UP = res.getInteger(R.integer.move_cursor_up);
		final int MOVE_DOWN = res.getInteger(R.integer.move_cursor_down);

		if (HWSettings.getWaitWriting()) {
			if (mHWGridView != null) {
				mHWGridView.clearInputStroke();
			}
			if (mTempView != null) {
				mTempView.clearInputStroke();
			}
		}

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			PPLog.debugLog(TAG, "******** FHK : 0 ic == null");
		} else {
			if (primaryCode == SPACE_KEY && mComposingText.length() > 0) {
				resetComposingText();
				if (ic != null) {
					ic.finishComposingText();
				} else {
					PPLog.debugLog(TAG, "onKey : ic == null");
				}
				resetAllKeybar();
				Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
			} else if (primaryCode == MOVE_LEFT || primaryCode == MOVE_RIGHT
					|| primaryCode == MOVE_UP || primaryCode == MOVE_DOWN) {
				PPLog.debugLog(TAG, "ic = " + ic + " mCurrentEditor + "
						+ mCurrentEditor);
				if (ic != null) {
					int Start = mCurrentEditor.initialSelStart;
					int End = mCurrentEditor.initialSelEnd;

					if (mCurrentEditor.label != null) {
						int length = mCurrentEditor.label.length();
						PPLog.debugLog(TAG,
								"mCurrentEditor.label = "
										+ mCurrentEditor.label
										+ " length = " + length);
					}

					PPLog.debugLog(TAG, "********* onCursorMove, Start = "
							+ Start + " End = " + End);
					PPLog.debugLog(TAG, "********* mCurrentCursorPos = "
							+ mCurrentCursorPos);

					if (primaryCode == MOVE_LEFT) {
						// 取得當前游標位置前的文字
						CharSequence text = ic.getTextBeforeCursor(1, 0);
						if (text != null) {
							Log.d(TAG, "******** text = " + text);
						}
						mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
					} else if (primaryCode == MOVE_RIGHT) {
						// 取得當前游標位置後的文字
						CharSequence text = ic.getTextAfterCursor(1, 0);
						if (text != null) {
							Log.d(TAG, "******** text = " + text);
						}
						mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
					} else if (primaryCode == MOVE_UP) {
						mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
					} else {
						mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
					}
				}
				resetComposingText();
				if (ic != null) {
					ic.finishComposingText();
				} else {
					PPLog.debugLog(TAG, "******** FHK : 2 ic == null");
				}
				resetAllKeybar();
				Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
			} else if ((primaryCode <= CANDIDATE1)
					&& (primaryCode >= CANDIDATE8)) {
				// Nothing to be done here.
			} else if ((primaryCode <= RELATION1)
					&& (primaryCode >= RELATION8)) {
				// The user clicks on one of the relation word.
			} else if ((primaryCode <= BUFFER1)
					&& (primaryCode >= BUFFER8)) {
				PPLog.debugLog(TAG, "click on buffer");
				this.mCurrentBufferIndex = Math.abs(primaryCode - BUFFER1);

				char[] candidates = mRecogResults[mCurrentBufferIndex].mCandidate;
				showCandidateAndRelation(candidates, mRecogResults[mCurrentBufferIndex].num);
				setBufferKeyDownDrawable(mCurrentBufferIndex);
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (mComposingText.length() <= 0) {
					resetAllKeybar();
					super.onKey(primaryCode, keyCodes);

					return;
				}

				if (mUseComposing == false) {
					if (ic != null) {
						ic.beginBatchEdit();
					}
					if (ic != null) {
						ic.deleteSurroundingText(mComposingText.length(), 0);
					}
					if (ic != null) {
						ic.endBatchEdit();
					}
				}

				deleteLastComposingChar();
				if (ic != null) {
					ic.setComposingText(mComposingText,
							1);
				}

				if (mComposingText.length() > 0) {
					int FullScreenMode = HWSettings.getFullScreenMode();
					if (FullScreenMode == 1
							&& HWSettings.getOverlapWritingState()) {
						PPLog.debugLog(TAG, "onKey : Delete");
						mCandidateView.setData(null);
						mRelationView.setData(null);
						return;
					}
					if (mRecogResults != null) {
						this.mCurrentBufferIndex = mComposingText.length() - 1;
						char[] candidates = mRecogResults[mCurrentBufferIndex].mCandidate;
						if (candidates != null) {
							showCandidateAndRelation(candidates,
									mRecogResults[mCurrentBufferIndex].num);
						}
						setBufferWords(mComposingText.toString().toCharArray());
					}
				} else {
					resetAllKeybar();
				}
				return;
			} else if (primaryCode == KEYCODE_ENTER) {
				resetComposingText();
				resetAllKeybar();
			} else if (primaryCode == 9786) {
				PPLog.debugLog(TAG, "切換到表情符號鍵盤");

				resetComposingText();
				if (ic != null) {
					ic.finishComposingText();
				}
				resetAllKeybar();
				mInputMethodService.switchToEmojiKeyboard();
			} else if (primaryCode == KEYCODE_SYMBOL) {
				PPLog.debugLog(TAG, "切換到符號數字鍵盤");

				resetComposingText();
				if (ic != null) {
					ic.finishComposingText();
				}
				resetAllKeybar();
				mInputMethodService.switchToSymbolKeyboard();
			} else if (isFunctionKey(primaryCode)) {
				// Function keys are handled by the base class
			} else {
				resetComposingText();
				if (ic != null) {
					ic.finishComposingText();
				}
				resetAllKeybar();
				if (ic != null) {
					ic.commitText(String.valueOf((char) primaryCode),
							1);
				}
			}

			super.onKey(primaryCode, keyCodes);
		}
	}

	@Override
	protected void viewActionDown() {
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (mTempView.mIsFullScreen
				&& (HWSettings.getFullScreenMode() != 2)
				&& mTempView.isEmptyCanvas()) {
			PPLog.debugLog(TAG, "finishCompositingText 0");
			ic.finishComposingText();
		} else if (HWSettings.getWaitWriting() == false) {
			PPLog.debugLog(TAG, "finishCompositingText 1");
			ic.finishComposingText();
		} else if (mTempView.isEmptyCanvas()) {
			PPLog.debugLog(TAG, "finishCompositingText 2");
			ic.finishComposingText();
		}

		resetComposingText();
		resetAllKeybar();
	}

	private short[] getStrokeArrayByIndex(short[] inputStrokes, int firstStroke,
			int lastStroke) {
		short[] result;

		if (inputStrokes == null) {
			result = null;
		} else {
			int i = 0;
			int j;
			int beginIndex;
			int endIndex;

			for (j = 0; j < firstStroke; j++) {
				for (; inputStrokes[i] != -1; i += 2) {
					;
				}
				i += 2;
			}
			beginIndex = i;

			for (j = 0; j < lastStroke - firstStroke; j++) {
				i += 2;
				for (; inputStrokes[i] != -1; i += 2) {
					;
				}
			}
			endIndex = i + 1;

			result = new short[endIndex - beginIndex + 1];
			System.arraycopy(inputStrokes, beginIndex, result, 0, endIndex
					- beginIndex + 1);
			result[endIndex - beginIndex] = 0;
		}

		return result;
	}

	public void changeAlertAttribute(boolean aAddTopmostAttribute) {
		if (aAddTopmostAttribute) {
			if (mFullscreenTempPopupWindow != null) {
				mFullscreenTempPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
			}

			if (mFullscreenHWPopupWindow != null) {
				mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
			}

			if (mFullscreenHWPopupWindow != null) {
				mFullscreenHWPopupWindow.dismiss();
			}
		} else {
			if (mFullscreenTempPopupWindow != null) {
				mFullscreenTempPopupWindow.dismiss();
			}

			if (mFullscreenHWPopupWindow != null) {
				mFullscreenHWPopupWindow.dismiss();
			}
		}
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		PPLog.releaseLog(TAG, "onFinishInputView");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		mFullscreenHWPopupWindow = null;
		mFullscreenTempPopupWindow = null;
		if (mInputView != null) {
			mInputView.removeAllViews();
		}
		mInputView = null;
		if (mHWGridView != null) {
			mHWGridView.recycle();
			mHWGridView = null;
		}
		if (mTempView != null) {
			mTempView.recycle();
			mTempView = null;

		}

		if (mToolbarSkbView != null) {
			mToolbarSkbView.closing();
			mToolbarSkbView = null;
		}

		if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
			mPreviewPopup = null;
			SecondChoice = "";
		}

		mCandidateView = null;
		mRelationView = null;
		PPLog.debugLog("Jordan 測試", "FullscreenHandwriteKeyboard.onFinishInputView, mRelationView 被設置為 null.");
		this.mCurrentEditor = null;
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onFinishInput() {
		PPLog.releaseLog(TAG, "onFinishInput");
		mToolbarKeyboard = null;
		if (mInputView != null) {
			mInputView.removeAllViews();
		}
		mInputView = null;

		super.onFinishInput();
	}

	@Override
	public View getInputView() {
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mToolbarKeyboard;
	}

	private boolean isLandscape() {
		PPLog.releaseLog(TAG, "isLandscape");
		Configuration config = mInputMethodService.getResources()
				.getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key penKey) {
		int previewHeight = 0;

		if (penKey == null) {
			return previewHeight;
		}

		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = (WindowManager) mInputMethodService
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metric);

		int densityDpi = metric.densityDpi;

		if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			if (isLandscape()) {
				previewHeight = 2 * penKey.height;
			} else {
				previewHeight = 2 * penKey.height;
			}
		} else if ((densityDpi < DisplayMetrics.DENSITY_HIGH)
				&& densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			if (isLandscape()) {
				previewHeight = 2 * penKey.height;
			} else {
				previewHeight = 2 * penKey.height;
			}
		} else {
			if (isLandscape()) {
				previewHeight = (int) (2 * (double) penKey.height);
			} else {
				previewHeight = (int) (1.5 * (double) penKey.height);
			}
		}

		return previewHeight;
	}

	// Process initial long press to change the key value to the second value
	// declared in the keyboard
	private String SecondChoice;
	private int mPreviewTextSizeLarge = 0;
	private PopupWindow mPreviewPopup = null;
	private TextView mPreviewText = null;

	@Override
	public void onLongPress(int primaryCode) {
		if (HWSettings.getWaitWriting()) {
			if (mHWGridView != null) {
				mHWGridView.clearInputStroke();
			}
			if (mTempView != null) {
				mTempView.clearInputStroke();
			}
		}
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			PPLog.debugLog(TAG, "onLongPres, ic == null");
		} else {
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
			}
			resetAllKeybar();

			String tmp = "";
			ZenvetiaSkbView targetKeyBoardView = mSymbolSkbView;
			ZenvetiaSkb targetKeyBoard = mSymbolKeyboard;
			switch (primaryCode) {
			case 12290:
				tmp = "！";
				break;
			case 65292:
				tmp = "？";
				break;
			case KEYCODE_SYMBOL:
				targetKeyBoardView = mToolbarSkbView;
				targetKeyBoard = mToolbarKeyboard;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					tmp = "☺";
					SecondChoice = tmp;
				} else {
					SecondChoice = mInputMethodService.getResources().getString(
							R.string.symbol_switch_label);
					tmp = SecondChoice;
				}
				PPLog.debugLog(TAG,
						"KEYCODE_SYMBOL long press detected, tmp = " + tmp);
				break;
			case VOICE_INPUT:
				targetKeyBoardView = mToolbarSkbView;
				targetKeyBoard = mToolbarKeyboard;
				tmp = Integer.toString(KEYCODE_SWITCH_FULLSCREEN);
				SecondChoice = tmp;
				break;
			default:
				return;
			}

			if (mPreviewPopup != null) {
				if (mPreviewPopup.isShowing()) {
					mPreviewPopup.dismiss();
					mPreviewPopup = null;
					SecondChoice = "";
				}
			}

			if (!tmp.isEmpty() && targetKeyBoardView != null) {
				ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) targetKeyBoard.searchKey(primaryCode);
				LayoutInflater inflate = (LayoutInflater) targetKeyBoardView
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				mPreviewPopup = new PopupWindow(targetKeyBoardView);

				mPreviewPopup
						.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					mPreviewPopup.setAttachedInDecor(false);
				}
				View pView;
				PPLog.debugLog(TAG, "******** tmp = " + tmp
						+ " condition !\"\\u263a\".equalsIgnoreCase(tmp) = "
						+ (!"☺".equalsIgnoreCase(tmp)));
				if ("☺".equalsIgnoreCase(tmp)
						|| Integer.toString(KEYCODE_SWITCH_FULLSCREEN)
								.equalsIgnoreCase(tmp)) {
					ImageView previewImage = (ImageView) inflate.inflate(
							R.layout.keyboard_key_preview_image, null);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					previewImage.setLayoutParams(params);
					Drawable image_popup = null;
					if ("☺".equalsIgnoreCase(tmp)) {
						image_popup = mInputMethodService.getResources()
								.getDrawable(R.drawable.emoji_popup);
					} else if (Integer
							.toString(KEYCODE_SWITCH_FULLSCREEN)
							.equalsIgnoreCase(tmp)) {
						image_popup = mInputMethodService
								.getResources()
								.getDrawable(
										R.drawable.switch_to_unfullscreen_popup);
					}
					if (image_popup != null) {
						image_popup.setBounds(0, 0,
								image_popup.getIntrinsicWidth(),
								image_popup.getIntrinsicHeight());
					}

					previewImage.setImageDrawable(image_popup);

					mPreviewPopup.setContentView(previewImage);
					pView = previewImage;
				} else {
					mPreviewText = (TextView) inflate.inflate(
							R.layout.keyboard_key_preview, null);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					mPreviewText.setLayoutParams(params);

					mPreviewText.setTextColor(Color.BLACK);

					mPreviewText.setCompoundDrawables(null, null, null, null);

					mPreviewText.setText(tmp);

					int[] attrsArray = new int[] { R.attr.keyPopupTextSize };
					int indexOfAttrTextSize = 0;

					TypedArray typedArray = mInputMethodService
							.obtainStyledAttributes(attrsArray);
					typedArray.getIndex(indexOfAttrTextSize);
					int expected_size = typedArray.getDimensionPixelSize(
							indexOfAttrTextSize, 30);
					typedArray.recycle();
					mPreviewText.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, expected_size);

					mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);

					PPLog.debugLog(TAG, "******** expected_size = "
							+ expected_size);

					mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(
							expected_size, View.MeasureSpec.EXACTLY), View.MeasureSpec
							.makeMeasureSpec(expected_size,
									View.MeasureSpec.EXACTLY));

					mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
					PPLog.debugLog(TAG, "******** 文字大小為 : "
							+ mPreviewTextSizeLarge);

					mPreviewPopup.setContentView(mPreviewText);
					pView = mPreviewText;
				}
				PPLog.debugLog(TAG, "******** pView = " + pView + " valid? "
						+ pView.getSystemUiVisibility());
				PPLog.debugLog(TAG, "******** primaryCode = " + primaryCode
						+ " key = " + key + " targetKeyBoard = "
						+ targetKeyBoard);

				int paddingLeft = 0;
				int popupPreviewX = 0;
				int popupPreviewY = 0;

				int previewOffset = targetKeyBoardView.mPreviewOffset;
				int popupHeight = getPreviewheightDevcesDensityDpi(key);

				popupPreviewX = key.x - pView.getPaddingLeft() + paddingLeft;
				popupPreviewY = key.y - popupHeight + previewOffset;

				popupPreviewX += targetKeyBoardView.mOffsetInWindow[0];
				popupPreviewY += targetKeyBoardView.mOffsetInWindow[1];

				int windowLocation[] = new int[2];

				targetKeyBoardView.getLocationOnScreen(windowLocation);

				int windowY = windowLocation[1];

				int popupWidth = Math.max(1, key.width + pView.getPaddingLeft()
						+ pView.getPaddingRight());

				// Keep the preview on screen when it would go above the top
				if (popupPreviewY + windowY < 0) {
					if (key.x + key.width <= targetKeyBoardView.getWidth() / 2) {
						popupPreviewX += (int) (key.width * 2.5);
					} else {
						popupPreviewX -= (int) (key.width * 2.5);

					}

					popupPreviewY += popupHeight;
				}

				mPreviewPopup.setTouchable(false);

				mPreviewPopup.setWidth(popupWidth);
				mPreviewPopup.setHeight(popupHeight);
				mPreviewPopup.showAtLocation(targetKeyBoardView, Gravity.NO_GRAVITY,
						popupPreviewX, popupPreviewY);

				SecondChoice = tmp;
			} else {
				mPreviewPopup = null;
				SecondChoice = "";
			}

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mPreviewPopup != null) {
				PPLog.debugLog(TAG, "文字釋放 : " + SecondChoice);
				if (mInputMethodService.getResources()
						.getString(R.string.symbol_switch_label)
						.equals(SecondChoice)) {
					onKey(KEYCODE_SYMBOL, null);
				} else if ("☺".equalsIgnoreCase(SecondChoice)) {

					if (mPreviewPopup.isShowing()) {
						mPreviewPopup.dismiss();
					}
					mPreviewPopup = null;
					SecondChoice = "";

					mInputMethodService.switchToEmojiKeyboard();
					return true;
				} else if (Integer
						.toString(KEYCODE_SWITCH_FULLSCREEN)
						.equalsIgnoreCase(SecondChoice)) {

					if (mPreviewPopup.isShowing()) {
						mPreviewPopup.dismiss();
					}
					mPreviewPopup = null;
					SecondChoice = "";

					mInputMethodService.switchHandwriteFullscreen();
					return true;
				} else {
					mInputMethodService.getCurrentInputConnection().commitText(
							SecondChoice, SecondChoice.length());
				}

				if (mPreviewPopup.isShowing()) {
					mPreviewPopup.dismiss();
				}
				mPreviewPopup = null;
				SecondChoice = "";
				return true;
			}
		}

		return false;
	}
}
