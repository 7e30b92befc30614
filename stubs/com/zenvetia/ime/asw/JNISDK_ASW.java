// Stand-in for the maker's native associated-phrase engine (JNISDK_ASW): a plain-Java lookup over its own phrase list ppasw.txt, not the real library.
package com.zenvetia.ime.asw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's phrase list (ppasw.txt beside this class) has a line per phrase: the
 * Traditional form, then the Simplified form after a space where it differs. Area 936 reads the
 * Simplified forms, 932 has no list, any other area the Traditional ones. The AI file holds the
 * picked phrases, newest first, a line each; the all-zero file RelationModel creates is empty.
 */
public class JNISDK_ASW {
	private static final List<String> mPhrases = new ArrayList<String>();
	private static final List<String> mLearned = new ArrayList<String>();
	private static String mAIPath;

	public static synchronized int PhraseConnect(int area, byte[] dirPath, byte[] aiPath) {
		PhraseDisconnect();
		try {
			if (area != 932) {
				for (String line : readText(JNISDK_ASW.class.getResourceAsStream("ppasw.txt")).split("\n")) {
					String[] forms = line.trim().split(" ");
					String phrase = (area == 936 && forms.length > 1) ? forms[1] : forms[0];
					if (phrase.length() > 1) {
						mPhrases.add(phrase);
					}
				}
			}
			mAIPath = toPath(aiPath);
			for (String line : readText(mAIPath).split("\n")) {
				if (line.trim().length() > 1) {
					mLearned.add(line.trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mPhrases.isEmpty() ? -1 : 0;
	}

	public static synchronized void PhraseDisconnect() {
		mPhrases.clear();
		mLearned.clear();
		mAIPath = null;
	}

	public static synchronized int PhraseAssociateCharsV2(char[] key, char[] out) {
		String k = toText(key);
		if (k.length() == 0 || mPhrases.isEmpty()) {
			return 0;
		}
		List<String> found = new ArrayList<String>();
		for (String phrase : mLearned) {
			if (phrase.startsWith(k) && phrase.length() > k.length() && mPhrases.contains(phrase)) {
				found.add(phrase);
			}
		}
		for (String phrase : mPhrases) {
			if (phrase.startsWith(k) && phrase.length() > k.length() && !found.contains(phrase)) {
				found.add(phrase);
			}
		}
		StringBuilder text = new StringBuilder();
		int count = 0;
		for (String phrase : found) {
			int len = text.length() + ((count > 0) ? 1 : 0) + phrase.length();
			if (len >= out.length) {
				break;
			}
			text.append((count > 0) ? " " : "").append(phrase);
			count++;
		}
		if (count == 0) {
			return 0;
		}
		text.getChars(0, text.length(), out, 0);
		out[text.length()] = 0;
		return count;
	}

	public static synchronized void UpdateAIRecord(char[] phrase, char[] relationKey) {
		String p = toText(phrase);
		if (mAIPath == null || !mPhrases.contains(p)) {
			return;
		}
		mLearned.remove(p);
		mLearned.add(0, p);
		StringBuilder text = new StringBuilder();
		for (String s : mLearned) {
			text.append(s).append('\n');
		}
		try {
			FileOutputStream out = new FileOutputStream(mAIPath);
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String toText(char[] chars) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; chars != null && i < chars.length && chars[i] != 0; i++) {
			s.append(chars[i]);
		}
		return s.toString();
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
		return readText(new FileInputStream(path));
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8").replace("\0", "").replace("\r", "");
	}
}
