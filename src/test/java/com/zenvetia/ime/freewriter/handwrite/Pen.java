package com.zenvetia.ime.freewriter.handwrite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;

import java.time.Duration;

/** Pen input for the handwriting tests: strokes on a pad, the pause that lets the write delay run out, the rows. */
final class Pen {
	// strokes in the stand-in's template form: "x,y x,y|..." in a 100-unit box, y down
	static final String SHI = "5,40 95,40|50,5 50,95";
	static final String REN = "50,5 45,45 10,95|45,45 90,95";
	static final String KOU = "15,15 15,85|15,15 85,15 85,85|15,85 85,85";

	/** Writes the strokes into the square of this side at (left, top) of the pad: down, moves, up. */
	static void write(View pad, float left, float top, float side, String strokes) {
		for (String stroke : strokes.split("\\|")) {
			String[] points = stroke.split(" ");
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < points.length; i++) {
				String[] xy = points[i].split(",");
				float x = left + side * Float.parseFloat(xy[0]) / 100, y = top + side * Float.parseFloat(xy[1]) / 100;
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
				if (i == points.length - 1) {
					pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
				}
			}
		}
	}

	/** The pen stays up past the write delay, so the recognition runs. */
	static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The labels a candidate, relation or buffer row shows, each followed by a space. */
	static String row(CandidateController row) {
		StringBuilder labels = new StringBuilder();
		LinearLayout buttons = row.getLayout().findViewById(R.id.linearLayout1);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button b = (Button) buttons.getChildAt(i);
			if (b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
				labels.append(b.getText()).append(' ');
			}
		}
		return labels.toString();
	}

	static void click(CandidateController row, int index) {
		LinearLayout buttons = row.getLayout().findViewById(R.id.linearLayout1);
		buttons.getChildAt(index).performClick();
	}
}
