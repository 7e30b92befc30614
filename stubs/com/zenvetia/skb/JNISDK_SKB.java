// Stand-in for the maker's native keyboard engine (JNISDK_SKB): a plain-Java lookup over the text tables in res/raw, not the real library.
package com.zenvetia.skb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Table file: first line is the key list as pairs of chars, the key that Java passes to
 * SkbGetKeyIndex followed by the symbol the codes are written with; key index = pair position + 1.
 * Every further line is "code chars". The AI file holds "code chars" lines of learned first picks.
 */
public class JNISDK_SKB {
	private static String mKeys;
	private static String mSymbols;
	private static final List<String> mCodes = new ArrayList<String>();
	private static final List<String> mChars = new ArrayList<String>();
	private static final HashMap<String, String> mAI = new HashMap<String, String>();
	private static String mAIPath;

	public static synchronized int SkbConnect(byte[] tablePath, byte[] aiPath) {
		SkbDisconnect();
		try {
			String[] lines = readText(toPath(tablePath)).split("\n");
			StringBuilder keys = new StringBuilder();
			StringBuilder symbols = new StringBuilder();
			for (int i = 0; i + 1 < lines[0].length(); i += 2) {
				keys.append(lines[0].charAt(i));
				symbols.append(lines[0].charAt(i + 1));
			}
			mKeys = keys.toString();
			mSymbols = symbols.toString();
			if (mKeys.length() == 0) {
				SkbDisconnect();
				return -1;
			}
			lines[0] = "";
			readEntries(lines, mCodes, mChars);
			mAIPath = toPath(aiPath);
			List<String> codes = new ArrayList<String>();
			List<String> chars = new ArrayList<String>();
			// A copy of R.raw.ai or a file in another form simply gives no learned entries.
			readEntries(readText(mAIPath).split("\n"), codes, chars);
			for (int i = 0; i < codes.size(); i++) {
				mAI.put(codes.get(i), chars.get(i));
			}
			return 0;
		} catch (Exception e) {
			SkbDisconnect();
			return -1;
		}
	}

	public static synchronized void SkbDisconnect() {
		mKeys = null;
		mSymbols = null;
		mCodes.clear();
		mChars.clear();
		mAI.clear();
		mAIPath = null;
	}

	public static synchronized int SkbGetKeyIndex(char key) {
		return (mKeys == null) ? 0 : mKeys.indexOf(key) + 1;
	}

	public static synchronized int SkbGetResult(char[] keyIndices, char[] outCandidates, char[] inOutKeyStatus) {
		String seq = toSequence(keyIndices);
		if (mKeys == null || seq.length() == 0) {
			return 0;
		}
		// Codes equal to the sequence come first, then longer codes by length, each in table order.
		List<String> found = new ArrayList<String>();
		for (int len = seq.length(); len <= 8; len++) {
			for (int i = 0; i < mCodes.size(); i++) {
				if (mCodes.get(i).length() == len && mCodes.get(i).startsWith(seq)) {
					found.add(mChars.get(i));
				}
			}
		}
		if (found.isEmpty()) {
			return 0;
		}
		StringBuilder all = new StringBuilder();
		for (String s : found) {
			all.append(s);
		}
		StringBuilder result = new StringBuilder();
		String learned = mAI.get(seq);
		if (learned != null) {
			addChars(result, learned, all.toString(), outCandidates.length);
		}
		addChars(result, all.toString(), null, outCandidates.length);
		if (result.length() == 0) {
			return 0;
		}
		result.getChars(0, result.length(), outCandidates, 0);
		for (int p = 0; p < mKeys.length() && p < inOutKeyStatus.length; p++) {
			String next = seq + (char) (p + 1);
			char status = 0;
			for (String code : mCodes) {
				if (code.startsWith(next)) {
					status = 1;
					break;
				}
			}
			inOutKeyStatus[p] = status;
		}
		return result.length();
	}

	public static synchronized void UpdateAIRecord(char chosen, char[] keyIndices) {
		String seq = toSequence(keyIndices);
		if (mKeys == null || mAIPath == null || seq.length() == 0) {
			return;
		}
		for (int i = 0; i < seq.length(); i++) {
			if (seq.charAt(i) > mKeys.length()) {
				return;
			}
		}
		String learned = mAI.get(seq);
		mAI.put(seq, chosen + ((learned == null) ? "" : learned.replace(String.valueOf(chosen), "")));
		StringBuilder text = new StringBuilder();
		for (String code : mAI.keySet()) {
			for (int i = 0; i < code.length(); i++) {
				text.append(mSymbols.charAt(code.charAt(i) - 1));
			}
			text.append(' ').append(mAI.get(code)).append('\n');
		}
		try {
			FileOutputStream out = new FileOutputStream(mAIPath);
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Adds each BMP char of src not yet in dst (and, when only is given, found in it), up to max. */
	private static void addChars(StringBuilder dst, String src, String only, int max) {
		for (int i = 0; i < src.length() && dst.length() < max; i++) {
			char c = src.charAt(i);
			if (!Character.isSurrogate(c) && dst.indexOf(String.valueOf(c)) < 0
					&& (only == null || only.indexOf(c) >= 0)) {
				dst.append(c);
			}
		}
	}

	/** Keeps each "code chars" line whose code is written only in key symbols, as key indices. */
	private static void readEntries(String[] lines, List<String> codes, List<String> chars) {
		for (String line : lines) {
			int space = line.indexOf(' ');
			if (space <= 0 || space + 1 >= line.length()) {
				continue;
			}
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < space; i++) {
				int p = mSymbols.indexOf(line.charAt(i));
				if (p < 0) {
					code = null;
					break;
				}
				code.append((char) (p + 1));
			}
			if (code != null) {
				codes.add(code.toString());
				chars.add(line.substring(space + 1).trim());
			}
		}
	}

	private static String toSequence(char[] keyIndices) {
		StringBuilder seq = new StringBuilder();
		for (int i = 0; keyIndices != null && i < keyIndices.length && keyIndices[i] != 0; i++) {
			seq.append(keyIndices[i]);
		}
		return seq.toString();
	}

	private static String toPath(byte[] path) {
		String s = new String(path, StandardCharsets.UTF_8);
		int end = s.indexOf(0);
		return (end < 0) ? s : s.substring(0, end);
	}

	private static String readText(String path) throws IOException {
		if (!new File(path).exists()) {
			return "";
		}
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8").replace("\r", "");
	}
}
