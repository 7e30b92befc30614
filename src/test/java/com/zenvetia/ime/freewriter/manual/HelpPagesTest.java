/*
 * Checks that the help and privacy activities load a page chosen by the device locale. The page is
 * read as the last URL the WebView loaded, through its Robolectric shadow. It also checks that the
 * close button finishes the help activity.
 */
package com.zenvetia.ime.freewriter.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvetia.ime.freewriter.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
	private String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.ime_help_view)).getLastLoadedUrl();
	}

	@Test
	public void eachOpensItsPageForTheLocale() {
		RuntimeEnvironment.setQualifiers("zh-rTW");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("http://manual.example/manual/app/Freewriter/v350/Handwriting_CHT.htm", page(help));
		help.findViewById(R.id.help_close_button).performClick();
		assertTrue(help.isFinishing());

		// The locale is set before the activity is built, because the page is picked during setup.
		RuntimeEnvironment.setQualifiers("ja-rJP");
		assertEquals("http://manual.example/manual/Privacy_Policy/Privacy_JP.htm",
				page(Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get()));
	}
}
