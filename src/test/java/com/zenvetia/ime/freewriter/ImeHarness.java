package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenvetia.ime.freewriter.cn.R;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

/** Starts FreeWriterIme as the host does and types into a real EditText through touches on its keys. */
public class ImeHarness {
	public final FreeWriterIme ime;
	public final InputMethodService.InputMethodImpl host;
	public EditText edit;
	public EditorInfo editorInfo;
	/** The connection the field gives the input method; a test may wrap it as another editor would behave. */
	public UnaryOperator<InputConnection> connection = ic -> ic;
	/** An editor that takes composing text as plain text, as some mail fields do. */
	public static final UnaryOperator<InputConnection> COMMITS_COMPOSING_TEXT = ic -> new InputConnectionWrapper(ic, false) {
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			return commitText(text, newCursorPosition);
		}
	};

	public ImeHarness() {
		// the device has room for the core files (Robolectric's StatFs reports none by default)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// a new process: no static state of an earlier test's service
		ReflectionHelpers.setStaticField(FreeWriterIme.class, "mLastNormalTextFieldKeyboard", 0);
		ReflectionHelpers.setStaticField(HWSettings.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Settings.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Settings.class, "mLiteEvaluationCount", 0);
		ImeShareProcess.mIsFirstCheck = true;
		ReflectionHelpers.setStaticField(ImeShareProcess.class, "mIsCompose", true);
		// an installed package is signed (the handwriting engine is given the signature)
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("00")};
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

	/** Shows the input method's window as the host does, so its views are attached, laid out and run their timers. */
	public ImeHarness show() {
		ime.showWindow(true);
		idle();
		return this;
	}

	/** Reads a private field of the program (views the user touches that the code keeps to itself). */
	public static Object field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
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
		InputConnection ic = connection.apply(edit.onCreateInputConnection(editorInfo));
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

	/**
	 * A Google account on the device. Robolectric keeps accounts per AccountManager and the service
	 * has a context of its own, so it goes to the service's and to the application's (the activities').
	 */
	public ImeHarness addGoogleAccount(String name) {
		for (Context c : new Context[] { ime, RuntimeEnvironment.getApplication() }) {
			shadowOf(AccountManager.get(c)).addAccount(new Account(name, Const.GOOGLE_ACCOUNT_TYPE));
		}
		return this;
	}

	/**
	 * Storage laid out as on a device: the app's external files dir lies under external storage
	 * (Robolectric keeps them apart), and FileProvider forgets roots cached by an earlier test.
	 */
	public static void deviceStorage() throws Exception {
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
		((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
	}

	/** A mail app that takes ACTION_SEND and ACTION_SEND_MULTIPLE. */
	public static void mailApp() {
		ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(mail);
		for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE }) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				filter.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new AssertionError(e);
			}
			pm.addIntentFilterForActivity(mail, filter);
		}
	}

	/** Taps the row of the preference with this key on a settings screen, as the list does. */
	public static void clickPreference(PreferenceActivity screen, int keyRes) {
		idle();
		Preference pref = screen.findPreference(screen.getString(keyRes));
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == pref) {
				screen.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("not on the screen: " + screen.getString(keyRes));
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

	/**
	 * Taps the next-keyboard key once the service's 250 ms guard against a second switch has passed.
	 * The guard reads System.currentTimeMillis, which Robolectric fakes only in the framework's classes,
	 * so the wall clock has to move too, not only the looper's.
	 */
	public ImeHarness nextKeyboard() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return pause().tap(-106);
	}

	/** Taps the next-keyboard key until a keyboard of this class is current. */
	public ImeHarness switchTo(Class<?> cls) throws InterruptedException {
		for (int i = 0; i < 10 && ime.getCurrentKeyboard().getClass() != cls; i++) {
			nextKeyboard();
		}
		if (ime.getCurrentKeyboard().getClass() != cls) {
			throw new AssertionError("cannot reach " + cls.getSimpleName());
		}
		return this;
	}

	/** The view the service shows as its candidates view. */
	public View candidateBar() throws Exception {
		return ((ViewGroup) field(ime, "mCandidatesFrame")).getChildAt(0);
	}

	/** The texts of the shown candidate buttons, in order; none while the bar is hidden. */
	public List<String> candidates() throws Exception {
		List<String> list = new ArrayList<String>();
		View bar = candidateBar();
		if (((View) bar.getParent()).getVisibility() == View.VISIBLE) {
			for (Button b : candidateButtons(bar)) {
				list.add(b.getText().toString());
			}
		}
		return list;
	}

	/** Taps the shown candidate button with this text. */
	public ImeHarness pick(String text) throws Exception {
		for (Button b : candidateButtons(candidateBar())) {
			if (b.getText().toString().equals(text)) {
				b.performClick();
				idle();
				return this;
			}
		}
		throw new AssertionError("no candidate " + text);
	}

	private static List<Button> candidateButtons(View bar) {
		List<Button> list = new ArrayList<Button>();
		ViewGroup row = (ViewGroup) ((ViewGroup) bar.findViewById(R.id.ChineseCandidateScrollView)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
				list.add((Button) row.getChildAt(i));
			}
		}
		return list;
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
