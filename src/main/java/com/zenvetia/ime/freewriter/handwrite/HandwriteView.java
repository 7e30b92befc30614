/*
 * Captures handwriting on an input pad, stores each stroke as short x,y pairs ended by a (-1,-1)
 * terminator, draws the ink as smoothed paths, and hands the stored ink to the keyboard for
 * recognition once the pen has been idle for a configured delay. onTouchEvent drives the flow:
 * down picks the buffer (one per half in two-frame mode) and may toggle the pad size, move appends
 * points and extends the current path, and up ends the stroke and restarts WaitingTimer.
 * WaitingTimer.run chooses grid, full-screen or overlap recognition from the settings and either
 * handles the result itself or posts it to mHandler. mHandler passes results to the keyboard and
 * clears stroke state through clearInputStroke. init must run before touch input so that mService
 * and the pen settings are set, and recycle drops the stroke buffers.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class HandwriteView extends View { 
	private static final String TAG = "HandwritingView";
    private static final boolean DEBUG_INK = false; 
    private static final boolean TRAIL = false;
    /**
     * Drawn by drawBorder, centred near the bottom edge, whenever it is non-empty.
     */
    public String mBottomString; 
	private int mBottomTextX, mBottomTextY;
    private static final String TRIAL_STRING = "Inkwell Writer for Android 4.0 with Sample Phone";
    /**
     * Message codes for mHandler: 100 carries a char array under "result", 101 carries a
     * RecogResult array under "result", and 102 only clears the ink.
     */
    private static final int MSG_UPDATE_BUFFER = 100;
    private static final int MSG_UPDATE_BUFFER_FOR_MULTI = 101;
    private static final int MSG_CLEAR_INPUT_DATA = 102;
    private static final int SWITCH_OFFSET = 5;
    /**
     * Posted to this view with postDelayed, so a timeout runs it on the UI thread; TwoFrame and
     * onTouchEvent also call run() directly.
     */
    private WaitingTimer mTimer = new WaitingTimer();
    /**
     * Milliseconds of pen inactivity before recognition; initSetting maps write-delay indices 0..9
     * to 200..2000.
     */
    private short mDelayTime = 0;
    /**
     * When set, the pad is split at mHalfWidth and each half writes into its own buffer.
     */
    private boolean mTwoFrame = false;
    private HandwriteKeyboard mService; 
    /**
     * Capacity of each stroke buffer in shorts, which is 2048 x,y pairs shared by all strokes
     * since the last clear.
     */
    private static final short PEN_WIDTH = 1 , MAX_STROKE = 4096;
    private static final short THRESHOLD = 0, BORDER_SIZE = 3;
    private static final short MAX_STROKE_RESULT = 50;
    private static final int MAX_POSITION = 65535;
    private static final int RECT_OFFSET = 10;
    /**
     * mInputStroke1 holds single-frame ink and the left half, and mInputStroke2 holds the right
     * half; mInputStroke is the buffer being written, and mInputStrokePtr is the buffer run last
     * handed to recognition.
     */
    private short[] mInputStroke1 = new short[MAX_STROKE]; 
    private short[] mInputStroke2 = new short[MAX_STROKE]; 
    /**
     * Receives a copy of the buffer exactly as it was passed to recognize.
     */
    public short[] mInputStrokeAI = new short[MAX_STROKE];
    private short[] mInputStroke = mInputStroke1;
    private short[] mInputStrokePtr = mInputStroke1;
    /**
     * Next write position in mInputStroke; zero means no ink is pending.
     */
    private short mInputStrokeIndex = 0;
    /**
     * Points in the current stroke; touch_up uses the value 1 to detect a tap.
     */
    private short mInputStrokeNum = 0;
    /**
     * When true, MSG_UPDATE_BUFFER clears the ink and overlap recognition passes mLastStroke + 1;
     * when false it passes 1000 and the ink stays.
     */
    private boolean mIsTimeoutRecognize = true;
    /**
     * Lowest x and y seen during moves; they start at 0 and only go negative, and run uses them to
     * shift the coordinates.
     */
    private float mMinX = 0, mMinY = 0;
    private int mWidth = 0, mHeight = 0;
	private int mHalfWidth = 0, mHalfHeight = 0;
    /**
     * 0 means no half has been claimed yet, 1 is the left half and 2 is the right half (see
     * InputArea).
     */
    private int mInputArea = 0;
    private int mFontSize = getResources().getDimensionPixelSize(R.dimen.bottom_text_font_size);
    private int mTrailFontSize = getResources().getDimensionPixelSize(R.dimen.trail_font_size);
    /**
     * Mirrors the large-pad setting; isLargePadMode toggles and persists it.
     */
    private boolean mIsSwitchLargePad = false;
    /**
     * Bounds of the pad-size switch icon; drawBorder recomputes them and isLargePadMode hit-tests
     * against them.
     */
    private int mZoomLeft = getResources().getDimensionPixelSize(R.dimen.zoom_left),
    mZoomTop = getResources().getDimensionPixelSize(R.dimen.zoom_top),
    mZoomRight = getResources().getDimensionPixelSize(R.dimen.zoom_right), 
    mZoomBottom = getResources().getDimensionPixelSize(R.dimen.zoom_bottom);
    private final Paint mPaint = new Paint();
    private final Paint mPenPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    /**
     * Screen points as drawn, with (-1,-1) entries between strokes; isEmptyCanvas treats empty
     * lists as no ink.
     */
    private final ArrayList<Float> mXs = new ArrayList<Float>();
    private final ArrayList<Float> mYs = new ArrayList<Float>();
    // Record the online-hw stroke order.
    class Gradient{
    	/**
    	 * Inclusive range of mAllDrawPaths indices that the segmenter reported as one character;
    	 * touch_start inserts each new range at index 0.
    	 */
    	int mBegin = 0;
		int mEnd = 0;
		public Gradient(int aBegin, int aEnd){
			mBegin = aBegin;
			mEnd = aEnd;
		}
    }
    /**
     * mStart* is the down point and mEnd* the latest event point; mMax* accumulates the union of
     * invalidated areas, with MAX_POSITION and 0 as the empty state.
     */
    private int mStartRectX = MAX_POSITION, mStartRectY = MAX_POSITION;
    private int mEndRectX = 0, mEndRectY = 0;
    private int mMaxTop = MAX_POSITION, mMaxLeft = MAX_POSITION;
	private int mMaxBottom = 0, mMaxRight = 0;
    private RectF mDirtyRect = new RectF();
    public boolean mIsFullScreen = false; 
    /**
     * ARGB background used in full-screen mode; its 0xA0 alpha leaves it partly transparent.
     */
    public int mFullScreenColor = 0xA07F7F7F;
    /**
     * Path of the stroke being drawn; in non-overlap modes it is reused across strokes, so it
     * holds all ink since the last clear.
     */
    private Path mQuadPath = null;
    /**
     * When mBackgroundCanvas is set, points and finished strokes are also painted into it and the
     * bitmap is erased on every drawBorder.
     */
    private Bitmap mGridBackgroundBitmap = null;
    private Canvas mBackgroundCanvas = null;
    /**
     * 8192 chars; passed to segmentation and overlap recognition and replaced by the array that
     * overlap recognition returns.
     */
    private char[] mRecogResult = new char[MAX_STROKE*2];
    /**
     * Segmentation output; entries 0 and 1 are the begin and end of the path range.
     */
    private char[] mInputStrokeResult = new char[MAX_STROKE_RESULT];
    // Record the number of stroke,in other words,record the indexes of the last stroke.
    private short mLastStroke = -1, mInputStrokeCount = 0;
    /**
     * Screen diagonal in inches computed by init; above 5 the overlap box is smaller.
     */
    private double mScreenInches = 0;
    private ArrayList<Path> mAllDrawPaths = new ArrayList<Path>();	// Path besides last stroke.
    /**
     * Only the two newest segment ranges are drawn faded in onDraw.
     */
    private int mCountOfGradient = 2;
    private final ArrayList<Gradient> mGradientList= new ArrayList<Gradient>();
    /**
     * mMinMode is drawn while the large pad is active and mMaxMode otherwise.
     */
    private Drawable mMinMode = null;
    private Drawable mMaxMode = null;
    /**
     * Set when a down lands on the size switch; the rest of that gesture is ignored and up applies
     * the layout.
     */
    private boolean mIsChangeLayout = false;
    private Context mContext = null;
    
	/**
	 * Bound to the main looper, so results produced in run are applied on the UI thread;
	 * sendMessage feeds it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {   
		@Override
        public void handleMessage(Message aMessage) {
          switch(aMessage.what) {
          case MSG_UPDATE_BUFFER:{
        	  char[] c = aMessage.getData().getCharArray("result");
        	  if(c != null) {
        	    
                // The old composing text is committed and the keyboard state is reset before the
                // new candidates are handed over.
                mService.resetComposingText();   
                mService.getInputMethodService().getCurrentInputConnection().finishComposingText();
                mService.resetAllKeybar();
        	      
        	    if(mService instanceof FullscreenHandwriteKeyboard) {
        	    	((FullscreenHandwriteKeyboard)mService).processRecogResult(c);
        	    } else if(mService instanceof GridHandwriteKeyboard) {
        	    	((GridHandwriteKeyboard)mService).processRecogResult(c);
        	    } 
                
                // Kept so that the next overlap recognize call receives this array as
                // mRecogResult.
                mRecogResult = c;
                if(mIsTimeoutRecognize) {
                	clearInputStroke();
                    invalidate();
                }
        	  }
          } break;
          case MSG_UPDATE_BUFFER_FOR_MULTI:{
        	  // Only a FullscreenHandwriteKeyboard processes multi results, but the ink is cleared
        	  // in every case.
        	  RecogResult[] r = (RecogResult[])aMessage.getData().getSerializable("result");
        	  
              mService.resetComposingText();
              mService.getInputMethodService().getCurrentInputConnection().finishComposingText();
              mService.resetAllKeybar();
        	  
        	  if(mService instanceof FullscreenHandwriteKeyboard) {
        	  	if(r != null)
        	  		mService.processRecogResult(r);
        	  }
              clearInputStroke();
              invalidate();
              } break;
          case MSG_CLEAR_INPUT_DATA:
              clearInputStroke();
              invalidate();
                  break;     
          }
        }
	};

	public HandwriteView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		mContext = aContext;
		// Red only until init calls initSetting, which applies the pen-colour setting.
		initPen(mPenPaint, 0xFFFF0000);
        mBorderPaint.setAntiAlias(true);
        // Initial paint and styles
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setAntiAlias(true);
        mTextPaint.setColor(0xC00000FF);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);   
    	mInputArea = 0;
        mInputStrokeIndex = 0;

    	for(int c = 0; c < mRecogResult.length; c++)
    		mRecogResult[c] = 0;
    	// Clears the no-draw flag so that onDraw is called.
    	setWillNotDraw(false);

    	mMinMode = getResources().getDrawable(R.drawable.shrink_pad);
    	mMaxMode = getResources().getDrawable(R.drawable.enlarge_pad);
    	mIsSwitchLargePad = HWSettings.getUseLargePad();
	}

	/**
	 * Round joins and caps keep the quad segments smooth, and a tap drawn as a one-pixel line
	 * shows as a dot; initSetting overrides width 4.
	 */
	private void initPen(Paint aPaint, int aColor) {
        // Initial paint and styles
        aPaint.setColor(aColor);
        aPaint.setStyle(Paint.Style.STROKE);
        aPaint.setStrokeJoin(Paint.Join.ROUND);
        aPaint.setStrokeCap(Paint.Cap.ROUND);
        aPaint.setStrokeWidth(4);   // default stroke width
        aPaint.setAntiAlias(true);
	}
	/**
	 * Paints the background, the frame or frames, the size-switch icon in portrait outside full
	 * screen, and the bottom label; onDraw calls it first so the ink lands on top.
	 */
	public void drawBorder(Canvas aCanvas) {
		if (aCanvas != null) {
			if (mGridBackgroundBitmap != null) {
			    mGridBackgroundBitmap.eraseColor(Color.TRANSPARENT);
			}
			int top = mHeight;
			if(mIsFullScreen) {
				aCanvas.drawColor(mFullScreenColor);
			} else {
				aCanvas.drawColor(0xffd8d8d8);
			}
			RectF r = new RectF();
			if(!mIsFullScreen) {
				mBorderPaint.setColor(0xffa8a8a8);
				mBorderPaint.setStrokeWidth(BORDER_SIZE);
		        if(mTwoFrame){
		        	// Two frames meet at mWidth / 2, each inset by BORDER_SIZE; with a width of
		        	// 720 the left one spans 3..357 and the right one 363..717.
		        	r.set(BORDER_SIZE, BORDER_SIZE, mWidth / 2 - BORDER_SIZE, top - BORDER_SIZE);
					aCanvas.drawRoundRect(r, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
					r.set(mWidth / 2 + BORDER_SIZE, BORDER_SIZE, mWidth - BORDER_SIZE, top - BORDER_SIZE);
					aCanvas.drawRoundRect(r, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
		        } else {
		        	r.set(BORDER_SIZE, BORDER_SIZE, mWidth - BORDER_SIZE, top - BORDER_SIZE);
		        	aCanvas.drawRoundRect(r, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
		        }
		        // In landscape these values stay as set here; in portrait the icon bounds below
		        // replace them.
		        mZoomLeft = BORDER_SIZE;
		        mZoomRight = mWidth + BORDER_SIZE;
		        mZoomBottom = mHeight + BORDER_SIZE; 
		        mZoomBottom = mHeight - BORDER_SIZE;
		        if (Utility.isPortrait(mContext)) {
		        	mZoomRight = getRight() - SWITCH_OFFSET;
			        if (mIsSwitchLargePad) {
			        	// Icon is placed flush right; with getRight() 720 and an icon 48 wide,
			        	// right is 715 and left is 715 - 48 - 5 = 662, and mZoomTop keeps its
			        	// resource value.
			        	mZoomLeft = mZoomRight - mMinMode.getIntrinsicWidth() - SWITCH_OFFSET;
				        mZoomBottom = mZoomTop + mMinMode.getIntrinsicHeight();					        
				        mMinMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight, mZoomBottom));
				        mMinMode.draw(aCanvas);
			        } else {
			        	mZoomLeft = mZoomRight - mMaxMode.getIntrinsicWidth() - SWITCH_OFFSET;
				        mZoomBottom = mZoomTop + mMaxMode.getIntrinsicHeight();					        
				        mMaxMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight, mZoomBottom));
				        mMaxMode.draw(aCanvas);
			        }	
		        }   
			} else {
		        // A white 2 px frame is followed by a black copy shifted one pixel up and left,
		        // giving a double line that shows on any background.
		        mBorderPaint.setColor(0xffffffff);
		        mBorderPaint.setStrokeWidth(2);
		        r.set(BORDER_SIZE, BORDER_SIZE, mWidth - BORDER_SIZE, top - BORDER_SIZE);
				aCanvas.drawRoundRect(r, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
	        	mBorderPaint.setColor(0xff000000);
	        	r.offset(-1, -1);
				aCanvas.drawRoundRect(r, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
			}		    
			//***********************************************************************************
			// Draw the bottom label text
			if(mBottomString != null && mBottomString.length() > 0) {
				// Horizontally centred (the paint aligns CENTER) with the baseline half a font
				// size above the bottom edge.
				mBottomTextX = mWidth / 2;
				mBottomTextY = top - mFontSize / 2;
				aCanvas.drawText(mBottomString, mBottomTextX, mBottomTextY, mTextPaint);
			}
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
		if (canvas != null) {
	        drawBorder(canvas);
			if(! NotForOverlapWriting()) {
				if(mAllDrawPaths == null || mAllDrawPaths.size() == 0) {
				} else {
					// The newest range is drawn at alpha 0.3 (0x4C after 0.3 * 255 is truncated),
					// the next at 0.1, and a range that reaches 0 is skipped; the setting selects
					// RGB only, and the alpha byte is added on top.
					float alpha = 0.3f;
					int color = 0;
					switch(HWSettings.getPenColor()){
					case 0: color = 0x00000000; break;
					case 1: color = 0x00FF0000; break;
						case 2: color = 0x0000FF00; break;
						case 3: color = 0x000000FF; break;
						case 4: color = 0x00FFFF00; break;
						default: break;
					}
					// end becomes one past the highest mEnd of the faded ranges; paths from end
					// onward are drawn opaque and those before the faded ranges are not drawn.
					int end = 0, i = 0;
					for(; i < mGradientList.size() && i < mCountOfGradient; i++){
						Gradient node = mGradientList.get(i);
						int newColor = (((int) (alpha * 255.0f)) << 24) + color;
						if (alpha > 0.01){
							mPenPaint.setColor(newColor);
							for (int j = node.mBegin; j <= node.mEnd && j < mAllDrawPaths.size(); j++){
								Path path = mAllDrawPaths.get(j);
								if (path != null){
									canvas.drawPath(path, mPenPaint);
								}
							}
							// Restores the opaque pen colour for the remaining paths and for
							// mQuadPath.
							mPenPaint.setColor(0xFF000000 + color);
						}
						end = (end < node.mEnd + 1) ? (node.mEnd + 1) : end;
						alpha -= 0.2; 
						alpha = Math.max(alpha, 0);
					}
					for(int t = end; t < mAllDrawPaths.size(); t++){
						final Path path = mAllDrawPaths.get(t);
						if (path != null){
							canvas.drawPath(path, mPenPaint);
						}
					}
				}
			}
			// Stroke in progress, drawn last so it sits above everything else.
			if (mQuadPath != null) {
				canvas.drawPath(mQuadPath, mPenPaint);
			}
		}
    }
	/**
	 * Must run before touch input: it sets the keyboard, applies the settings, selects buffer 1
	 * and measures the diagonal; for example, 1080x1920 px at 400 dpi gives sqrt(2.7² + 4.8²) ≈
	 * 5.5 inches.
	 */
	public void init(HandwriteKeyboard aListener, int aWidth, int aHeight) {
        mService = aListener;
        initSetting();    	
    	mInputArea = 0;
        mInputStrokeIndex = 0;
        mInputStroke = mInputStroke1;
        mInputStrokePtr = mInputStroke1;
    	DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(dm);
    	double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	mScreenInches = Math.sqrt(x+y);
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		// The sizes are taken from the specs whatever their mode, and the halves feed the
		// two-frame split and the getters.
		mHeight = MeasureSpec.getSize(aHeightMeasureSpec);
    	mWidth = MeasureSpec.getSize(aWidthMeasureSpec);
		mHalfWidth = mWidth / 2;
		mHalfHeight = mHeight / 2;
		super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

	}

    /**
     * Resets all ink state after recognition or a frame change: the native overlap session,
     * segment ranges, paths, pending timer, point lists and buffer contents; mInputArea and the
     * current buffer choice are not changed.
     */
    public void clearInputStroke() {
    	if(! NotForOverlapWriting()){
			JNISDK_HWR.PPHWRFinalProcessOverlap();
		}
    	mLastStroke = -1;
		mInputStrokeCount = 0;
		mGradientList.clear();
		mAllDrawPaths.clear();
        for(int i = 0; i < MAX_STROKE_RESULT; i++) {
            mInputStrokeResult[i] = 0;
        }
    	for(int i = 0; i < mRecogResult.length; i++)
    		mRecogResult[i] = 0;
        // reset the timer.
        mTimer.removeTimer();
        // reset canvas.
        mXs.clear();
        mYs.clear();
        
        // A non-empty union from invalidateDownRect is redrawn once and then reset to its
        // sentinels.
        if(mMaxLeft != MAX_POSITION || mMaxTop != MAX_POSITION || 
        		mMaxRight != 0 || mMaxBottom != 0) {
        	invalidate(mMaxLeft, mMaxTop, mMaxRight, mMaxBottom);
        	mMaxLeft = MAX_POSITION;
        	mMaxTop = MAX_POSITION;
        	mMaxRight = 0;
        	mMaxBottom = 0;
        }
        mStartRectX = MAX_POSITION;
        mStartRectY = MAX_POSITION;
        mEndRectX = 0; 
        mEndRectY = 0;
            
    	// Only the first mInputStrokeIndex entries of the buffer last passed to recognition are
    	// zeroed.
    	if(mInputStrokePtr != null) {
    		for(int i = 0; i < mInputStrokeIndex; i++)
    			mInputStrokePtr[i] = 0;
    	}
    	mInputStrokeIndex = 0;

        if (mQuadPath != null) {
        	mQuadPath.reset();
        }
        mQuadPath = null;
        mDirtyRect.set(0, 0, mWidth, mHeight);
		invalidateRect();
    }
    /**
     * Unknown indices leave the current value, so mDelayTime stays 0 if the delay setting is out
     * of range; for example, delay 3 gives 800 ms, colour 2 gives opaque green, and width 3 gives
     * 12 px.
     */
    private void initSetting() {
        switch (HWSettings.getWriteDelay()) {
	         case 0:
	        	 mDelayTime = 200;
	        	 break;
	         case 1:
	        	 mDelayTime = 400;
	        	 break;
			 case 2:
	        	 mDelayTime = 600;
	        	 break;
	         case 3:
	        	 mDelayTime = 800;
	        	 break;
	         case 4:
	        	 mDelayTime = 1000;
	        	 break;
	         case 5:
	        	 mDelayTime = 1200;
	        	 break;
			 case 6:
	        	 mDelayTime = 1400;
	        	 break;
	         case 7:
	        	 mDelayTime = 1600;
	        	 break;
	         case 8:
	        	 mDelayTime = 1800;
	        	 break;
	         case 9:
	        	 mDelayTime = 2000;
	        	 break;
	         default:
	        	 break;
		}
        
        switch (HWSettings.getPenColor()) {
        	case 0:
        		mPenPaint.setColor(0xff000000);
        		break;
        	case 1:
        		mPenPaint.setColor(0xffff0000);
        		break;
        	case 2:
        		mPenPaint.setColor(0xff00ff00);
        		break;
        	case 3:
        		mPenPaint.setColor(0xff0000ff);
        		break;
        	case 4:
        		mPenPaint.setColor(0xffffff00);
        		break;
        	default:
        		break;
        }
        
        switch (HWSettings.getPenWidth()) {
        	case 0:
        		mPenPaint.setStrokeWidth(2);
        		break;
        	case 1:
        		mPenPaint.setStrokeWidth(4);
        		break;
        	case 2:
        		mPenPaint.setStrokeWidth(6);
        		break;
        	case 3:
        		mPenPaint.setStrokeWidth(12);
        		break;
        	case 4:
        		mPenPaint.setStrokeWidth(18);
        		break;
        	default:
        		break;
        }
        return;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Coordinates are truncated to short; a pair is stored only while the index is below
	 * MAX_STROKE - 2, and each stored pair counts one point toward touch_up's tap check.
	 */
	private void addStrokePoint(float aX, float aY) {
		if(mInputStroke != null) {
			if(mInputStrokeIndex < MAX_STROKE - 2) {
				mInputStroke[mInputStrokeIndex++] = (short)aX;
	 			mInputStroke[mInputStrokeIndex++] = (short)aY;
				mInputStrokeNum++;
			} else {
	    		// Once full, the buffer is closed with -1 entries, adding a single -1 if the
	    		// stroke already ended in one.
	    		if((mInputStroke[mInputStrokeIndex - 1] == -1) 
	    				|| (mInputStroke[mInputStrokeIndex - 2] == -1)) {
	    			
	    		} else {
					mInputStroke[mInputStrokeIndex++] = -1;
	    		}
				mInputStroke[mInputStrokeIndex++] = -1;
			}
                
		}
	}

	/**
	 * In full-screen overlap mode the write box is resent at every pen down; with a 1080x1600
	 * view, width is 540, giving a box of (270,530,810,1070) above 5 inches and the wider
	 * (135,395,945,1205) otherwise.
	 */
	private void touch_start(float x, float y) {
		if(mInputStroke != null) {
			if( HWSettings.getOverlapWritingState() ){
				if( HWSettings.getFullScreenMode() == 1 ){
					if( mService != null ){
						int width = Math.min(mWidth, mHeight)/2;
						int height = width;
						if(mScreenInches > 5){
							mService.setOverlapWriteBox((mWidth - width) / 2, (mHeight - height) / 2, (mWidth + width) / 2, (mHeight + height) / 2);
						}
						else{
							mService.setOverlapWriteBox(mWidth / 2 - width / 4 * 3, mHeight / 2 - height / 4 * 3, mWidth / 2
									+ width / 4 * 3, mHeight / 2 + height / 4 * 3);	
						}
						mService.setOverlapWriteResolution(mWidth, mHeight);
					}
				}
			}
			// Resets the per-stroke point count and then records the start point in both the
			// buffer and the screen lists.
			mInputStrokeNum = 0;
			addStrokePoint(x, y);
			mXs.add(x);
			mYs.add(y);

			// From the second stroke on, overlap mode asks for segmentation at the new pen-down
			// point; a return of 0 supplies a path range, and otherwise mLastStroke only advances.
			if(! NotForOverlapWriting() && mService != null){
				if( mInputStrokeCount > 0 && 
					Utility.allowEvaluation(mContext) ){
					int ret = mService.getOverlapWriteSegmentInk(mInputStrokePtr, (short)x, (short)y, mRecogResult, mInputStrokeResult);
					if(ret == 0){
						int begin = 0, end = 0;
						begin = mInputStrokeResult[0];
						end = mInputStrokeResult[1];
						// run passes mLastStroke + 1 to overlap recognition.
						mLastStroke = (short)end;
						mGradientList.add(0, new Gradient(begin, end));
					}
					else{
						mLastStroke ++;
					}
				}
			}
		}
	}

    /**
     * A tap is given a second point 2 px lower so the stroke is a segment, for example (100,50)
     * adds (100,52); the stroke count then rises.
     */
    private void touch_up() {
    	if (mInputStroke != null && mInputStrokeIndex > 0) {
			if(mInputStrokeNum == 1) {
				short lastX = mInputStroke[mInputStrokeIndex - 2];
				short lastY = mInputStroke[mInputStrokeIndex - 1];
				lastY += 2;
				mInputStroke[mInputStrokeIndex++] = lastX;
				mInputStroke[mInputStrokeIndex++] = lastY;
			}
			// Adds the (-1,-1) terminator unless the buffer-full path in addStrokePoint already ended
			// the stroke with -1.
			if((mInputStroke[mInputStrokeIndex - 1] != -1) 
            && (mInputStroke[mInputStrokeIndex - 2] != -1)) {
				mInputStroke[mInputStrokeIndex++] = -1;
				mInputStroke[mInputStrokeIndex++] = -1;
			}
			mInputStrokeCount++;
    	}        
    }
	
	/**
	 * The y argument is ignored; x greater than mHalfWidth means the right half, so x equal to
	 * mHalfWidth still counts as left.
	 */
	public int InputArea(float aX, float aY) {
		int area = 0;
		if(aX > mHalfWidth || aX > mWidth)
			area = 2;
		else
			area = 1;
		return area;
	}
	
    /**
     * Zeros the whole buffer and resets the index and count, but does not make this buffer
     * current.
     */
    public void InitStroke1() {
		for(int i = 0; i < MAX_STROKE; i++) {
			if(mInputStroke1 != null) {
				mInputStroke1[i] = 0;
			}
		}
		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}
    
    public void InitStroke2() {
		for(int i = 0; i < MAX_STROKE; i++) {
			if(mInputStroke2 != null) {
				mInputStroke2[i] = 0;
			}
		}
		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}
    
	/**
	 * The first touch claims a half; touching the other half while ink is pending flags the area
	 * change and runs recognition at once on the still-current old buffer, after which the new
	 * half's buffer is cleared and made current.
	 */
	public void TwoFrame(float aX, float aY) {
		if(mTwoFrame && mService instanceof GridHandwriteKeyboard) {
			int area = InputArea(aX, aY);
			if(area == 1) {
				if(mInputArea == 0) {
					mInputArea = area;
					InitStroke1();
				} else if(mInputArea != 0 && mInputArea != area) {
					if(mInputStrokeIndex > 0) {
		    			((GridHandwriteKeyboard) mService).setChangeHWArea(true);
						mTimer.run();
					}
			    	mInputArea = area;
			    	InitStroke1();
				}
		    	mInputStroke = mInputStroke1;				
			} else {
				if(mInputArea == 0) {
					mInputArea = area;
					InitStroke2();
				} else if(mInputArea != 0 && mInputArea != area) {
					if(mInputStrokeIndex > 0) {
		    			((GridHandwriteKeyboard) mService).setChangeHWArea(true);
						mTimer.run();
					}
					mInputArea = area;
					InitStroke2();
				}
				mInputStroke = mInputStroke2;
			}
		} else {
			mInputStroke = mInputStroke1;
		}
	}
	
	/**
	 * Same buffer selection as TwoFrame, but a point in the other half returns false instead of
	 * switching, so the caller can drop the stroke.
	 */
	public boolean HistorySameFrame(boolean aIsTwoFrame, float aX, float aY) {
		if(aIsTwoFrame && mService instanceof GridHandwriteKeyboard) {
			int area = InputArea(aX, aY);
			if(area == 1) {
				if(mInputArea == 0) {
					mInputArea = area;
					InitStroke1();
				} else if(mInputArea != 0 && mInputArea != area) {
					return false;
				}
				mInputStroke = mInputStroke1;				
			} else {
				if(mInputArea == 0) {
					mInputArea = area;
					InitStroke2();
				} else if(mInputArea != 0 && mInputArea != area) {
					return false;
				}
				mInputStroke = mInputStroke2;
			}
		} else {
			mInputStroke = mInputStroke1;
		}
		
		return true;
	}

	/**
	 * Pushes the current configuration and restarts the input view for the same editor, so the
	 * grid keyboard rebuilds after the pad-size setting has been written; it always returns true.
	 */
	private boolean updateLayout(boolean aIsLarge) {
		if (mService instanceof GridHandwriteKeyboard) {
			mService.getIME().onConfigurationChanged(getResources().getConfiguration());
			// The service itself rebuilds its views only on a real configuration change (API 33+).
			mService.getIME().onStartInputView(mService.getIME().getCurrentInputEditorInfo(), false);
		}
		return true;
	}
	
	/**
	 * Only with no pending ink; the hit area runs from mZoomLeft to the view's right edge and from
	 * the top down to mZoomBottom, and a hit flips and persists the pad size.
	 */
	public boolean isLargePadMode(float aX, float aY) {
		if(mInputStrokeIndex == 0 && !mIsSwitchLargePad && aX >= mZoomLeft && aX <= mWidth
        		&& aY >= 0 && aY <= mZoomBottom) {
			mIsSwitchLargePad = true;
			PPLog.debugLog(TAG, "************ mIsSwitchLargePad = " + mIsSwitchLargePad);
			HWSettings.setUseLargePad(mIsSwitchLargePad);
			HWSettings.writeBack();
			return true;
		} else if(mInputStrokeIndex == 0 && mIsSwitchLargePad && aX >= mZoomLeft && aX <= mWidth
        		&& aY >= 0 && aY <= mZoomBottom) {
			PPLog.debugLog(TAG, "******************** to small pad");
			mIsSwitchLargePad = false;
			HWSettings.setUseLargePad(mIsSwitchLargePad);
			HWSettings.writeBack();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pads the down-to-latest rectangle by 10 px, clamps it, and merges it into mMax* for
	 * clearInputStroke; for example, down and latest at (100,200) give (90,190,110,210); the whole
	 * view is redrawn.
	 */
	private void invalidateDownRect() {
		int left;
		int top;
		int right;
		int bottom;
		left = mStartRectX - RECT_OFFSET;
		top = mStartRectY - RECT_OFFSET;
		right = mEndRectX + RECT_OFFSET;
		bottom = mEndRectY + RECT_OFFSET;

		if (left < 0)	left = 0;
		if (top < 0)	top = 0;
		if (right > getRight())	right = getRight();
		if (bottom > getBottom())	bottom = getBottom();

		if (mMaxTop > top)	mMaxTop = top;
		if (mMaxLeft > left )	mMaxLeft = left;
		if (mMaxBottom < bottom)	mMaxBottom = bottom;
		if (mMaxRight < right )	mMaxRight = right;

		invalidate();
	}
	
	private void invalidateRect() {
		invalidate();
	}

	/**
	 * Overlap writing is active only outside two-frame mode and when the active mode setting (full
	 * screen or pad) equals 1.
	 */
	private boolean NotForOverlapWriting(){
		return (mTwoFrame || 
				(mIsFullScreen && HWSettings.getFullScreenMode() != 1) ||
				(!mIsFullScreen && HWSettings.getWritingPadMode() != 1 ));
	}
    /**
     * getAction is not masked, so pointer actions fall to default; returning true keeps the whole
     * gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean twoFrame = mTwoFrame;
		final float x = event.getX();
		final float y = event.getY();
		mEndRectX = (int) x;
		mEndRectY = (int) y;
		final int actionId = event.getAction( );
        switch (actionId) {
	        case MotionEvent.ACTION_DOWN:
				// A new stroke cancels pending recognition, so strokes written within the delay
				// are recognized together.
				mTimer.removeTimer();
				mStartRectX = (int) x;
				mStartRectY = (int) y;
				// Pad size switch is only available in portrait.
				if(Utility.isPortrait(mContext) && !mIsFullScreen) {
		        	mIsChangeLayout = isLargePadMode(x, y);
		        	if (mIsChangeLayout)
		        		break;
				}	
				// In wait-writing or landscape, touching the other half discards the pending ink,
				// and only landscape recognizes it first.
				if(HWSettings.getWaitWriting() || Utility.isLandscape(mContext)) {
					int area = InputArea(x, y);
					if(mInputArea != 0 && mInputArea != area) {
						// Recognize the strokes of the previous frame.
						if (Utility.isLandscape(mContext))
							mTimer.run();
						clearInputStroke();
					}
				}
				if (mService != null) {
					mService.viewActionDown();
				}
				TwoFrame(x, y);
				// Overlap mode starts a fresh path per stroke because finished strokes are kept in
				// mAllDrawPaths; the other modes keep appending to one path.
				if(NotForOverlapWriting()){
					if (mQuadPath == null) {
						mQuadPath = new Path();
					}	
				} else {
					mQuadPath = null;
					mQuadPath = new Path();
				}
				mQuadPath.moveTo(x , y);
				// One pixel of line makes a tap visible.
				mQuadPath.lineTo(x + 1 , y + 1);
				// A stroke starting outside the claimed half only triggers a redraw and records
				// nothing.
				if (!HistorySameFrame(twoFrame, x, y)) {
					invalidateDownRect();
					break;
				}
				// With the buffer full, further strokes are neither recorded nor drawn into the
				// background canvas.
				if(mInputStrokeIndex < MAX_STROKE - 2) {
					if (mBackgroundCanvas != null) {
						mBackgroundCanvas.drawPoint(x, y, mPenPaint);
					}
					mDirtyRect.set(x - RECT_OFFSET, y - RECT_OFFSET, x + RECT_OFFSET, y + RECT_OFFSET);
					invalidateRect();
		        	touch_start(x, y);
					if (!mIsSwitchLargePad)
						invalidateDownRect();
		        }
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// Moving in Button/Layout switch area
	        	if (mIsChangeLayout)
	        		break;
	        	// Two frame check
	        	if(twoFrame && mService instanceof GridHandwriteKeyboard) {
		    		// In two-frame mode, moves outside the claimed half are dropped.
		    		int area = InputArea(x, y);
		    		if(mInputArea !=  area) {
						invalidateRect();
						break;
					}
	        	}
	        	if(mInputStrokeIndex < MAX_STROKE - 2 && mInputStroke != null) {
		            float lastX = 0, lastY = 0, xdiff = 0, ydiff = 0;
		            // The previous recorded point; on the first move this is the down point.
		            if(mXs.size() == 0)
		                lastX = x;
		            else 
		                lastX = mXs.get(mXs.size() - 1);
		            if(mYs.size() == 0)
		                lastY = y;
		            else  
		                lastY = mYs.get(mYs.size() - 1);
	            	// The dirty rectangle starts at the previous point unless that entry is a
	            	// stroke separator.
	            	if(lastX != -1 && lastY != -1) {
	            		mDirtyRect.set(lastX, lastY, lastX, lastY);
	            	}
	            	if (mXs.size() >= 2) {
	            		mDirtyRect.union(mXs.get(mXs.size() - 2), mYs.get(mYs.size() - 2));
	            	}
		            if (mXs.size() > 0)
	                	xdiff = Math.abs(x - lastX);
		            if (mYs.size() > 0)
	                	ydiff = Math.abs(y - lastY);  
	            	// Only movement adds a point, so repeated events at one position add nothing.
	            	if(mInputStroke != null && (mXs.size() < 0 || (xdiff + ydiff > 0))) {
						addStrokePoint(x, y);
						mXs.add(x);
						mYs.add(y);	
						// The previous point is the control and the midpoint the end, so the curve
						// passes through midpoints; previous (10,10) and current (20,30) give
						// control (10,10) and end (15,20).
						mQuadPath.quadTo(lastX, lastY, ((lastX + x) / 2), (lastY + y) / 2);
						
						mDirtyRect.union(x, y);
						// Minimums drop only when the finger strays past the left or top edge; run
						// shifts the ink by them.
						mMinX = Math.min(mMinX, x);
						mMinY = Math.min(mMinY, y);
						invalidateRect();
				}
				}
	            break;
	        case MotionEvent.ACTION_UP:
				// An up after a size switch rebuilds the layout and drops the gesture.
				if (mIsChangeLayout) { 
					updateLayout(mIsSwitchLargePad);
	        		mIsChangeLayout = false;
	        		break;
	        	}
				// A two-frame stroke ending in the other half is still terminated and timed, but
				// its path is not kept in mAllDrawPaths.
				if(twoFrame) {
					if(!HistorySameFrame(twoFrame, x, y)) {
						if(mInputStrokeIndex < MAX_STROKE - 2) {
							touch_up();
						}
							mXs.add((float)-1);
							mYs.add((float)-1);
							mTimer.startTimer(mDelayTime);
							invalidateRect();
						break;
					}
				}
				// The path is kept for overlap drawing; with a background canvas it is baked in
				// and nulled, so the next down creates a new one.
				if(mInputStrokeIndex < MAX_STROKE - 2) {
					if (mQuadPath != null) {
						mAllDrawPaths.add(mQuadPath);
					}
					touch_up();
					mXs.add(x);
					mYs.add(y);
					invalidateRect();
					if (mBackgroundCanvas != null ) {
						if (mQuadPath != null) {
							mBackgroundCanvas.drawPath(mQuadPath, mPenPaint);
						}
						mQuadPath = null;
					}
					mDirtyRect.setEmpty();
				}
				// Separator, then a restarted timer: recognition fires mDelayTime after the last
				// up unless another down cancels it.
				mXs.add((float)-1);
				mYs.add((float)-1);
				mTimer.startTimer(mDelayTime);
				break;
	       default:
	    	   break;
        }
        return true;
	}
   
	/**
	 * Uses the pooled Message; the bundle is optional, as for MSG_CLEAR_INPUT_DATA.
	 */
	private void sendMessage(int aWhat, Bundle aBundle) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = aWhat;
			if (aBundle != null) {
				msg.setData(aBundle);
			}
			mHandler.sendMessage(msg);
		} 
	}

	public void writeInkDataForDebug() {
	}

	public int getHalfHeight() {
		return mHalfHeight;
	}

	public int getHalfWidth() {
		return mHalfWidth;
	}
	
	/**
	 * The lists are emptied only by clearInputStroke, so true means no ink since the last clear.
	 */
	public boolean isEmptyCanvas() {
		return (mXs.size() == 0);
	}
	/**
	 * After this the stroke buffers are null. addStrokePoint, touch_start and run check for that and
	 * record nothing.
	 */
	public void recycle() {
		if (mTimer.isAlive()) {
			mTimer.interrupt();
		}
		if (mGridBackgroundBitmap != null) {
			mGridBackgroundBitmap.recycle();
			mGridBackgroundBitmap = null;	
		}
		mInputStrokeCount = 0;
		mLastStroke = -1;

		mBackgroundCanvas = null;
		mInputStroke1 = null;
		mInputStrokeAI = null;
		mInputStroke = null;
		mInputStrokePtr = null;
	}

	/**
	 * Read at the next touch and by NotForOverlapWriting.
	 */
	public void setTwoFrame(boolean aIsEnable) {
		mTwoFrame = aIsEnable;
	}

    /**
     * Waiting timer to wait user's next stroke. 
     */
    private class WaitingTimer extends Thread {
        /**
         * True from startTimer until removeTimer or a completed grid recognition; it keeps
         * removeCallbacks to real postings.
         */
        public boolean mTimerPending = false;
		/**
		 * mIndex and mInputAreaRun snapshot the write index and half at the start of run.
		 */
		private int mIndex = 0;
		private int mInputAreaRun = 1;

        public WaitingTimer() {
            this.setPriority(Thread.MIN_PRIORITY);
        }
        /**
         * Removing first leaves at most one pending posting; View.postDelayed runs it on the UI
         * thread.
         */
        public void startTimer(long aDelayTime) {
            removeTimer();
            mTimerPending = true;
            postDelayed(this, aDelayTime);
        }

        /**
         * Returns whether a posting was pending.
         */
        public boolean removeTimer() {
            boolean pending = mTimerPending;
            if (mTimerPending) {
                mTimerPending = false;
                removeCallbacks(this);
            }
            return pending;
        }

        @Override
		public void run() { 
			boolean isWaitWriting = HWSettings.getWaitWriting();
        	boolean isFullScreen = mIsFullScreen;
        	if(mInputStroke == null) {
	    		mInputStrokeIndex = 0;
	    	} else if((mTwoFrame && ! isFullScreen)
        			 || (! isFullScreen && (HWSettings.getWritingPadMode() == 0))) {
				mIndex = mInputStrokeIndex;
				mInputStrokePtr = mInputStroke;
				mInputAreaRun = mInputArea;
				if(mInputStrokeIndex != 0 && mService != null) {
					if(mIndex >= 1) {
						if((mInputStrokePtr != null)) {
							// A final (-1,-1) becomes (-1,0), matching the end pair written at the
							// tail of the buffer.
							if(mInputStrokePtr[mIndex - 2] == -1) {
								mInputStrokePtr[mIndex - 1] = 0;
							}
						}
					}		    			
					// Mark the end of the stroke buffer.
					if(mInputStrokePtr != null) {
						mInputStrokePtr[(MAX_STROKE - 2)] = -1;
						mInputStrokePtr[(MAX_STROKE - 1)] = 0;
					}
					// Pad mode 2 selects type 1, and every other mode selects type 0.
					if(HWSettings.getWritingPadMode() == 2) {
            			mService.setType(1);
            		} else {
            			mService.setType(0);
            		}
					if(mInputStrokePtr != null) {
						// Every pair whose x is not -1 is shifted, including unused zero pairs
						// past mIndex; the short compound assignment truncates, so x 5 with mMinX
						// -12.7 becomes 17.
						for(int i = 0; i < mInputStrokePtr.length; i += 2) {
							int j = i + 1;
							if(mInputStrokePtr == null) {
								return;
							}
							// mMinX and mMinY start at 0 and only drop when a move reports a
							// negative coordinate, so adding their absolute value shifts points
							// into non-negative range; with mMinX at -12 every x grows by 12. The
							// (-1,-1) stroke ends and the (-1,0) end pair are left as is.
							if(mInputStrokePtr[i] != -1) {
								mInputStrokePtr[i] += Math.abs(mMinX);
								mInputStrokePtr[j] += Math.abs(mMinY);
							}
						}
					}
					// Outside wait-writing, the next stroke starts a new buffer from index 0.
					if(! isWaitWriting) {
						mInputStrokeIndex = 0;
					}
					if(interrupted())
						return;
					if(mInputStrokePtr == null) {
						return;
					}
					// Synchronous call on whichever thread invoked run.
					RecogResult[] r = mService.recognize(mInputStrokePtr);		
					if(interrupted())
                        return;
					// A null result discards all ink.
					if(r == null) {
						clearInputStroke();
						return;
					}
                    if(mInputStrokePtr == null) {
                        return;
                    }
					mTimerPending = false;
					for(int i = 0; i < MAX_STROKE; i++) {
						if(mInputStrokeAI == null) {
							continue;
						}
						mInputStrokeAI[i] = mInputStrokePtr[i];
					}
					// In wait-writing mode the end marker becomes a stroke terminator again, the
					// shift is taken back and the index is kept, so later strokes append and the
					// whole buffer is recognized again at the next timeout.
					if(isWaitWriting) {
						if(mInputStrokePtr != null) {
							mInputStrokePtr[(mIndex -1)] = -1;
							// the shift added the whole part of each minimum
							for(int i = 0; i < mIndex; i += 2) {
								if(mInputStrokePtr[i] != -1) {
									mInputStrokePtr[i] -= (int) Math.abs(mMinX);
									mInputStrokePtr[i + 1] -= (int) Math.abs(mMinY);
								}
							}
						}
					} else {
			    		// If the claimed half changed during the call, the composing text is also
			    		// committed and the keyboard reset.
			    		clearInputStroke();
                        if(mTwoFrame && (mInputAreaRun != mInputArea)) {
                			mService.resetComposingText();   
                			mService.getInputMethodService().getCurrentInputConnection().finishComposingText();
                            mService.resetAllKeybar();
                        }
					}
				} else if(! isWaitWriting) {
					clearInputStroke();
				}
	    	} else {
				
                // Without a keyboard, clearing goes through mHandler.
                if(mService == null) {
        			sendMessage(MSG_CLEAR_INPUT_DATA, null);
        		} else {
        			// Full-screen mode 0 selects type 0 and other modes select 2; on the pad only
        			// mode 1 sets type 3.
        			if(isFullScreen) {
        				if(HWSettings.getFullScreenMode() == 0) {
        					mService.setType(0);
        				} else {
        					mService.setType(2);
        				}
        			} else {
						if(HWSettings.getWritingPadMode() == 1) {
							mService.setType(3);
						}
        			}
        			
            		if(interrupted()) {
            			return;
            		}
                    // Full-screen non-overlap ink is marked and shifted as in the grid branch, but
                    // is not shifted back; mHandler clears it when the result arrives.
                    if(isFullScreen && (HWSettings.getFullScreenMode() != 1)) {
						mIndex = mInputStrokeIndex;
						mInputStrokePtr = mInputStroke;
				    	if(mIndex >= 2){
					    	if(mInputStrokePtr != null && mInputStrokePtr[mIndex - 2] == -1) {
					    		mInputStrokePtr[mIndex - 1] = 0;
					    	}
				    	}
						if(mInputStrokePtr != null) {
							mInputStrokePtr[MAX_STROKE - 2] = -1;
							mInputStrokePtr[MAX_STROKE - 1] = 0;
						}
						
						if(interrupted()) {
	            			return;
	            		}
                    	
						if(mInputStrokePtr != null) {
					    	for(int i = 0; i < mInputStrokePtr.length; i += 2) {
					    		int j = i + 1;
								if(mInputStrokePtr == null) {
									return;
								}
					    		if( (mInputStrokePtr[i] != -1)) {
									mInputStrokePtr[i] += Math.abs(mMinX);
									mInputStrokePtr[j] += Math.abs(mMinY);
					    		}
					    	}
						}
						
						if(interrupted()) {
	            			return;
	            		}

						if(mInputStrokePtr != null) {
							RecogResult[] r = mService.recognize(mInputStrokePtr);
							if(interrupted()) {
	                			return;
	                		}
							// With mInputStrokeAI nulled by recycle, no message is sent.
							if (mInputStrokeAI != null) {
                                if(mInputStrokePtr == null) {
                                    return;
                                }
								for(int i = 0; i < MAX_STROKE; i++) {
									if(mInputStrokeAI == null) {
										continue;
									}
									mInputStrokeAI[i] = mInputStrokePtr[i];
								}
								
								if(r != null)  { 
									Bundle data = new Bundle();
									data.putSerializable("result", r);
									sendMessage(MSG_UPDATE_BUFFER_FOR_MULTI, data);
								} else {
									sendMessage(MSG_CLEAR_INPUT_DATA, null);
								}
							} 
						}
					} else {
						// Same box as in touch_start, resent before recognition.
						int width = Math.min(mWidth, mHeight)/2;
						int height = width;
						if(mScreenInches > 5){
							mService.setOverlapWriteBox((mWidth - width) / 2, (mHeight - height) / 2, (mWidth + width) / 2, (mHeight + height) / 2);
						}
						else{
							mService.setOverlapWriteBox(mWidth / 2 - width / 4 * 3, mHeight / 2 - height / 4 * 3, mWidth / 2
									+ width / 4 * 3, mHeight / 2 + height / 4 * 3);	
						}
						// With timeout recognition on, mLastStroke 4 passes 5.
						short lastStroke = 0;
						if(!mIsTimeoutRecognize){
							lastStroke = 1000;
						}
						else{
							lastStroke = (short) (mLastStroke + 1);
						}
						if(!interrupted() && mInputStrokePtr != null) {
							// mRecogResult goes in and is replaced by the returned array, which
							// mHandler stores again.
							char[] char_array = mService.recognize(mInputStrokePtr, lastStroke, mRecogResult);   
		            		if(char_array != null) { 
		    		        	mRecogResult = char_array;
								Bundle data = new Bundle();
								data.putCharArray("result", char_array);
								sendMessage(MSG_UPDATE_BUFFER, data);
			            	} else {
			            		sendMessage(MSG_CLEAR_INPUT_DATA, null);
			            	}
		            	} else {
		            		// Interrupted or recycled: only clear.
		            		sendMessage(MSG_CLEAR_INPUT_DATA, null);
		            }
					}
        		}
        	}
        }
    }
}
