/*
 * Shows a handwriting manual page in a WebView, choosing the page variant from the country code of
 * the current locale and loading it at the end of onCreate. A close button finishes the activity.
 * onDestroy unbinds the layout's drawables and destroys the WebView so that its resources are
 * released when the screen goes away.
 */
package com.zenvetia.ime.freewriter.manual;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

public class HelpActivity extends Activity {
    private static final String TAG = "HelpActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    /**
     * Everything is set up in one pass: the process-wide uncaught-exception handler, sensor-driven
     * orientation, the layout, the close button and then the page load. The load needs mWebView to
     * have been found first.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Exception handling
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        /**
         * Let the sensor decide the orientation. could be overridden by
         * inheriting Activity class
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.help);
        mWebView = (WebView) findViewById(R.id.ime_help_view);

        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mUrl = "http://manual.example/manual/app/Freewriter/v350";
        // getCountry gives the region part of the configuration's locale. With no region it is
        // empty and matches none of the codes below, so the English page is used.
        String localestr = getResources().getConfiguration().locale
                .getCountry();
        // compareToIgnoreCase returning 0 means equal ignoring case, so "cn" and "CN" both pick
        // the simplified page. TW and HK share the traditional page.
        if (localestr.compareToIgnoreCase("CN") == 0) {
            // Simplified Chinese
            mUrl = mUrl + "/Handwriting_CHS.htm";
        } else if (((localestr.compareToIgnoreCase("TW")) == 0)
                || ((localestr.compareToIgnoreCase("HK")) == 0)) {
            // Traditional Chinese
            mUrl = mUrl + "/Handwriting_CHT.htm";
        } else {
            mUrl = mUrl + "/Handwriting_EN.htm";
        }
        PPLog.debugLog(TAG, "Doc mUrl= " + mUrl);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause() {
        PPLog.releaseLog(TAG, "onPause");
        super.onPause();
        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself, where onCreate is not
        // called again, so the sensor orientation request is repeated here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        // Drawables are unbound from the root layout before super.onDestroy, while the view tree
        // still exists. The WebView is destroyed afterwards and the field is nulled, so a repeated
        // call skips it.
        Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
