package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts FreeWriterIme as the host does and types into a real EditText through touches on its keys. */
public class ImeHarness {
	public final FreeWriterIme ime;
	public final InputMethodService.InputMethodImpl host;
	public EditText edit;
	public EditorInfo editorInfo;

	public ImeHarness() {
		// the device has room for the core files (Robolectric's StatFs reports none by default)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// a new process: the service's memory of the keyboard last used in a text field is empty
		ReflectionHelpers.setStaticField(FreeWriterIme.class, "mLastNormalTextFieldKeyboard", 0);
		ServiceController<FreeWriterIme> service = Robolectric.buildService(FreeWriterIme.class);
		// the host gives the service a context of its own whose outer context is the service, so the
		// views its inflater makes know the service (Robolectric attaches the application's context)
		Context own = service.get().getBaseContext().createAttributionContext(null);
		ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service.get()));
		ReflectionHelpers.setField(ContextWrapper.class, service.get(), "mBase", own);
		ime = service.create().get();
		host = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
		// the host's attachToken, whose window-context step Robolectric lacks: the window gets its token
		IBinder token = new Binder();
		ReflectionHelpers.setField(ime, "mToken", token);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
				ClassParameter.from(IBinder.class, token));
	}

	/** A new field of this input type gets the focus: the host starts input and shows the keyboard. */
	public ImeHarness start(int inputType) {
		return start(inputType, EditorInfo.IME_NULL);
	}

	public ImeHarness start(int inputType, int imeOptions) {
		// the field's window has the focus, so key events the input method sends reach it
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		edit = new EditText(activity);
		edit.setInputType(inputType);
		edit.setImeOptions(imeOptions);
		activity.setContentView(edit);
		edit.requestFocus();
		editorInfo = new EditorInfo();
		InputConnection ic = edit.onCreateInputConnection(editorInfo);
		host.startInput(ic, editorInfo);
		host.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
		idle();
		return this;
	}

	/** Waits past the service's 250 ms guard against a second keyboard switch. */
	public ImeHarness pause() throws InterruptedException {
		Thread.sleep(300);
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
