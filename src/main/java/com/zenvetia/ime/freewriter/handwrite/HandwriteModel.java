/*
 * Wraps the JNISDK_HWR native handwriting library in a lazily created singleton that forwards box,
 * type and resolution settings and runs recognition on short arrays of stroke data. Single-word
 * and multi-word recognition unpack the flat char buffers filled by the native calls into
 * RecogResult objects, pairing each candidate with its AI index. The overlap path cuts the ink at
 * its (-1, 0) terminator and adds zero padding before the native call. AI record updates run in an
 * AsyncTask, and the shared mIsUpdatingAi flag makes updateAI drop new requests while one task is
 * running.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.os.AsyncTask;
import android.os.Environment;

import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to do recognization, load, and parse hand write library
 * 
 */
public class HandwriteModel {
	private static HandwriteModel mInstance = null;
	private static final String TAG = "HandwritingModel";

	/**
	 * Set to true in onPreExecute and back to false in onPostExecute of an AiUpdateTask; while it
	 * is true, updateAI starts no task.
	 */
	private boolean mIsUpdatingAi = false;

	private static final short MAX_PHRASE = 1024;

	private HandwriteModel() {}

	/**
	 * The candidate count of 15 is sent to the native library only when the instance is first
	 * created, so later calls reuse that setting; singleRecognize sizes its buffer for the same
	 * 15.
	 */
	public static HandwriteModel getInstance() {
		if (mInstance == null) {
			mInstance = new HandwriteModel();			
			// Set default candidate number
			JNISDK_HWR.HWRSetCandidateNum((short) 15);			
		}
		return mInstance;
	}	

	public void setBox(int aLeft, int aTop, int aRight, int aBottom) {
		PPLog.debugLog(TAG, "HandwriteModel, setBox, left = " + aLeft +  " top = " + aTop + " right = " + aRight + " bottom = " + aBottom);
		JNISDK_HWR.HWRSetBox(aLeft, aTop, aRight, aBottom);
	}

	public void setType(int aValue) {
		PPLog.debugLog(TAG,"setType value = 0x" + Integer.toHexString(aValue));
		JNISDK_HWR.HWRSetType(aValue);
	}

	public void setResolution(int aWidth, int aHeight) {		
		PPLog.debugLog(TAG,"setResolution, width = " + aWidth + " height = " + aHeight);
		JNISDK_HWR.HWRSetResolution(aWidth, aHeight);
	}        	

	/**
	 * The whole stroke array goes to the native call with a fixed 256-char buffer; the returned
	 * count is only logged, and the buffer is returned whatever that count is.
	 */
	public char[] repeatInkRecognize(String aSignatureString, short[] aInputStrokePtr) {
		char[] recogResult = new char[256];

		int Num = JNISDK_HWR.PPHWROverlapWrite (aInputStrokePtr, recogResult,(short) 1, aSignatureString.getBytes());
		PPLog.debugLog(TAG,"Recog Num " + Num);		

		return recogResult;
	}	

	/**
	 * Overlap recognition of the ink up to its stroke terminator.
	 * @return the recognition result, or null when the library reports an overflow
	 */
	public char[] repeatInkRecognize(String aSignatureString, short[] aInputStrokePtr, short aLastStroke,char[] recogResult) {
		PPLog.releaseLog(TAG, "repeatInkRecognize 2");
		int Num = 0;
		Verify(aInputStrokePtr);
		try{			
			// Scans (x, y) pairs at even offsets for the (-1, 0) terminator and sets index to the
			// offset of its 0, e.g. {5,6,-1,0,...} gives 3; if there is no terminator, index stays
			// on the last element.
			int index = aInputStrokePtr.length -1;			
			for(int i = 0; i <aInputStrokePtr.length; i+=2){
				if(aInputStrokePtr[i] == -1 && aInputStrokePtr[i+1] == 0){
					index = i+1;
					break;
				}
			}		
			PPLog.debugLog(TAG,"length = "+aInputStrokePtr.length + " index = "+index);
			// Walks back to the nearest -1: index stays on a 0 that follows it, or else lands on
			// the -1 itself. For {5,6,-1,0}, index stays 3, so the copy below takes {5,6,-1} and
			// leaves out the 0.
			for(int i = index; i >= 1; i--){
				if(aInputStrokePtr[i] == 0 && aInputStrokePtr[i-1] == -1){
					index = i;
					break;
				}else if(aInputStrokePtr[i]== -1){
					index = i;
					break;
				}			
			}		
			PPLog.debugLog(TAG, " rechecked index = "+index);
			PPLog.debugLog(TAG, "lastStroke = "+aLastStroke);			
			//aInputStrokePtr陣列資料組成為點座標,陣列裡面最後10個存值為0不應存進去
			//改正代取最後10個值為0		
			short strokes[] = new short[index+10];
			// Java zero-fills the new array, so slots index through index+9 are all 0 after the
			// copied prefix.
			System.arraycopy(aInputStrokePtr, 0, strokes, 0, index);		
			int i =index;
			for(i = index; i < index+8;i++){
				if(strokes[i]!=0){
					PPLog.debugLog(TAG, "format error! last 8 word is not 0! i = "+i+" value = "+strokes[i]);
					break;
				}
			}
			if(i >= index+8){
				PPLog.debugLog(TAG, "format check ok");
			}
			PPLog.debugLog(TAG ,"ink saved, index = " + index+ " last Stroke = "+ aLastStroke);

			// The native call gets the padded copy rather than the caller's array, along with the
			// caller's last stroke id, and writes into recogResult.
			Num = JNISDK_HWR.PPHWRProcessOverlap(strokes, aLastStroke,recogResult,
					(short) 1, aSignatureString.getBytes());
			PPLog.debugLog(TAG, "Process Overlap returned. status = " + Num);
		}catch(Exception e){
			PPLog.releaseLog(TAG, e.getMessage(),e);
		}

		PPLog.debugLog(TAG,"Recog Num " + Num);		

		if(Num == -30){
			//The library of hand write is crash ! (overstep the library capital)
			recogResult = null;
		}
		return recogResult;
	}

	/**
	 * Writes the stroke values, separated by spaces, to InputStroke/ on external storage under a
	 * name built from the current date and the last stroke id; an existing file with that name is
	 * overwritten, and errors are only logged.
	 */
	public void recordInputStroke(short[] inputStroke, short aLastStrokeId){
		String path = "";
		String sTemp = "";		
		try{
			//確認是否有inputStroke的資料夾,如無,自動生成
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/InputStroke/";
			File dirs = new File(path);
			if(!dirs.exists()){
				dirs.mkdirs();
			}
			path += Utility.getCurrentDate()+"_lastStroke="+aLastStrokeId+".txt";		
			for(int i = 0; i < inputStroke.length; i++){
				sTemp += inputStroke[i] +" ";
			}
			PPLog.debugLog(TAG,"path = "+path);		
			File file = new File(path);
			if(!file.exists()){
				file.createNewFile();
			}
			try (OutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(sTemp.getBytes("UTF-8"));
				outputStream.flush();
			}
		}catch (FileNotFoundException e) {
			PPLog.releaseLog(TAG, e.getMessage(),e);
		}catch (IOException e) {
			PPLog.releaseLog(TAG, e.getMessage(),e);
		} catch (Exception e) {
			PPLog.debugLog(TAG, e.getMessage(),e);
		}
	}

	/**
	 * Handwrite single word recognization.
	 * @param aSignatureString - The signature to unlock hand write library
	 * @param aInputStrokePtr - The writing trace
	 * @return The recognization result
	 */
	public RecogResult[] singleRecognize(String aSignatureString, short[] aInputStrokePtr){
		PPLog.releaseLog(TAG, "singleRecognize");		
		final int MAX_CANDS = 15;
		// Room for up to 15 (candidate, AI) pairs plus one more char: 15*2+1 = 31.
		final int RET_MAX_CANDS = MAX_CANDS * 2 + 1;
		final int FIRST_INFO_SIZE =1;

		int Num = 0, i, candNum=0;
		char[] candidates = new char[RET_MAX_CANDS];
		RecogResult[] result = null;
		try{
			Num = JNISDK_HWR.HWRRecognize (aInputStrokePtr, candidates, aSignatureString.getBytes());
			PPLog.debugLog(TAG, "HWRRecognize Num " + Num);
			// A count of zero or less returns null; otherwise every candidate goes into a single
			// RecogResult.
			if(Num >0){
				result = new RecogResult[FIRST_INFO_SIZE];			
				result[0] = new RecogResult(Num);
				// candidates holds pairs of (candidate, ai)
				for (i = 0, candNum= 0; candNum < Num*2; candNum +=2,i++) {
					result[0].mCandidate[i] = candidates[candNum];
					// ai
					result[0].mAI[i] = candidates[candNum+1];
				}
			}			
		}catch (Exception e) {
			e.printStackTrace();
			result = null;
		}				
		return result;
	}
	
	/**
	 * True when some even offset holds -1 followed by 0, the terminator the overlap path looks
	 * for.
	 */
	private boolean Verify(short[] aInputStrokePtr){
		for(int i =0;i < aInputStrokePtr.length;i+=2){
			if(aInputStrokePtr[i] == -1 && aInputStrokePtr[i+1] ==0){
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Handwrite multiple word recognization
	 * @param aSignatureString - The signature to unlock hand write library
	 * @param aInputStrokePtr - The writing trace
	 * @return The recognization result
	 */
	public RecogResult[] multiRecognize(String aSignatureString, short[] aInputStrokePtr) {
		// recogResultInfo holds six shorts per group, so its 180 slots fit up to 30 groups.
		final int RET_MAX_CANDS = 331;
		final int SECOND_INFO_SIZE =6;

		int Num = 0, i, j;
		char[] candidates = new char[RET_MAX_CANDS];
		short[] recogResultInfo = new short[180];
		Verify(aInputStrokePtr);
		
		PPLog.debugLog(TAG, "HWRProcessStrokes");
		// HWRProcessStrokes is called before HWRFinalProcess fills both buffers; the group count
		// that HWRFinalProcess returns is only logged, and the count is read again from
		// candidates[0].
		JNISDK_HWR.HWRProcessStrokes( aInputStrokePtr);
		PPLog.debugLog(TAG, "HWRProcessStrokes done, HWRFinalProcess");
		int candidateGroupNum = JNISDK_HWR.HWRFinalProcess(candidates,recogResultInfo,aSignatureString.getBytes());
		PPLog.debugLog(TAG,"HWRFinalProcess done, candidateGroupNum = " +candidateGroupNum);
		
		// Layout: group count, then per group its candidate count followed by (candidate, ai) pairs
		int first_idx_in_array = 0;
		// E.g. {2, 1,'a',0, 2,'b',3,'c',5} yields two groups, the first with 'a' and the second
		// with 'b' and 'c', and leaves the cursor at 9.
		Num = candidates[first_idx_in_array++];
		PPLog.debugLog(TAG,"Recog Num " + Num);				
		RecogResult[] result = null;
		if(Num >0){
			result = new RecogResult[Num];
			for (i = 0; i < Num; i++) {
				result[i] = new RecogResult( candidates[first_idx_in_array++]);
				for (j= 0; j < result[i].num; j++){
					
					result[i].mCandidate[j] =  candidates[first_idx_in_array++];
					// ai
					result[i].mAI[j] = candidates[first_idx_in_array++];
				}
				// Each group uses offsets 0 and 1 of its six-short record for its first and last
				// stroke; the other four are not read.
				result[i].first_stroke = recogResultInfo[i*SECOND_INFO_SIZE+0];
				result[i].last_stroke = recogResultInfo[i*SECOND_INFO_SIZE+1];
			}
			PPLog.debugLog(TAG, "parseIndex="+first_idx_in_array);
		}		
		return result;
	}
	
	
	/**
	 * 復原或修正AI字型
	 * @param oldCandidate 原先候選字
	 * @param oldAI 原先候選字字型, 無AI ->-1
	 * @param newCandidate 輸入修正字
	 * @param newAI 將要存取字型, 異動字 ->-1
	 * @param inputStroke 筆順
	 */
	private class AiUpdateTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Holds the constructor arguments for doInBackground; inputStrokes refers to the caller's
		 * array, not a copy.
		 */
		private char oldChar ;
		private short oldAIIndex;
		private char newChar;
		private short newAIIndex;
		private short[] inputStrokes;		
		public AiUpdateTask(char oldCandidate, short oldAI,char newCandidate, short newAI, short[] inputStroke) {
			oldChar = oldCandidate;
			oldAIIndex = oldAI;
			newChar = newCandidate;
			newAIIndex = newAI;
			inputStrokes = inputStroke;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 先從AI資料庫刪除該原先字型
			if (oldAIIndex != -1) {
				// An oldAIIndex of -1 means the old candidate had no AI record, so nothing is
				// removed.
				JNISDK_HWR.HWRReduceRecordEx(oldChar, oldAIIndex, inputStrokes);
			}
			
			// 新字型新增至資料庫
			if (newAIIndex == -1) {
				// If the build returns nonzero, HWRDo_AI_Regress runs, and a positive result from
				// it leads to one more build attempt.
				int buildResult = JNISDK_HWR.HWRBuildAIRecord(newChar, 0, inputStrokes);
				if ( buildResult != 0 && JNISDK_HWR.HWRDo_AI_Regress() > 0) {
					JNISDK_HWR.HWRBuildAIRecord(newChar, 0, inputStrokes);
				}
			} else {
				JNISDK_HWR.HWREnhanceRecordEx(newChar, newAIIndex, inputStrokes);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// AsyncTask calls this on the main thread before doInBackground starts.
			mIsUpdatingAi = true;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Called on the main thread after doInBackground returns, which lets updateAI start
			// tasks again.
			mIsUpdatingAi = false;
		}
		
	}
	
	/**
	 * 更新AI字庫
	 * @param oldCandidate 原先候選字
	 * @param oldAI 原先候選字字型, 無AI ->-1
	 * @param newCandidate 輸入修正字
	 * @param newAI 將要存取字型, 異動字 ->-1
	 * @param inputStroke 筆順
	 */
	public void updateAI(char oldCandidate, short oldAI,char newCandidate, short newAI, short[] inputStroke){
		// Requests that arrive while a task runs are dropped rather than queued, so at most one
		// update started here runs at a time.
		if (!mIsUpdatingAi) {
			new AiUpdateTask(oldCandidate, oldAI, newCandidate, newAI, inputStroke).execute();
		}
	}

}
