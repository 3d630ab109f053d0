package com.daltetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.GitLabServer;

/** Starts the stand-in server and signs an account in on it, writing the settings as sign-in does. */
public final class StandIn {
	private StandIn() {
	}

	public static GitLabServer start(Map<String, Object> data, String login) throws IOException {
		GitLabServer server = GitLabServer.start(0, data);
		signIn(login, login + "-token", server.url(), 1);
		return server;
	}

	/** Adds a signed-in account and makes it the active one. */
	public static void signIn(String login, String token, String instanceUrl, long order) {
		SharedPreferences.Editor prefs = Gl4Application.get().getPrefs().edit();
		prefs.putString(Gl4Application.PREF_AUTH_LOGIN, login)
				.putLong(Gl4Application.PREF_SIGNED_IN + login, order)
				.putString(Gl4Application.PREF_USERNAME + login, login)
				.putString(Gl4Application.PREF_INSTANCE_URL + login, instanceUrl)
				.putString(Gl4Application.PREF_TOKEN + login, token)
				.commit();
	}

	/** Runs the main thread's work until the condition holds, as the answers of the server arrive. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The texts of the shown text views under a view, after laying it out as a screen would. */
	public static List<String> texts(View root) {
		shadowOf(Looper.getMainLooper()).idle();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 4000);
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The web view that a web viewer screen shows in its content, or null when it shows none. */
	public static WebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(R.id.swipe_container);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
		}
		return null;
	}

	/** The view of a tab's fragment, after selecting the tab. */
	public static View page(ViewPager pager, int tab) {
		pager.setCurrentItem(tab, false);
		texts(pager);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).requireView();
	}
}
