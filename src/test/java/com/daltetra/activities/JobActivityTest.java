/*
 * Checks the job screen, which renders a job and its log as HTML in a web view. It covers the
 * page's content, the timestamps, print and share menu items, the JobLogBar object the page calls
 * back through, and the messages for an empty log and for a manual job. open starts the server,
 * launches the screen for a job of acme/app, waits for loading and returns the shadow of its web
 * view. The print test instead enables two shadow classes through @Config, which record the last
 * loaded page and the last print job's name.
 */
package com.daltetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.daltetra.R;
import com.daltetra.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		// The page holds no raw ESC control character from the log.
		assertFalse(page.contains("\u001b"));
		assertEquals("compile", ((android.widget.TextView) mActivity.findViewById(R.id.tv_title)).getText().toString());

		// The log has timestamps, so their menu item shows and switches them on the page.
		shadowOf(mActivity).clickMenuItem(R.id.timestamps);
		// One click both evaluates the script that shows timestamps and stores the choice under
		// job_log_timestamps.
		assertEquals("logClass('ts',true)", web.getLastEvaluatedJavascript());
		assertTrue(mActivity.getPrefs().getBoolean("job_log_timestamps", false));

		// The page's bar reports search results and wraps lines through the page interface.
		Object bar = web.getJavascriptInterface("JobLogBar");
		// Reflection calls the object as page script would; its effects come through the main
		// thread, hence waitFor rather than a direct assert.
		bar.getClass().getMethod("searched", int.class, String.class).invoke(bar, 2, "make");
		StandIn.waitFor(() -> "2 results for make".equals(ShadowToast.getTextOfLatestToast()));
		bar.getClass().getMethod("wrap").invoke(bar);
		StandIn.waitFor(() -> "applyLineWrapping(true)".equals(web.getLastEvaluatedJavascript()));
		bar.getClass().getMethod("fullScreen").invoke(bar);
		StandIn.waitFor(() -> "logClass('full',true)".equals(web.getLastEvaluatedJavascript()));
		// Full screen hides the row that holds the title.
		assertEquals(View.GONE, ((View) mActivity.findViewById(R.id.tv_title).getParent()).getVisibility());
	}

	/** The host's part: a web view finishes loading what it is given. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/**
		 * Static, so the test reads it without reaching the shadow instance; it keeps the data of
		 * the last load, whichever test ran it.
		 */
		static String sLastPage;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			sLastPage = data;
			// Reports the load as finished to the web view's client, as a real load would, before
			// the default shadow records the data.
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** The host's part: the print manager, which has no print service here, takes the job. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		static String sPrinted;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			// Only the job name is kept, and no PrintJob is returned.
			sPrinted = printJobName;
			return null;
		}
	}

	@Test
	@Config(shadows = { LoadingWebView.class, RecordingPrintManager.class })
	public void theMenuFollowsTheLoadedJobAndPrintsItsPage() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Menu menu;
		// Holding the server back keeps the log's answer until after the first menu pass.
		synchronized (mServer) {
			mActivity = Robolectric.buildActivity(JobActivity.class,
					JobActivity.makeIntent(RuntimeEnvironment.getApplication(), "acme/app", 601)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			menu = ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
			// During this first menu pass share is absent and print is hidden.
			assertNull(menu.findItem(R.id.share));
			assertFalse(menu.findItem(R.id.print).isVisible());
		}
		// Leaving the block lets the log's answer through, after which the menu gains share and
		// shows timestamps, bookmark and print.
		StandIn.waitFor(() -> menu.findItem(R.id.share) != null);
		assertTrue(menu.findItem(R.id.timestamps).isVisible());
		assertEquals("Bookmark", menu.findItem(R.id.bookmark).getTitle().toString());
		assertTrue(menu.findItem(R.id.print).isVisible());

		menu.performIdentifierAction(R.id.print, 0);
		StandIn.waitFor(() -> RecordingPrintManager.sPrinted != null);
		assertEquals("compile", RecordingPrintManager.sPrinted);
		// The printed page has the job name as its heading and the log, but no log bar markup.
		assertTrue(LoadingWebView.sLastPage.contains("<h2>compile</h2>"));
		assertTrue(LoadingWebView.sLastPage.contains("Build finished"));
		assertFalse(LoadingWebView.sLastPage.contains("class='logbar'"));
	}

	@Test
	public void saysWhenTheLogIsEmptyOrTheJobIsManual() throws Exception {
		// Job 606 has an empty log and job 605 is manual; the first server is stopped by hand
		// because open starts a new one and the @After method stops only the last.
		assertTrue(open(606).getLastLoadDataWithBaseURL().data.contains("The log is empty"));
		mServer.stop();
		assertTrue(open(605).getLastLoadDataWithBaseURL().data.contains("This is a manual job"));
	}
}
