/*
 * Shows one of three license-problem alert dialogs over an otherwise empty activity and finishes
 * the activity once the user responds. Construction starts myThread, which sends a message to an
 * EHandler bound to the main looper. The handler calls myShowDlg, which reads the "LVL_ERROR_TYPE"
 * intent extra and passes it to showDialog. That in turn reaches onCreateDialog, which builds the
 * matching dialog. Every button and the back key end in finish().
 */
package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;

public class LVLShowError extends Activity {
	final static String TAG = "LVLShowError";
	
	/**
	 * Dialog ids double as the values expected in the "LVL_ERROR_TYPE" intent extra, so the
	 * launcher picks a dialog by sending 0, 1 or 2.
	 */
	private static final int DIALOG_ID_LVL_ERROR = 0;
	private static final int DIALOG_ID_LVL_DISCARD = 1;
	private static final int DIALOG_ID_LVL_DISCONNECT = 2;

	private myThread mShowThread = null;

	public LVLShowError() {
		// Posts a message that shows the dialog selected by the launching intent
		mShowThread = new myThread();
		mShowThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
        // Replaces the process-wide default uncaught-exception handler every time a dialog is
        // built, not just once per activity.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

		Dialog dialog;

		// Only the three known ids build a dialog here. Any other id falls through to the base
		// Activity implementation.
		switch (id)
		{
			case DIALOG_ID_LVL_ERROR:
			{
				String launcherDlgString = getResources().getString(R.string.ids_lvl_dialog_error_title);
				String launcherDlgMessage = getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
				String getButton = getResources().getString(R.string.ids_lvl_dialog_get_button);
				String quitButton = getResources().getString(R.string.ids_lvl_dialog_quit_button);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Because the dialog is not cancelable, the back key does not close it by itself,
				// so the key listener below handles back explicitly.
				dialog = builder.setIcon(R.drawable.setting_logo)
						.setTitle(launcherDlgString)
						.setCancelable(false)
						.setMessage(launcherDlgMessage)
						.setPositiveButton(getButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the store page for this app, keyed by the running
                                        // package name, so the same code serves whichever package
                                        // it is built into.
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                        // resolveActivity returns null when no installed app can
                                        // handle the view intent. Starting it anyway would throw
                                        // ActivityNotFoundException, so the intent is started only
                                        // when a handler exists. The activity finishes in both
                                        // cases.
                                        ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (info != null) {
                                            startActivity(intent);
                                        }
                                        finish();
									}
								})
						.setNegativeButton(quitButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							// Back dismisses the dialog and closes the activity. Returning false
							// leaves the event unconsumed, and every other key passes through
							// unchanged.
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									finish();
								}
								return false;
							}
						})
						.create();
				break;
			}
			// Same buttons and behaviour as the error dialog, but with the unlicensed title and
			// body strings.
			case DIALOG_ID_LVL_DISCARD:
			{
				String launcherDlgString = getResources().getString(R.string.ids_lvl_dialog_unlicensed_title);
				String launcherDlgMessage = getResources().getString(R.string.ids_lvl_dialog_unlicensed_body);
				String getButton = getResources().getString(R.string.ids_lvl_dialog_get_button);
				String quitButton = getResources().getString(R.string.ids_lvl_dialog_quit_button);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setIcon(R.drawable.setting_logo)
						.setTitle(launcherDlgString)
						.setCancelable(false)
						.setMessage(launcherDlgMessage)
						.setPositiveButton(getButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                        ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (info != null) {
                                            startActivity(intent);
                                        }
                                        finish();
									}
								})
						.setNegativeButton(quitButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									finish();
								}
								return false;
							}
						})
						.create();
				break;
			}
			// Uses the error title and body but offers no store button, so quitting is the only
			// way out.
			case DIALOG_ID_LVL_DISCONNECT:
			{
				String launcherDlgString = getResources().getString(R.string.ids_lvl_dialog_error_title);
				String launcherDlgMessage = getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
				String quitButton = getResources().getString(R.string.ids_lvl_dialog_quit_button);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setIcon(R.drawable.setting_logo)
						.setTitle(launcherDlgString)
						.setCancelable(false)
						.setMessage(launcherDlgMessage)
						.setNegativeButton(quitButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									finish();
								}
								return false;
							}
						})
						.create();
				break;
			}
			default:
				// The base Activity implementation does not know these ids, so an unexpected extra
				// value yields whatever it returns for an unknown id.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private void myShowDlg() {
		// When the extra is missing, the default 0 selects DIALOG_ID_LVL_ERROR. The intent is read
		// only when the message is handled, not in the constructor.
		int errorType = this.getIntent().getIntExtra("LVL_ERROR_TYPE", 0);
		showDialog(errorType);
	}

	/**
	 * Exists only to hand the dialog request to a Looper-backed handler. The thread exits right
	 * after sending one message.
	 */
	class myThread extends Thread {
		private EHandler mHandler;

		public void run() {
			// This is a freshly started thread that never calls Looper.prepare, so myLooper()
			// yields null here and the handler binds to the main looper. As a result,
			// handleMessage and showDialog run on the UI thread.
			Looper current = Looper.myLooper();
			Looper main = Looper.getMainLooper();
			if (current == null) {
				mHandler = new EHandler(main);
			} else {
				mHandler = new EHandler(current);
			}
			// Clears any queued messages with what == 0 before queuing a what == 1 message. The
			// handler ignores what, so either value would show the dialog.
			mHandler.removeMessages(0);
			Message m = mHandler.obtainMessage(1);
			mHandler.sendMessage(m);
		}
	}

	class EHandler extends Handler {
		public EHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Every message, whatever its what value, triggers the dialog.
		 */
		public void handleMessage(Message msg) {
			myShowDlg();
		}
	}
}
