// Replacement for the maker's native licence library (JNISDK_LITE): plain Java, not the real library.
// Payment file and activation record are plain "key:value" files in the app's data directory.
package com.zenvetia.lite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class JNISDK_LITE {
	private static final String PAYMENT_FILE = "lite2.dat";
	private static final String ACTIVATION_FILE = "lite3.dat";
	private static final int RET_OK = 0;
	private static final int RET_UNKNOW_ERR = -1;
	private static final int RET_VERIFY_ERR = -203;
	private static final int RET_FILE_ERR = -308;
	private static final int RET_ACCOUNT_ERR = -309;

	/** Writes the payment file for this account, package and product into aPath; 0 when written. */
	public static int GeneratePaymentFile(byte[] aPath, byte[] aPackageName, byte[] aProduct, byte[] aHWID) {
		String text = "package:" + new String(aPackageName) + "\nproduct:" + new String(aProduct) + "\nhwid:" + new String(aHWID) + "\n";
		return write(aPath, PAYMENT_FILE, text) ? RET_OK : RET_FILE_ERR;
	}

	/** 0 when aPath holds a payment file for aHWID; -308 no file, -309 other account, -203 not a payment file. */
	public static int VerifyPaymentFile(byte[] aPath, byte[] aHWID, int aProductId) {
		Map<String, String> fields = read(aPath, PAYMENT_FILE);
		if (fields == null)
			return RET_FILE_ERR;
		if (isEmpty(fields.get("package")) || isEmpty(fields.get("product")) || fields.get("hwid") == null)
			return RET_VERIFY_ERR;
		return fields.get("hwid").equalsIgnoreCase(new String(aHWID)) ? RET_OK : RET_ACCOUNT_ERR;
	}

	/** The code (1 registered, 3 activated) of the activation record ServerEasyDecodeEx_Bin wrote for aHWID; negative otherwise. */
	public static int VerifyPaymentFile2(byte[] aPath, char[] aHWID, int aProductId) {
		Map<String, String> fields = read(aPath, ACTIVATION_FILE);
		if (fields == null)
			return RET_FILE_ERR;
		if (fields.get("hwid") == null || !fields.get("hwid").equalsIgnoreCase(new String(aHWID)))
			return RET_ACCOUNT_ERR;
		int code = toCode(fields.get("code"));
		return (code == 1 || code == 3) ? code : RET_VERIFY_ERR;
	}

	/** Encodes a request for the licence server; returns the encoded length, or a value <= 0 on failure. */
	public static int UrlEasyEncodeEx_Bin(byte[] aIn, int aInLen, byte[] aOut, short aProductId) {
		return EasyCodec.encode(aIn, aInLen, aOut);
	}

	/** Decodes a server answer; on 1 or 3 for aKey it writes the activation record. Returns the answer's code. */
	public static int ServerEasyDecodeEx_Bin(byte[] aPath, byte[] aData, int aDataLen, char[] aKey, short aProductId) {
		Map<String, String> fields = EasyCodec.fields(new String(aData, 0, aDataLen, StandardCharsets.UTF_8));
		int code = toCode(fields.get("code"));
		if (code != 1 && code != 3)
			return code;
		if (fields.get("hwid") == null || !fields.get("hwid").equalsIgnoreCase(new String(aKey)))
			return RET_ACCOUNT_ERR;
		return write(aPath, ACTIVATION_FILE, "code:" + code + "\nhwid:" + fields.get("hwid") + "\n") ? code : RET_FILE_ERR;
	}

	private static int toCode(String aValue) {
		try {
			return Integer.parseInt(aValue.trim());
		} catch (RuntimeException e) {
			return RET_UNKNOW_ERR;
		}
	}

	private static boolean isEmpty(String aValue) {
		return aValue == null || aValue.isEmpty();
	}

	private static boolean write(byte[] aPath, String aName, String aText) {
		try {
			Files.write(new File(new String(aPath), aName).toPath(), aText.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static Map<String, String> read(byte[] aPath, String aName) {
		try {
			return EasyCodec.fields(new String(Files.readAllBytes(new File(new String(aPath), aName).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}
}
