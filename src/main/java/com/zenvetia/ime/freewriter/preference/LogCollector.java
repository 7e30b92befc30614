/*
 * Reads the device log through logcat, spots crash lines from this app's package, and sends or
 * saves the collected log. collect() runs logcat and fills the shared mLastLogs list. sendLog,
 * both sendLogFile overloads and generateLogFile read that list and do nothing, or return false,
 * while it is empty, so collect must run first. Each of them builds its body from the preface, the
 * phone info and the log lines. hasForceCloseHappened runs its own error-only logcat and records
 * each crash timestamp it matches in the "LogCollector" SharedPreferences, so a crash counts only
 * once.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {
	
	/**
	 * Platform line separator, used between the preface, the phone info and each log line.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String LOG_TAG = LogCollector.class.getSimpleName();
 
    private Context mContext;
    private String mPackageName;
    private Pattern mPattern;
    private SharedPreferences mPrefs;
    /**
     * Shared buffer that collect() clears and refills; every send or generate method reads
     * whatever it holds at call time.
     */
    private ArrayList<String> mLastLogs;
 
    public LogCollector(Context aContext) {
        mContext = aContext;
        mPackageName = aContext.getPackageName();
        // Matches crash stack trace lines that point into this package; group 1 is the timestamp prefix
    	String pattern = String.format( "(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", mPackageName.replace(".", "\\."));
        mPattern = Pattern.compile(pattern);
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();
    }
 
    /**
     * Runs "logcat -d" with the given format, buffer and filter specs and fills aOutLines with its output.
     */
    private void collectLog(List<String> aOutLines, String aFormat, String aBuffer, String[] aFilterSpecs) {
        // Cleared first, so on an IOException the caller sees an empty list, which the other
        // methods treat as no log.
        aOutLines.clear();
 
        ArrayList<String> params = new ArrayList<String>();
 
        // Parse arguments:
        if(aFormat == null) {
            // A null format becomes "time". collect() passes null and so also gets the timestamped
            // lines.
            aFormat = "time";
        }
 
        params.add("-v");
        params.add(aFormat);
 
        if(aBuffer != null) {
            params.add("-b");
            params.add(aBuffer);
        }
 
        if(aFilterSpecs != null) {
            for(String filterSpec : aFilterSpecs) {
                params.add(filterSpec);
            }
        }
 
        // Collect the logcat output:
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            // -d dumps the current buffer and exits, so the readLine loop ends instead of
            // following the log.
            commandLine.add("-d");
            commandLine.addAll(params);
 
            // For example, collect() runs "logcat -d -v time", and hasForceCloseHappened runs
            // "logcat -d -v time *:E".
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[] {}));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
 
            String line;
            while((line = bufferedReader.readLine()) != null) {
                aOutLines.add(line);
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s", aFormat, aBuffer, (Object[])aFilterSpecs), e);
            PPLog.releaseLog("Dev20180306", "已經收集的 Log 失敗", e);
        }
    }
 
    /**
     * Returns true if the error log holds a crash stack trace of this package that was not seen before;
     * each newly found one is recorded so it is reported only once.
     */
    public boolean hasForceCloseHappened() {
        // "*:E" keeps only error-level lines from every tag.
        String[] filterSpecs = new String[]{"*:E"};
 
        ArrayList<String> lines = new ArrayList<String>();
        collectLog(lines, "time", null, filterSpecs);
 
        boolean result;
        if(lines.size() > 0) {
            // For each error line check if we recognize it and whether or not it was already submitted:
            result = false;
 
            for(String line : lines) {
                Matcher matcher = mPattern.matcher(line);
                if(matcher.matches()) {
                    String timestamp = matcher.group(1);
                    // The timestamp is the preference key. A key that is already true means that
                    // crash line was seen on an earlier call.
                    if(!mPrefs.getBoolean(timestamp, false)) {
                        // All new lines in one pass are recorded, so an immediate second call
                        // returns false unless a new crash appears.
                        result = true;
                        mPrefs.edit().putBoolean(timestamp, true).commit();
                    }
                }
            }
        } else {
            // No errors found anyway.
            result = false;
        }
 
        return result;
    }
 
    private String collectPhoneInfo() {
        // Brand, model and OS release from android.os.Build, one per line.
        return String.format("Carrier:%s\nModel:%s\nFirmware:%s\n", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
    }
 
    public boolean collect() {
        // Uses mLastLogs directly, so the logcat output replaces whatever an earlier collect
        // stored.
        ArrayList<String> lines = mLastLogs;
        collectLog(lines, null, null, null);
        PPLog.releaseLog("Dev20180306", "已經收集的 Log 行數 = " + lines.size());
    
        return lines.size() > 0;
    }
    
    public void sendLog(String aEmail, String aSubject, String aPreface) {
        ArrayList<String> lines = mLastLogs;

        if(lines.size() > 0) {
            // ACTION_SENDTO with a mailto: URI targets mail apps and carries the address in the
            // URI itself.
            Uri emailUri = Uri.parse("mailto:" + aEmail);
    		StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
    		String phoneInfo = collectPhoneInfo();
    		sb.append(LINE_SEPARATOR).append(phoneInfo);
    		for (String line : lines) {
    			sb.append(LINE_SEPARATOR).append(line);
    		}
    		String content = sb.toString();

            Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            intent.putExtra(Intent.EXTRA_TEXT, content);

            // If no activity resolves, nothing is started, so startActivity cannot throw
            // ActivityNotFoundException here.
            ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(intent,
                                                                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null)
                mContext.startActivity(intent);
        }
    }
    
	private boolean isIntentAvailable(Context aContext, Intent aIntent) {
		final PackageManager packageManager = aContext.getPackageManager();
		// True when at least one activity can handle the intent.
		List<ResolveInfo> list = packageManager.queryIntentActivities(aIntent, PackageManager.GET_ACTIVITIES);
		return (list.size() > 0);
	}
    
    
    /**
     * Writes the collected log to aFileName and offers it as an e-mail attachment, preferring Gmail.
     */
    public boolean sendLogFile(String aEmail, String aSubject, String aText, String aPreface, String aFileName) {
    	ArrayList<String> lines = mLastLogs;
    	
    	if(lines.size() > 0) {
    		StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
    		String phoneInfo = collectPhoneInfo();
    		sb.append(LINE_SEPARATOR).append(phoneInfo);
    		for (String line : lines) {
    			sb.append(LINE_SEPARATOR).append(line);
    		}
    		String content = sb.toString();
    		try{
    			// Create file 
    			FileWriter fstream = new FileWriter(aFileName);
    			BufferedWriter out = new BufferedWriter(fstream);
    			out.write(content);
    			//Close the output stream
    			out.close();
    		} catch (IOException e){//Catch exception if any
    			e.printStackTrace();
    		}
    		
			String[] tos = {aEmail};
			final Intent intentEmail = new Intent(Intent.ACTION_SEND);
			intentEmail.putExtra(Intent.EXTRA_EMAIL,tos);
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			intentEmail.putExtra(Intent.EXTRA_TEXT, aText);

			File file = new File(aFileName);
			if (null != file && file.exists()) {
				// The authority must match a FileProvider declared for the app, and the file must
				// lie under its configured paths, or getUriForFile throws. Packages containing
				// "com.zenvetia.ime.freewriter.play" use the ".lite" authority.
				String contentProvider = "com.zenvetia.provider.freewriter.play";
				if (mContext.getPackageName().contains("com.zenvetia.ime.freewriter.play") ) {
					contentProvider = "com.zenvetia.provider.freewriter.play.lite";
				}
				Uri attachment = FileProvider.getUriForFile(mContext, contentProvider, new File(aFileName));
				intentEmail.putExtra(Intent.EXTRA_STREAM,attachment);
			}
			
			intentEmail.setPackage("com.google.android.gm");
			intentEmail.setType("*/*");
			
			if (isIntentAvailable(mContext, intentEmail)) {
				// FLAG_ACTIVITY_NEW_TASK lets the chooser start when mContext is not an Activity.
				mContext.startActivity(Intent.createChooser(intentEmail, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}
			else{
				intentEmail.setPackage(null);
				if (isIntentAvailable(mContext, intentEmail)) {
					mContext.startActivity(Intent.createChooser(intentEmail, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return true;
				}
			}
		}//if
    	// Reached when no lines were collected or no activity could take the intent.
    	return false;
    }
    
    
    
    /**
     * Writes the collected log to aFileName and sends it together with the QR code image as e-mail attachments.
     */
    public boolean sendLogFile(String aEmail, String aSubject, String aText, String aPreface, String aFileName, String aQRCodeFileName) {
    	ArrayList<String> lines = mLastLogs;
    	
    	if(lines.size() > 0) {
    		StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
    		String phoneInfo = collectPhoneInfo();
    		sb.append(LINE_SEPARATOR).append(phoneInfo);
    		for (String line : lines) {
    			sb.append(LINE_SEPARATOR).append(line);
    		}
    		String content = sb.toString();
    		try{
    			// Create file 
    			FileWriter fstream = new FileWriter(aFileName);
    			BufferedWriter out = new BufferedWriter(fstream);
    			out.write(content);
    			//Close the output stream
    			out.close();
    		} catch (IOException e){//Catch exception if any
    			e.printStackTrace();
    		}
    		
			String[] tos = {aEmail};
			// ACTION_SEND_MULTIPLE carries the attachments as an ArrayList of URIs in
			// EXTRA_STREAM.
			final Intent intentEmail = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intentEmail.putExtra(Intent.EXTRA_EMAIL,tos);
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, aSubject);
			intentEmail.putExtra(Intent.EXTRA_TEXT, aText);
			// Attach every file that exists
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// A null or empty name, or a file that does not exist, is skipped, so the URI list can
			// end up with zero, one or two entries.
			if (null != aFileName && aFileName.length() > 0) {
				File file = new File(aFileName);
				if (null != file && file.exists()) {
					// The authority comes from a string resource here, not from the package-name
					// check in the other overload; it must still match a declared FileProvider.
					Uri uri = FileProvider.getUriForFile(mContext, mContext.getString(R.string.file_provider_freewriter), file);
					uris.add(uri);
				}
			}
			if (null != aQRCodeFileName && aQRCodeFileName.length() > 0) {
				File file = new File(aQRCodeFileName);
				if (null != file && file.exists()) {
					Uri uri = FileProvider.getUriForFile(mContext, mContext.getString(R.string.file_provider_freewriter), file);
					uris.add(uri);
				}
			}
			intentEmail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			
			intentEmail.setPackage("com.google.android.gm");
			intentEmail.setType("*/*");
			
			if (isIntentAvailable(mContext, intentEmail)) {
				mContext.startActivity(Intent.createChooser(intentEmail, null));
				return true;
			}
			else{
				intentEmail.setPackage(null);
				if (isIntentAvailable(mContext, intentEmail)) {
					mContext.startActivity(Intent.createChooser(intentEmail, null));
					return true;
				}
			}
		}//if
    	return false;
    }
    

    /**
     * Checks whether a package with the given name is installed.
     * @param targetPackage
     * @return
     */
    public Boolean isPackageExists(String targetPackage){
    	PackageManager pm=mContext.getPackageManager();
    	// Scans the full installed-application list and compares names exactly, so the cost grows
    	// with the number of installed apps.
    	List<ApplicationInfo> packages = pm.getInstalledApplications(0);

    	for (ApplicationInfo packageInfo : packages) {
    	    if(packageInfo.packageName.equals(targetPackage)) return true;
    	}
    	return false; 
	}

    
    
	/**
	 * Generate log to file
	 * 
	 */
	public boolean generateLogFile(String aPreface, String aFileName) {
		ArrayList<String> lines = mLastLogs;
		// Logs the whole list contents along with the target file name.
		PPLog.releaseLog("Dev20180306", "generateLogFile, lines = " + lines + ", aFileName = " + aFileName);
		if (null != lines) {
			PPLog.releaseLog("Dev20180306", "generateLogFile, lines.size() = " + lines.size());
		}
		if (lines.size() > 0) {
			StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
			String phoneInfo = collectPhoneInfo();
			sb.append(LINE_SEPARATOR).append(phoneInfo);
			for (String line : lines) {
				sb.append(LINE_SEPARATOR).append(line);
			}
			String content = sb.toString();
			try {
				// Create file
				FileWriter fstream = new FileWriter(aFileName);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(content);
				// Returns true only after the write, flush and close all succeed; an IOException
				// falls through to return false.
				out.flush();
				// Close the output stream
				out.close();
				PPLog.releaseLog("Dev20180306", "generateLogFile, 完成");
				return true;
			} catch (IOException e) {// Catch exception if any
				e.printStackTrace();
				PPLog.releaseLog("Dev20180306", "不能輸出 Log 文件", e);
			}
		} // if
		return false;
	}
 
}
