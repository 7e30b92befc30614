/*
 * Holds one shared instance that caches the screen size and the candidate-area height and gaps.
 * onConfigurationChanged recomputes these only when the orientation differs from the stored
 * configuration, and until that happens the getters return 0. A screen taller than it is wide
 * counts as portrait; a square one counts as landscape.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public class EnvironmentIme {
    static final boolean DEBUG = false;
    static final String TAG = "Environment";

    /**
     * Created lazily by getInstance on first use.
     */
    private static EnvironmentIme mInstance;
    /**
     * Copy of the last configuration seen; its orientation decides whether the next change needs a
     * recompute.
     */
    private Configuration mConfig;

    private int mCandidatesAreaHeight;
    private int mCandidatesAreaTopGap;
    private int mCandidatesAreaLeftGap;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mKeyHeight;

    public EnvironmentIme() {
        mConfig = new Configuration();
    }

    /**
     * Pixel-free values: the two orientations differ only in the left gap, 20 versus 22.
     */
    private static final int CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT = 54;
    private static final int CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE = 54;
    private static final int CANDIDATES_AREA_TOP_GAP_PORTRAIT = 2;
    private static final int CANDIDATES_AREA_TOP_GAP_LANDSCAPE = 2;
    private static final int CANDIDATES_AREA_LEFT_GAP_PORTRAIT = 20;
    private static final int CANDIDATES_AREA_LEFT_GAP_LANDSCAPE = 22;

    public static EnvironmentIme getInstance() {
        if (mInstance == null) {
            mInstance = new EnvironmentIme();
        }
        return mInstance;
    }

    /**
     * The metrics come from the default display at the moment of the change, not from the
     * configuration passed in.
     */
    public void onConfigurationChanged(Configuration newConfiguration, Context cxt) {

        if (mConfig.orientation != newConfiguration.orientation) {
            WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
            // Interpret screen resolution
            if (mScreenHeight > mScreenWidth) {
                // Portrait Screen
                mCandidatesAreaHeight = (CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT);
                mCandidatesAreaLeftGap = (CANDIDATES_AREA_LEFT_GAP_PORTRAIT);
                mCandidatesAreaTopGap = (CANDIDATES_AREA_TOP_GAP_PORTRAIT);
            } else {
                // Landscape Screen
                mCandidatesAreaHeight = (CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE);
                mCandidatesAreaLeftGap = (CANDIDATES_AREA_LEFT_GAP_LANDSCAPE);
                mCandidatesAreaTopGap = (CANDIDATES_AREA_TOP_GAP_LANDSCAPE);
            }
        }
        // Runs on every call, so the next orientation comparison uses the latest configuration.
        mConfig.updateFrom(newConfiguration);
    }

    /**
     * Returns the stored object itself, so later updates show through it.
     */
    public Configuration getConfiguration() {
        return mConfig;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getHeightForCandidates() {
        return mCandidatesAreaHeight;
    }

    public int getLeftGapForCandidates() {
        return mCandidatesAreaLeftGap;
    }

    public int getTopGapForCandidates() {
        return mCandidatesAreaTopGap;
    }

    public int getKeyHeight() {
        return mKeyHeight;
    }
}
