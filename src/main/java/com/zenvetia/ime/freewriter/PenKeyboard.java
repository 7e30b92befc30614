/*
 * Builds an in-memory key layout, either by walking a keyboard XML resource or by laying out one
 * key per character for a popup, and keeps the shift state. loadKeyboard drives the parse. The
 * Keyboard element sets keyboard-wide defaults, each Row copies those defaults and may override
 * them, and each Key copies its Row's and may override them again, so the Keyboard element has to
 * come before the rows it should affect. Keys are placed left to right by a running x and rows are
 * stacked by a running y, and the totals give the size a view measures. getDimensionOrFraction
 * converts every size attribute to pixels.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;

import com.zenvetia.ime.freewriter.cn.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A keyboard read from an XML layout of Keyboard, Row and Key elements, with the platform's
 * android: attributes. Widths and gaps are fractions of the display width ("10%p") or
 * dimensions; heights are fractions of the display height or dimensions.
 */
public class PenKeyboard {

	private static final String TAG_KEYBOARD = "Keyboard";
	private static final String TAG_ROW = "Row";
	private static final String TAG_KEY = "Key";

	/**
	 * Edge bits, combined from Row and Key attributes; isInside lets a key on a flagged edge take
	 * touches past that edge.
	 */
	public static final int EDGE_LEFT = 0x01;
	public static final int EDGE_RIGHT = 0x02;
	public static final int EDGE_TOP = 0x04;
	public static final int EDGE_BOTTOM = 0x08;

	/**
	 * The last parsed key whose first code equals this value becomes mShiftKey.
	 */
	public static final int KEYCODE_SHIFT = -1;

	/**
	 * Keyboard-wide defaults in px. They start from the constructor's values, are replaced by the
	 * Keyboard element's attributes, and are copied into each Row when it is created.
	 */
	private int mDefaultHorizontalGap;
	private int mDefaultWidth;
	private int mDefaultHeight;
	private int mDefaultVerticalGap;

	/**
	 * Returned by isShifted; setShifted also mirrors it onto mShiftKey's on flag.
	 */
	private boolean mShifted;
	private Key mShiftKey;

	/**
	 * Extent of the laid-out keys in px, reported by getHeight and getMinWidth.
	 */
	private int mTotalHeight;
	private int mTotalWidth;
	private List<Key> mKeys = new ArrayList<Key>();

	/**
	 * Screen size in px, used as the base for percentage sizes and for the default key width.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * Compared with each Row's keyboardMode; rows with a nonzero mode that differs from this one
	 * are skipped.
	 */
	private int mKeyboardMode = 0;

	//----------------------------------------------------------------------------------------------
	// Class	: Row
	//----------------------------------------------------------------------------------------------
	public static class Row {
		/**
		 * Sizes in px that keys of this row fall back to; verticalGap and defaultHeight also
		 * advance loadKeyboard's running y when the row ends.
		 */
		public int defaultWidth;
		public int defaultHeight;
		public int defaultHorizontalGap;
		public int verticalGap;
		public int rowEdgeFlags;
		public int mode;

		private PenKeyboard parent;

		/**
		 * Leaves all sizes at zero; the caller fills in the fields, as the popup constructor does.
		 */
		public Row(PenKeyboard parent) {
			this.parent = parent;
		}

		/**
		 * Widths and horizontal gaps are read against the display width, and heights and vertical
		 * gaps against the display height, each falling back to the keyboard default. Example:
		 * keyHeight="8%p" on a 2400 px high display gives 192. mode holds the resource id of
		 * keyboardMode, 0 when absent.
		 */
		public Row(Resources res, PenKeyboard parent, XmlResourceParser parser) {
			this.parent = parent;
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.PenKeyboard);
			defaultWidth = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyWidth,
					parent.mDisplayWidth, parent.mDefaultWidth);
			defaultHeight = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyHeight,
					parent.mDisplayHeight, parent.mDefaultHeight);
			defaultHorizontalGap = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_horizontalGap,
					parent.mDisplayWidth, parent.mDefaultHorizontalGap);
			verticalGap = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_verticalGap,
					parent.mDisplayHeight, parent.mDefaultVerticalGap);
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.PenKeyboard_Row);
			rowEdgeFlags = a.getInt(R.styleable.PenKeyboard_Row_android_rowEdgeFlags, 0);
			mode = a.getResourceId(R.styleable.PenKeyboard_Row_android_keyboardMode, 0);
			a.recycle();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Class	: Key
	//----------------------------------------------------------------------------------------------
	public static class Key {
		/**
		 * codes[0] is the primary code passed to onPress, onRelease and onKey; codes stays null
		 * when neither a codes attribute nor a label is given.
		 */
		public int[] codes;
		public CharSequence label;
		public Drawable icon;
		public Drawable iconPreview;
		public int width;
		public int height;
		public int gap;
		/**
		 * A sticky key flips its on flag each time it is released inside itself.
		 */
		public boolean sticky;
		/**
		 * Top-left corner in keyboard px; for keys read from XML, x already includes the key's
		 * horizontal gap.
		 */
		public int x;
		public int y;
		public boolean pressed;
		public boolean on;
		/**
		 * When set, the view sends this through onText instead of sending the codes.
		 */
		public CharSequence text;
		public CharSequence popupCharacters;
		public int edgeFlags;
		public boolean modifier;
		public int popupResId;
		public boolean repeatable;

		/** A disabled key is drawn greyed and sends nothing. */
		public boolean mbEnable = true;

		/** Overrides the view's key background for this key when set. */
		public Drawable keyBackground = null;

		/**
		 * Owning keyboard, whose display size is the base for this key's fractions.
		 */
		private PenKeyboard keyboard;

		/**
		 * Checkable states mark sticky keys, with the checked state following the key's on flag;
		 * STATE_DISABLED carries no state at all.
		 */
		private static final int[] STATE_NORMAL = { android.R.attr.state_enabled };
		private static final int[] STATE_PRESSED = { android.R.attr.state_enabled, android.R.attr.state_pressed };
		private static final int[] STATE_ON = { android.R.attr.state_enabled, android.R.attr.state_checkable, android.R.attr.state_checked };
		private static final int[] STATE_PRESSED_ON = { android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_checkable, android.R.attr.state_checked };
		private static final int[] STATE_OFF = { android.R.attr.state_enabled, android.R.attr.state_checkable };
		private static final int[] STATE_PRESSED_OFF = { android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_checkable };
		private static final int[] STATE_DISABLED = { };

		/**
		 * Takes size, gap and edge flags from the row; position and codes are left for the caller.
		 */
		public Key(Row parent) {
			keyboard = parent.parent;
			height = parent.defaultHeight;
			width = parent.defaultWidth;
			gap = parent.defaultHorizontalGap;
			edgeFlags = parent.rowEdgeFlags;
		}

		/**
		 * Position arrives as loadKeyboard's running x and y. Once the gap is read the key moves
		 * right by it, so the gap sits to the left of the key. Example: x 0, gap 5 and width 48
		 * give key.x 5, and loadKeyboard then advances to 53.
		 */
		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			this(parent);

			this.x = x;
			this.y = y;

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.PenKeyboard);
			width = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyWidth,
					keyboard.mDisplayWidth, parent.defaultWidth);
			height = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyHeight,
					keyboard.mDisplayHeight, parent.defaultHeight);
			gap = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_horizontalGap,
					keyboard.mDisplayWidth, parent.defaultHorizontalGap);
			a.recycle();
			this.x += gap;

			a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.PenKeyboard_Key);
			TypedValue codesValue = new TypedValue();
			// A codes attribute is either one integer or a comma-separated string; any other type
			// leaves codes null so that the label can supply the code further down.
			a.getValue(R.styleable.PenKeyboard_Key_android_codes, codesValue);
			if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
				codes = new int[] { codesValue.data };
			} else if (codesValue.type == TypedValue.TYPE_STRING) {
				codes = parseCSV(codesValue.string.toString());
			}

			// Icons get their intrinsic bounds here; onDraw later resets the main icon's bounds to
			// fit the key.
			iconPreview = a.getDrawable(R.styleable.PenKeyboard_Key_android_iconPreview);
			if (iconPreview != null) {
				iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(), iconPreview.getIntrinsicHeight());
			}
			popupCharacters = a.getText(R.styleable.PenKeyboard_Key_android_popupCharacters);
			popupResId = a.getResourceId(R.styleable.PenKeyboard_Key_android_popupKeyboard, 0);
			repeatable = a.getBoolean(R.styleable.PenKeyboard_Key_android_isRepeatable, false);
			modifier = a.getBoolean(R.styleable.PenKeyboard_Key_android_isModifier, false);
			sticky = a.getBoolean(R.styleable.PenKeyboard_Key_android_isSticky, false);
			edgeFlags = a.getInt(R.styleable.PenKeyboard_Key_android_keyEdgeFlags, 0);
			// The key's own edge flags are combined with the row's, so the key keeps both.
			edgeFlags |= parent.rowEdgeFlags;

			icon = a.getDrawable(R.styleable.PenKeyboard_Key_android_keyIcon);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			}
			label = a.getText(R.styleable.PenKeyboard_Key_android_keyLabel);
			text = a.getText(R.styleable.PenKeyboard_Key_android_keyOutputText);

			// A key without codes takes the first character of its label.
			if (codes == null && !TextUtils.isEmpty(label)) {
				codes = new int[] { label.charAt(0) };
			}
			a.recycle();
		}

		public void onPressed() {
			pressed = true;
		}

		/**
		 * A sticky key toggles only when released inside; the view passes true on a normal lift
		 * and false on cancel or slide-away.
		 */
		public void onReleased(boolean inside) {
			pressed = false;
			if (sticky && inside) {
				on = !on;
			}
		}

		/**
		 * Sizes the array by counting commas, then fills it with each trimmed token parsed as an
		 * int, so "97, 98" gives {97, 98}. An empty string gives an empty array, and a token that
		 * is not a number throws NumberFormatException.
		 */
		int[] parseCSV(String value) {
			int count = 0;
			int lastIndex = 0;
			if (value.length() > 0) {
				count++;
				while ((lastIndex = value.indexOf(",", lastIndex + 1)) > 0) {
					count++;
				}
			}
			int[] values = new int[count];
			count = 0;
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				values[count++] = Integer.parseInt(st.nextToken().trim());
			}
			return values;
		}

		/**
		 * True when the point is inside the key. Keys on an edge of the keyboard also take the
		 * touches beyond that edge.
		 */
		public boolean isInside(int x, int y) {
			boolean leftEdge = (edgeFlags & EDGE_LEFT) > 0;
			boolean rightEdge = (edgeFlags & EDGE_RIGHT) > 0;
			boolean topEdge = (edgeFlags & EDGE_TOP) > 0;
			boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) > 0;
			// Each bound is relaxed on a flagged edge: with EDGE_LEFT, a key at x 0 of width 100
			// accepts x = -20 because -20 <= 100. Right and bottom bounds are exclusive, so
			// neighbouring keys don't both claim a shared border.
			return (x >= this.x || (leftEdge && x <= this.x + this.width))
					&& (x < this.x + this.width || (rightEdge && x >= this.x))
					&& (y >= this.y || (topEdge && y <= this.y + this.height))
					&& (y < this.y + this.height || (bottomEdge && y >= this.y));
		}

		/**
		 * Checked in priority order: disabled, then on, then sticky but off, then plain, each
		 * split by pressed.
		 */
		public int[] getCurrentDrawableState() {
			if (!mbEnable) {
				return STATE_DISABLED;
			}
			if (on) {
				return pressed ? STATE_PRESSED_ON : STATE_ON;
			}
			if (sticky) {
				return pressed ? STATE_PRESSED_OFF : STATE_OFF;
			}
			return pressed ? STATE_PRESSED : STATE_NORMAL;
		}
	}

	/**
	 * Sets both the default key width and the default key height to one tenth of the display
	 * width, with no gaps, then parses the layout if the id is nonzero; a zero id leaves the
	 * keyboard empty. Example: a 1080 px wide display gives 108 px square keys until a Keyboard
	 * element says otherwise.
	 */
	public PenKeyboard(Context context, int xmlLayoutResId) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		mDefaultHorizontalGap = 0;
		mDefaultWidth = mDisplayWidth / 10;
		mDefaultVerticalGap = 0;
		mDefaultHeight = mDefaultWidth;
		if (xmlLayoutResId != 0) {
			loadKeyboard(context, context.getResources().getXml(xmlLayoutResId));
		}
	}

	/**
	 * Builds a popup keyboard with one key for each character, laid out by the template layout
	 * (which may be 0), in rows of at most columns keys (-1: as many as fit).
	 */
	public PenKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
		this(context, layoutTemplateResId);
		int x = 0;
		int y = 0;
		int column = 0;
		mTotalWidth = 0;

		// Synthetic row carrying the template's defaults; the top and bottom edge flags let every
		// popup key take touches above and below itself.
		Row row = new Row(this);
		row.defaultHeight = mDefaultHeight;
		row.defaultWidth = mDefaultWidth;
		row.defaultHorizontalGap = mDefaultHorizontalGap;
		row.verticalGap = mDefaultVerticalGap;
		row.rowEdgeFlags = EDGE_TOP | EDGE_BOTTOM;
		// -1 means no column limit, so only the display width wraps rows.
		final int maxColumns = columns == -1 ? Integer.MAX_VALUE : columns;
		int i = 0;
		while (i < characters.length()) {
			// Steps by code point, so a surrogate pair becomes one key.
			int c = Character.codePointAt(characters, i);
			i += Character.charCount(c);
			// Wraps before a key that would pass the column limit or, with the padding, overflow
			// the display. Example: 1080 px display, 108 px keys, no gap or padding: the tenth key
			// starts at 972 and ends at 1080, so it fits, and the eleventh wraps.
			if (column >= maxColumns || x + mDefaultWidth + horizontalPadding > mDisplayWidth) {
				x = 0;
				y += mDefaultVerticalGap + mDefaultHeight;
				column = 0;
			}
			final Key key = new Key(row);
			key.x = x;
			key.y = y;
			key.label = new String(Character.toChars(c));
			key.codes = new int[] { c };
			column++;
			x += key.width + key.gap;
			mKeys.add(key);
			if (x > mTotalWidth) {
				mTotalWidth = x;
			}
		}
		// The last row adds only its key height; vertical gaps sit between rows.
		mTotalHeight = y + mDefaultHeight;
	}

	public List<Key> getKeys() {
		return mKeys;
	}

	public int getHeight() {
		return mTotalHeight;
	}

	public int getMinWidth() {
		return mTotalWidth;
	}

	/**
	 * Updates the shift key's lit state on every call but returns true only when the stored state
	 * changes, which the view uses to decide whether to redraw.
	 */
	public boolean setShifted(boolean shiftState) {
		if (mShiftKey != null) {
			mShiftKey.on = shiftState;
		}
		if (mShifted != shiftState) {
			mShifted = shiftState;
			return true;
		}
		return false;
	}

	public boolean isShifted() {
		return mShifted;
	}

	/**
	 * Factory hooks, so a subclass can supply its own Row or Key types while loadKeyboard stays
	 * the same.
	 */
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		return new Row(res, this, parser);
	}

	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

	/**
	 * Walks the parser events once. Start tags create rows and keys. An end tag first closes a
	 * key, moving x to its right edge, or else closes a row, moving y by the row's height and gap.
	 * The parser is closed in every case, and parse or read errors surface as
	 * IllegalArgumentException.
	 */
	private void loadKeyboard(Context context, XmlResourceParser parser) {
		boolean inKey = false;
		boolean inRow = false;
		int x = 0;
		int y = 0;
		Key key = null;
		Row currentRow = null;
		Resources res = context.getResources();

		try {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (TAG_ROW.equals(tag)) {
						inRow = true;
						// Each row restarts at the left edge.
						x = 0;
						currentRow = createRowFromXml(res, parser);
						// Rows meant for another keyboard mode are left out.
						if (currentRow.mode != 0 && currentRow.mode != mKeyboardMode) {
							skipToEndOfRow(parser);
							inRow = false;
						}
					} else if (TAG_KEY.equals(tag)) {
						inKey = true;
						// mKeys keeps document order, which is also the hit-test order in the
						// view.
						key = createKeyFromXml(res, currentRow, x, y, parser);
						mKeys.add(key);
						// A later shift key replaces an earlier one.
						if (key.codes != null && key.codes[0] == KEYCODE_SHIFT) {
							mShiftKey = key;
						}
					} else if (TAG_KEYBOARD.equals(tag)) {
						// Defaults change here, so they apply only to rows created after the
						// Keyboard element.
						parseKeyboardAttributes(res, parser);
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (inKey) {
						inKey = false;
						x += key.gap + key.width;
						if (x > mTotalWidth) {
							mTotalWidth = x;
						}
					} else if (inRow) {
						inRow = false;
						y += currentRow.verticalGap;
						y += currentRow.defaultHeight;
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException("Bad keyboard layout", e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad keyboard layout", e);
		} finally {
			parser.close();
		}
		// Removes one default vertical gap for the gap added after the last row. Example: two rows
		// of 100 px with 10 px gaps end at y 220, giving a height of 210.
		mTotalHeight = y - mDefaultVerticalGap;
	}

	/**
	 * Consumes events through the matching Row end tag, so the skipped row's keys are never built
	 * and the main loop never sees that end tag.
	 */
	private void skipToEndOfRow(XmlResourceParser parser) throws XmlPullParserException, IOException {
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.END_TAG && parser.getName().equals(TAG_ROW)) {
				break;
			}
		}
	}

	/**
	 * Fallbacks here are one tenth of the display width for width, 50 px for height and 0 for
	 * gaps; they replace the constructor's defaults.
	 */
	private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.PenKeyboard);

		mDefaultWidth = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyWidth,
				mDisplayWidth, mDisplayWidth / 10);
		mDefaultHeight = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_keyHeight,
				mDisplayHeight, 50);
		mDefaultHorizontalGap = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_horizontalGap,
				mDisplayWidth, 0);
		mDefaultVerticalGap = getDimensionOrFraction(a, R.styleable.PenKeyboard_android_verticalGap,
				mDisplayHeight, 0);
		a.recycle();
	}

	/**
	 * Dimensions go through getDimensionPixelOffset. Fractions are scaled by base in both the
	 * plain and the %p form, so "10%p" of 1080 gives 108. An absent attribute or any other value
	 * type gives defValue.
	 */
	static int getDimensionOrFraction(TypedArray a, int index, int base, int defValue) {
		TypedValue value = a.peekValue(index);
		if (value == null) {
			return defValue;
		}
		if (value.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(index, defValue);
		} else if (value.type == TypedValue.TYPE_FRACTION) {
			// Round it to avoid values like 47.9999 from getting truncated
			return Math.round(a.getFraction(index, base, base, defValue));
		}
		return defValue;
	}
}
