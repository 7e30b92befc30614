/*
 * Gathers the app's shared constants in one static holder: the external-storage root path, the
 * lite-edition limit, permission and purchase request codes, package names with their edition
 * indices, license and activation mode codes, keyboard height ratios, custom key codes, input-type
 * indices, candidate limits, result and recognition codes and the in-app product ID. Nested static
 * classes group codes that belong together. A few fields are public but not final, so other code
 * can reassign them at runtime.
 */
package com.zenvetia.ime.freewriter;

import android.os.Environment;

public class Const {

    /**
     * Not final, so any code can flip it at runtime; it starts as true.
     */
    public static boolean isLiteVersion = true;

    /**
     * Built once, when the class is first loaded, from the external storage path; the trailing
     * slash lets callers append a file name directly.
     */
    public static final String ROOT_DIR = Environment
                                                     .getExternalStorageDirectory()
                                                     .getAbsolutePath()
                                                 + "/FreeWriter/";
    public static final int LITE_VERSION_LIMITATION = 300;

    public static final String BORIS_DEBUG_TAG = "20170921SamLogA";


    /**
     * The permission request codes in this class are 100, 101, 102 and 103, so a permission result
     * callback can tell each request apart by its code.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;


    /**
     * These package names are public and not final, as are the edition indices 0, 1 and 2 below,
     * so they can be reassigned at runtime.
     */
    public static String FREEWRITER_LITE_PLAY_PACKAGE = "com.zenvetia.ime.freewriter.play";
    public static String FREEWRITER_LITE_CN_PACKAGE = "com.zenvetia.ime.freewriter.cn";
    public static String FREEWRITER_OFFICIAL_PACKAGE = "com.zenvetia.ime.freewriter";
    public static int FREEWRITER_LITE_PLAY = 0;
    public static int FREEWRITER_LITE_CN = 1;
    public static int FREEWRITER_OFFICIAL = 2;

    /**
     * Plain int codes from 0 to 5; a stored or passed mode is compared against these values.
     */
    public static final class LICENSE_MODE {
        public static final int NONE = 0;
        public static final int CODE = 1;
        public static final int CHINA = 2;
        public static final int CHUNGHWA = 3;
        public static final int PLAY = 4;
        public static final int AMAZON = 5;
    }


    // is use lvl or activate ?
    public static final class LicenseCheckMechanism {
        public static final int USE_NONE = 0;
        public static final int USE_LVL = 1;
        public static final int USE_ACTIVATE_CODE = 2;
    }


    public static final class Activate {
        public static final int BIND_NONE = 0;
        public static final int BIND_GMAIL = 1;
        public static final int BIND_DEVICE = 2;
    }

    /**
     * Portrait and landscape pairs for the same area; all the ratios are fractions below 1.
     */
    public static final double ENGHW_PORT_AREA_HEIGHT_RATIO = 0.30;
    public static final double ENGHW_PORT_CANDIDATE_HEIGHT_RATIO = 0.068;
    public static final double ENGHW_LAND_AREA_HEIGHT_RATIO = 0.375;
    public static final double ENGHW_LAND_CANDIDATE_HEIGHT_RATIO = 0.125;

    // Handwriting
    public static final double HW_AREA_HEIGHT_RATIO = 0.50;
    public static final double HW_AREA_HEIGHT_RATIO_SMALL = 0.35;
    public static final double CANDIDATE_EXPAND_HEIGHT_RATIO = 0.30;
    public static final double CANDIDATE_NORMAL_HEIGHT_RATIO = 0.068;

    /**
     * 10 is also the character code of a newline; the other custom key codes are all negative, so
     * they can't clash with positive character codes.
     */
    public static final int KEYCODE_ENTER = 10;
    public static final int KEYCODE_OPTIONS = -110;

    public static final int KEYCODE_SWITCH_SKB = -100;

    public static final int KEYCODE_MODE_SWITCH_IME = -960;
    public static final int KEYCODE_MODE_MAIN_SKB = -108;
    public static final int KEYCODE_MODE_WORD_WIDTH = -109;
    public static final int KEYCODE_SWITCH_WORD_WIDTH = -107;
    public static final int KEYCODE_MODE_SWITCH_CHINESE = -106;

    /**
     * Indices 0 to 3 cover the Chinese input types and 4 and 5 the English ones.
     */
    public static final int CHINESE_TYPE_HW = 0;
    public static final int CHINESE_TYPE_ZY = 1;
    public static final int CHINESE_TYPE_PIN = 2;
    public static final int CHINESE_TYPE_CAN = 3;
    public static final int ENGLISH_TYPE_ENGKB = 4;
    public static final int ENGLISH_TYPE_ENGCON = 5;



    // Licensing
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 103;

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    // Removing Crash Log
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG = 102;

    // Candidate List
    public static final short MAX_CANDIDATE_NUM = 15;

    // MultiRecog
    public static final short MAX_MULTI_RECOG_RESULT = 8;

    // Google IAB
    public static final int REQ_PURCHASE_FULL_LICENSE = 101;
    public static final class RESULT {
        public static final int TRADITIONAL = 0;
        public static final int SIMPLIFIED = 1;
        public static final int ALL = 2;
    }

    public static final class RECOG {
        public static final short TYPE_UNKNOW = 0;
        public static final short TYPE_ALL = 1;
        public static final short TYPE_ABC = 2;
        public static final short TYPE_123 = 3;
    }

    public static final class IAP {
        public static final String LICENSE_FULL = "freewriter_license";
        /**
         * The reference is final but the array's elements are not; it holds the single product ID
         * as a list.
         */
        public static final String[] ITEM = { LICENSE_FULL };
    }


    public static final long MAX_RECHECK_DAYS = 86400000;

}
