/*
 * Wraps a native phrase-association engine behind one process-wide instance and one shared lock.
 * initASWSDK must run first: it disconnects any earlier session, makes sure an AI data file exists
 * in the app data directory, picks a language area and connects. getAssociate then asks the engine
 * for the words that follow a key and remembers that key, and updateAssociate later records the
 * entered word together with that remembered key on a background task. Every native call is made
 * while holding objASWSDK, so calls from the UI thread and from the background task never overlap.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RelationModel {

    private static final String TAG = "RelationModel";
    private static final int LANG_FROM_SETTING = -1;
    private static final int LANG_FROM_COUNTRY = -2;
    /**
     * Static and replaced on every getInstance call, so initASWSDK uses the context of the most
     * recent caller.
     */
    private static Context mContext ;

    private static RelationModel mInstance;
    /**
     * Size in chars of the buffer the engine fills with association text.
     */
    private static final short MAX_PHRASE = 1024;
    /**
     * True from onPreExecute to onPostExecute of an update task; while it is set, updateAssociate
     * drops new records instead of queueing them.
     */
    private boolean mIsUpdatingAi = false;
    /**
     * Zero-terminated key from the latest getAssociate call, which the next updateAssociate pairs
     * with the entered word.
     */
    private static char[] mRelationCode;
    private static final Object objASWSDK = new Object();

    /**
     *
     * For keeping singleton
     *
     * @param context relation with context
     * @return relation model
     */
    public static RelationModel getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new RelationModel();
        }
        // The context is swapped even when the instance already exists.
        mContext = context;
        return mInstance;
    }

    /**
     *
     * For initiating the ASW SDK and loading data
     *
     * @param SpecifyLang use on get IME association languages
     */
    public void initASWSDK(int SpecifyLang){
        synchronized (objASWSDK) {

        	// Disconnecting first lets a repeat call reconnect with a different area instead of
        	// stacking sessions.
        	JNISDK_ASW.PhraseDisconnect();
            
            // Kept as the area when no branch below assigns one, for example LANG_FROM_SETTING
            // with a recognize result other than 0, 1 or 2.
            int ASWArea = 1024;

            String localestr = mContext.getResources().getConfiguration().locale.getCountry();
            // Language area loading setting file
            String StrASWpath = mContext.getApplicationInfo().dataDir + "/";

            String StrAIpath = StrASWpath + "asw_ai.bin";

            File aiFile = new File(StrAIpath);


            // The AI file is created once as 65536 zero bytes and an existing file is kept. A write
            // failure is printed and its short file removed, and PhraseConnect is still called.
            if (!aiFile.exists()){
                PPLog.debugLog(TAG, "aiFile.exists = false");
                byte[] zeroArray = new byte[65536];//64K
                for(byte b : zeroArray){
                    b=0x00;
                }
                try (FileOutputStream outputStream = new FileOutputStream(aiFile)) {
                    outputStream.write(zeroArray);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    aiFile.delete();
                }
            }

            PPLog.debugLog(TAG, "SpecifyLang = " + SpecifyLang);
            PPLog.debugLog(TAG, "localestr = " + localestr);

            // A Japan environment takes priority over whatever SpecifyLang asks for.
            if (Utility.isJapanEnv(mContext)) {
                PPLog.debugLog(TAG, "日文詞庫");
                //日文的library
                ASWArea = 932;

            }else if (SpecifyLang == LANG_FROM_SETTING) {
                //直接跟Setting頁面的設定連動的.
                switch(HWSettings.getRecognizeResult()) {
                    case 0:

                        // Results 0 and 2 both give 950 and result 1 gives 936.
                        ASWArea = 950;
                        break;

                    case 1:

                        ASWArea = 936;
                        break;

                    case 2:


                        ASWArea = 950;
                        break;
                }
            } else if(SpecifyLang == LANG_FROM_COUNTRY) {
                // The match ignores case; "tw" and any country other than CN give 950, and only CN
                // gives 936.
                if(localestr.compareToIgnoreCase("TW") == 0) {
                    ASWArea = 950; // TW
                } else if(localestr.compareToIgnoreCase("CN") == 0) {
                    ASWArea = 936; // CN
                } else {
                    ASWArea = 950; // OTHER
                }
            } else {
                // Any other value, zero and positive ones included, is handed to the engine
                // directly as the area.
                ASWArea = SpecifyLang;
            }

            // The directory path ends with "/" and the engine receives both paths as bytes in the
            // platform's default charset.
            byte[] ASWPath = StrASWpath.getBytes();
            byte[] AIPath = StrAIpath.getBytes();
            int iASWRlt = JNISDK_ASW.PhraseConnect(ASWArea, ASWPath, AIPath);

            PPLog.debugLog(TAG, "initASWSDK ASWArea= " + ASWArea);
            PPLog.debugLog(TAG, "initASWSDK iASWRlt= " + iASWRlt);
        }
    }

    /**
     *
     * A key that entered candidate word
     *
     * @param strKey fill in text
     * @return association
     */
    public String[] getAssociate(String strKey){
        PPLog.releaseLog(TAG, "getAssociate");
        String[] tokenAssociate = null;
        char[] Associate = new char[MAX_PHRASE];
        // One char longer than the key so the last slot stays 0 as a terminator: "ab" becomes
        // {'a','b',0}.
        char[] Code = new char[strKey.length() + 1];

        for(char c : Code){
            c = 0x00;
        }

        for(int i=0; i<strKey.length(); i++){
            Code[i] = strKey.charAt(i);
        }

        int UsingWordsCount;
        //Reference to candidate word
        synchronized (objASWSDK) {
        	UsingWordsCount = (int) JNISDK_ASW.PhraseAssociateCharsV2(Code, Associate);
        }

        // Stored even when no words come back, so an update always pairs with the latest key asked
        // about.
        mRelationCode = Code;
        PPLog.debugLog(TAG, "****** UsingWordsCount = " + UsingWordsCount);

        if (UsingWordsCount > 0){
            // Repackaging candidate word as a string.
            String strAssociate = new String(Associate);
            // The engine's text is cut at the first zero char and split on single spaces: "ab cd"
            // followed by zeros gives ["ab","cd"]. A count of zero or less returns null.
            String getAssociate = strAssociate.substring(0, strAssociate.indexOf(0));

            char space = 32; // Associative word before and after the interval
            tokenAssociate = getAssociate.split(String.valueOf(space));
        }

        return tokenAssociate;
    }

    /**
     *
     * Update association
     *
     * @param strKey user input keyword
     */
    public void updateAssociate(String strKey){
        // Built with the same zero-terminated layout as in getAssociate.
        char[] Code = new char[strKey.length() + 1];

        for(char c : Code){
            c = 0x00;
        }

        for(int i=0; i<strKey.length(); i++){
            Code[i] = strKey.charAt(i);
        }

        if(!mIsUpdatingAi) {
            // The static relation code is read now and held by the task, so a later getAssociate
            // cannot change the pair that is recorded.
            new AiUpdateTask(Code, RelationModel.mRelationCode).execute() ;
        }
    }

    private class AiUpdateTask extends AsyncTask<Void , Void , Void > {

        private char[] mCode ;
        /**
         * Shadows the outer static field, so the background thread uses only the copy taken at
         * creation.
         */
        private char[] mRelationCode ;

        /**
         *
         * Updates the AI record of the entered word and its relation code
         */
        public AiUpdateTask(char[] code ,char[] relationCode){
            mCode = code ;
            mRelationCode = relationCode;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                synchronized (objASWSDK) {
                	JNISDK_ASW.UpdateAIRecord(mCode, mRelationCode);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute, before the background work starts.
            mIsUpdatingAi = true ;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mIsUpdatingAi = false ;
        }
    }

}
