/*
 * Builds a grid handwriting keyboard for an input method and turns recognizer output into
 * composing text in the editor. It creates the writing pad, a toolbar keyboard, and a popup that
 * holds candidate, relation and symbol rows. Strokes from the grid view go through recognize, are
 * decoded by a processRecogResult overload, and are shown by a showCandidateAndRelation overload.
 * Candidate and relation clicks then rewrite the shared mComposingText, mRecogResults and
 * mCurrentBufferIndex and push the text through the current InputConnection. onStartInputView must
 * run before the touch and click paths because it creates every view, controller and popup they
 * use, and onFinishInput and handleClose set them back to null.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

/**
 * Extends the shared handwriting keyboard and listens for touches on the toolbar view, so that a
 * long-press preview can be resolved when the finger lifts.
 */
public class GridHandwriteKeyboard extends HandwriteKeyboard implements View.OnTouchListener {
	private static final String TAG = "GridHandwriteKeyboard";

	/**
	 * Root layout inflated in onStartInputView and handed to the service as its input view. It is
	 * null after onFinishInput, and adjustPopupWindowLocation checks that before showing anything.
	 */
	private LinearLayout mInputView = null;
	private ZenvetiaSkb mSymbolKeyboard;
	private ZenvetiaSkbView mSymbolSkbView;
	/**
	 * When true, the next RecogResult[] result skips showing candidates once, and the flag is then
	 * cleared.
	 */
	private boolean mChangeHWArea = false;
	/**
	 * Index into mRecogResults used to redraw candidates after a click and as the insertion point
	 * for relation words. The String[] showCandidateAndRelation resets it to 0.
	 */
	private int mCurrentBufferIndex = 0;
	/**
	 * Refreshed from ImeShareProcess in onStartInput. When false, each rewrite first deletes as
	 * many characters before the cursor as mComposingText holds, then sets the composing text
	 * again.
	 */
	private boolean mUseComposing = true;

	private TextView mPreviewText = null;
	private PopupWindow mCandidateRelationPopupWindow;
	/**
	 * Long-press preview popup. While it is non-null, onTouch acts on the next ACTION_UP.
	 */
	private PopupWindow mPreviewPopup = null;
	/**
	 * Choice made by a long press and compared in onTouch: the symbol label, the emoji glyph, the
	 * fullscreen key code as a decimal string, or plain text to commit.
	 */
	private String mSecondChoice;

	@Override
	protected void viewActionDown() {
		PPLog.releaseLog(TAG, "viewActionDown");
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if(!HWSettings.getWaitWriting()) {
			ic.finishComposingText();
		} else {
			if(mHWGridView.isEmptyCanvas()) {
				ic.finishComposingText();
			}
		}
		resetComposingText();
		resetAllKeybar();
		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
	}

	/**
	 * Places the candidate popup just above the toolbar keyboard. The y offset is the toolbar's
	 * screen y minus the grid view's screen y minus the popup's height. For example, a toolbar at
	 * 900, a grid at 300 and a popup 200 high give 400. measure(0, 0) runs first so the height is
	 * known before the popup is shown.
	 */
	protected void adjustPopupWindowLocation() {
		PPLog.releaseLog(TAG, "AdjustPopupWindowLocation");
		int[] viewLocation = new int[2];
		int[] gridViewLocation = new int[2];
		
		mCandidateRelationPopupWindow.getContentView().measure(0, 0);
		mToolbarSkbView.getLocationOnScreen(viewLocation);
		mHWGridView.getLocationOnScreen(gridViewLocation);

		int align = Gravity.TOP | Gravity.LEFT;
		int y_location = viewLocation[1] - gridViewLocation[1] - mCandidateRelationPopupWindow.getContentView().getMeasuredHeight();
		// In landscape, when getNavigationBarHeight() returns 0, the popup is anchored from the
		// bottom and lifted by the toolbar keyboard height.
		if(Utility.isLandscape(mInputMethodService) && 0 == getNavigationBarHeight()) {
            align = Gravity.BOTTOM | Gravity.LEFT;
            y_location = mToolbarKeyboard.getHeight();
        }
                
		// the input view may already have been released
		if(mInputView != null)
    		mCandidateRelationPopupWindow.showAtLocation(mHWLayout, align, 0, y_location);
	}

	@Override
	protected void showCandidateAndRelation(char[] aCandidateStr, int aNum) {
		if(mCandidateView != null && mRelationView != null && mCandidateRelationPopupWindow != null && mToolbarKeyboard != null) {

			for (int i = 0 ; i < aCandidateStr.length ; i++ ){
				PPLog.releaseLog("Alex20180301","Candidate : " + aCandidateStr[i] + ", value = " +"0x" + Integer.toHexString(aCandidateStr[i]) );
			}
			// codePointAt(0) joins a leading surrogate pair into one code point, and toChars turns
			// it back into one or two chars. The array must hold at least one char.
			String value = String.valueOf( Character.toChars(String.copyValueOf(aCandidateStr).codePointAt(0)) );
			String[] relations = convertRelations(value.subSequence(0 , value.length() ));

			mCandidateView.setData(aCandidateStr);
			if(!Utility.allowEvaluation(mInputMethodService))
			{
				String strArrayAlertMessage[] = { getApplicationContext().getResources().getString(R.string.lite_version_limition)};
				relations = strArrayAlertMessage;
				mCandidateView.setData(null);
			}
			mRelationView.setRelationData(relations);
			adjustPopupWindowLocation();
		}
	}

	@Override
	public RecogResult[] recognize(short[] aInputStrokePtr) {
		mModel = HandwriteModel.getInstance();
		if (!Utility.updateEvaluationCount(mInputMethodService)) {
			aInputStrokePtr[4] = -1;
			aInputStrokePtr[5] = 0;
		}
		mRecogResults = mModel.singleRecognize(getSignatureString(),
				aInputStrokePtr);

		processRecogResult(mRecogResults);

		return mRecogResults;
	}

	public void setChangeHWArea(boolean aIsEnable) {
		mChangeHWArea = aIsEnable;
	}

	/**
	 * Shows word candidates from the char[] decoder and makes the first one the composing text.
	 * Callers must pass a non-empty array whose first entry is non-empty, because codePointBefore
	 * on an empty string throws. processRecogResult(char[]) keeps to this by adding only non-empty
	 * words and calling only when at least one exists.
	 */
	private void showCandidateAndRelation(String[] aCandidateStr) {
		PPLog.debugLog(TAG, "showCandidateAndRelation");
		String[] relations;
		
		if(mCandidateView != null && mRelationView != null) {
			mCandidateView.setRelationData(aCandidateStr);
	
			mComposingText = new StringBuilder(aCandidateStr[0]);
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			if(!mUseComposing) {
				ic.beginBatchEdit();
				ic.deleteSurroundingText(mComposingText.length(), 0);
				ic.endBatchEdit();
			}
			// Finishing the old region first makes setComposingText start a new region at the
			// cursor instead of replacing the previous composing text.
			ic.finishComposingText();
			ic.setComposingText(mComposingText, 1);
	
			mCurrentBufferIndex = 0;
	
			// codePointBefore(length) reads the last code point and joins a trailing surrogate
			// pair. For "ab" it gives 'b', so associations follow the last character of the word.
			int codePoint = aCandidateStr[0].codePointBefore(aCandidateStr[0].length());
			PPLog.debugLog(TAG, "******** used for associate, codePoint = " + Integer.toHexString(codePoint));
			String value = String.copyValueOf(Character.toChars(aCandidateStr[0].codePointBefore(aCandidateStr[0].length())));
			relations = convertRelations(value.subSequence(0 , value.length() ));
	
			if(!Utility.allowEvaluation(mInputMethodService))
			{
				String strArrayAlertMessage[] = { getApplicationContext().getResources().getString(R.string.lite_version_limition)};
				relations = strArrayAlertMessage;
				mCandidateView.setData(null);
			}
			mRelationView.setRelationData(relations);
	
			adjustPopupWindowLocation();
		}
	}

	@Override
	public char[] recognize(short[] aInputStrokePtr, short aLastStroke, char[] aRecogResult) {
		PPLog.releaseLog(TAG, "recognize");
		if(mModel != null && aInputStrokePtr != null){
			try {
				if (!Utility.updateEvaluationCount(mInputMethodService)) {
					aInputStrokePtr[4] = -1;
					aInputStrokePtr[5] = 0;
					aLastStroke = 1;
				}
				return 	mModel.repeatInkRecognize(getSignatureString(),
						aInputStrokePtr, aLastStroke, aRecogResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses a buffer made of records. Each record starts with a count char followed by count word
	 * chars, and the index then advances by 1 + count * 2. For example, a count of 2 at index 0
	 * reads chars 1 and 2, and the next record starts at index 5. Parsing stops at a '\0' count or
	 * at the end of the buffer.
	 */
	public void processRecogResult(char[] aResult) {
		PPLog.debugLog(TAG, "result length = " + (aResult != null ? aResult.length : 0));
		int index = 0;
		int count;
		ArrayList<String> candidates = new ArrayList<String>();

		if (aResult != null) {
			boolean isConverter = HWSettings
					.getPUAConverter(mInputMethodService);
			while (index < aResult.length && aResult[index] != '\0') {
				count = aResult[index];
				String word = "";

				// A word is built only when its record fits strictly inside the buffer. Otherwise
				// it stays empty and is skipped below.
				if (index + count + 1 < aResult.length) {
					// Each char is converted on its own through the native UTF-16 to UTF-32 call
					// with length 1, and the resulting code point is appended through
					// Character.toChars.
					if (isConverter) {
						short[] UTF_16 = new short[16];
						int[] UTF_32 = new int[16];
						for (int i = 0; i < count; i++) {
							UTF_16[0] = (short) aResult[index + 1 + i];
							JNISDK_HWR.HWRConvertUTF16_2_UTF32(UTF_16, UTF_32,
									1);
							word = word
									+ String.valueOf(Character
											.toChars(UTF_32[0]));
						}
					} else {
						for (int i = 0; i < count; i++) {
							word = word + aResult[index + 1 + i];
						}
					}
				}
				PPLog.debugLog(TAG, "word = " + word);
				index += 1 + count * 2;

				if (word.length() != 0)
					candidates.add(word);
			}
		}
		PPLog.debugLog(TAG, "processRecogResult(char[]) : candidates.size = " + candidates.size());
		// The composing buffer is reset before the new candidates are shown, even when there are
		// none.
		resetComposingText();
		if (candidates.size() > 0) {
			showCandidateAndRelation(candidates.toArray(new String[candidates
					.size()]));
		}
	}

	@Override
	protected void processRecogResult(RecogResult[] rrs) {
		PPLog.debugLog(TAG, "processRecogResult");

		if (rrs != null) {
			int resultCount = rrs.length;
			boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);
			char[] candidateStr = Utility.convertUTF16toUTF32(rrs[resultCount - 1].mCandidate, isConverter);

			resetComposingText();

			int num = rrs[resultCount - 1].num;

			PPLog.debugLog(TAG, "candidateStr num=" + num);
			PPLog.debugLog(TAG, "candidateStr[0] =" + candidateStr[0]);
			if (num == 1 && candidateStr[0] == 0x9F98) {
				// a single result of this character means the ink data was not enough
				PPLog.debugLog(TAG, "Inking data is not enough!!!!");
				// The replacement char is what processGesture receives below, in place of the
				// recognized one.
				candidateStr[0] = '`';
			}

			// When processGesture consumes the character, neither candidates nor composing text
			// are touched.
			if (!processGesture(candidateStr[0])) {
				PPLog.debugLog(TAG,"mChangeHWArea = " + mChangeHWArea + ",num = " + num);
				if (!mChangeHWArea) {
					showCandidateAndRelation(candidateStr, num);
				} else {
					setChangeHWArea(false);
				}

				PPLog.debugLog(TAG, "resultCount = " + resultCount);
				// Each result contributes only its first candidate, converted and passed to
				// appendComposingText in order. Three results therefore add three entries to the
				// composing text.
				for (int i = 0; i < resultCount; i++) {
					char[] data = Utility.convertUTF16toUTF32(String.valueOf(rrs[i].mCandidate[0]).toCharArray(), isConverter);
					appendComposingText(String.copyValueOf(data));
				}

				PPLog.debugLog(TAG, "before finish,"
						+ " mComposingText = " + mComposingText);
				// The old composing region is finished first, so the text below starts a new
				// region instead of replacing committed text. In wait-writing mode the region
				// holds the earlier result of these same strokes, which the text below replaces.
				if(!HWSettings.getWaitWriting()) {
					mInputMethodService.getCurrentInputConnection().finishComposingText();
				}
				PPLog.debugLog(TAG, "after finish,"
						+ " mComposingText = " + mComposingText);

				// A false result from setComposingText is only logged, and the buffer is kept.
				boolean result = mInputMethodService.getCurrentInputConnection()
						.setComposingText(mComposingText, 1);
				if (!result) {
					PPLog.debugLog(TAG, "the connection is invalid!");
				}
			}
		}
	}

	@Override
	public void onInitializeInterface() {
		PPLog.debugLog(TAG, "onInitializeInterface");

		mToolbarSkbView = (ZenvetiaSkbView)mInputMethodService.getLayoutInflater()
				.inflate(R.layout.handwritingview, null);

		if(Settings.getUIStyle(mInputMethodService) == 0) {
			mToolbarSkbView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
		}
		super.onInitializeInterface();
	}

	@Override
	public void onStartInput(EditorInfo aEditorInfo, boolean aIsRestarting) {
		PPLog.debugLog(TAG, "onStartInput");
		ImeShareProcess.setService(mInputMethodService);
		mUseComposing = ImeShareProcess.CheckEnableCompose();
		super.onStartInput(aEditorInfo, aIsRestarting);
	}

	@Override
	public void onStartInputView(EditorInfo aEditorInfo, boolean aIsRestarting) {
		PPLog.debugLog(TAG, "onStartInputView");

		mInputView = (LinearLayout)mInputMethodService.getLayoutInflater()
				.inflate(R.layout.sbk, null);

		mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_mode2);

		// Key previews on the toolbar are turned off only on that exact API level.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
			mToolbarSkbView.setPreviewEnabled(false);
		} else {
			mToolbarSkbView.setPreviewEnabled(true);
		}
		initKeyStyle(mToolbarKeyboard);
		mToolbarSkbView.setKeyboard(mToolbarKeyboard);
		mToolbarSkbView.setOnKeyboardActionListener(this);

		mHWLayout = (LinearLayout)mInputMethodService.getLayoutInflater()
				.inflate(R.layout.handwriting_grid, null);

		double height_ratio = 0.5;

		if(Utility.isPortrait(mInputMethodService)) {
			if( HWSettings.getUseLargePad() == false) {
				height_ratio = 0.35;
			}
		}

		WindowManager wm = (WindowManager)mInputMethodService.getSystemService(Context.WINDOW_SERVICE);

		Point pointSize = new Point();
		wm.getDefaultDisplay().getSize(pointSize);
		// The pad height is computed from the display size here for the layout, and again below
		// for the grid view's init together with the display width.
		mHWLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, (int)(pointSize.y*height_ratio)));

		mHWGridView = (HandwriteView)mHWLayout.getChildAt(0);

		String[] fullScreenModeArray = mInputMethodService.getResources().getStringArray(R.array.setting_fullscreen_mode_list);
		// Pad modes 0 and 1 index the full-screen mode label array for the pad's bottom text, and
		// the lite build appends its label. Mode 2 shows no text and enables two frames below.
		if (HWSettings.getWritingPadMode() < 2)
		{
			mHWGridView.mBottomString = fullScreenModeArray[HWSettings.getWritingPadMode()];
			
			if (Const.isLiteVersion)
				mHWGridView.mBottomString += " - " + mInputMethodService.getString(R.string.lite_version);
		}
		int height = (int)(wm.getDefaultDisplay().getHeight()*height_ratio);
		mHWGridView.init(this, wm.getDefaultDisplay().getWidth(), height);

		mSymbolKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_symbols);
		mSymbolSkbView = (ZenvetiaSkbView)mInputMethodService.getLayoutInflater()
				.inflate(R.layout.handwriting_symbol_view, null);
		mSymbolSkbView.setKeyboard(mSymbolKeyboard);
		mSymbolSkbView.setOnKeyboardActionListener(this);
		mSymbolSkbView.setPreviewEnabled(false);

		mCandidateView = new CandidateController();
		mCandidateView.setService(this);
		mCandidateView.onInitialize(onNewCandidateBtnClickListener);

		mRelationView = new CandidateController();
		mRelationView.setService(this);
		mRelationView.onInitialize(onRelationBtnClickListener);

		mHWGridView.setTwoFrame(HWSettings.getWritingPadMode() == 2);

		LinearLayout candidateRelationLinearLayout = new LinearLayout(mInputMethodService);
		
		// Portrait places the candidate row (weight 0.75) beside the symbol keys (0.25) and puts
		// the relation row underneath. Landscape puts candidate (0.35), relation (0.5) and symbols
		// (0.15) in one row with a weight sum of 1.0.
		if(Utility.isPortrait(mInputMethodService))
		{
			LinearLayout.LayoutParams lpCandidateView = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.75f);
			// Converts 10 dp to pixels for the gap after the candidate row. For example, a density
			// of 2.0 gives 20 px.
			int horizontalGapPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					10,
					mInputMethodService.getResources().getDisplayMetrics());
			lpCandidateView.setMargins(0, 0, horizontalGapPx, 0);
			mCandidateView.getLayout().setLayoutParams(lpCandidateView);
			mCandidateView.setPageButtonVisibility(false);
			
			mRelationView.setPageButtonVisibility(false);
			
			mSymbolSkbView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.25f));
			
			LinearLayout candidateLayout = new LinearLayout(mInputMethodService);
			candidateLayout.setOrientation(LinearLayout.HORIZONTAL);
	        candidateLayout.setBackgroundColor(Color.BLACK);
	        candidateLayout.setWeightSum(1.0f);
	        candidateLayout.addView(mCandidateView.getLayout());
	        candidateLayout.addView(mSymbolSkbView);
	        
	        candidateRelationLinearLayout.setOrientation(LinearLayout.VERTICAL);
	        candidateRelationLinearLayout.addView(candidateLayout);
	        candidateRelationLinearLayout.addView(mRelationView.getLayout());
		}
		else
		{
			LinearLayout.LayoutParams lpCandidateView = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.35f);
			float horizontalGapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					14,
					mInputMethodService.getResources().getDisplayMetrics());
			lpCandidateView.setMargins(0, 0, (int)horizontalGapPx, 0);
			mCandidateView.getLayout().setLayoutParams(lpCandidateView);
			mCandidateView.setPageButtonVisibility(false);
			
			LinearLayout.LayoutParams lpRelationView = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f);
			lpRelationView.setMargins(0, 0, (int)horizontalGapPx, 0);
			mRelationView.getLayout().setLayoutParams(lpRelationView);
			mRelationView.setPageButtonVisibility(false);
			
			mSymbolSkbView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.15f));
						
			candidateRelationLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
	        candidateRelationLinearLayout.setBackgroundColor(Color.BLACK);
	        candidateRelationLinearLayout.setWeightSum(1.0f);
	        candidateRelationLinearLayout.addView(mCandidateView.getLayout()); 
	        candidateRelationLinearLayout.addView(mRelationView.getLayout());
	        candidateRelationLinearLayout.addView(mSymbolSkbView);
		}
		
        // The popup spans the full width and wraps its content height. INPUT_METHOD_NOT_NEEDED
        // keeps it from interacting with the input method window.
        mCandidateRelationPopupWindow = new PopupWindow(candidateRelationLinearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mCandidateRelationPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            mCandidateRelationPopupWindow.setAttachedInDecor(false);
        
		// Routes toolbar touches to onTouch, which resolves long-press previews on release.
		mToolbarSkbView.setOnTouchListener(this);
		// The pad is added before the toolbar, so the vertical root shows the pad above the keys.
		if(mInputView != null) {
			mInputView.addView(mHWLayout);
			mInputView.addView(mToolbarSkbView);
		}
		mInputMethodService.setInputView(mInputView);

		super.onStartInputView(aEditorInfo, aIsRestarting);
	}

	/**
	 * Handles a candidate button click. In pad modes other than 1, choosing a candidate other than
	 * the first teaches the model, rewrites the composing text, swaps the candidate to the front
	 * of mRecogResults[0] and redraws. Mode 1 commits the chosen text directly and clears
	 * everything. In both modes, the associations of the choice then fill the relation bar, and
	 * when there are none the composition ends.
	 */
	View.OnClickListener onNewCandidateBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			
			String improveString = btn.getText().toString();
			// Maps the button text through convertCode3216 so that its first char is in the
			// model's code form.
			String wordResult = convertCode3216(improveString);
			CharSequence word = wordResult.subSequence(0, wordResult.length());
			String[] relations;
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			
			if(HWSettings.getWritingPadMode() != 1) {
				HandwriteModel model = HandwriteModel.getInstance();
				CandidateView candidateScrollView = (CandidateView)mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
				LinearLayout childLinearLayout = (LinearLayout)candidateScrollView.findViewById(R.id.linearLayout1);
				Button firstButton = (Button)childLinearLayout.getChildAt(0);
				
				// if the chosen candidate is not the first candidate.
				if (btn != firstButton) {
					String reduceString = firstButton.getText().toString();
					String result = convertCode3216(reduceString);
					CharSequence firstWord = result.subSequence(0, result.length());
					childLinearLayout.findViewById(btn.getId());
					// The button's position in the row is used as the index into mCandidate and
					// mAI, which relies on the buttons being laid out in candidate order.
					int selectWordIndex = childLinearLayout.indexOfChild(btn);
					model.updateAI(firstWord.charAt(0), (short) mRecogResults[0].mAI[0],
                               word.charAt(0), (short) mRecogResults[0].mAI[selectWordIndex], mHWGridView.mInputStrokeAI);
					// Swaps the first candidate for the chosen one at the start of the buffer. For
					// example, "ab" with first candidate "a" and choice "c" becomes "cb".
					mComposingText.replace(0, reduceString.length(), improveString);

					if(!mUseComposing) {
						ic.beginBatchEdit();
						ic.deleteSurroundingText(mComposingText.length(), 0);
						ic.endBatchEdit();
					}
					ic.setComposingText(mComposingText, 1);
					
					// Swapping both arrays makes the chosen candidate first, so the redraw below
					// and any later click compare against it.
					if(mRecogResults != null) {
						char tempFirstCandidate = mRecogResults[0].mCandidate[0];
						mRecogResults[0].mCandidate[0] = mRecogResults[0].mCandidate[selectWordIndex];
						mRecogResults[0].mCandidate[selectWordIndex] = tempFirstCandidate;
						
						char tempFirstCandidateAI = mRecogResults[0].mAI[0];
		                mRecogResults[0].mAI[0] = mRecogResults[0].mAI[selectWordIndex];
		                mRecogResults[0].mAI[selectWordIndex] = tempFirstCandidateAI;
					}
				}
				
				if(mRecogResults != null) {
					boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);
					char []candidates = Utility.convertUTF16toUTF32(mRecogResults[mCurrentBufferIndex].mCandidate, isConverter);
					showCandidateAndRelation(candidates, mRecogResults[mCurrentBufferIndex].num);
				}
			} else {
				ic.commitText(improveString, 1);
				
				resetComposingText();
				ic.finishComposingText();
				
				resetAllKeybar();
			}
			
			relations = convertRelations(improveString.subSequence(0, improveString.length()));
			
			if(relations != null && relations.length > 0) {
				mRelationView.setRelationData(relations);
			} else {
				resetComposingText();
				ic.finishComposingText();
				resetAllKeybar();
			}
		}
	};

	/**
	 * Handles a relation button click. The button text must be at least two chars, and its first
	 * char is dropped to get the word to insert, while the full text updates the association
	 * model. After inserting, the composition is finished, the bars are cleared, and the bar shows
	 * associations of the inserted word.
	 */
	View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			String[] relations;
			
			// In wait-writing mode, strokes are cleared so that the next stroke starts a fresh
			// character.
			if(HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke();
			}
			
			Button btn = (Button)aView;

			CharSequence tmp = btn.getText();

			if( tmp == null || tmp.length() < 2 )	//reject null or too short
				return;
			
			CharSequence word = tmp.subSequence(1, tmp.length());
			if(word == null || word.length() <= 0) {	//reject null
				return;
			}
			updateAssociate(btn.getText().toString());
		
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			if(!mUseComposing) {
				ic.beginBatchEdit();
				ic.deleteSurroundingText(mComposingText.length(), 0);
				ic.endBatchEdit();
			}
			
			if (HWSettings.getWritingPadMode() == 1) {
				mHWGridView.clearInputStroke();
				// Pad mode 1 appends the word. The other modes insert it after
				// mCurrentBufferIndex, so "ab" at index 0 plus "c" gives "acb", or at position 0
				// when the buffer is empty.
				mComposingText.insert(mComposingText.length(), word);
			} else {
				if(mComposingText.length() == 0) {
					mComposingText.insert(0, word);
				} else {
					mComposingText.insert(mCurrentBufferIndex + 1, word);
				}
			}
			// Without evaluation allowance, the word is not shown, but the region is still
			// finished and reset below.
			if (Utility.allowEvaluation(mInputMethodService)) {
				ic.setComposingText(mComposingText, 1);
			}
			ic.finishComposingText();
			resetComposingText();
			resetAllKeybar();

			relations = convertRelations(word);
			if(relations != null && relations.length > 0) {
				mRelationView.setRelationData(relations);
			}
		}
	};

	/**
	 * With the converter on, this splits the text into code points and converts them through the
	 * native UTF-32 to UTF-16 call, one unit per code point. It then rebuilds a string from the
	 * low 16 bits of each unit. With the converter off, the text is returned unchanged. The arrays
	 * sized at length * 2 + 1 always fit, since a string never has more code points than chars.
	 */
	private String convertCode3216(String text) {
		String ret = "";
		boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);

		if (isConverter) {
			short[] UTF_16 = new short[text.length() * 2 + 1];
			int[] UTF_32 = new int[text.length() * 2 + 1];

			char[] old_value = text.toCharArray();
			int usedCode = 0;

			int cpcount = text.codePointCount(0, text.length());
			for (int i = 0; i < cpcount; i++) {
				char high = old_value[usedCode];
				char low = '\0';
				// A high surrogate is paired only when a low surrogate follows. Any other char
				// counts as its own code point.
				if (Character.isHighSurrogate(high) && Character.isLowSurrogate(old_value[usedCode + 1])) {
					low = old_value[usedCode + 1];
					usedCode++;
				}
				usedCode++;

				if (low != '\0')
					UTF_32[i] = Character.toCodePoint(high, low);
				else
					UTF_32[i] = high;

			}

			JNISDK_HWR.HWRConvertUTF32_2_UTF16(UTF_32, UTF_16, cpcount);

			for (int j = 0; j < cpcount; j++) {
				// The mask undoes the sign extension of short. For example, (short) 0xE000 reads
				// as -8192 and masks back to 0xE000.
				ret += String.valueOf(Character.toChars(UTF_16[j] & 0x0000FFFF));
			}
		}
		else {
			ret = text;
		}
		return ret;
	}

	/**
	 * Looks up associations for the last character of the word and returns null when there are
	 * none. With the converter on, the last code point is converted to one UTF-16 unit for the
	 * lookup, and each result is converted back for display. With it off, the last UTF-16 char is
	 * used as is. An empty word throws.
	 */
	private String[] convertRelations( CharSequence aWord) {
		String[] ret = null;
		RelationModel model = RelationModel.getInstance(mInputMethodService);
		String[] relations;
		boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);

		if( isConverter)
		{
			short[] UTF_16 = new short[16];
			int[] UTF_32 = new int[16];

			String key = String.valueOf(aWord);

			int codePoint = key.codePointBefore(key.length());	//Get the last char
			UTF_32[0] = codePoint;
			JNISDK_HWR.HWRConvertUTF32_2_UTF16(UTF_32, UTF_16, 1);

			char last_char = (char)UTF_16[0];
			// Java assert statements run only when assertions are enabled, so these checks do not
			// stop execution otherwise.
			assert( !Character.isHighSurrogate(last_char) );
			assert( !Character.isLowSurrogate(last_char) );
			relations	=model.getAssociate( String.valueOf( Character.toChars(UTF_16[0] & 0x0000FFFF) ) );
			
			// Convert back for candidate view
			int relations_count = 0;
			if (relations != null) {
				relations_count = relations.length;
			}
			if (relations_count > 0) {
				ret = new String[relations_count];
				for (int i = 0; i< relations_count; i++) {
					
					ret[i] = String.copyValueOf(Utility.convertUTF16toUTF32(relations[i].toCharArray(), isConverter));
				}
			}
		}
		else		
			ret	= model.getAssociate(String.valueOf(aWord.subSequence( aWord.length()-1, aWord.length() ) ));

		return ret;
	}

	/**
	 * Converts the value to UTF-16 form, per the converter setting, before the association model
	 * records it.
	 */
	private void updateAssociate( String aValue ) {
		boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);
		
		RelationModel model = RelationModel.getInstance(mInputMethodService);

		model.updateAssociate(Utility.convertUTF32toUTF16(aValue, isConverter));
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		if ( candidatesEnd != candidatesStart && 
				candidatesStart  >= 0 && 
				candidatesEnd > 0 && 
				(newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			if (ic != null) {
				ic.finishComposingText();
				if (mComposingText != null) {
					resetAllKeybar();
					Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged( aNewConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		Resources res = mInputMethodService.getResources();

		int CANDIDATE1 = res.getInteger(R.integer.candidate_1);
		int CANDIDATE8 = res.getInteger(R.integer.candidate_8);
		int RELATION1 = res.getInteger(R.integer.relation_1);
		int RELATION8 = res.getInteger(R.integer.relation_8);
		if (mHWGridView != null) {
			mHWGridView.clearInputStroke();
		}
		if (primaryCode == SPACE_KEY && mComposingText.length() > 0) {
			resetComposingText();
			ic.finishComposingText();
        	resetAllKeybar();
        	Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
		}
		else if ((primaryCode > CANDIDATE1 || primaryCode < CANDIDATE8)
				&& (primaryCode > RELATION1 || primaryCode < RELATION8)) {
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// Delete trims the last composing char and sets the shorter text, ending the
				// composition once it is empty. With nothing composed, delete goes to the
				// superclass. Returning here keeps the superclass from seeing the key a second
				// time.
				if (mComposingText.length() > 0) {
	            	if(!mUseComposing) {
	            		ic.beginBatchEdit();
	            		ic.deleteSurroundingText(mComposingText.length(), 0);
	            		ic.endBatchEdit();
	            	}
	                deleteLastComposingChar();
	                ic.setComposingText(mComposingText, 1);
	                if(mComposingText.length() == 0) {
	                    resetComposingText();
	                    ic.finishComposingText();
	                    resetAllKeybar();
	                }
	            } else {
	            	super.onKey(primaryCode, keyCodes);
	            }
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
				return;
			} else if (primaryCode == KEYCODE_ENTER) {
				// Return to Android service
				resetComposingText();
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
			} else if (primaryCode == 0x263A /*Emoji*/) {
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
				resetComposingText();
				ic.finishComposingText();
				resetAllKeybar();
				mInputMethodService.switchToEmojiKeyboard();
			} else if (primaryCode == KEYCODE_SYMBOL) {
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
				resetComposingText();
				ic.finishComposingText();
				resetAllKeybar();
				mInputMethodService.switchToSymbolKeyboard();
			} else if (primaryCode == KEYCODE_SWITCH_FULLSCREEN) {
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
				resetComposingText();
				ic.finishComposingText();
				resetAllKeybar();
				mInputMethodService.switchHandwriteFullscreen();
				return;
			} else if (!isFunctionKey(primaryCode)) {
				// Must reset all hand writing item before hands on key pad
				resetComposingText();
				ic.finishComposingText();
				resetAllKeybar();
				// The cast keeps only the low 16 bits of the key code as the committed char.
				ic.commitText(String.valueOf((char)primaryCode),1);
				Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
			}
		}

		super.onKey(primaryCode, keyCodes);
	}

	@Override
	public void onFinishInput() {
		PPLog.debugLog(TAG, "onFinishInput");

		if(mInputView != null)
			mInputView.removeAllViews();
		handleClose();

		mInputView = null;

		mCandidateRelationPopupWindow = null;
		mCandidateView = null;
		mRelationView = null;
		PPLog.debugLog("Alex 測試", "GridHandwriteKeyboard.onFinishInput, mRelationView 被設置為 null.");

		super.onFinishInput();
	}

	@Override
	public Context getApplicationContext() {
		return mInputMethodService;
	}
	@Override
	public InputMethodService getInputMethodService() {
		return mInputMethodService;
	}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aKeyEvent) {
		switch (aKeyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DEL:
				handleClose();
			default:
				break;
		}
		return super.onKeyDown(aKeyCode, aKeyEvent);
	}

	@Override
	protected void handleClose() {
		PPLog.releaseLog(TAG, "handleClose");
		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
		if(mHWGridView != null) {
			mHWGridView.clearInputStroke();
			mHWGridView.recycle();
			mHWGridView = null;
		}
		if(mInputMethodService.getCurrentInputConnection() != null)
			mInputMethodService.getCurrentInputConnection().finishComposingText();
		resetAllKeybar();
		if(mToolbarSkbView != null)
			mToolbarSkbView.closing();

		mCandidateView = null;
		mRelationView = null;
		PPLog.debugLog("Alex 測試", "GridHandwriteKeyboard.handleClose, mRelationView 被設置為 null.");
	}

	@Override
	protected void resetAllKeybar()
	{
		if(mCandidateView != null)
			mCandidateView.setData(null);
		if(mCandidateView != null)
			mRelationView.setRelationData(null);
		resetComposingText();
	}

	@Override
	public View getInputView() {
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mToolbarKeyboard;
	}
	
	@Override
	public void onLongPress( int aPrimaryCode )
	{
		PPLog.releaseLog(TAG, "onLongPress : 長按, 按鍵為 : aPrimaryCode = " + aPrimaryCode);
		if (mHWGridView != null) {
			mHWGridView.clearInputStroke();
		}

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		resetComposingText();
		ic.finishComposingText();
		resetAllKeybar();		
		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
		
		String	tmp			= "";
		ZenvetiaSkbView		targetKeyBoardView	= null;
		ZenvetiaSkb			targetKeyBoard		= null;
		switch( aPrimaryCode )
		{
			case 12290:
				tmp	= "！";
				break;
			case 65292:
				tmp	= "？";
				break;
			case KEYCODE_SYMBOL:
				targetKeyBoardView = mToolbarSkbView;
				targetKeyBoard = mToolbarKeyboard;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mSecondChoice = "☺";
					tmp = mSecondChoice;
				} else {
					mSecondChoice = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
					tmp = mSecondChoice;
				}
				break;
			case VOICE_INPUT: {
				PPLog.debugLog(TAG, "長按語音輸入按鈕");
				targetKeyBoardView = mToolbarSkbView;
				targetKeyBoard = mToolbarKeyboard;
				mSecondChoice = Integer.toString(KEYCODE_SWITCH_FULLSCREEN);
				tmp = mSecondChoice;
				break;
			}
		}

		if(aPrimaryCode == KEYCODE_SYMBOL || aPrimaryCode == VOICE_INPUT)
		{
			PPLog.debugLog(TAG,"長按語音輸入按鈕");
			// A preview still showing from an earlier press is dismissed and its choice cleared
			// before a new one is built.
			if(mPreviewPopup != null && mPreviewPopup.isShowing())
		    {
		        mPreviewPopup.dismiss();
		        mPreviewPopup   = null;
		        mSecondChoice   = "";
		    }

		    if( tmp.isEmpty() || targetKeyBoardView== null )
		    {
		        mPreviewPopup   = null;
		        mSecondChoice   = tmp;
		        return;
		    }

			// Returns without a popup when the key code is not on the target keyboard.
			ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey)targetKeyBoard.searchKey( aPrimaryCode );

			if(key == null)
			{
				return;
			}

			mPreviewPopup = new PopupWindow( targetKeyBoardView );
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                mPreviewPopup.setAttachedInDecor(false);

			LayoutInflater inflate = (LayoutInflater)
					targetKeyBoardView.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View pView;

			// The emoji glyph and the fullscreen code get an image preview. Anything else, such as
			// the symbol label, gets a bold text preview.
			if(("☺".equalsIgnoreCase(tmp)) || Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(tmp))
			{
				// Get image for image view
				Drawable image_popup = null;
				if (("☺".equalsIgnoreCase(tmp))) {
					image_popup = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
					image_popup.setBounds(0, 0, image_popup.getIntrinsicWidth(), image_popup.getIntrinsicHeight());
				}
				else if(Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(tmp))
					image_popup = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);

				// Inflate view for image view
				ImageView previewImage = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
				previewImage.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				previewImage.setImageDrawable(image_popup);
				mPreviewPopup.setContentView(previewImage);
				pView = previewImage;
			}
			else
			{
				int[] attrs = new int[] { R.attr.keyPopupTextSize };
				int attrIndex = 0;
				TypedArray r = mInputMethodService.obtainStyledAttributes(attrs);
				r.getIndex(attrIndex);
				// The popup text size falls back to 30, and the same value in pixels is used both
				// as the text size and as the exact measure.
				int expected_size = r.getDimensionPixelSize(attrIndex, 30);
				r.recycle();

				mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
				mPreviewText.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mPreviewText.setTextColor(Color.BLACK);
				mPreviewText.setCompoundDrawables(null, null, null, null);
				mPreviewText.setText(tmp);
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
				mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
				mPreviewText.measure(
						View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));

				mPreviewPopup.setContentView(mPreviewText);
				pView = mPreviewText;
			}

			int previewX  = 0;
			int previewY = 0;

			int previewOffset = targetKeyBoardView.mPreviewOffset;
			int previewHeight = Utility.getPreviewHeightDeviceDensityDpi(mInputMethodService, key);

			// The popup width is the key width plus the preview's horizontal padding, at least 1.
			// Its top is key.y minus the preview height plus the view's offset. For example, key.y
			// 20 and height 120 give -100 before the window offset is added.
			previewX += key.x - pView.getPaddingLeft();

			int previewWidth = key.width;
			previewWidth = Math.max( 1, previewWidth+ pView.getPaddingLeft() +pView.getPaddingRight());
			previewY += key.y - previewHeight + previewOffset;

			// Translate into window coordinates
			previewX += targetKeyBoardView.mOffsetInWindow[0];
			previewY += targetKeyBoardView.mOffsetInWindow[1];

			int[] windowLoc = new int[2];
			targetKeyBoardView.getLocationOnScreen(windowLoc);
			int windowy = windowLoc[1];

			//Pop upward or downward based on available space
			if(previewY + windowy < 0)
			{
				 // If the key you're pressing is on the left side of the keyboard, show the preview to the right.
				if(key.x + key.width <= targetKeyBoardView.getWidth() / 2)
					previewX += (int) (key.width * 2.5);
				else
					previewX -= (int) (key.width * 2.5);

				previewY += previewHeight;
			}

			// A non-touchable popup lets the finger's release reach the toolbar view, where
			// onTouch resolves the choice.
			mPreviewPopup.setTouchable(false);
			mPreviewPopup.setWidth( previewWidth );
			mPreviewPopup.setHeight( previewHeight );
			mPreviewPopup.showAtLocation(targetKeyBoardView, Gravity.NO_GRAVITY, previewX, previewY);
			mSecondChoice = tmp;
		}
		else
		{
			mInputMethodService.getCurrentInputConnection().commitText(tmp, 1);
		}
	}

	@Override
	public boolean onTouch( View aView , MotionEvent aMotionEvent )
	{
		boolean	ret	= false;
		if(aMotionEvent.getAction() == MotionEvent.ACTION_UP &&	mPreviewPopup != null)
		{
			if(mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(mSecondChoice)) {
				onKey(KEYCODE_SYMBOL, null);
			} else if(("☺".equalsIgnoreCase(mSecondChoice)))
			{
				if( mPreviewPopup.isShowing() )
					mPreviewPopup.dismiss();
				mPreviewPopup	= null;
				mSecondChoice	= "";
				mInputMethodService.switchToEmojiKeyboard();
				return true;
			}
			else if(Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(mSecondChoice)) {
				if(mPreviewPopup.isShowing() )
					mPreviewPopup.dismiss();
				mPreviewPopup = null;
				mSecondChoice = "";
				mInputMethodService.switchHandwriteFullscreen();
				return true;
			}
			else
				mInputMethodService.getCurrentInputConnection().commitText(mSecondChoice, mSecondChoice.length());
			if( mPreviewPopup.isShowing() )
				mPreviewPopup.dismiss();

			mPreviewPopup	= null;
			mSecondChoice	= "";
			ret	= true;
		}

		return ret;
	}
}
