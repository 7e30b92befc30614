/*
 * Manages the input method's core data files in the app's private data directory. The
 * copyCoreFileFor* methods look up raw resources by name, skip any that are absent, and write the
 * rest there through Utility.CopyTo. isCoreFilesExist and removeCoreFiles check and delete a
 * matching list of file names, adding four Japanese files when Utility.isJapanEnv is true.
 * getInternalStorageSize and getRequiredStorageSize both report megabytes, so free space on the
 * data partition can be set against what the files need.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;

public class Manager{
	public static final String TAG = "Manager";
	public final static String Sys_DBPath = "/system/lib";
	public final static boolean Rom_Build = false;
	public final static boolean Settings_Feedback_Enable = true;
	public final static boolean Settings_Help_Enable = true;
	/**
	 * Unlike the flags above, which are compile-time constants, this one is not final and can be
	 * changed at runtime.
	 */
	public static boolean Settings_Voice_Enable = true;

	/**
	 * Returns the free space of the data partition in whole megabytes, truncated by integer
	 * division; for example 262144 available blocks of 4096 bytes give 1073741824 bytes, which is
	 * 1024 MB.
	 */
	public static long getInternalStorageSize()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long availableBlocks = 0;
		long blockSize = 0;
		
		// The long-returning StatFs getters exist only from API 18; older releases use the int
		// getters, whose results are widened into these long variables so the product below is
		// computed in long arithmetic.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			availableBlocks = stat.getAvailableBlocksLong();
			blockSize = stat.getBlockSizeLong();
		}
		else
		{
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		
		long availSize = blockSize * availableBlocks / (1024L * 1024L);
		PPLog.debugLog(TAG, "Available MB : " + availSize);
		return availSize;
	}
	
	/**
	 * Returns 12 MB, or 15 MB in a Japanese environment, the same condition under which
	 * isCoreFilesExist and removeCoreFiles handle four extra files.
	 */
	public static long getRequiredStorageSize(Context aContext) {
		
		long REQUIRED_STORAGE_SIZE = 12; // MB needed for the core files
		if (Utility.isJapanEnv(aContext)) {
			REQUIRED_STORAGE_SIZE += 3;   // extra MB for the Japanese core files
		}
		
		return REQUIRED_STORAGE_SIZE;
	}
	
	/**
	 * Deletes the same set of names that isCoreFilesExist checks; missing files are skipped, and
	 * the result of each delete is not looked at here.
	 */
	public static void removeCoreFiles(Context aContext) {
		PPLog.releaseLog(TAG, "removeCoreFiles");
		
		removeCoreFile(aContext, "ppenbig.bin");		
		removeCoreFile(aContext, "ai.dat");
		
		if (Utility.isJapanEnv(aContext)) {
			removeCoreFile(aContext, "ppenjis.bin");
			removeCoreFile(aContext, "ai_jis.dat");
			removeCoreFile(aContext, "phjis30.dat");
			removeCoreFile(aContext, "phksc30.dat");
		}	
		
		removeCoreFile(aContext, "pphkcj.bin");	
		removeCoreFile(aContext, "pphkqk.bin");
		removeCoreFile(aContext, "ppgbpy.bin");
		removeCoreFile(aContext, "ppb5zy.bin");				
	}
	
	/**
	 * Returns true only when the file in the app's data directory existed and File.delete
	 * succeeded; a missing file gives false.
	 */
	private static boolean removeCoreFile(Context aContext, String aFileName) {
		File f;
		String fp;
		boolean result = false;
		
		fp = aContext.getApplicationInfo().dataDir + "/" + aFileName;
		f = new File(fp);
		
		if (f != null) {
			if (f.exists()) {
				result = f.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Starts at true and ANDs in each check, so it returns true only when every listed file is
	 * present; the non-short-circuit &= means every file is still checked after one is found
	 * missing.
	 */
	public static boolean isCoreFilesExist(Context aContext) {
		boolean result = true;
		
		PPLog.releaseLog(TAG, "isCoreFilesExist");
		
		result &= isFileExist(aContext, "ppenbig.bin");
		result &= isFileExist(aContext, "ai.dat");
		
		if (Utility.isJapanEnv(aContext)) {
			result &= isFileExist(aContext, "ppenjis.bin");
			result &= isFileExist(aContext, "ai_jis.dat");
			result &= isFileExist(aContext, "phjis30.dat");
			result &= isFileExist(aContext, "phksc30.dat");
		}	
		
		result &= isFileExist(aContext, "pphkcj.bin");	
		result &= isFileExist(aContext, "pphkqk.bin");	
		result &= isFileExist(aContext, "ppgbpy.bin");	
		result &= isFileExist(aContext, "ppb5zy.bin");	
		
		PPLog.debugLog(TAG, "result = " + result);
		
		return result;
	}
	
	/**
	 * Resolves the name against the application's data directory, the same path removeCoreFile
	 * deletes from.
	 */
	private static boolean isFileExist(Context aContext, String aFileName) {
		File f;
		String fp;
		boolean result = false;
		
		fp = aContext.getApplicationInfo().dataDir + "/" + aFileName;
		f = new File(fp);
		
		if (f != null) {
			result = f.exists();			
		}
		
		return result;
	}
	
	/*================================ for HWR mode ===================================== */
	public static int copyCoreFileForHWR(FreeWriterIme aContext) {
		int iSize = 0;
		
		// getIdentifier returns 0 when no raw resource has that name, so each id is tested before
		// it is used.
		int ppenbig0_id   = aContext.getResources().getIdentifier("ppenbig0", "raw", aContext.getPackageName()); 		
		int ppenbig1_id   = aContext.getResources().getIdentifier("ppenbig1", "raw", aContext.getPackageName());
		int ppenbig2_id   = aContext.getResources().getIdentifier("ppenbig2", "raw", aContext.getPackageName());
		int ppenbig3_id   = aContext.getResources().getIdentifier("ppenbig3", "raw", aContext.getPackageName());
		int ppenbig4_id   = aContext.getResources().getIdentifier("ppenbig4", "raw", aContext.getPackageName());
		int ppenbig5_id   = aContext.getResources().getIdentifier("ppenbig5", "raw", aContext.getPackageName());
		int ppenbig6_id   = aContext.getResources().getIdentifier("ppenbig6", "raw", aContext.getPackageName());
		int ppenbig7_id   = aContext.getResources().getIdentifier("ppenbig7", "raw", aContext.getPackageName());
		// The eight ppenbig parts are written only when all eight exist, passed as one array to
		// the Utility.CopyTo overload that takes several resources for a single target file; if
		// any part is absent, ppenbig.bin is not written at all.
		if (ppenbig0_id != 0 && ppenbig1_id != 0 && ppenbig2_id != 0 && ppenbig3_id != 0 && ppenbig4_id != 0 && ppenbig5_id != 0 && ppenbig6_id != 0 && ppenbig7_id != 0) {
			int[] ppenbigResArray = {ppenbig0_id, ppenbig1_id, ppenbig2_id, ppenbig3_id, ppenbig4_id, ppenbig5_id, ppenbig6_id, ppenbig7_id};
			iSize += Utility.CopyTo(aContext, ppenbigResArray, "ppenbig.bin");
		}
		
		// R.raw.ai is a compile-time resource reference, so this copy runs on every call
		// regardless of the lookups above.
		iSize += Utility.CopyTo(aContext, R.raw.ai, "ai.dat", true);
		
		// Japanese data follows the same all-parts-or-nothing rule for its three ppenjis parts,
		// while ai_jis is copied on its own whenever it exists.
		if(Utility.isJapanEnv(aContext)) {
			int ppenjis0_id   = aContext.getResources().getIdentifier("ppenjis0", "raw", aContext.getPackageName()); 		
			int ppenjis1_id   = aContext.getResources().getIdentifier("ppenjis1", "raw", aContext.getPackageName());
			int ppenjis2_id   = aContext.getResources().getIdentifier("ppenjis2", "raw", aContext.getPackageName());
			if (ppenjis0_id != 0 && ppenjis1_id != 0 && ppenjis2_id != 0) {
				int[] ppenjisResArray = {ppenjis0_id, ppenjis1_id, ppenjis2_id};
				iSize += Utility.CopyTo(aContext, ppenjisResArray, "ppenjis.bin");
			}
			
			int ai_jis_dat_id = aContext.getResources().getIdentifier("ai_jis", "raw", aContext.getPackageName());
			if (ai_jis_dat_id != 0) {
				iSize += Utility.CopyTo(aContext, ai_jis_dat_id, "ai_jis.dat", true);
			}
		}
		
		// The result is the sum of what each Utility.CopyTo call returned; a skipped resource adds
		// nothing.
		return iSize;
	}
	
	/*================================ for Cangjie mode ===================================== */
	public static int copyCoreFileForCangjie(FreeWriterIme aContext) {
		int iSize = 0;
		
		// Each per-mode method copies its own dictionary if the named raw resource exists, then
		// always writes R.raw.ai under a mode-specific file name, so every mode gets its own copy
		// of the same data.
		int pphkcj_id = aContext.getResources().getIdentifier("pphkcj", "raw", aContext.getPackageName()); 
		if (pphkcj_id != 0) {
			iSize += Utility.CopyTo(aContext, pphkcj_id, "pphkcj.bin");
		}
		
		iSize += Utility.CopyTo(aContext, R.raw.ai, "pphkcj_ai.bin", true);
		
		return iSize;
	}
	
	/*================================ for QK Cangjie mode ===================================== */
	public static int copyCoreFileForQKCangjie(FreeWriterIme aContext) {
		int iSize = 0;
		
		// Same pattern as Cangjie: an optional pphkqk dictionary plus an unconditional
		// pphkqk_ai.bin copy.
		int pphkqk_id = aContext.getResources().getIdentifier("pphkqk", "raw", aContext.getPackageName()); 		
		if (pphkqk_id != 0) {
			iSize += Utility.CopyTo(aContext, pphkqk_id, "pphkqk.bin");
		}
		
		iSize += Utility.CopyTo(aContext, R.raw.ai, "pphkqk_ai.bin", true);
		
		return iSize;
	}
	
	/*================================ for Pinyin mode ===================================== */
	public static int copyCoreFileForPinyin(FreeWriterIme aContext) {
		int iSize = 0;
		
		// Same pattern: optional ppgbpy dictionary, then an unconditional ppgbpy_ai.bin copy.
		int ppgbpy_id = aContext.getResources().getIdentifier("ppgbpy", "raw", aContext.getPackageName()); 		
		if (ppgbpy_id != 0) {
			iSize += Utility.CopyTo(aContext, ppgbpy_id, "ppgbpy.bin");
		}
		
		iSize += Utility.CopyTo(aContext, R.raw.ai, "ppgbpy_ai.bin", true);
		
		return iSize;
	}
	
	/*================================ for Zhuyin mode ===================================== */
	public static int copyCoreFileForZhuyin(FreeWriterIme aContext) {
		int iSize = 0;
		
		// Same pattern: optional ppb5zy dictionary, then an unconditional ppb5zy_ai.bin copy.
		int ppb5zy_id = aContext.getResources().getIdentifier("ppb5zy", "raw", aContext.getPackageName()); 
		if (ppb5zy_id != 0) {
			iSize += Utility.CopyTo(aContext, ppb5zy_id, "ppb5zy.bin");
		}
		
		iSize += Utility.CopyTo(aContext, R.raw.ai, "ppb5zy_ai.bin", true);
		
		return iSize;
	}	
}
