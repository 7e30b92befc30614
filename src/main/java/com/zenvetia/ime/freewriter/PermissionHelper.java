/*
 * Lets a caller that need not be an activity ask for Android runtime permissions and get the
 * answer back through its own onRequestPermissionsResult. requestPermissions packs the
 * permissions, request code, rationale messages and a ResultReceiver into an Intent, then starts
 * PermissionRequestActivity in a new task. In onStart the activity reads those extras and, for
 * each permission, either shows a rationale dialog or asks the system directly. Each result is
 * sent back through the receiver, which calls the caller on the main looper. A finish is scheduled
 * 300 ms after a result arrives or after the activity stops.
 */
package com.zenvetia.ime.freewriter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.PPLog;

public class PermissionHelper  {
	private static final String TAG = PermissionHelper.class.getSimpleName();
	/**
	 * These names key both the Intent extras and the result Bundle, so the helper and the activity
	 * must use the same names.
	 */
	public static String RequestedPermissions = "REQUESTED_PERMISSIONS";
	public static String PermissionsGrantResults = "PERMISSIONS_GRANT_RESULTS";
	public static String PermissionsRequestResultCode = "PERMISSIONS_REQUEST_RESULT_CODE";
	public static String PermissionsResultReceiver = "PERMISSIONS_RESULT_RECEIVER";
	public static String PermissionRequestRationalMessages = "PERMISSIONS_RATIONAL_MESSAGES";

	/**
	 * T must be a Context, to start the activity, and a permission-result callback, to receive the
	 * answer. aRationalMessage is read by position, so entry i is the text shown when permission i
	 * needs a rationale.
	 */
	public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> void requestPermissions(
	        final T context,
	        String[] permissions,
	        int requestCode,
			String notificationTitle,
	        String notificationText,
			int notificationIcon,
	        String []aRationalMessage)
	{
		// Binding the receiver to the main looper makes onReceiveResult run on the main thread,
		// whatever thread calls send.
		ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				PPLog.releaseLog(TAG, "onReceiveResult, resultCode = " + resultCode);
				String[] outPermissions = resultData.getStringArray(RequestedPermissions);
				int [] grantResults = resultData.getIntArray(PermissionsGrantResults);
				// resultCode is the request code the activity passed to send, so the caller gets
				// back its own code. A declined rationale arrives here as two empty arrays.
				context.onRequestPermissionsResult(resultCode, outPermissions, grantResults);
			}
		};
		Intent permIntent = new Intent (context, PermissionRequestActivity.class);
		permIntent.putExtra(PermissionHelper.PermissionsResultReceiver, resultReceiver);
		permIntent.putExtra(PermissionHelper.RequestedPermissions, permissions);
		permIntent.putExtra(PermissionHelper.PermissionsRequestResultCode, requestCode);
		permIntent.putExtra(PermissionHelper.PermissionRequestRationalMessages, aRationalMessage);
		// The context may be a service rather than an activity, and starting an activity from a
		// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		permIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(permIntent);
	}

	public static class PermissionRequestActivity extends AppCompatActivity {

		ResultReceiver resultReceiver;
		String[] permissions;
		int requestCode;
		/**
		 * Built on the thread that creates the activity and used to schedule mFinishRunnable.
		 */
		Handler mHandler = new Handler();
		private AlertDialog mRationalMessageDialog;

		/**
		 * Finishing is delayed by 300 ms, both after results arrive and after the activity stops. The
		 * system's permission dialog only pauses it, so its answer still arrives.
		 */
		Runnable mFinishRunnable = new Runnable() {
			@Override
			public void run() {
				PPLog.releaseLog("Alex20180301", "PermissionRequestActivity.onPause 結束任務.");
				finish();
			}
		};

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			PPLog.releaseLog("Alex20180301", "onRequestPermissionsResult, requestCode = " + requestCode);
			Bundle resultData = new Bundle();
			resultData.putStringArray(RequestedPermissions, permissions);
			resultData.putIntArray(PermissionsGrantResults, grantResults);
			PPLog.releaseLog("Alex201800301", "PermissionRequestActivity.onRequestPermissionsResult, send to receiver");
			if(resultReceiver != null) {
				resultReceiver.send(requestCode, resultData);
			}
			PPLog.releaseLog("Alex201800301", "PermissionRequestActivity.onRequestPermissionsResult, calling finish");
			if ((mHandler != null) && (mFinishRunnable != null)) {
				// Removing before posting leaves a single pending finish, so each new result
				// pushes the finish to 300 ms after the latest one.
				mHandler.removeCallbacks(mFinishRunnable);
				mHandler.postDelayed(mFinishRunnable, 300);
			}
		}

		@Override
		protected void onStart() {
			super.onStart();
			// The extras are read in onStart rather than onCreate, so the loop below runs again
			// each time the activity is started.
			resultReceiver = getIntent().getParcelableExtra(PermissionHelper.PermissionsResultReceiver);
			permissions = getIntent().getStringArrayExtra(PermissionHelper.RequestedPermissions);
			requestCode = getIntent().getIntExtra(PermissionHelper.PermissionsRequestResultCode, 0);
			String []permissionsRationalMessages = getIntent().getStringArrayExtra(PermissionHelper.PermissionRequestRationalMessages);
			int index = 0;
			// Each permission is requested on its own with the same request code, so the caller
			// gets one callback per permission rather than one combined result.
			for (final String permission : permissions) {
				PPLog.releaseLog("Alex20180301", "目前要求的權限是 : " + permission);
				// True when the user denied this permission before without choosing not to be
				// asked again. In that case the explanation comes first and the system dialog
				// waits for the positive button.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.play_icon);
					// index follows the permission's position, so the messages array needs an
					// entry at every position whose permission shows a rationale.
					builder.setMessage(permissionsRationalMessages[index]);
					// With a null listener the negative button just closes the dialog, which runs
					// the dismiss listener below and reports an empty result.
					builder.setNegativeButton(com.zenvetia.ppbasicsupport.R.string.buttonTitlePermissionDenied, null);
					builder.setPositiveButton(getString(com.zenvetia.ppbasicsupport.R.string.buttonTitlePermissionGranted), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The request's result comes back to this activity, so closing the dialog must not finish it.
							((AlertDialog) dialog).setOnDismissListener(null);
							dialog.dismiss();
							ActivityCompat.requestPermissions(PermissionRequestActivity.this, new String[] {permission}, requestCode);
						}
					});
					// Back finishes the activity at once. Because cancelling also dismisses, the
					// dismiss listener still reports an empty result.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					});
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialog.dismiss();
							// Declined: the caller hears it as a cancelled request, with empty results.
							onRequestPermissionsResult(requestCode, new String[0], new int[0]);
						}
					});
					builder.setTitle(Utility.getAPPName(this));
					AlertDialog mRationalMessageDialog = builder.create();
					mRationalMessageDialog.setCancelable(true);
					// A touch outside the dialog counts as a cancel and takes the onCancel path
					// above.
					mRationalMessageDialog.setCanceledOnTouchOutside(true);
					mRationalMessageDialog.show();
				}
				else {
					// iGranted is only logged, and the request is made whether or not the
					// permission is already held.
					int iGranted = ActivityCompat.checkSelfPermission(this, permission);
					PPLog.releaseLog("Alex20180301", "check permission : " + permission + ", GrantedValue = " + iGranted);
					ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
				}

				index++;
			}
		}

		@Override
		public void onStop() {
			super.onStop();
			PPLog.releaseLog("Alex20180301", "PermissionRequestActivity.onStop executed.");
			// Stopping also schedules the finish, so an activity the user leaves still closes
			// after 300 ms.
			mHandler.postDelayed(mFinishRunnable, 300);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			PPLog.releaseLog("Alex20180301", "PermissionRequestActivity.onDestroy executed.");
		}
	}
}
