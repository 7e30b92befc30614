/*
 * Keeps the input method's settings in static fields that mirror a SharedPreferences store, so
 * most getters return a cached value without touching storage. The first getInstance call builds
 * the single Settings object, stores the preferences handle statically and loads the persisted
 * values through initConfs. Every context-taking setter and getter brackets its work with
 * getInstance and releaseInstance, which keeps a reference count balanced, and writes through to
 * storage with a synchronous commit. The plain setters only change memory until writeBack saves
 * the fields it covers. Recent emoji, the emoji page, the vibrate value, activation data, the
 * lite-version evaluation count and a Google account are stored here too.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Settings {
    private static final String TAG = "PPSettings";

    /**
     * These key strings are the names written to storage, so changing one makes values saved under
     * the old name unreadable.
     */
    private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";
    private static final String ANDPY_CONFS_VOICE_KEY = "Voice";
    private static final String ANDPY_CONFS_AUTOSPACE_KEY = "AutoSpace";
    private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";
    private static final String ANDPY_CONFS_FULLSCREEN_KEY = "UseFullScreen";
    private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";
    private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";
    private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";
    private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";
    private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
    private static final String ANDPY_CONFS_BLUETOOTH_PEN_KEY = "BluetoothPen";
    private static final String ANDPY_CONFS_UIMODE_KEY= "UIMode";
    private static final String ANDPY_CONFS_LVLVALID_KEY = "LVLCheckValid";

    /**
     * Style values accepted by setUIStyle; MAX_UI_STYLE is an exclusive bound, so only 0 and 1 are
     * valid.
     */
    public static final int FLAT_STYLE_GRAY = 1;
    public static final int TRADITIONAL_STYLE = 0;
    public static final int MAX_UI_STYLE = 2;
    
    private static final String ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY = "RecentEmojiCount";
    private static final String ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY = "RecentEmojiSet";
    private static final String ANDPY_CONFS_RECENT_EMOJI_LIST_KEY = "RecentEmojiList";
    private static final String ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY = "CurrentEmojiPage";

    private static final String SETTINGS_CONFS_UI_STYLE = "UserInterfaceStyle";

    private static final String ANDPY_CONFS_ACTIVATION_DATE = "ActivationDate";
    private static final String ANDPY_CONFS_ACTIVATION_CODE = "ActivationCode";
    private static final String ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT = "ActivationEMailAccount";
    private static final String ANDPY_CONFS_ACTIVATION_LICENSE_MODE = "ActivationLicenseMode";
    private static final String ANDPY_CONFS_LITE_EVALUATION_COUNT = "LiteVersionEvaluationCount";
    private static final String ANDPY_CONFS_GOOGLE_EMAIL_ACCOUNT = "GoogleEMailAccount";
    
    private static String mActivationDate = "";
    private static String mActivationCode = "";
    private static String mActivationAccount = "";
    private static int mActivationLicenseMode = 0;
    private static int mLiteEvaluationCount = 0;
    
    private static boolean mKeySound = false;
    private static boolean mVoice = true;
    private static boolean mAutoSpace = true;
    private static boolean mBluetoothPenReady = false;
    private static int mUIMode = 1;
    /**
     * The instance carries no state of its own; it exists so that creation runs initConfs once
     * while mRefCount counts open getInstance calls.
     */
    private static Settings mInstance = null;
    private static int mRefCount = 0;
    /**
     * Set by the first constructor call and never cleared, so it stays usable after
     * releaseInstance drops the instance.
     */
    private static SharedPreferences mSharedPref = null;
    /**
     * Starts at -1 and stays there until a stored value is loaded or setLVLValid is called.
     */
    private static int mLVLValid = -1;
    private static int mDefaultUIStyle = TRADITIONAL_STYLE;
    
    private static String mGoogleAccount = "";
    

    /**
     * Assigns the shared preferences before initConfs, which reads from them.
     */
    protected Settings(SharedPreferences pref) {
        PPLog.releaseLog(TAG, "Settings");
        mSharedPref = pref;
        initConfs();
    }

    /**
     * The pref argument only matters when no instance exists; while one is alive, a different
     * store passed here is ignored, but the count still rises and must be matched by
     * releaseInstance.
     */
    public static Settings getInstance(SharedPreferences pref) {
        PPLog.releaseLog(TAG, "getInstance");
        if (null == mInstance) {
            mInstance = new Settings(pref);        
        }
        mRefCount++;
        return mInstance;
    }
    
    // Picks a default recognition result from the locale only when none is stored yet.
    public static void setLocaleSetting(String localestr) {
        // Requires mSharedPref to be set by an earlier getInstance, because the stored value is
        // read directly.
        PPLog.releaseLog(TAG, "setLocaleSetting");
        
        if (mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, -1) == -1) {
            // Matching ignores case, so "tw" gives 0, "Cn" gives 1, and any other string, such as
            // "US", gives 2.
            if (0 == localestr.compareToIgnoreCase("TW")) {
                setRecognizeResult(0);
            } else if (0 == localestr.compareToIgnoreCase("CN")) {
                setRecognizeResult(1);
            } else {
                setRecognizeResult(2);
            }
            // Saves every field writeBack covers, not only the recognition result.
            writeBack();
        }
    }    
    
    /**
     * Persists the cached key sound, voice, auto space, UI mode, Bluetooth pen, LVL, UI style and
     * activation fields in a single commit; pen, delay, width, full screen and recognition values
     * are not written here. It does nothing before the first getInstance call.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (null != mSharedPref) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
            editor.putBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
            editor.putBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);
            editor.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
            editor.putBoolean(ANDPY_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
            editor.putInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
            editor.putInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
            editor.putString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
            editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
            editor.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
            editor.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
			
			// The evaluation count is stored only in the lite build, matching initConfs, which
			// loads it only there.
			if ( Const.isLiteVersion == true )
				editor.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
				
            editor.commit();
        }
    }

    /**
     * The instance is dropped when the count reaches exactly zero; the next getInstance then
     * builds a new one and reloads every field from storage.
     */
    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        mRefCount--;
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Each read passes the field's current value as the default, so a key that has never been
     * stored keeps the initial value declared above.
     */
    private void initConfs() {
        PPLog.releaseLog(TAG, "initConfs");
        mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
        mVoice = mSharedPref.getBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
        mAutoSpace = mSharedPref.getBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);
        mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
        mLVLValid = mSharedPref.getInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
        mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);	
        mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
        mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
        
		if ( Const.isLiteVersion == true )
			mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
    }

    /**
     * Returns the cached value without reading storage; it reflects what initConfs loaded plus
     * later setKeySound calls.
     */
    public static boolean getKeySound(Context context) {
        return mKeySound;
    }

    public static void setKeySound(Context context, boolean v) {
        // The instance is taken first so that mSharedPref is set before edit() is called.
        getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        mKeySound = v;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
        editor.commit(); 
        releaseInstance();
    }

    /**
     * Unlike most settings, vibrate has no cached field and is read from storage on every call
     * under its literal key, giving "0" when nothing is stored.
     */
    public static String getVibrate(Context context) {
    	String vibrate;
        getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        vibrate = mSharedPref.getString("setting_vibrate_key", "0");
        releaseInstance();
        return vibrate;
    }

    public static void setVibrate(Context context, String aValue) {
        getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("setting_vibrate_key", aValue);
        editor.commit(); 
        releaseInstance();
    }

    public static boolean getVoice(Context context) {
        return mVoice;
    }

    public static void setVoice(Context context, boolean v) {
        getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        mVoice = v;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
        editor.commit(); 
        releaseInstance();
    }

    public static boolean getAutoSpace(Context context) {
        return mAutoSpace;
    }

    /**
     * Cached value: -1 unless something was loaded from storage or set.
     */
    public static int getLVLValid(Context context) {
        return mLVLValid;
    }

    public static void setLVLValid(Context context, int v) {
        getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        SharedPreferences.Editor editor = mSharedPref.edit();
        mLVLValid = v;
        editor.putInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
        editor.commit(); 
        releaseInstance();
    }

    /**
     * Only the cached field changes; the value reaches storage on the next writeBack.
     */
    public static void setAutoSpace(boolean v) {
        mAutoSpace = v;
    }

    // mFullWordWidth
    private static boolean mFullWordWidth;

    public static boolean getFullWordWidth() {
        return mFullWordWidth;
    }

    public static void setFullWordWidth(boolean v) {
        mFullWordWidth = v;
    }

    // mRcognizeResult
    private static int mRcognizeResult;

    public static int getRecognizeResult() {
        return mRcognizeResult;
    }

    public static void setRecognizeResult(int num) {
        mRcognizeResult = num;
    }

    // mPenColor
    private static int mPenColor;

    public static int getPenColor() {
        return mPenColor;
    }

    public static void setPenColor(int num) {
        mPenColor = num;
    }

    // mWriteDelay
    private static int mWriteDelay;

    public static int getWriteDelay() {
        return mWriteDelay;
    }

    public static void setWriteDelay(int num) {
        mWriteDelay = num;
    }

    // mPenWidth
    private static int mPenWidth;

    public static int getPenWidth() {
        return mPenWidth;
    }

    public static void setPenWidth(int num) {
        mPenWidth = num;
    }

    // mWaitWriting
    private static boolean mWaitWriting;

    public static boolean getWaitWriting() {
        return mWaitWriting;
    }

    public static void setWaitWriting(boolean v) {
        mWaitWriting = v;
    }

    // mUseFullScreen
    private static boolean mUseFullScreen;

    public static boolean getUseFullScreen() {
        return mUseFullScreen;
    }

    public static void setUseFullScreen(boolean v) {
        mUseFullScreen = v;
    }
    public static void setUIMode(int mode){
    	mUIMode = mode;
    }
    public static int getUIMode(){
    	return mUIMode;
    }
    
    /**
     * Null and empty entries are skipped and duplicates collapse in the set. The entries are
     * stored in order as one string, an emoji a line. The count is stored as given, so it can
     * exceed the number of saved entries.
     */
    public static void save_recent_emoji(Context cx, String []emoji_recent, int mUsedRecent )
    {
    	// Each entry passes the same getInstance and releaseInstance pair as the other setters, so
    	// the reference count ends where it started.
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
        SharedPreferences.Editor editor = mSharedPref.edit();
        
        // A LinkedHashSet keeps the first position of a repeated entry, so ["x", "y", "x"] is
        // saved as "x\ny".
        Set<String> recent_emoji_set = new LinkedHashSet<String>();
        
        for ( String s : emoji_recent )
        {
        	if ( s != null && !s.isEmpty() )
        		recent_emoji_set.add(s);
        }
        
        editor.putString(ANDPY_CONFS_RECENT_EMOJI_LIST_KEY, TextUtils.join("\n", recent_emoji_set));
        editor.putInt(ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY, mUsedRecent);
    	
        editor.commit(); 
        releaseInstance();
    }
    
    /**
     * Fills emoji_recent from storage and returns how many entries were placed. The array must
     * hold at least max_count slots, since slots up to max_count are written. When neither stored
     * form exists, the array is left untouched and 0 is returned.
     */
    public static int read_recent_emoji(Context cx, String []emoji_recent, int max_count )
    {
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
                
        // Read first so that data saved only in the older set form is still found when no list
        // exists.
        Set<String> read_emoji = mSharedPref.getStringSet(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, null);
        // The ordered list saved now wins over the unordered set older versions saved.
        String read_list = mSharedPref.getString(ANDPY_CONFS_RECENT_EMOJI_LIST_KEY, null);
        if ( read_list != null )
        	read_emoji = new LinkedHashSet<String>(Arrays.asList(TextUtils.split(read_list, "\n")));
        
        int i = 0;
        if ( read_emoji != null )
        {
	        for (String s : read_emoji) 
	        {
	        	// Empty lines from the split stored string are skipped, so they neither take a
	        	// slot nor count.
	        	if ( s != null && !s.isEmpty() )
	        	{
	        		emoji_recent[i] = s;
	        		i++;
	        		if ( i >= max_count )
	        			break;
	        	}    	
	        }
	        
	        // Clears the slots after the last entry; for example, a stored "a\nb" with max_count 5
	        // gives [a, b, null, null, null] and a return of 2.
	        for ( int p = i; p < max_count; p++ )
	        	emoji_recent[p] = null;
        }
        
        releaseInstance();
        return i;
    }
    
    public static void save_page_emoji(Context cx, int currentPageIndex )
    {
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
        SharedPreferences.Editor editor = mSharedPref.edit();
        
        editor.putInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, currentPageIndex);        
        editor.commit(); 
        releaseInstance();
    }
    
    public static int read_page_emoji(Context cx )
    {
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
        
        // Returns -1 when no page index has been saved.
        int currentPageIndex = mSharedPref.getInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, -1);
        
        releaseInstance();
        return currentPageIndex;
    }
    
    public static void setUIStyle(Context cx,int UINewStyle) {
    	
    	// Out-of-range styles are dropped without any change; for example, 2 or -1 leaves both the
    	// cache and storage as they were.
    	if ( UINewStyle >= Settings.MAX_UI_STYLE || UINewStyle < 0 )
    		return;
    	
        getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
        SharedPreferences.Editor editor = mSharedPref.edit();
        mDefaultUIStyle = UINewStyle;
        editor.putInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
        editor.commit(); 
        releaseInstance();
    }
    public static int getUIStyle(Context cx) {
    	
    	// Storage is read only when no preferences handle exists yet; after that the cached style
    	// is returned, kept current by setUIStyle.
    	if(mSharedPref==null){
    		getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
        releaseInstance();
    	}  
    	
    	return mDefaultUIStyle;
    }
    
    public static void setCurrentDate(Context cx, String activationDate){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));
    	SharedPreferences.Editor editor = mSharedPref.edit();
    	mActivationDate = activationDate;
    	editor.putString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
    	editor.commit(); 
    	releaseInstance();	
    }

    
    /**
     * Rereads storage on each call and refreshes the cache, falling back to the cached value when
     * the key is absent.
     */
    public static String getCurrentDate(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
        releaseInstance();
    	  	
    	return mActivationDate;
    }
    
    
    /**
     * Shares its field and key with setActiveLicenseActiveCode, so a value set through either
     * method is returned by both getters.
     */
    public static void setProductSNCode(Context cx, String activationCode){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
    	SharedPreferences.Editor editor = mSharedPref.edit();
    	mActivationCode = activationCode;
    	editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
    	editor.commit(); 
    	releaseInstance();	
    }
    
    
    public static String getProductSNCode(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        releaseInstance();
    	  	
    	return mActivationCode;
    }
    
    
    /**
     * A null or empty account is ignored, which leaves the stored and cached account unchanged.
     */
    public static void setAccount(Context cx,  String activationAccount){
    	if ( activationAccount != null && !activationAccount.isEmpty() )
    	{
    		getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
	    	SharedPreferences.Editor editor = mSharedPref.edit();
	    	mActivationAccount = activationAccount;
	    	editor.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
	    	editor.commit(); 
	    	releaseInstance();	
    	}
    }
    
    
    public static String getAccount(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
        releaseInstance();
    	  	
    	return mActivationAccount;
    }
    
    
    public static void setActiveLicenseMode(Context cx, int activationMode){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
    	SharedPreferences.Editor editor = mSharedPref.edit();
    	mActivationLicenseMode = activationMode;
    	editor.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
    	editor.commit(); 
    	releaseInstance();	
    }
    
    
    /**
     * Returns the stored mode, or the cached one when none is stored, which is 0 at first.
     */
    public static int getActiveLicenseMode(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
        releaseInstance();
    	  	
    	return mActivationLicenseMode;
    }
    
    
    public static void setActiveLicenseActiveCode(Context cx, String activeCode){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
    	SharedPreferences.Editor editor = mSharedPref.edit();
    	mActivationCode = activeCode;
    	editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
    	editor.commit(); 
    	releaseInstance();	
    }
    
    
    public static String getActiveLicenseActiveCode(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        releaseInstance();
    	  	
    	return mActivationCode;
    }

	
    /**
     * Adds to the count rather than replacing it; for example, a cached count of 3 and an argument
     * of 2 store 5. Outside the lite build nothing changes.
     */
    public static void setEvaluationCount(Context aContext, int aEvaluationCount){
        if ( Const.isLiteVersion == true )
        {
			// The sum uses the cached count before getInstance runs.
			mLiteEvaluationCount += aEvaluationCount;
	    	getInstance(PreferenceManager.getDefaultSharedPreferences(aContext));    
	    	SharedPreferences.Editor editor = mSharedPref.edit();
	    	editor.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
	    	editor.commit(); 
	    	releaseInstance();		
		}
    }
	
	
    /**
     * Outside the lite build this returns 0 without touching storage; in the lite build it rereads
     * the stored count first.
     */
    public static int getEvaluationCount(Context cx){
    	if (Const.isLiteVersion == true)
    	{
	    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
			mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
			releaseInstance();
    	}
		else
			return 0;
    	  	
    	return mLiteEvaluationCount;
    }

	
    /**
     * Like setAccount, a null or empty value is ignored. This field is not loaded by initConfs or
     * saved by writeBack, so only this method and getGoogleAccount touch it.
     */
    public static void setGoogleAccount(Context cx,  String aGoogleAccount){
    	if ( aGoogleAccount != null && !aGoogleAccount.isEmpty() )
    	{
    		getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
	    	SharedPreferences.Editor editor = mSharedPref.edit();
	    	mGoogleAccount = aGoogleAccount;
	    	editor.putString(ANDPY_CONFS_GOOGLE_EMAIL_ACCOUNT, mGoogleAccount);
	    	editor.commit(); 
	    	releaseInstance();	
    	}
    }
    
    /**
     * Returns an empty string until an account has been stored.
     */
    public static String getGoogleAccount(Context cx){
    	getInstance(PreferenceManager.getDefaultSharedPreferences(cx));    
        mGoogleAccount = mSharedPref.getString(ANDPY_CONFS_GOOGLE_EMAIL_ACCOUNT, mGoogleAccount);
        releaseInstance();
    	  	
    	return mGoogleAccount;
    }
}
