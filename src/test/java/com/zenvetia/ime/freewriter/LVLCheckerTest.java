/*
 * Checks the licence library check that LVLChecker.checkLVL starts. In both tests it must store 0
 * as the result; the refusal test also checks the toast, and both use a status-bar notification
 * with id 1 whose intent opens LVLShowError's dialog. joinWorkers waits for the check's threads
 * and then runs what they posted, so the asserts see the finished result. LicenceState is reset
 * before and after each test so no stored licence state carries over.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 26: the official build's licence library check, as ValidChecker starts it for the service. */
@RunWith(RobolectricTestRunner.class)
public class LVLCheckerTest {
	@Before
	@After
	public void reset() throws Exception {
		LicenceState.reset();
	}

	@Test
	public void refusalIsStoredNotifiedAndExplained() throws Exception {
		FreeWriterIme ime = new ImeHarness().ime;
		// The account goes to the service's own AccountManager, the one reached through the
		// service's context that the check is given.
		shadowOf(AccountManager.get(ime)).addAccount(new Account("user@example.com", Const.GOOGLE_ACCOUNT_TYPE));
		new LVLChecker(ime).checkLVL();
		ImeHarness.joinWorkers();

		assertEquals(0, Settings.getLVLValid(ime));
		assertEquals(ime.getString(R.string.ids_lvl_dialog_unlicensed_body), ShadowToast.getTextOfLatestToast());
		// Id 1 is where the tests find the check's notification.
		Notification n = shadowOf((NotificationManager) ime.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(ime.getString(R.string.ids_lvl_statusbar_unlicensed_title), shadowOf(n).getContentTitle());

		// Launching the notification's intent must show the unlicensed dialog title.
		assertEquals(ime.getString(R.string.ids_lvl_dialog_unlicensed_title), shadowOf(tap(n)).getTitle());
	}

	/** What tapping the notification shows: LVLShowError's dialog. */
	private static AlertDialog tap(Notification n) throws Exception {
		// getSavedIntent unwraps the notification's PendingIntent, and starting LVLShowError with
		// it stands in for the tap; joinWorkers then settles any threads before the latest dialog
		// is read.
		Robolectric.buildActivity(LVLShowError.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		ImeHarness.joinWorkers();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void withoutAccountTheCheckFailsAndEachNotificationOpensItsOwnDialog() throws Exception {
		FreeWriterIme ime = new ImeHarness().ime;
		NotificationManager nm = (NotificationManager) ime.getSystemService(Context.NOTIFICATION_SERVICE);
		new LVLChecker(ime).checkLVL();
		ImeHarness.joinWorkers();
		assertEquals(0, Settings.getLVLValid(ime));
		AlertDialog dialog = tap(shadowOf(nm).getNotification(1));
		// Without an account the dialog shows the error body and hides its positive button.
		assertEquals(ime.getString(R.string.ids_lvl_dialog_unlicensed_error_body), shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

		shadowOf(AccountManager.get(ime)).addAccount(new Account("user@example.com", Const.GOOGLE_ACCOUNT_TYPE));
		// A second check, now with an account, replaces notification 1, and its dialog must show
		// the refusal title rather than the earlier error.
		new LVLChecker(ime).checkLVL();
		ImeHarness.joinWorkers();
		assertEquals(ime.getString(R.string.ids_lvl_dialog_unlicensed_title), shadowOf(tap(shadowOf(nm).getNotification(1))).getTitle());
	}
}
