/*
 * Collects a sixteen-character product serial, typed as four four-character fields, plus an
 * account identity, and registers them with the license server. The account comes from a spinner
 * of Google accounts, or from a typed email when the device has none. Submit runs handleDialog,
 * which validates the input and sends the request from a worker thread. On result code 1 or 3 the
 * worker saves the activation date, serial, identity and license mode to Settings. The worker then
 * posts the code to mHandler, which either finishes with RESULT_OK or shows the matching error
 * text. setHandler must run before any submit, and onResume may launch the account picker, whose
 * choice comes back through onActivityResult.
 */
package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class License_register extends AppCompatActivity
{
	private final static String TAG = "License_register";

	/**
	 * Matched in onActivityResult to recognise the result of the AccountPicker launched from
	 * onResume.
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 104;
	
	/**
	 * Filled from Utility.getGoogleAccounts and used directly as the spinner adapter's backing
	 * list.
	 */
	private ArrayList<String> mRegAccountNameList = new ArrayList<String>();

	private TextView mDiscardTV = null;
	private TextView mSubmitTV = null;
	
	/**
	 * Four serial parts. handleDialog accepts them only when each holds exactly 4 characters, then
	 * joins them in order into mProductSN.
	 */
	private EditText mProduct_sn1 = null;
	private EditText mProduct_sn2 = null;
	private EditText mProduct_sn3 = null;
	private EditText mProduct_sn4 = null;	
	
	private EditText mEmailAccount = null;
	private Spinner mGetAccount = null;
	private TextView mErrorMessage = null;
	private LinearLayout mErrorMessageLayout = null;
	
	private Settings	mInfo = null;
	
	/**
	 * Chosen account name. It is set by the spinner, the typed email field or the account picker.
	 * The worker sends it as the email and, when an account exists, also derives the hardware id
	 * from it.
	 */
	private String mSelectAccount = null;
	private String mProductSN = "";
	private ProgressDialog mProgressDialog = null;
	
	private int mChoosedActivationMode = 0;
    private Handler mHandler;
    private ActionBar mActionBar;
    private ImageView mPreviousBtn;

	@SuppressLint("LongLogTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

		// Pretend there is no hardware menu key so the overflow menu is always shown
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Any failure of this reflective write is caught and only logged, so the activity
			// still opens with the default menu-key behaviour.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			PPLog.debugLog(TAG, ex.getMessage(), ex);
		}

        // Must run before the submit listener can fire, because handleDialog posts server results
        // to mHandler.
        setHandler();
		mInfo = Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));

		mChoosedActivationMode = Utility.getLicenseCheckMechanism(this);

		// Google account not found
		if (!Utility.isExistGoogleAccount(this)) {
			// Without any account the email field is shown and the spinner is hidden and nulled,
			// so handleDialog reads the typed email instead.
			setContentView(R.layout.license_cn_layout);

			mEmailAccount = (EditText) findViewById(R.id.product_account);
			mDiscardTV = (TextView) findViewById(R.id.textview_discard);
			mSubmitTV = (TextView) findViewById(R.id.textview_submit);
			mGetAccount = (Spinner) findViewById(R.id.account_spinner);
			mEmailAccount.setVisibility(View.VISIBLE);
			mGetAccount.setVisibility(View.GONE);
			mGetAccount = null;
		} else {
			setContentView(R.layout.license_layout);

			mDiscardTV = (TextView) findViewById(R.id.textview_discard);
			mSubmitTV = (TextView) findViewById(R.id.textview_submit);

			mRegAccountNameList.clear();
			Utility.getGoogleAccounts(this, mRegAccountNameList);
			mGetAccount = (Spinner) findViewById(R.id.account_spinner);
			if (mGetAccount != null) {
				mGetAccount.setFocusable(false);
				// The first account is preselected so mSelectAccount is non-null even before the
				// user touches the spinner.
				if (mGetAccount != null && mRegAccountNameList.size() > 0) {
					mSelectAccount = mRegAccountNameList.get(0);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item,
							mRegAccountNameList);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mGetAccount.setAdapter(adapter);
					mGetAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(
								AdapterView<?> aAdapterView, View aView,
								int aPosition, long aID) {
							mSelectAccount = aAdapterView.getSelectedItem()
									.toString();
						}

						public void onNothingSelected(AdapterView<?> aAdapterView) {
						}
					});
				}
			}
		}

        setActionbar();

		// The link text is built as HTML for display, but the click listener reads the URL again
		// and opens it with a plain view intent.
		final TextView getHyperlinkTextView = (TextView) this.findViewById(R.id.get_activation_code);
		if(null != getHyperlinkTextView) {
			String getHyperlink = Utility.getActiveCodeUrl(this);
			String getHyperlinkContent = getResources().getString(R.string.setting_active_code_hint);
			String getText = "<a href=\"" + getHyperlink
					+ "\">" + getHyperlinkContent + "</a>";
			getHyperlinkTextView.setText(Html.fromHtml(getText));
			getHyperlinkTextView.setClickable(true);
			PPLog.debugLog(TAG, "******** query string = " + getHyperlink);
			getHyperlinkTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String getHyperlink = Utility.getActiveCodeUrl(License_register.this);
					Intent getIntent = new Intent(Intent.ACTION_VIEW);
					getIntent.setData(Uri.parse(getHyperlink));
					startActivity(getIntent);
				}
			});
		}

		mErrorMessageLayout = (LinearLayout) findViewById(R.id.active_code_error_layout);
		mErrorMessage = (TextView) findViewById(R.id.active_code_error_message);

		// Serial number fields: jump forward when a field is full, back when it is emptied
		mProduct_sn1  = (EditText)findViewById(R.id.product_sn1);		
		if(null != mProduct_sn1)
		{
			mProduct_sn1.requestFocus();
			mProduct_sn1.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s)
				{
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{
					// Typing the fourth character, for example "ABCD", moves focus to the next
					// field. The last field has no forward jump.
					if(s.toString().length()==4) {
						mProduct_sn2.requestFocus();					
					}
				}
			});
		}

		mProduct_sn2  = (EditText)findViewById(R.id.product_sn2);		
		if(null != mProduct_sn2)
		{
			mProduct_sn2.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s)
				{
					// When this field is emptied, for example by deleting its last character,
					// focus returns to the previous field so deletion can continue backwards.
					if(s.toString().length()==0)
					{				
						mProduct_sn1.requestFocus();					
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{
					if(s.toString().length()==4){
						mProduct_sn3.requestFocus();		
					}		
				}
			});
		}

		mProduct_sn3  = (EditText)findViewById(R.id.product_sn3);		
		if(null != mProduct_sn3)
		{
			mProduct_sn3.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s)
				{
					if(s.toString().length()==0)
					{				
						mProduct_sn2.requestFocus();					
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{
					if(s.toString().length()==4){
						mProduct_sn4.requestFocus();		
					}		
				}
			});
		}

		mProduct_sn4  = (EditText)findViewById(R.id.product_sn4);		
		if(null != mProduct_sn4)
		{
			mProduct_sn4.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s)
				{
					if(s.toString().length()==0)
					{				
						mProduct_sn3.requestFocus();					
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{

				}
			});
		}

		// Discard leaves with RESULT_CANCELED through finishThisActivity(false).
		mDiscardTV.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finishThisActivity();
			}
		});

		mSubmitTV.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The returned boolean is ignored. The outcome arrives later through mHandler.
				handleDialog(mHandler);
			}
		});
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Replaces the title bar with a custom layout whose back image also cancels the activity.
     */
    private void setActionbar(){
        mActionBar = getSupportActionBar();
        @SuppressLint("InflateParams") final LinearLayout relativeLayout =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.license_action_bar, null);

        mPreviousBtn = (ImageView)relativeLayout.findViewById(R.id.imageView_previous);
        mPreviousBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishThisActivity();
            }
        });

        if(mActionBar != null) {
            mActionBar.setCustomView(relativeLayout, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            // The custom view's parent is the Toolbar only after setCustomView attaches it, so
            // this must follow that call. Zeroing the insets lets the custom layout span the full
            // width.
            Toolbar parent = (Toolbar) relativeLayout.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }

    }

    private void setHandler(){

        // Maps the license server result code to a message, or finishes on success
        mHandler = new Handler() {
            public void handleMessage(Message aMessage) {
                // The error area is made visible for every code. A code with no case leaves the
                // previous message text in place.
                mErrorMessageLayout.setVisibility(View.VISIBLE);
                switch (aMessage.what) {
                    // Codes 1 and 3 both mean success. The lite flag is cleared and the caller
                    // receives RESULT_OK.
                    case 1:
                    case 3:
                        Const.isLiteVersion = false;
                        finishThisActivity(true);
                        break;

                    case -2:
                        mErrorMessage.setText(R.string.setting_active_code_error_account);
                        break;

                    case -4:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_quota);
                        break;

                    case -3:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_licence_code);
                        break;

                    case -21:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_sn);
                        break;

                    case -11:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_sn_not_found);
                        break;

                    case -30:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_platform);
                        break;
                    case -24:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_server);
                        break;

                    case -25:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_device_not_found);
                        break;
                    case -5003:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_connect_timeout);
                        break;
                    case -5004:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_revicer_data_empty);
                        break;
                    case -5005:
                    // These three codes share one message, and -5000 below shares the
                    // unknown-error text with -1.
                    case -5002:
                    case -5001:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_data_empty);
                        break;
                    case -5000:
                    case -1:
                        mErrorMessage
                                .setText(R.string.setting_active_code_error_unknow);
                        break;

                    default:
                        break;
                }
            }
        };

    }

	/**
	 * Validation runs in order: network, then account, then serial fields. Each failure shows a
	 * message and stops before any request is made. The method returns false on every path.
	 */
	private boolean handleDialog(final Handler aHandler) {

		if (!Utility.isNetworkAvailable(this)) {
			// network is unavailable
			Toast.makeText(this,
					this.getResources().getString(R.string.network_failed_alert_dlg_message),
					Toast.LENGTH_LONG).show();
			return false;
		}

		boolean hasAccount = true;

		// With no device account, the typed email is the only identity, so an empty field stops
		// submission with the account error.
		if (!Utility.isExistGoogleAccount(this)) {
			if (mEmailAccount != null)
				mSelectAccount = mEmailAccount.getText().toString();
			if (mSelectAccount == null || mSelectAccount.length() == 0) {
				hasAccount = false;
				mErrorMessageLayout.setVisibility(View.VISIBLE);
				mErrorMessage
						.setText(R.string.setting_active_code_error_account);
			}
		}

		PPLog.debugLog(TAG, TAG + " : hasAccount = " + hasAccount);
		PPLog.debugLog(TAG, TAG + " : mProduct_sn1 = " + mProduct_sn1);
		PPLog.debugLog(TAG, TAG + " : mProduct_sn2 = " + mProduct_sn2);
		PPLog.debugLog(TAG, TAG + " : mProduct_sn3 = " + mProduct_sn3);
		PPLog.debugLog(TAG, TAG + " : mProduct_sn4 = " + mProduct_sn4);

		if (hasAccount && mProduct_sn1 != null && mProduct_sn2 != null
				&& mProduct_sn3 != null && mProduct_sn4 != null) {
			String getProductSN1 = mProduct_sn1.getText().toString();
			String getProductSN2 = mProduct_sn2.getText().toString();
			String getProductSN3 = mProduct_sn3.getText().toString();
			String getProductSN4 = mProduct_sn4.getText().toString();

			// Example: parts "ABCD", "EFGH", "IJ", "" fail the length check, and since they are
			// not all empty the generic serial error is shown. Four empty parts show the no-serial
			// message instead.
			if (!(getProductSN1.length() == 4 && getProductSN2.length() == 4
					&& getProductSN3.length() == 4 && getProductSN4.length() == 4)) {
				if (getProductSN1.length() == 0 && getProductSN2.length() == 0
						&& getProductSN3.length() == 0
						&& getProductSN4.length() == 0) {
					mErrorMessageLayout.setVisibility(View.VISIBLE);
					mErrorMessage
							.setText(R.string.setting_active_code_error_no_sn);
				} else {
					mErrorMessageLayout.setVisibility(View.VISIBLE);
					mErrorMessage.setText(R.string.setting_active_code_error_sn);
				}
			} else {
				mProductSN = getProductSN1 + getProductSN2 + getProductSN3
						+ getProductSN4;
				// An indeterminate progress dialog blocks input while the worker thread talks to
				// the server. The worker dismisses it at its end.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.setting_active_code_message_activating), true);

				// The server request runs off the UI thread. Only the posted Message carries the
				// result back to mHandler.
				new Thread() {
						public void run()
						{
                            // The app's private data directory, with a trailing slash, is passed
                            // to doServerChecker as the package path.
                            String getPackagePath = getApplicationInfo().dataDir + "/";
							String getHWID = "";
							// The hardware id is the upper-cased Wi-Fi MAC address when no account
							// exists, otherwise the upper-cased selected account name. It is left
							// empty if the MAC lookup returns null.
							if (!Utility.isExistGoogleAccount(License_register.this)) {
								// Without a Google account the Wi-Fi MAC address identifies the device
								String getTmp = PPLicenseChecker.getWifiMacAddress(License_register.this);
								if (getTmp != null)
									getHWID = getTmp.toUpperCase();
                            }else{
                                getHWID = mSelectAccount.toUpperCase();
                            }
                            PPLog.debugLog(TAG, TAG + " : getHWID(WIFI Mac or Google Account) = " + getHWID);
							String getEmail = mSelectAccount;
                            String getSN = mProductSN;
                            // Device type 2 and the "register" command are encoded by getUrlData
                            // together with serial, hardware id and email.
                            int getDeviceType = 2;
                            String getCmdAction = "register";
                            String reporterPrefixUrl = "http://sw-license.vendor.example/Register/PPRManage.dll?v=100&dt=<DT_TOKEN>";
                            // A request is made only when email, serial and hardware id are all
                            // non-empty. Otherwise no message is posted and the handler never
                            // runs.
                            if (getEmail.length() > 0 && getSN.length() > 0 && getHWID.length() > 0) {
                                String getUrlData = PPLicenseChecker.getUrlData(getCmdAction, getSN, getHWID, getDeviceType, getEmail);
                                int retCode = new PPLicenseChecker(License_register.this)
                                        .doServerChecker(reporterPrefixUrl, getUrlData, getHWID, getPackagePath);
                                // Settings are written before the result is posted, so they are
                                // already stored when the handler finishes the activity on
                                // success.
                                if (retCode == 1 || retCode == 3) {
                                    //check and record device activation date to preference
                                    final String getCurrentDate = Utility.getActivationDateInfo();
                                    Settings.setCurrentDate(License_register.this, getCurrentDate);
                                    if ((null != getSN) && (!getSN.isEmpty())) {
                                        Settings.setProductSNCode(License_register.this, getSN);
                                    }
                                    if ((null != getHWID) && (!getHWID.isEmpty())) {
                                        Settings.setAccount(License_register.this, getHWID);
                                    }
                                    Settings.setActiveLicenseMode(License_register.this, 1);
                                }

                                // Posts the raw server code. mHandler decides between finishing
                                // and showing one of its error strings.
                                Message getMessage = new Message();
                                getMessage.what = retCode;
                                aHandler.sendMessage(getMessage);
                            } else if (getHWID == null || getHWID.length() == 0) {
                                mErrorMessageLayout.setVisibility(View.VISIBLE);
                                mErrorMessage
                                        .setText(R.string.setting_active_code_error_sn);
                            } else if (getEmail == null || getEmail.length() == 0) {
                                mErrorMessageLayout.setVisibility(View.VISIBLE);
                                mErrorMessage
                                        .setText(R.string.setting_active_code_error_account);
                            }

                            // Runs after every branch, so the progress dialog closes whether or
                            // not a request was made.
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }
				}.start();
			}
		}
		return false;
	}

	private void finishThisActivity() {
		finishThisActivity(false);
	}

	/**
	 * Maps the outcome to the activity result the caller receives: RESULT_OK only when licensed,
	 * otherwise RESULT_CANCELED.
	 */
	private void finishThisActivity(boolean bLicensed) {
		if (bLicensed) {
			setResult(RESULT_OK, null);
		} else {
			setResult(RESULT_CANCELED, null);
		}

		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		AccountManager mAccountManager;
		Account[] accounts;

		mAccountManager = AccountManager.get(this);
		accounts = mAccountManager.getAccountsByType("com.google");
		// On API 23 and above, finding no visible Google accounts and no stored name launches the
		// account picker. This check runs on every resume, so cancelling the picker brings it back
		// on the next resume.
		if ((accounts == null || accounts.length == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Utility.getGoogleAccountName(this) == null || Utility.getGoogleAccountName(this).isEmpty()) {
				PPLog.releaseLog("Alex20180306", "License_register 調用 AccountPicker");
				String[] accountTypes = new String[]{"com.google"};
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
						true, null, null, null, null);
				startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_PICK_ACCOUNT:
				if (resultCode == RESULT_OK) {
					PPLog.releaseLog("Alex20180302", "data = " + data);
					// The picked name is kept for this submission and also saved through Utility,
					// so later resumes find a stored name and skip the picker.
					mSelectAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					Utility.setGoogleAccountName(this, mSelectAccount);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
