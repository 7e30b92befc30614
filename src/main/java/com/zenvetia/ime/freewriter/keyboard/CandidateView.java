/*
 * Horizontal scroll view for the candidate strip that reports to CandidateController while
 * dragged. Each move updates which page buttons are enabled, asks for more buttons within two
 * widths of the end and records the leftmost button. While disabled it swallows every touch.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zenvetia.ppbasicsupport.PPLog;

public class CandidateView extends HorizontalScrollView {

    private static final String TAG = "CandidateView";

    /**
     * Must be set before any enabled drag, since moves call into it.
     */
    private CandidateController mService;

    public CandidateView(Context context) {
        super(context);
    }

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setService(CandidateController service) {
        mService = service;
    }

    @Override
    public int computeHorizontalScrollRange() {

        return super.computeHorizontalScrollRange();
    }


    @Override
    public boolean onTouchEvent(MotionEvent me) {
        PPLog.releaseLog(TAG, "onTouchEvent");

        if (isEnabled()) {
	        switch (me.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
	        		return super.onTouchEvent(me);

	        	// Returning without the base handling skips what the scroll view itself does on
	        	// lift, such as starting a fling.
	        	case MotionEvent.ACTION_UP:
	        		this.invalidate();
	        		return true;

	        	case MotionEvent.ACTION_MOVE:
	        		// At the start only the previous button is turned off, and at the exact end
	        		// only the next one. Anywhere else both are turned on.
	        		if (getScrollX() == 0) {
	        			mService.setFrontBtn(false);
	        		} else if (getScrollX() == (computeHorizontalScrollRange() - getWidth())) {
	        			mService.setNextBtn(false);
	        		} else {
	        			mService.setFrontBtn(true);
	        			mService.setNextBtn(true);
	        		}

	        		if (getScrollX() >= (computeHorizontalScrollRange() - getWidth() * 2)) {
	        			mService.addButtonToScrollView();
	        		}
	      			mService.setCurrentBtn(getScrollX());
	        		return super.onTouchEvent(me);

	        	default:
	        		break;
	        }
	    	return super.onTouchEvent(me);
        }
        // Disabled strips consume the event without scrolling.
        return true;
    }
    /**
     * Scrolls one view width, not to button edges as the controller's page buttons do.
     */
    public void frontPage() {
        PPLog.releaseLog(TAG, "frontPage");
        pageScroll(View.FOCUS_LEFT);
	
    }
    public void nextPage() {
        PPLog.releaseLog(TAG, "nextPage");
        pageScroll(View.FOCUS_RIGHT);

    }

}
