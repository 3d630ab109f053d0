/*
 * Launches four screens in turn against a GitLabServer with "alice" signed in, and prints what
 * each shows to standard output. show builds the activity named by each intent's component and
 * waits until its progress view is gone. It prints the bar's title and any subtitle, then reads
 * the content in one of three ways: tab by tab when there is a pager, as stripped HTML when a web
 * view was loaded, or else as the texts under the swipe container. The server is stopped in
 * finally, so a failing screen still frees it.
 */
package com.daltetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.activities.EpicListActivity;
import com.daltetra.activities.JobActivity;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.activities.WhatsNewActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.GitLabServer;

/**
 * The start (README): does the host's part. Starts the stand-in server, signs "alice" in on it as
 * sign-in would, and launches each screen from its makeIntent, printing what it shows. Not part of
 * the test run; run alone with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		GitLabServer server = StandIn.start(GitLabServer.loadData(), "alice");
		Context context = RuntimeEnvironment.getApplication();
		try {
			show(WhatsNewActivity.makeIntent(context));
			show(EpicListActivity.makeIntent(context, "acme"));
			show(PipelineActivity.makeIntent(context, "acme/app", 500, 0));
			show(JobActivity.makeIntent(context, "acme/app", 601));
		} finally {
			server.stop();
		}
	}

	private static void show(Intent intent) throws Exception {
		// setup drives the activity through its lifecycle to resumed, so its loading has started
		// before waitFor polls.
		AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		StandIn.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		System.out.println("== " + activity.getSupportActionBar().getTitle()
				+ (activity.getSupportActionBar().getSubtitle() != null ? " - " + activity.getSupportActionBar().getSubtitle() : ""));
		ViewGroup content = activity.findViewById(R.id.swipe_container);
		ViewPager pager = activity.findViewById(R.id.pager);
		TabLayout tabs = activity.findViewById(R.id.tabs);
		WebView web = StandIn.webView(activity);
		if (pager != null) {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				View page = StandIn.page(pager, i);
				// Each tab's page has its own progress view that loads after selection, so it is
				// waited for apart from the activity's.
				StandIn.waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
				System.out.println("-- " + tabs.getTabAt(i).getText());
				print(StandIn.texts(page));
			}
		} else if (web != null) {
			String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
			// Drops style and script blocks, turns br, /div, /tr and /h2 tags into line breaks and
			// other tags into spaces, then unescapes; &amp; comes last so "&amp;lt;" ends as
			// "&lt;". E.g. "<h2>A</h2><br>x &amp; y" prints "A", a blank line, then "x & y".
			System.out.println(html.replaceAll("(?s)<(style|script)>.*?</\\1>", "")
					.replaceAll("<(br|/div|/tr|/h2)[^>]*>", "\n").replaceAll("<[^>]*>", " ")
					.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("[ \\t]+", " ").trim());
		} else {
			print(StandIn.texts(content));
		}
		System.out.println();
	}

	private static void print(Iterable<String> texts) {
		for (String text : texts) System.out.println("   " + text);
	}
}
