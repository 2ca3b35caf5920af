package com.app.hered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The tests' common steps: the device prepared by the host, and a user's moves on a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	/** The main screen, reached from the launcher as the app reaches it. */
	Activity main;

	@Before
	public void prepare() {
		HeredHost.prepareDevice(HeredHost.DEFAULT_LOCATION);
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.app.hered"));
		main = next();
		HeredHost.toasts();
	}

	/** The main screen closes, as when the user leaves the app: it logs out and stops the chat thread. */
	@After
	public void closeMain() {
		if (!main.isDestroyed())
			HeredHost.close(main);
	}

	static Activity start(Intent intent) {
		Activity activity = HeredHost.launch(intent);
		HeredHost.settle();
		return activity;
	}

	static Activity start(String action) {
		return start(new Intent(action));
	}

	/** The next activity that the app started, launched; fails when there is none. */
	static Activity next() {
		Activity activity = HeredHost.next();
		assertNotNull("no activity started", activity);
		return activity;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		HeredHost.settle();
	}

	/** Taps the view that shows this text. */
	static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
		HeredHost.settle();
	}

	private static boolean tap(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
			if (tap(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The visible texts of the screen, list rows included. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		HeredHost.collect(view, texts);
		return texts;
	}

	/** The user stops scrolling at the end of the list. */
	static void scrollToEnd(ListView list) {
		stopAtEnd(list, 1);
		HeredHost.settle();
	}

	/** The user stops scrolling at the end of the list this many times, before any reply comes. */
	static void stopAtEnd(ListView list, int stops) {
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 100000);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		for (int i = 0; i < stops; ++i)
			listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user refreshes while the next page is on its way: the list holds the first page alone. */
	static void refreshWhileAPageIsOnItsWay(ListView list, Runnable refresh) {
		int first = list.getCount();
		stopAtEnd(list, 1);
		refresh.run();
		HeredHost.settle();
		assertEquals(first, list.getCount());
	}

	/** Takes the user's step while the server answers every call with an error page. */
	static <T> T whileTheServerFails(Supplier<T> step) {
		String server = AppConfig.ServerURL;
		AppConfig.ServerURL = server.replace("/cgi-bin/", "/none/");
		try {
			return step.get();
		} finally {
			AppConfig.ServerURL = server;
		}
	}

	static void whileTheServerFails(Runnable step) {
		whileTheServerFails(() -> {
			step.run();
			return null;
		});
	}

	/** The rows without their index, each once: a row shown twice is counted once. */
	static long distinctRows(ListView list) {
		return texts(list).stream().map(row -> row.substring(row.indexOf(']'))).distinct().count();
	}

	/** Logs in through the login screen and returns the personal space that it opens. */
	static Activity login(String name, String password) {
		Activity login = start("HeredLogin");
		type(login, R.id.login_user, name);
		type(login, R.id.login_pass, password);
		click(login, R.id.login_submit);
		Activity space = next();
		HeredHost.toasts();
		return space;
	}

	/** Waits, with the main looper running, until the condition holds; fails after five seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
			HeredHost.settle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** The contents of the chat lines with this user in tbchat, in the order of their rows. */
	static List<String> chatLines(String user) {
		List<String> lines = new ArrayList<String>();
		Cursor c = AppConfig.db.rawQuery("SELECT chat_content FROM tbchat WHERE chat_user=? ORDER BY id", new String[] { user });
		while (c.moveToNext())
			lines.add(c.getString(0));
		c.close();
		return lines;
	}

	/** Asks the stand-in server directly, as another client would: a GET, or a POST with a form body. */
	static JSONObject ask(String call, String... form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.ServerURL + call).openConnection();
		if (form.length > 0) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(String.join("&", form).getBytes("UTF-8"));
		}
		String reply = AppConfig.ReadInputStream(conn.getInputStream());
		assertEquals('0', reply.charAt(0));
		return new JSONObject(reply.substring(1));
	}
}
