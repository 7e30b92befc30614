// Plain codec shared by the JNISDK_LITE replacement and the licence-server stand-in: not the maker's codec.
// A message is "key:value" lines; on the wire it travels as hexadecimal text.
package com.zenvetia.lite;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class EasyCodec {
	private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	private EasyCodec() {
	}

	/** Writes aIn[0..aLen) as hex into aOut; returns the number of bytes written, or -1 when aOut is too small. */
	public static int encode(byte[] aIn, int aLen, byte[] aOut) {
		if (aOut.length < aLen * 2)
			return -1;
		for (int i = 0; i < aLen; i++) {
			aOut[i * 2] = HEX[(aIn[i] >> 4) & 0x0f];
			aOut[i * 2 + 1] = HEX[aIn[i] & 0x0f];
		}
		return aLen * 2;
	}

	/** Reverses encode; returns null when the text is not hex of even length. */
	public static byte[] decode(byte[] aIn) {
		if (aIn.length % 2 != 0)
			return null;
		byte[] out = new byte[aIn.length / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(aIn[i * 2], 16);
			int low = Character.digit(aIn[i * 2 + 1], 16);
			if (high < 0 || low < 0)
				return null;
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}

	/** Splits "key:value" lines into a map. */
	public static Map<String, String> fields(String aText) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : aText.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0)
				fields.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return fields;
	}
}
