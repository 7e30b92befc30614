package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Starts FreeWriterIme as the host does and types into a real EditText through touches on its keys. */
public class ImeHarness {
	public final FreeWriterIme ime;
	public EditText edit;
	public EditorInfo editorInfo;

	public ImeHarness() {
		// the device has room for the core files (Robolectric's StatFs reports none by default)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// a fresh start of the program: no static state of an earlier test's service
		set(FreeWriterIme.class, null, "mLastNormalTextFieldKeyboard", 0);
		set(HWSettings.class, null, "mInstance", null);
		set(Settings.class, null, "mInstance", null);
		set(Settings.class, null, "mLiteEvaluationCount", 0);
		// an installed package is signed (the handwriting engine is given the signature)
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("00")};
		ime = Robolectric.buildService(FreeWriterIme.class).create().get();
		// as on a device, the views the service inflates get the service as their context
		set(InputMethodService.class, ime, "mInflater", LayoutInflater.from(ime).cloneInContext(ime));
	}

	private static void set(Class<?> owner, Object object, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the input method's window as the host does, so its views are attached, laid out and run their timers. */
	public ImeHarness show() throws Exception {
		Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
		setToken.setAccessible(true);
		setToken.invoke(ime.getWindow(), new Binder());
		ime.showWindow(true);
		idle();
		return this;
	}

	/** Reads a private field of the program (views the user touches that the code keeps to itself). */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A new field of this input type gets the focus: input starts, then the input view. */
	public ImeHarness start(int inputType) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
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
		return key(keyboardView(), code);
	}

	public static PenKeyboard.Key key(ZenvetiaSkbView view, int code) {
		for (PenKeyboard.Key k : view.getKeyboard().getKeys()) {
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

	/** Touches the key with this code on another keyboard view, e.g. a pad's own small keyboard. */
	public static void tap(ZenvetiaSkbView view, int code) {
		PenKeyboard.Key k = key(view, code);
		touch(view, k.x + k.width / 2, k.y + k.height / 2, 0);
	}

	/** Holds the key with this code on another keyboard view until its long press fires, then lifts. */
	public static void longPress(ZenvetiaSkbView view, int code) {
		PenKeyboard.Key k = key(view, code);
		touch(view, k.x + k.width / 2, k.y + k.height / 2, 1500);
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
