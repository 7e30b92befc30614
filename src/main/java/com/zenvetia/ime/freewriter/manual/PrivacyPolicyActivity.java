/*
 * Shows the privacy policy in a WebView, picking one of five language pages from the locale's
 * country code. It reuses the help screen's layout, close button and view ids. The lifecycle
 * matches the help activity: everything is built in onCreate, the close button finishes the
 * activity, and onDestroy unbinds drawables and destroys the WebView.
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

public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    /**
     * The setup order matters: the layout must be set before the WebView and the button are looked
     * up, and the URL is loaded only after the WebView is found.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Exception handling
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        /**
         * Let the sensor decide the orientation. could be overridden by
         * inheriting Activity class
         * */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.help);
        mWebView = (WebView) findViewById(R.id.ime_help_view);

        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mUrl = "http://manual.example/manual/Privacy_Policy";
        // getCountry is empty when the locale has no region; that empty string matches no branch
        // and ends on the English page.
        String localestr = getResources().getConfiguration().locale
                .getCountry();
        // Each language accepts several case-insensitive spellings. For example, a country of "kr"
        // equals "KR" ignoring case and yields the Korean page, while "jp" yields the Japanese
        // page. Anything unmatched falls through to the English page.
        if (localestr.compareToIgnoreCase("CN") == 0) {
            // Simplified Chinese
            mUrl = mUrl + "/Privacy_CHS.htm";
        } else if (((localestr.compareToIgnoreCase("TW")) == 0)
                || ((localestr.compareToIgnoreCase("HK")) == 0)) {
            // Traditional Chinese
            mUrl = mUrl + "/Privacy_CHT.htm";
        } else if (((localestr.compareToIgnoreCase("JA")) == 0)
                || ((localestr.compareToIgnoreCase("JP")) == 0)
                || ((localestr.compareToIgnoreCase("JAP")) == 0)) {
            // Japanese
            mUrl = mUrl + "/Privacy_JP.htm";
        } else if (((localestr.compareToIgnoreCase("KO")) == 0)
                || ((localestr.compareToIgnoreCase("KR")) == 0)
                || ((localestr.compareToIgnoreCase("KOR")) == 0)) {
            // Korean
            mUrl = mUrl + "/Privacy_KR.htm";
        } else {
            // English
            mUrl = mUrl + "/Privacy_ENG.htm";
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
        // Repeats the sensor orientation request after configuration changes the activity handles
        // itself, because onCreate does not run again for those.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        // Unbinding runs before super.onDestroy, while the views are still attached. The WebView
        // is destroyed last and its field is cleared, so a second call does nothing.
        Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
