package com.daltetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.daltetra.R;
import com.daltetra.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class JobActivityTest {
	private GitLabServer mServer;
	private JobActivity mActivity;

	@After
	public void stop() {
		mServer.stop();
	}

	private ShadowWebView open(long id) throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		mActivity = Robolectric.buildActivity(JobActivity.class,
				JobActivity.makeIntent(RuntimeEnvironment.getApplication(), "acme/app", id)).setup().get();
		StandIn.waitFor(() -> mActivity.findViewById(R.id.progress).getVisibility() == View.GONE);
		WebView web = StandIn.webView(mActivity);
		assertNotNull("no web view", web);
		return shadowOf(web);
	}

	@Test
	public void showsTheJobAndItsLogAndActsOnIt() throws Exception {
		ShadowWebView web = open(601);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Preparing the environment"));
		assertTrue(page.contains("Build finished"));
		assertTrue(page.contains("Running on shared-runner-1"));
		assertTrue(page.contains(">build<"));
		assertFalse(page.contains("\u001b"));
		assertEquals("compile", ((android.widget.TextView) mActivity.findViewById(R.id.tv_title)).getText().toString());

		// The log has timestamps, so their menu item shows and switches them on the page.
		shadowOf(mActivity).clickMenuItem(R.id.timestamps);
		assertEquals("logClass('ts',true)", web.getLastEvaluatedJavascript());
		assertTrue(mActivity.getPrefs().getBoolean("job_log_timestamps", false));

		// The page's bar reports search results and wraps lines through the page interface.
		Object bar = web.getJavascriptInterface("JobLogBar");
		bar.getClass().getMethod("searched", int.class, String.class).invoke(bar, 2, "make");
		StandIn.waitFor(() -> "2 results for make".equals(ShadowToast.getTextOfLatestToast()));
		bar.getClass().getMethod("wrap").invoke(bar);
		StandIn.waitFor(() -> "applyLineWrapping(true)".equals(web.getLastEvaluatedJavascript()));
		bar.getClass().getMethod("fullScreen").invoke(bar);
		StandIn.waitFor(() -> "logClass('full',true)".equals(web.getLastEvaluatedJavascript()));
		assertEquals(View.GONE, ((View) mActivity.findViewById(R.id.tv_title).getParent()).getVisibility());
	}

	@Test
	public void saysWhenTheLogIsEmptyOrTheJobIsManual() throws Exception {
		assertTrue(open(606).getLastLoadDataWithBaseURL().data.contains("The log is empty"));
		mServer.stop();
		assertTrue(open(605).getLastLoadDataWithBaseURL().data.contains("This is a manual job"));
	}
}
