// Stand-in for the maker's native handwriting engine (JNISDK_HWR): a plain-Java template matcher over the text data file ppenbig.bin, not the real library.
package com.zenvetia.ime.hwr;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * ppenbig.bin (res/raw/ppenbig0..7 joined) is UTF-8 text, a line per entry: "c <char> <set>
 * <strokes>" is a character template, its strokes in writing order split by '|', each a list of
 * "x,y" points in a 100x100 box with y down (set a = any type, s = Simplified only, t =
 * Traditional only); "w <word> ..." adds English words, most common first; other lines are
 * skipped. Ink and templates are scaled by their own bounding box and resampled, and candidates
 * are ranked by the mean point distance summed over the strokes. Multi-character and overlap ink
 * is split into characters in writing order at the least total cost. The AI file is not read and
 * no AI record is kept, so every AI index is 0xFFFF.
 */
public class JNISDK_HWR {
	private static final int STROKE_POINTS = 10;
	private static final int MERGED_POINTS = 32;
	private static final int MAX_GROUP_STROKES = 8;
	private static final float NEW_CHAR_COST = 0.3f;
	private static final char NO_AI = 0xFFFF;

	private static final List<Shape> mTemplates = new ArrayList<Shape>();
	private static final List<String> mWords = new ArrayList<String>();
	private static int mType = 0;
	private static int mCandidateNum = 15;
	private static int mBoxSize = 0;
	private static short[] mStrokes;

	private static class Shape {
		char ch;
		char set;
		float[][] strokes;
		float[] merged;
		float minX, maxX;
	}

	private static class Cand {
		char ch;
		float cost;
	}

	private static final Comparator<Cand> BY_COST = new Comparator<Cand>() {
		@Override
		public int compare(Cand a, Cand b) {
			return Float.compare(a.cost, b.cost);
		}
	};

	public static synchronized int HWRConnect(byte[] aHwrPath, boolean aAiEnable, byte[] aAiPath,
			boolean aAiMultiEnable, byte[] aAiMultiPath, boolean aDictEnable, byte[] aDictPath) {
		HWRDisconnect();
		String text;
		try {
			text = readText(toPath(aHwrPath));
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		for (String line : text.split("\n")) {
			String[] f = line.trim().split(" +", 4);
			if (f[0].equals("w")) {
				f = line.trim().split(" +");
				mWords.addAll(Arrays.asList(f).subList(1, f.length));
			} else if (f[0].equals("c") && f.length == 4 && f[1].length() == 1) {
				try {
					List<float[]> strokes = new ArrayList<float[]>();
					for (String stroke : f[3].split("\\|")) {
						String[] pts = stroke.trim().split(" +");
						float[] s = new float[pts.length * 2];
						for (int i = 0; i < pts.length; i++) {
							String[] xy = pts[i].split(",");
							s[2 * i] = Float.parseFloat(xy[0]);
							s[2 * i + 1] = Float.parseFloat(xy[1]);
						}
						if (pts.length < 2) {
							throw new NumberFormatException(line);
						}
						strokes.add(s);
					}
					Shape t = shape(strokes, 0, strokes.size());
					t.ch = f[1].charAt(0);
					t.set = f[2].charAt(0);
					mTemplates.add(t);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
		return mTemplates.isEmpty() ? -1 : 0;
	}

	public static synchronized int HWRDisconnect() {
		mTemplates.clear();
		mWords.clear();
		mStrokes = null;
		return 0;
	}

	public static void SetAppType(short aType) {
	}

	public static synchronized void HWRSetCandidateNum(short aNum) {
		mCandidateNum = aNum;
	}

	public static synchronized void HWRSetBox(int aLeft, int aTop, int aRight, int aBottom) {
		mBoxSize = Math.min(aRight - aLeft, aBottom - aTop);
	}

	public static void HWRSetResolution(int aWidth, int aHeight) {
	}

	/** 0x2000 without 0x1000 keeps Simplified-only templates out, 0x1000 without 0x2000 Traditional-only ones. */
	public static synchronized void HWRSetType(int aType) {
		mType = aType;
	}

	public static synchronized int HWRRecognize(short[] aInk, char[] aResult, byte[] aSignature) {
		List<float[]> strokes = parseInk(aInk);
		if (strokes.isEmpty()) {
			return 0;
		}
		List<Cand> cands = rank(shape(strokes, 0, strokes.size()));
		int num = Math.min(cands.size(), Math.min(maxCandidates(), (aResult.length - 1) / 2));
		for (int i = 0; i < num; i++) {
			aResult[2 * i] = cands.get(i).ch;
			aResult[2 * i + 1] = NO_AI;
		}
		return num;
	}

	public static synchronized void HWRProcessStrokes(short[] aInk) {
		mStrokes = (aInk == null) ? null : aInk.clone();
	}

	/**
	 * Characters side by side: aResult gets the count, then per character its candidate count and
	 * (candidate, AI) pairs; aInfo[6g] is its first stroke and aInfo[6g+1] the stroke after its
	 * last (exclusive, as FullscreenHandwriteKeyboard.getStrokeArrayByIndex reads it).
	 */
	public static synchronized int HWRFinalProcess(char[] aResult, short[] aInfo, byte[] aSignature) {
		List<float[]> strokes = parseInk(mStrokes);
		List<List<Cand>> cands = new ArrayList<List<Cand>>();
		List<int[]> groups = segment(strokes, true, cands);
		int count = Math.min(groups.size(), Math.min(aInfo.length / 6, (aResult.length - 1) / 3));
		aResult[0] = 0;
		if (count == 0) {
			return 0;
		}
		int per = Math.min(maxCandidates(), ((aResult.length - 1) / count - 1) / 2);
		int k = 0;
		aResult[k++] = (char) count;
		for (int g = 0; g < count; g++) {
			List<Cand> list = cands.get(g);
			int n = Math.min(per, list.size());
			aResult[k++] = (char) n;
			for (int i = 0; i < n; i++) {
				aResult[k++] = list.get(i).ch;
				aResult[k++] = NO_AI;
			}
			aInfo[6 * g] = (short) groups.get(g)[0];
			aInfo[6 * g + 1] = (short) groups.get(g)[1];
		}
		if (k < aResult.length) {
			aResult[k] = 0;
		}
		return count;
	}

	/** Always reports no finished segment, so the caller counts the strokes itself. */
	public static int PPHWROverlapWriteSegmentInk(short[] aTrace, short aX, short aY, char[] aRecog,
			char[] aSegment, byte[] aSignature) {
		return 1;
	}

	/** Reads all the strokes in aInk; aLastStroke is not needed. */
	public static synchronized int PPHWRProcessOverlap(short[] aInk, short aLastStroke, char[] aResult,
			short aMode, byte[] aSignature) {
		writeOverlap(parseInk(aInk), aResult);
		return 0;
	}

	public static void PPHWRFinalProcessOverlap() {
	}

	public static synchronized int PPHWROverlapWrite(short[] aInk, char[] aResult, short aMode, byte[] aSignature) {
		return writeOverlap(parseInk(aInk), aResult);
	}

	/** Each n-character string is written as n, its chars and n AI slots; a 0 count ends the list. */
	private static int writeOverlap(List<float[]> aStrokes, char[] aResult) {
		List<List<Cand>> cands = new ArrayList<List<Cand>>();
		segment(aStrokes, false, cands);
		int g = cands.size();
		List<float[]> swaps = new ArrayList<float[]>();
		for (int i = 0; i < g; i++) {
			for (int r = 1; r < Math.min(3, cands.get(i).size()); r++) {
				swaps.add(new float[] {cands.get(i).get(r).cost - cands.get(i).get(0).cost, i, r});
			}
		}
		Collections.sort(swaps, new Comparator<float[]>() {
			@Override
			public int compare(float[] a, float[] b) {
				return Float.compare(a[0], b[0]);
			}
		});
		int k = 0, written = 0;
		for (int s = -1; g > 0 && s < Math.min(swaps.size(), 9) && k + 1 + 2 * g < aResult.length; s++) {
			aResult[k++] = (char) g;
			for (int i = 0; i < g; i++) {
				int r = (s >= 0 && swaps.get(s)[1] == i) ? (int) swaps.get(s)[2] : 0;
				aResult[k + i] = cands.get(i).get(r).ch;
				aResult[k + g + i] = NO_AI;
			}
			k += 2 * g;
			written++;
		}
		aResult[k] = 0;
		return written;
	}

	public static int HWRReduceRecordEx(char aChar, short aAI, short[] aInk) {
		return 0;
	}

	public static int HWRBuildAIRecord(char aChar, int aAI, short[] aInk) {
		return 0;
	}

	public static int HWRDo_AI_Regress() {
		return 0;
	}

	public static int HWREnhanceRecordEx(char aChar, short aAI, short[] aInk) {
		return 0;
	}

	public static int HWRConvertUTF16_2_UTF32(short[] aSrc, int[] aDst, int aNum) {
		int n = Math.min(aNum, Math.min(aSrc.length, aDst.length));
		for (int i = 0; i < n; i++) {
			aDst[i] = aSrc[i] & 0xFFFF;
		}
		return n;
	}

	/** The engine has one 16-bit code per character; a supplementary one becomes U+FFFD. */
	public static int HWRConvertUTF32_2_UTF16(int[] aSrc, short[] aDst, int aNum) {
		int n = Math.min(aNum, Math.min(aSrc.length, aDst.length));
		for (int i = 0; i < n; i++) {
			aDst[i] = (short) (aSrc[i] > 0xFFFF ? 0xFFFD : aSrc[i]);
		}
		return n;
	}

	/**
	 * Words from the word list that start with the zero-ended aPrefix, then (prefix of 3 or more)
	 * words one typing slip away from it, each written as its length (1..30) and its letters in
	 * the prefix's case; a 0 ends the list.
	 */
	public static synchronized int HWRGetCorrectPrefixString(char[] aPrefix, char[] aResult, short aMaxCount,
			short aMaxLength) {
		int len = 0;
		while (len < aPrefix.length && aPrefix[len] != 0) {
			len++;
		}
		String prefix = new String(aPrefix, 0, len);
		String key = prefix.toLowerCase(Locale.ENGLISH);
		int maxLength = Math.min(aMaxLength, 30);
		List<String> found = new ArrayList<String>();
		for (String w : mWords) {
			if (w.startsWith(key) && w.length() <= maxLength) {
				found.add(w);
			}
		}
		for (String w : mWords) {
			if (len >= 3 && w.length() <= maxLength && !found.contains(w) && oneSlip(key, w)) {
				found.add(w);
			}
		}
		int k = 0, count = 0;
		for (String w : found) {
			if (count >= aMaxCount || k + w.length() + 2 > aResult.length) {
				break;
			}
			if (len > 1 && prefix.equals(prefix.toUpperCase(Locale.ENGLISH))) {
				w = w.toUpperCase(Locale.ENGLISH);
			} else if (Character.isUpperCase(prefix.charAt(0))) {
				w = Character.toUpperCase(w.charAt(0)) + w.substring(1);
			}
			aResult[k++] = (char) w.length();
			w.getChars(0, w.length(), aResult, k);
			k += w.length();
			count++;
		}
		if (k < aResult.length) {
			aResult[k] = 0;
		}
		return count;
	}

	/** True when one changed, missing, extra or swapped letter turns aKey into a start of aWord. */
	private static boolean oneSlip(String aKey, String aWord) {
		for (int l = aKey.length() - 1; l <= aKey.length() + 1 && l <= aWord.length(); l++) {
			String start = aWord.substring(0, l);
			int n = aKey.length(), m = start.length();
			int[][] d = new int[n + 1][m + 1];
			for (int i = 0; i <= n; i++) {
				for (int j = 0; j <= m; j++) {
					if (i == 0 || j == 0) {
						d[i][j] = i + j;
						continue;
					}
					d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
							d[i - 1][j - 1] + (aKey.charAt(i - 1) == start.charAt(j - 1) ? 0 : 1));
					if (i > 1 && j > 1 && aKey.charAt(i - 1) == start.charAt(j - 2)
							&& aKey.charAt(i - 2) == start.charAt(j - 1)) {
						d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
					}
				}
			}
			if (d[n][m] <= 1) {
				return true;
			}
		}
		return false;
	}

	private static int maxCandidates() {
		return Math.max(1, Math.min(mCandidateNum, 15));
	}

	/**
	 * Points run up to the first (-1,0) pair at an even index, and (-1,-1) or (-1,0) ends a
	 * stroke. Unended trailing points (the zero tail of overlap ink) and strokes that never move
	 * are dropped.
	 */
	private static List<float[]> parseInk(short[] aInk) {
		List<float[]> strokes = new ArrayList<float[]>();
		int start = 0;
		for (int i = 0; aInk != null && i + 1 < aInk.length; i += 2) {
			if (aInk[i] == -1 && (aInk[i + 1] == -1 || aInk[i + 1] == 0)) {
				boolean moved = false;
				float[] s = new float[i - start];
				for (int j = start; j < i; j++) {
					s[j - start] = aInk[j];
					moved |= (j >= start + 2 && aInk[j] != aInk[j - 2]);
				}
				if (moved) {
					strokes.add(s);
				}
				if (aInk[i + 1] == 0) {
					break;
				}
				start = i + 2;
			}
		}
		return strokes;
	}

	/** Strokes aFrom..aTo-1 scaled into a unit box centred on their bounding box, then resampled. */
	private static Shape shape(List<float[]> aStrokes, int aFrom, int aTo) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		int total = 0;
		for (int k = aFrom; k < aTo; k++) {
			float[] s = aStrokes.get(k);
			for (int i = 0; i < s.length; i += 2) {
				minX = Math.min(minX, s[i]);
				maxX = Math.max(maxX, s[i]);
				minY = Math.min(minY, s[i + 1]);
				maxY = Math.max(maxY, s[i + 1]);
			}
			total += s.length;
		}
		float size = Math.max(Math.max(maxX - minX, maxY - minY), 1f);
		float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		Shape t = new Shape();
		t.minX = minX;
		t.maxX = maxX;
		t.strokes = new float[aTo - aFrom][];
		float[] all = new float[total];
		int a = 0;
		for (int k = aFrom; k < aTo; k++) {
			float[] s = aStrokes.get(k);
			float[] n = new float[s.length];
			for (int i = 0; i < s.length; i += 2) {
				n[i] = all[a++] = (s[i] - cx) / size;
				n[i + 1] = all[a++] = (s[i + 1] - cy) / size;
			}
			t.strokes[k - aFrom] = resample(n, STROKE_POINTS);
		}
		t.merged = resample(all, MERGED_POINTS);
		return t;
	}

	private static float[] resample(float[] p, int aCount) {
		int m = p.length / 2;
		float[] len = new float[m];
		for (int i = 1; i < m; i++) {
			len[i] = len[i - 1] + (float) Math.hypot(p[2 * i] - p[2 * i - 2], p[2 * i + 1] - p[2 * i - 1]);
		}
		float[] out = new float[aCount * 2];
		int j = 1;
		for (int k = 0; k < aCount; k++) {
			float at = len[m - 1] * k / (aCount - 1);
			while (j < m - 1 && len[j] < at) {
				j++;
			}
			float seg = len[j] - len[j - 1];
			float f = (seg > 0) ? Math.min(1f, Math.max(0f, (at - len[j - 1]) / seg)) : 1f;
			out[2 * k] = p[2 * j - 2] + f * (p[2 * j] - p[2 * j - 2]);
			out[2 * k + 1] = p[2 * j - 1] + f * (p[2 * j + 1] - p[2 * j - 1]);
		}
		return out;
	}

	private static float pointDistance(float[] a, float[] b) {
		float d = 0;
		for (int i = 0; i < a.length; i += 2) {
			d += (float) Math.hypot(a[i] - b[i], a[i + 1] - b[i + 1]);
		}
		return d / (a.length / 2);
	}

	/** Stroke by stroke when the counts agree, otherwise the whole traces plus a cost per stroke of difference. */
	private static float cost(Shape aInk, Shape aTemplate) {
		int n = aInk.strokes.length, m = aTemplate.strokes.length;
		if (n != m) {
			return pointDistance(aInk.merged, aTemplate.merged) * Math.max(n, m) + 0.25f * Math.abs(n - m);
		}
		float d = 0;
		for (int k = 0; k < n; k++) {
			d += pointDistance(aInk.strokes[k], aTemplate.strokes[k]);
		}
		return d;
	}

	/** The characters allowed by the type, nearest first, each once. */
	private static List<Cand> rank(Shape aInk) {
		boolean trad = (mType & 0x2000) != 0, simp = (mType & 0x1000) != 0;
		List<Cand> list = new ArrayList<Cand>();
		for (Shape t : mTemplates) {
			if ((t.set == 's' && trad && !simp) || (t.set == 't' && simp && !trad)) {
				continue;
			}
			float c = cost(aInk, t);
			Cand same = null;
			for (Cand k : list) {
				if (k.ch == t.ch) {
					same = k;
				}
			}
			if (same == null) {
				same = new Cand();
				same.ch = t.ch;
				same.cost = c;
				list.add(same);
			} else {
				same.cost = Math.min(same.cost, c);
			}
		}
		Collections.sort(list, BY_COST);
		return list;
	}

	/**
	 * Splits the strokes, in writing order, into characters at the least total cost: each one's
	 * nearest template plus NEW_CHAR_COST. Side by side, a character also costs for being wider
	 * than the line is high, for a stroke far from its other strokes, and for reaching left into
	 * the character before it. aCands gets each character's ranked candidates.
	 */
	private static List<int[]> segment(List<float[]> aStrokes, boolean aSideBySide, List<List<Cand>> aCands) {
		List<int[]> groups = new ArrayList<int[]>();
		int n = aStrokes.size();
		if (n == 0 || mTemplates.isEmpty()) {
			return groups;
		}
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] s : aStrokes) {
			for (int i = 1; i < s.length; i += 2) {
				minY = Math.min(minY, s[i]);
				maxY = Math.max(maxY, s[i]);
			}
		}
		float lineH = Math.max(Math.max(maxY - minY, mBoxSize / 10f), 1f);
		int max = MAX_GROUP_STROKES;
		Shape[][] shapes = new Shape[n][max + 1];
		float[][] groupCost = new float[n][max + 1];
		@SuppressWarnings("unchecked")
		List<Cand>[][] ranks = new List[n][max + 1];
		for (int i = 0; i < n; i++) {
			for (int h = 1; h <= max && i + h <= n; h++) {
				shapes[i][h] = shape(aStrokes, i, i + h);
				ranks[i][h] = rank(shapes[i][h]);
				groupCost[i][h] = ranks[i][h].isEmpty() ? Float.MAX_VALUE / 4 : ranks[i][h].get(0).cost;
			}
		}
		for (int i = 0; aSideBySide && i < n; i++) {
			for (int h = 2; h <= max && i + h <= n; h++) {
				float uMin = shapes[i][1].minX, uMax = shapes[i][1].maxX;
				for (int k = i + 1; k < i + h; k++) {
					float gap = Math.max(shapes[k][1].minX - uMax, uMin - shapes[k][1].maxX) / lineH;
					groupCost[i][h] += 2 * Math.max(0f, gap - 0.25f);
					uMin = Math.min(uMin, shapes[k][1].minX);
					uMax = Math.max(uMax, shapes[k][1].maxX);
				}
				groupCost[i][h] += 2 * Math.max(0f, (uMax - uMin) / lineH - 1.2f);
			}
		}
		// best[i][h]: least cost of strokes 0..i-1 whose last character has h strokes
		float[][] best = new float[n + 1][max + 1];
		int[][] back = new int[n + 1][max + 1];
		for (float[] row : best) {
			Arrays.fill(row, Float.MAX_VALUE);
		}
		best[0][0] = 0;
		for (int i = 0; i < n; i++) {
			for (int g = 0; g <= max; g++) {
				if (best[i][g] == Float.MAX_VALUE) {
					continue;
				}
				for (int h = 1; h <= max && i + h <= n; h++) {
					float c = best[i][g] + groupCost[i][h] + NEW_CHAR_COST;
					if (aSideBySide && g > 0) {
						c += 2 * Math.max(0f, (shapes[i - g][g].maxX - shapes[i][h].minX) / lineH);
					}
					if (c < best[i + h][h]) {
						best[i + h][h] = c;
						back[i + h][h] = g;
					}
				}
			}
		}
		int h = 1;
		for (int k = 1; k <= max; k++) {
			if (best[n][k] < best[n][h]) {
				h = k;
			}
		}
		for (int i = n; i > 0; ) {
			groups.add(0, new int[] {i - h, i});
			aCands.add(0, ranks[i - h][h]);
			int g = back[i][h];
			i -= h;
			h = g;
		}
		return groups;
	}

	private static String toPath(byte[] aPath) {
		String s = new String(aPath, StandardCharsets.UTF_8);
		int end = s.indexOf(0);
		return (end < 0) ? s : s.substring(0, end);
	}

	private static String readText(String aPath) throws IOException {
		InputStream in = new FileInputStream(aPath);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8").replace("\r", "");
	}
}
