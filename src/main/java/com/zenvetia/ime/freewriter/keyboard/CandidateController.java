/*
 * Drives a horizontal strip of candidate buttons for the keyboard. setService must run first to
 * supply the keyboard and window manager; onInitialize then inflates the candidate layout, wires
 * the two page buttons and fills the strip with empty buttons. setData shows one code point per
 * button and setRelationData shows one phrase per button, reusing the existing buttons and hiding
 * any left over; null input resets the strip. mCurBtn marks the leftmost visible button and is
 * where the page buttons start their searches. CandidateView updates mCurBtn during drags and, as
 * scrolling nears the end, calls for more buttons, which are added in batches of 60.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.handwrite.HandwriteKeyboard;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class CandidateController {
	private final String TAG = "ChineseCandidate";
	/**
	 * Source of the IME context, inflater and resources; it stays null until setService, and
	 * onInitialize dereferences it.
	 */
	private BaseKeyboard mKeyboard = null;
	private CandidateView mHorizontalScrollView;
	private LinearLayout mCandidateLayout;
	/**
	 * Last content passed to a fill. In phrase mode it holds one zero char per phrase, so its
	 * length always counts candidates and can be compared with mBtnCount.
	 */
	private StringBuilder mStringCandidates; 
	public EditorInfo attribute;
	/**
	 * Set only while addButtonToScrollView() refills after appending buttons, so that refill keeps
	 * the current scroll position and page-button state; each fill clears it again.
	 */
	public boolean mAddBtn=false;
	public View.OnClickListener mListener;
	/**
	 * Number of buttons in the strip, recounted after initialization and after each appended
	 * batch.
	 */
	protected int mBtnCount;
	/**
	 * Index of the button treated as leftmost visible; the page searches start next to it. A fill
	 * or reset sets it to 0.
	 */
	private int mCurBtn = 0;
	private Button mPreviousPageBtn;
	private Button mNextPageBtn;
	// Window manager used for display metrics
	private WindowManager mWm;
	/**
	 * Scaled density read from the display metrics in setWindowManager.
	 */
	private float mScale = 0;

	/**
	 * Root of the inflated layout; it is re-laid out and redrawn after a reset or a character
	 * fill.
	 */
	private View mCandRootView = null;


	/**
	 * Must precede onInitialize, which reads both mKeyboard and mWm. With a null keyboard mWm
	 * stays unset and later calls on the window manager would fail.
	 */
	public void setService(BaseKeyboard currentKeyboard) {
		PPLog.debugLog(TAG, "setService");

		mKeyboard = currentKeyboard;
		if (mKeyboard != null) {
			setWindowManager((WindowManager) mKeyboard.getIME()
					.getSystemService(Context.WINDOW_SERVICE));
		}

	}
	public LinearLayout getLayout() {
		return mCandidateLayout;
	}	

	/**
	 * GONE takes both page buttons out of the layout rather than just hiding them; onInitialize
	 * must have run first.
	 */
	public void setPageButtonVisibility(boolean visible) {

		if (visible) {
			mPreviousPageBtn.setVisibility(View.VISIBLE);
			mNextPageBtn.setVisibility(View.VISIBLE);
		} else {
			mPreviousPageBtn.setVisibility(View.GONE);
			mNextPageBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call inflates a new layout and replaces every earlier view reference. The listener is
	 * stored first because addButtonToScrollView copies mListener onto the buttons it creates. The
	 * 30 new buttons are added after whatever buttons the layout already holds, and then every
	 * child gets the default typeface and the listener.
	 */
	public void onInitialize(View.OnClickListener onbtnClickListener) {
		mListener = onbtnClickListener;

		mCandidateLayout = (LinearLayout) mKeyboard.getIME().getLayoutInflater().inflate(
				R.layout.chinesekeyboard_candidate, null);

		mCandRootView = mCandidateLayout.findViewById(R.id.layout);
		
		mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
		mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);
		mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
		mNextPageBtn.setOnClickListener(onPageBtnClickListener);


		// add buttons to the scroll view to fill the first page
		{
			DisplayMetrics dm = new DisplayMetrics();
			mWm.getDefaultDisplay().getMetrics(dm);
			int ScreenSize = dm.widthPixels;
			int	fontSize = (int) mKeyboard.getIME().getResources().getDimension(R.dimen.chinese_candidate_font_size);
			int buttonsPerScreen = ScreenSize / fontSize;
			addButtonToScrollView(30);
		}

	
		mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
		mHorizontalScrollView.setService(this);
		LinearLayout childLinearLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		// The count covers all buttons in the strip, both those from the layout and those just
		// added.
		mBtnCount = childLinearLayout.getChildCount();
		PPLog.debugLog(TAG, "mBtnCount = "+mBtnCount);
		// Set default typeface and click listener on every button

		for (int btnIndex = 0; btnIndex < mBtnCount; btnIndex++) {
			Button btn = (Button) childLinearLayout.getChildAt(btnIndex);
			btn.setTypeface(Typeface.DEFAULT);
			btn.setOnClickListener(onbtnClickListener);
		}


		// A fresh strip is never in mid-append, so the next fill resets the scroll.
		mAddBtn=false;
	}
	/**
	 * Same as the other onInitialize, except the caller picks how many buttons to add and the
	 * typeface is left as styled.
	 */
	public void onInitialize(View.OnClickListener onbtnClickListener,int btncount){
		mListener = onbtnClickListener;

		mCandidateLayout = (LinearLayout) mKeyboard.getIME().getLayoutInflater().inflate(
				R.layout.chinesekeyboard_candidate, null);

		mCandRootView = mCandidateLayout.findViewById(R.id.layout);
		mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
		mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);
		mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
		mNextPageBtn.setOnClickListener(onPageBtnClickListener);

		mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
		mHorizontalScrollView.setService(this);
		// add buttons to the scroll view to fill the first page
		addButtonToScrollView(btncount);

		LinearLayout childLinearLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		mBtnCount = childLinearLayout.getChildCount();
		PPLog.debugLog(TAG, "mBtnCount = "+mBtnCount);
		
		for (int btnIndex = 0; btnIndex < mBtnCount; btnIndex++) {
			Button btn = (Button) childLinearLayout.getChildAt(btnIndex);
			btn.setOnClickListener(onbtnClickListener);
		}
		mAddBtn=false;

	}
	/**
	 * Appends count empty, visible buttons. A count of zero or less adds nothing. mListener must already
	 * be set, since it is copied onto each new button.
	 */
	public void addButtonToScrollView(int count) {

		// The lookup goes through the inflated layout rather than mHorizontalScrollView, so it
		// works in onInitialize before that field is assigned.
		LinearLayout parentBtnLL = (LinearLayout) mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView)
				.findViewById(R.id.linearLayout1);

		for (int i = 0; i < count; i++) {
			// Key_Style serves as both the theme wrapper and the default style, so code-made
			// buttons match the styled keys.
			Button btn = new Button(new ContextThemeWrapper(mKeyboard.getIME(),R.style.Key_Style), null, R.style.Key_Style);
			// A null transformation removes any text transform the theme applies, such as
			// all-caps, so candidates show exactly as given.
			btn.setTransformationMethod(null);
			btn.setSingleLine();
			btn.setEllipsize(null);
			btn.setOnClickListener(mListener);
			btn.setText("");
			btn.setVisibility(View.VISIBLE);
			
			btn.setBackgroundDrawable(mKeyboard.getIME().getResources().getDrawable(R.drawable.key_group_normal_img));
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension, already in pixels, is used
			// unchanged.
			btn.setTextSize(0,mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			btn.setLayoutParams(params);
			parentBtnLL.addView(btn);
		}
	}
	/**
	 * INVISIBLE keeps each button's space, unlike the GONE used when a fill leaves buttons over.
	 */
	private void reset() {
		PPLog.releaseLog(TAG, "reset");
		LinearLayout mlayout = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
		for (int index = 0; index < mlayout.getChildCount(); index++) {
			Button mCurrent = (Button) mlayout.getChildAt(index);
			mCurrent.setText("");
			mCurrent.setVisibility(View.INVISIBLE);
		}
		mHorizontalScrollView.scrollTo(0, 0);
		mHorizontalScrollView.setSmoothScrollingEnabled(true);
		// While disabled, CandidateView swallows touches, so an empty strip cannot be dragged.
		mHorizontalScrollView.setEnabled(false);
		mCurBtn = 0;
		setNextBtn(false);
		setFrontBtn(false);
		mAddBtn=false;
		if (mCandRootView != null) {
			PPLog.debugLog(TAG, "***** request layout, postInvalidate");
			mCandRootView.requestLayout();
			mCandRootView.postInvalidate();
		}

	}
	
	public void setFrontBtn(Boolean enabled) {
		mPreviousPageBtn.setEnabled(enabled);
	}
	public void setNextBtn(Boolean enabled) {
		mNextPageBtn.setEnabled(enabled);
	}
	/**
	 * Needs mStringCandidates to have been set by an earlier fill. Example: with 30 buttons and 45
	 * candidates, 60 buttons are appended, giving 90; the refill then shows 45 and hides 45.
	 */
	public void addButtonToScrollView() {
		PPLog.debugLog(TAG, "addButtonToScrollView");
		
		// Handwrite keyboards never grow, and nothing is added once there is a button for each
		// candidate.
		if ((mKeyboard instanceof HandwriteKeyboard) || mStringCandidates.length() <= mBtnCount)
			return;
		mAddBtn = true;

		LinearLayout parentBtnLL = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);

		int backupBtnCount = 60;
		for (int i = 0; i < backupBtnCount; i++) {
			Button btn = new Button(new ContextThemeWrapper(mKeyboard.getIME(),
					R.style.Key_Style), null, R.style.Key_Style);
			btn.setTransformationMethod(null);
			btn.setSingleLine();
			btn.setEllipsize(null);
			btn.setText("");
			btn.setVisibility(View.VISIBLE);

			btn.setBackgroundDrawable(mKeyboard.getIME().getResources().getDrawable(R.drawable.key_group_normal_img));
			btn.setTextSize(0,mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			btn.setLayoutParams(params);
			btn.setOnClickListener(mListener);
			parentBtnLL.addView(btn);
		}
		// Recount before the refill so the next length check sees the grown strip.
		mBtnCount = parentBtnLL.getChildCount();
		SetCandidatePopupWindow(mStringCandidates);
	}
	/**
	 * Also caches the scaled density from the default display's metrics.
	 */
	private void setWindowManager(WindowManager wm) {
		PPLog.debugLog(TAG, "setWindowManager");
		mWm = wm;

		DisplayMetrics metrics = new DisplayMetrics();
		mWm.getDefaultDisplay().getMetrics(metrics);
		mScale = metrics.scaledDensity;

	}
	/**
	 * Every char of the array goes into the candidate text, and a surrogate pair becomes one
	 * button. A null array clears the strip.
	 */
	public void setData(char[] data) {
		PPLog.debugLog(TAG, "******** setData, data = "+data);
		PPLog.debugLog(TAG, "setData");
		StringBuilder sbBuilder = null;
		if (data != null) {
			String src = String.valueOf(data);
			PPLog.debugLog(TAG, "setData, src.length() = " + src.length());
			sbBuilder = new StringBuilder();
			sbBuilder.append(src);
			PPLog.debugLog(TAG, "******** setData, sbBuilder = "+sbBuilder);

			SetCandidatePopupWindow(sbBuilder);

			// Re-enables drag scrolling, which reset turned off.
			mHorizontalScrollView.setEnabled(true);
		} else {
			// no result
			PPLog.debugLog(TAG, "no result calling result");
			reset();
		}
	}
	/**
	 * Only the first 30 phrases are shown; given 45, phrases 0 to 29 are used. A null array clears
	 * the strip.
	 */
	public void setRelationData(String[] data) {
		if (data != null) {
			ArrayList<String> mDataList = new ArrayList<String>();
			for(int i=0;i<data.length&&i<30;i++){
				mDataList.add(data[i]);
			}
			SetCandidatePhrasePopupWindow(mDataList);
			mHorizontalScrollView.setEnabled(true);
		} else {
			reset();
		}
	}
	
	/**
	 * UsedCode indexes chars while i counts code points, so a surrogate pair uses two chars but
	 * one button. Example "a😀b": 4 chars and 3 code points, giving buttons 'a', the emoji
	 * (UsedCode goes from 1 to 3) and 'b'.
	 */
	public void SetCandidatePopupWindow(StringBuilder srcBuilder) {
		mStringCandidates=srcBuilder;
		int lastBtnPos = 0;
		PPLog.debugLog(TAG, "SetCandidatePopupWindow Size " + srcBuilder.length());
		LinearLayout ll = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);

		int UsedCode=0;
		PPLog.debugLog(TAG, "******** SetCandidatePopupWindow, srcBuilder.length="+srcBuilder.length());
		String srcString=srcBuilder.toString();
		int length=srcString.codePointCount(0, srcString.length());
		char[] buf=srcString.toCharArray();
		PPLog.debugLog(TAG, "********setCandidatePopupWindow, codePointCount = "+length);
		int i = 0;
		// Fills as many buttons as the smaller of the button count and the code-point count
		// allows; extra candidates wait for addButtonToScrollView().
		for (i = 0; i < ll.getChildCount() && i < length; i++) {
			Button btn = (Button) ll.getChildAt(i);
			assert(UsedCode<srcString.length());
			char high=0,low=0;
			high=buf[UsedCode];
			// Combine a surrogate pair into one code point
			if(Character.isHighSurrogate(high) && Character.isLowSurrogate(buf[UsedCode+1]))
			{
				low=buf[UsedCode+1];
				UsedCode++;
			}
			UsedCode++;
			if(low!=0)
				btn.setText(String.valueOf(Character.toChars(Character.toCodePoint(high, low))));
			else
				btn.setText(String.valueOf(high));
			btn.setVisibility(View.VISIBLE);
			btn.setTextSize(0,mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

			int newBtnWidth = CaluButtonWidthPadding(0, 12);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			btn.setLayoutParams(params);
			// A 0 spec is MeasureSpec.UNSPECIFIED, so the button reports its natural text width,
			// and these widths are summed into the strip's length.
			btn.measure(0, 0);
			lastBtnPos += btn.getMeasuredWidth();
		}
		// Hide the remaining buttons
		for (; i < ll.getChildCount(); i++) {
			Button btn = (Button) ll.getChildAt(i);
			btn.setText("");
			btn.setVisibility(View.GONE);
		}

		PPLog.debugLog(TAG, "in SetCandidatePopupWindow, mAddBtn = " + mAddBtn);

		// A fresh fill returns to the start; a refill after appending keeps the user's place.
		if (!mAddBtn) {
			PPLog.debugLog(TAG, "******** scroll to first element");
			mHorizontalScrollView.scrollTo(0, 0);
			mHorizontalScrollView.setSmoothScrollingEnabled(true);
			mCurBtn = 0;
			// Before the view is laid out getWidth() is 0, so the next button is enabled. An exact
			// fit also leaves it enabled here.
			if (lastBtnPos < mHorizontalScrollView.getWidth())
				setNextBtn(false);
			else
				setNextBtn(true);
			setFrontBtn(false);
		}
		mAddBtn = false;

		PPLog.debugLog(TAG, "******** mCandRootView = " + mCandRootView);

		if (mCandRootView != null) {
			PPLog.debugLog(TAG, "***** request layout, postInvalidate");
			mCandRootView.requestLayout();
			mCandRootView.postInvalidate();
		}
	}
	/**
	 * Unlike the character fill, each phrase button gets an explicit width taken from the measured
	 * text. mStringCandidates is rebuilt as n zero chars so its length equals the phrase count.
	 */
	public void SetCandidatePhrasePopupWindow(ArrayList<String> srcArray) {
		PPLog.debugLog(TAG, "SetCandidatePhrasePopupWindow");
		mStringCandidates=new StringBuilder();
		mStringCandidates.append(new char[srcArray.size()]);
		
		PPLog.debugLog(TAG, "SetCandidatePhrasePopupWindow Size " + srcArray.size());
		int lastBtnPos = 0;
		LinearLayout ll = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
		int i = 0;
		Paint pFont = new Paint();
		for (i = 0; i < ll.getChildCount() && i < srcArray.size(); i++) {
			Button btn = (Button) ll.getChildAt(i);
			btn.setText(srcArray.get(i));
			btn.setVisibility(View.VISIBLE);
			btn.setTextSize(0,mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

			int newBtnWidth = CaluButtonWidthPadding(0, 12);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			btn.setLayoutParams(params);
			pFont.setTextSize(mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
			int strwid = (int) pFont.measureText(srcArray.get(i));
			// The left padding is counted twice to cover both sides. Example: 80 px of text with
			// 10 px padding gives a 100 px button.
			int btnNewWidth = btn.getPaddingLeft() * 2 + strwid;
			btn.setWidth(btnNewWidth);
			lastBtnPos += btnNewWidth;

		}
		// Hide the remaining buttons
		for (; i < ll.getChildCount(); i++) {
			Button btn = (Button) ll.getChildAt(i);
			btn.setText("");
			btn.setVisibility(View.GONE);
		}
		if (!mAddBtn) {
			mHorizontalScrollView.scrollTo(0, 0);
			mHorizontalScrollView.setSmoothScrollingEnabled(true);
			mCurBtn = 0;
			// Only a strict overflow enables the next button, so an exact fit leaves it off here.
			if (lastBtnPos > mHorizontalScrollView.getWidth())
				setNextBtn(true);
			else
				setNextBtn(false);
			setFrontBtn(false);
		}
		mAddBtn = false;

		PPLog.debugLog(TAG, "******** 2 mCandRootView = " + mCandRootView);

	}
	
	/**
	 * With width 0 the result is half of screen width divided by buttoncount, using integer
	 * division first: 1080 and 12 give 90 * 0.5 = 45. Any other width gives 10% of it: 300 gives
	 * 30.
	 */
	private int CaluButtonWidthPadding(int width, int buttoncount) {

		int allBtnWidth = 0;
		if (width == 0) {
			// Derive from the screen width
			allBtnWidth = (int) ((mWm.getDefaultDisplay().getWidth() / buttoncount) * 0.5);
		} else {
			allBtnWidth = (int) (width * 0.1);
		}

		return allBtnWidth;
	}
	/**
	 * Both directions scroll to button edges so that no candidate is cut at the left border, and
	 * each keeps mCurBtn on the new leftmost button.
	 */
	View.OnClickListener onPageBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			PPLog.debugLog(TAG, "view height = " + v.getHeight());
			LinearLayout ll = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
			int scroll_x = 0, res_width = 0;
			Button pBtn = (Button) v;
			if (pBtn.getId() == mPreviousPageBtn.getId()) {
				// Moving back always leaves content ahead.
				setNextBtn(true);
				
				Button tmpBtn;
				for (int i = mCurBtn - 1; i >= 0; i--) {
					tmpBtn = (Button) ll.getChildAt(i);
					// The search walks back to the first button whose left edge lies more than one
					// view width left of the current scroll, then scrolls so that button's right
					// edge becomes the left border. Example with a 500 px view, 100 px buttons and
					// scrollX 1200: button 6 (left 600 < 700) gives scroll 700 and mCurBtn 7.
					// Reaching the button at 0, or finding nothing, returns to the start.
					if (tmpBtn.getLeft() < (mHorizontalScrollView.getScrollX() - mHorizontalScrollView.getWidth())) {
						res_width = tmpBtn.getRight();
						scroll_x = res_width;
						mCurBtn = i + 1;
						break;
					} else if (tmpBtn.getLeft() == 0) {
						res_width = 0;
						scroll_x = 0;
						mCurBtn = 0;
						break;
					}
				}
				mHorizontalScrollView.scrollTo(scroll_x, mHorizontalScrollView.getScrollY());
				if (mHorizontalScrollView.getScrollX() == 0) {
					PPLog.debugLog(TAG, "At Begin Position");
					setFrontBtn(false);
				}
			} else if (pBtn.getId() == mNextPageBtn.getId()) {
				// The first button after mCurBtn+1 that runs past the visible right edge becomes
				// the new leftmost button. Without one the strip keeps its place.
				setFrontBtn(true);
				scroll_x = mHorizontalScrollView.getScrollX();
				Button tmpBtn;
				// Example with a 500 px view, 100 px buttons and scrollX 0: button 5 (right 600 >
				// 500) becomes leftmost at scroll 500. The search stops without moving on the
				// button that ends the scroll range.
				for (int i = mCurBtn + 1; i < ll.getChildCount(); i++) {
					tmpBtn = (Button) ll.getChildAt(i);
					if (tmpBtn.getRight() > (mHorizontalScrollView.getScrollX() + mHorizontalScrollView.getWidth())) {
						res_width = tmpBtn.getLeft();
						scroll_x = res_width;
						mCurBtn = i;

						break;
					} else if (tmpBtn.getRight() == mHorizontalScrollView.computeHorizontalScrollRange()) {

						break;
					}

				}
				mHorizontalScrollView.scrollTo(scroll_x, mHorizontalScrollView.getScrollY());
				// The next button goes off only at the end when no candidates are still waiting
				// for buttons.
				if (mHorizontalScrollView.getScrollX() >= (mHorizontalScrollView.computeHorizontalScrollRange() -
						mHorizontalScrollView.getWidth())
						&& (mStringCandidates.length() <= mBtnCount)) {
					setNextBtn(false);
				}
				// Within two view widths of the end, more buttons are requested so paging can
				// continue.
				if (mHorizontalScrollView.getScrollX() >= (mHorizontalScrollView.computeHorizontalScrollRange() -
						mHorizontalScrollView.getWidth() * 2)) {

					addButtonToScrollView();
				}

			}
		}
	};
	/**
	 * The first button whose span contains scrollX becomes mCurBtn; a shared edge matches the
	 * earlier button. If none contains it, mCurBtn is left unchanged.
	 */
	public void setCurrentBtn(int scrollX) {
		PPLog.debugLog(TAG, "in setCurrentBtn");
		PPLog.debugLog(TAG, "scrollX = "+scrollX);
		PPLog.debugLog(TAG, "mCurBtn = "+mCurBtn);
		
		LinearLayout ll = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
		

		Button tmpBtn;
		for (int i = 0; i < ll.getChildCount(); i++) {
			tmpBtn = (Button) ll.getChildAt(i);
			if ((tmpBtn.getLeft() <= scrollX)	&&	(tmpBtn.getRight() >= scrollX)	) {
				mCurBtn = i;
				break;
			}
			

		}

		PPLog.debugLog(TAG, "new mCurBtn = "+mCurBtn);

	}
}
