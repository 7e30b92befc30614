package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** Starts FreeWriterIme as the host does and types into a real EditText through touches on its keys. */
public class ImeHarness {
	public final FreeWriterIme ime;
	public EditText edit;
	public EditorInfo editorInfo;

	public ImeHarness() {
		// the device has room for the core files (Robolectric's StatFs reports none by default)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ime = Robolectric.buildService(FreeWriterIme.class).create().get();
	}

	/** A new field of this input type gets the focus: input starts, then the input view. */
	public ImeHarness start(int inputType) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		edit = new EditText(activity);
		edit.setInputType(inputType);
		activity.setContentView(edit);
		edit.requestFocus();
		editorInfo = new EditorInfo();
		InputConnection ic = edit.onCreateInputConnection(editorInfo);
		Method doStartInput = InputMethodService.class.getDeclaredMethod("doStartInput",
				InputConnection.class, EditorInfo.class, boolean.class);
		doStartInput.setAccessible(true);
		doStartInput.invoke(ime, ic, editorInfo, false);
		ime.onStartInputView(editorInfo, false);
		idle();
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the program's own worker threads (licence checks, server calls), then runs what they posted. */
	public static void joinWorkers() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.zenvetia")) {
				t.join(10000);
			}
		}
		idle();
	}

	public String text() {
		return edit.getText().toString();
	}

	/** The keyboard view of the current keyboard, laid out at a phone's width. */
	public ZenvetiaSkbView keyboardView() {
		ZenvetiaSkbView view = findSkbView(ime.getCurrentKeyboard().getInputView());
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		return view;
	}

	private static ZenvetiaSkbView findSkbView(View v) {
		if (v instanceof ZenvetiaSkbView) {
			return (ZenvetiaSkbView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ZenvetiaSkbView found = findSkbView(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public PenKeyboard.Key key(int code) {
		for (PenKeyboard.Key k : keyboardView().getKeyboard().getKeys()) {
			if (k.codes != null && k.codes.length > 0 && k.codes[0] == code && k.height > 0) {
				return k;
			}
		}
		throw new AssertionError("no key " + code);
	}

	/** Touches the key with this code: down and up at its centre. */
	public ImeHarness tap(int code) {
		PenKeyboard.Key k = key(code);
		touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, 0);
		return this;
	}

	/** Holds the key with this code until its long press fires, then lifts. */
	public ImeHarness longPress(int code) {
		PenKeyboard.Key k = key(code);
		touch(keyboardView(), k.x + k.width / 2, k.y + k.height / 2, 1500);
		return this;
	}

	public ImeHarness type(String text) {
		for (char c : text.toCharArray()) {
			tap(c);
		}
		return this;
	}

	public static void touch(View view, float x, float y, long holdMillis) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMillis > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
