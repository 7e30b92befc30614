/*
 * Talks to a license web service and hands its reply to native code for decoding. getUrlData
 * builds a plain-text request body of key:value lines. doServerChecker encodes that body with
 * JNISDK_LITE.UrlEasyEncodeEx_Bin, POSTs it to the given URL and reads the whole reply. A reply
 * starting with "ng" carries a server error code, and any other reply must be an even-length hex
 * string, which is turned into bytes and passed with the key and target path to
 * JNISDK_LITE.ServerEasyDecodeEx_Bin. getWifiMacAddress and getMACAddress read the device MAC
 * address as a colon-free hex string.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class PPLicenseChecker {
	
	private static final String TAG = "PPLicenseChecker";

	public static final String URL = "http://license.example/Register/Manage.dll?v=100&dt=YOUR_DT_TOKEN";
	/**
	 * Passed to both the native encode call and the native decode call in doServerChecker.
	 */
	public static final short ENCODE_DECODE_PRODUCT_ID = 10;	
	private Context mContext;
	
    public PPLicenseChecker(Context aContext) {
    	mContext = aContext;
    }	
    
    /**
     * Converts one ASCII character byte to its numeric value: '0'-'9' give 0-9, and letters of
     * either case count up from 10 at 'a' or 'A', so 'c' (0x63) gives 0x63-0x61+10 = 12; any other
     * byte is returned unchanged. doServerChecker calls it only after checking that the byte is
     * 0-9, a-f or A-F.
     */
    private int Hex2Value(byte wOne)
	{
		if ((wOne >= 0x30) && (wOne <= 0x39))
		{
			wOne -= (byte)0x30;				
		}
		else if ((wOne >= 0x61) && (wOne <= 0x7a))
		{
			wOne = (byte)(wOne - (byte)0x61 + (byte)0x0a);
		}
		else if ((wOne >= 0x41) && (wOne <= 0x5a))
		{
			wOne = (byte)(wOne - (byte)0x41 + (byte)0x0a);
		}		
		return (int)wOne;
	}
    
    /**
     * Prefers the address WifiManager reports, upper-cased; when that is null it reads wlan0, then
     * eth0 if wlan0 gave nothing. In every case the colons are stripped, so "02:ab:00:11:22:33"
     * becomes "02AB00112233".
     */
    public static String getWifiMacAddress(Context aContext) {
    	WifiManager wifi = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
    	String mac = "";
    	
    	if (wifi.getConnectionInfo().getMacAddress() != null) {
    		mac = wifi.getConnectionInfo().getMacAddress().toUpperCase();
    	} else {
    		// fall back to reading the network interfaces directly
    		mac = getMACAddress("wlan0");
    		if (mac.length() == 0) {
    			mac = getMACAddress("eth0");
    		}	        		
    	}
    	
    	return mac.replace(":", "");
    }
    
    /**
	 * Returns MAC address of the given interface name.
	 * @param interfaceName eth0, wlan0 or NULL=use first interface 
	 * @return  mac address or empty string
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        // Walks the interfaces in the order the system lists them; with a null name the first
	        // interface is used, otherwise the first whose name matches ignoring case. If that
	        // interface has no hardware address the result is "" without trying others, and any
	        // exception also yields "".
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            // %02X prints each byte as two upper-case hex digits, treating negative bytes as
	            // unsigned, so bytes 0x02 and 0xAB become "02:AB:"; the trailing colon is then
	            // dropped and the remaining colons removed, giving "02AB".
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString().replace(":", "");
	        }
	    } catch (Exception ex) { 
	    	ex.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Server Commands
	 *
	 */
	public static final int PARAM_DTYPE_IPHONE = 1;
	/**
	 * The device-type values are distinct powers of two.
	 */
	public static final int PARAM_DTYPE_ANDROID = 2;
	public static final int PARAM_DTYPE_WP7 = 4;
	public static final int PARAM_DTYPE_WP8 = 8;
		
	public static final String PARAM_CMD_QUERY = "query";
	public static final String PARAM_CMD_REGISTER = "register";

	/**
	 * Keys written by getUrlData, each followed by a colon and its value.
	 */
	private static final String PARAM_CMD = "cmd";
	private static final String PARAM_SNID = "snid";
	private static final String PARAM_HWID = "hwid";
	private static final String PARAM_DTYPE = "dtype";
	private static final String PARAM_EMAIL = "email";

	private static final String PARAM_RET_CODE = "code";
	private static final String PARAM_RET_HWID = "hwid";

	/*-------------------------------------------------------------------------*/
	/* Unique message code (data title) for communicating with the web service */
	/* Http post command, query or registration								   */
	/*-------------------------------------------------------------------------*/
	public static final int RET_UNKNOW_ERR = -1;
	/**
	 * doServerChecker returns whatever integer follows an "ng" reply without changing it, so
	 * server codes such as these reach the caller as they are.
	 */
	public static final int RET_PARAM_ERR = -2;
	public static final int RET_SNID_ERR = -3;
	public static final int RET_QUOTA_ERR = -4;
	public static final int RET_NOFOUND = -11;
	public static final int RET_QUERY_ACTIVED = 3;
	public static final int RET_DEVID_NOFOUND = -25;
	public static final int RET_REGISTER_OK = 1;
	public static final int RET_REGISTER_PLATFORM_ERR = -30;
	public static final int RET_REGISTER_SN_ERR = -21;
	public static final int RET_CODE_REGISTER_SVR_ERR = -24;

	/**
	 * Codes that doServerChecker sets itself without the server; -5000 is also its starting value,
	 * returned whenever no later step overrides it.
	 */
	public static final int RET_LICENSE_CHECKER_UNKNOW_ERROR = -5000;
	public static final int RET_LICENSE_CHECKER_DATA_NULL_ERROR = -5001;
	public static final int RET_LICENSE_CHECKER_DATA_LENGTH_ERROR = -5002;
	public static final int RET_LICENSE_CHECKER_TIMEOUT_ERROR = -5003;
	public static final int RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR = -5004;
	public static final int RET_LICENSE_CHECKER_URL_NULL_ERROR = -5005;

	/**
	 * Get post url data
	 * @param aCmd cmd = command
	 * @param aSN snid = serial number
	 * @param aHWID hwid = Hardware ID
	 * @param aDeviceType dtype = Device Type for Android, iPhone, ...
	 * @param aEmail email = mail address
	 * @return String
	 */
	public static String getUrlData(String aCmd, String aSN, String aHWID, int aDeviceType, String aEmail)
	{
		// Builds one key:value line per field, each ended by "\n", in the fixed order cmd, snid,
		// hwid, dtype, email; for example ("query", "SN1", "AB12", 2, "") gives
		// "cmd:query\nsnid:SN1\nhwid:AB12\ndtype:2\nemail:\n". String concatenation turns a null
		// argument into the text "null".
		String getUrlData = "";
	
		getUrlData += PARAM_CMD;
		getUrlData += ":";
		getUrlData += aCmd;
		getUrlData += "\n";
	
		getUrlData += PARAM_SNID;
		getUrlData += ":";
		getUrlData += aSN;
		getUrlData += "\n";
	
		getUrlData += PARAM_HWID;
		getUrlData += ":";
		getUrlData += aHWID;
		getUrlData += "\n";
	
		getUrlData += PARAM_DTYPE;
		getUrlData += ":";
		getUrlData += aDeviceType;
		getUrlData += "\n";
	
		getUrlData += PARAM_EMAIL;
		getUrlData += ":";
		getUrlData += aEmail;
		getUrlData += "\n";

		return getUrlData;
	}

	/**
	 * 
	 * @param aURL Post URL
	 * @param aSendData write to post url
	 * @param aKey key for decode
	 * @param aPath path for write in
	 * @return int (an RET_LICENSE_CHECKER_* error code, an error code from the server, 
	 *  			or the decode result)            
	 */
	public int doServerChecker(String aURL, String aSendData, String aKey, String aPath) {
		HttpURLConnection getURLConnect;
		DataOutputStream getOutputStream;
		BufferedReader getBufferedReader;
		String getReceiveData;
		String getLineData;
		String getErrCode;
		byte getData[];
		int nURLSize, nDataSize;
		int retCode, duSuccess;
		
		PPLog.debugLog(TAG, TAG + "/doServerChecker : aURL = " + aURL);
		PPLog.debugLog(TAG, TAG + "/doServerChecker : aSendData = " + aSendData);
		PPLog.debugLog(TAG, TAG + "/doServerChecker : aKey = " + (aKey == null ? "null" : "***"));
		PPLog.debugLog(TAG, TAG + "/doServerChecker : aPath = " + aPath);
		
		// Starts as the unknown-error code, which is what comes back if an exception is caught or
		// the reply fails the hex checks below.
		duSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;		

		// A null or empty URL or body returns at once, before any connection is opened.
		if(aURL == null || aSendData == null) {
			duSuccess = RET_LICENSE_CHECKER_DATA_NULL_ERROR;
			PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + duSuccess);
			return duSuccess;
		}
		
		nURLSize = aURL.length();
		nDataSize = aSendData.length();
		if(nURLSize <= 0 || nDataSize <= 0) {
			duSuccess = RET_LICENSE_CHECKER_DATA_LENGTH_ERROR;
			PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + duSuccess);
			return duSuccess;
		}
		
		try {
			URL getURL = new URL(aURL);
			
			if(getURL != null) {				
				getURLConnect = (HttpURLConnection)getURL.openConnection();

				if(getURLConnect != null) {
					getURLConnect.setRequestMethod("POST");
					getURLConnect.setDoOutput(true);
					getURLConnect.setDoInput(true);
					getURLConnect.setUseCaches(false);
					// Connecting is limited to 5 seconds; a SocketTimeoutException from the inner
					// block is mapped below to RET_LICENSE_CHECKER_TIMEOUT_ERROR.
					getURLConnect.setConnectTimeout(5 * 1000);
					
					// The output buffer is twice the body length plus 10 bytes. The native encoder
					// returns the encoded length, only that many leading bytes are sent, and
					// Content-Length is set to match. A result of 0 or less skips the request and
					// returns RET_LICENSE_CHECKER_URL_NULL_ERROR.
					byte encode_output[] = new byte[nDataSize * 2 + 10];
					retCode = JNISDK_LITE.UrlEasyEncodeEx_Bin(aSendData.getBytes(), 
																								 aSendData.getBytes().length, 
																								 encode_output, 
																								 ENCODE_DECODE_PRODUCT_ID);
					PPLog.debugLog(TAG, TAG + " : aSendData = " + aSendData);
					PPLog.debugLog(TAG, TAG + " : query encode result, retCode = " + retCode);					

					if(retCode > 0) {
						getURLConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						getURLConnect.setRequestProperty("Content-Length", String.valueOf(retCode));
						
						byte send_data[] = new byte[retCode];
						
						for (int i = 0; i < retCode; i++) {
							send_data[i] = encode_output[i];
						}
						
						try {
							// The response stream is opened only after the body is written; every
							// reply line is then joined with the line breaks dropped.
							getOutputStream = new DataOutputStream(getURLConnect.getOutputStream());
							if(getOutputStream != null){
								getOutputStream.write(send_data);								
								getBufferedReader = new BufferedReader(new InputStreamReader(getURLConnect.getInputStream(), "UTF8"));
								
								if(getBufferedReader != null) {
									getReceiveData = "";
									while((getLineData = getBufferedReader.readLine()) != null) {
										getReceiveData += getLineData;
									}
									
									PPLog.debugLog(TAG, TAG + " : getReceiveData = " + getReceiveData);
									
									// A reply beginning "ng" is an error: the character at index 2
									// is skipped and the rest is parsed as an integer, so "ng:-21"
									// returns -21 (RET_REGISTER_SN_ERR), while unparseable text
									// gives the unknown-error code. An empty reply makes charAt
									// throw, which the outer catch turns into the unknown-error
									// result.
									if(getReceiveData.charAt(0) == 'n' && getReceiveData.charAt(1) == 'g') {
										getErrCode = "";
										int length = getReceiveData.length();
										for(int i = 3; i < length; i ++) {
											getErrCode += getReceiveData.charAt(i);
										}
										
										try {
											duSuccess = Integer.valueOf(getErrCode);
										} catch (NumberFormatException e) {
											PPLog.debugLog(TAG, " length = " + length ,e);
											duSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
										}
									} else if(getReceiveData != null) {
										// Any other reply is treated as hex text and must have an
										// even byte length and contain only 0-9, a-f or A-F;
										// otherwise the method returns the unknown-error code
										// without decoding.
										int nReceiveDataSize = getReceiveData.getBytes().length;
										
										if(nReceiveDataSize % 2 == 0) {
											boolean doDataVaild = true;
											
											byte getByte;
											
											for(int i = 0; i < nReceiveDataSize; i ++) {
												getByte = getReceiveData.getBytes()[i];
												
												if(!((getByte >= 'a' && getByte <= 'f') || 
													   (getByte >= 'A' && getByte <= 'F') || 
													    getByte >= '0' && getByte <= '9')) {
													doDataVaild = false;
													break;
												}
											}
										
											PPLog.debugLog(TAG, TAG + " : after getReceiveData, doDataVaild = " + doDataVaild);
											
											if(doDataVaild) {
												int count = 0;
												getData = new byte[nReceiveDataSize * 2 + 10];
												
												if(getData != null) {
													// Each pair of hex characters becomes one byte, high
													// nibble first, so "1Af0" gives 0x1A and 0xF0 with
													// count 2; count is the number of bytes handed to
													// the decoder.
													for(int i = 0; i < nReceiveDataSize; i += 2) {
														getData[count] = (byte) ((Hex2Value((byte)getReceiveData.getBytes()[i]) << 4) & 0xf0);
														getData[count] |= (Hex2Value((byte)getReceiveData.getBytes()[i + 1]) & 0x0f); 											
														count ++;						
													}
												}

												// The native decoder gets the target path as bytes
												// and the key as chars, and its return value becomes
												// the method's result; a null aPath or aKey throws
												// here and is absorbed by the outer catch as the
												// unknown-error code.
												duSuccess = JNISDK_LITE.ServerEasyDecodeEx_Bin(aPath.getBytes(), 
																															  getData, 
																															  count, 
																															  aKey.toCharArray(), 
																															  ENCODE_DECODE_PRODUCT_ID);
												
												PPLog.debugLog(TAG, TAG + " : after doDataVaild, decode result = " + duSuccess);
											}
										}
									} else {
										duSuccess = RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR;
									}										
									
									getBufferedReader.close();
								}
							}
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							duSuccess = RET_LICENSE_CHECKER_TIMEOUT_ERROR;
						}	
					} else {
						duSuccess = RET_LICENSE_CHECKER_URL_NULL_ERROR;
					}
				}
			}
		} catch (IOException e) {
			// An IOException, including an HTTP error status raised when the response stream is
			// opened, leaves the unknown-error code as the result.
			PPLog.releaseLog(TAG, "PPLicenseChecker IOException, " + e.getMessage(), e);
		}	catch(Exception e) {
			PPLog.releaseLog(TAG, "PPLicenseChecker 其他之前沒有攔截到的 Exception, " + e.getMessage(), e);
		}
		
		PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + duSuccess);
		return duSuccess;
	}
}
