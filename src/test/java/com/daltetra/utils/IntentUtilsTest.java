/*
 * Routes links on the test server through IntentUtils.openLinkInternallyOrExternally and inspects
 * the intent it starts. Legacy CI links open PipelineActivity or JobActivity, with the path, id
 * and log line as extras. Links the app does not handle fall back to ACTION_VIEW. The epic-list
 * intent is then given to a real EpicListActivity to check that its query picks the tab and the
 * search.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.daltetra.R;
import com.daltetra.StandIn;
import com.daltetra.activities.EpicListActivity;
import com.daltetra.activities.JobActivity;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.activities.WhatsNewActivity;
import com.daltetra.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	private Intent open(WhatsNewActivity activity, String link) {
		// The link is appended to the server's base URL, so every path resolves against that host.
		IntentUtils.openLinkInternallyOrExternally(activity, Uri.parse(mServer.url() + link));
		// Returns the intent the helper started. getNextStartedActivity removes it from the
		// shadow's list, so each call sees only its own intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensOldCiLinksAndGroupEpicListsInTheApp() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();

		Intent pipeline = open(activity, "/acme/app/pipelines/500");
		assertEquals(PipelineActivity.class.getName(), pipeline.getComponent().getClassName());
		assertEquals("acme/app", pipeline.getStringExtra("path"));
		assertEquals(500, pipeline.getLongExtra("id", 0));
		// The "#L3" fragment becomes the job's line extra.
		Intent job = open(activity, "/acme/app/builds/601#L3");
		assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
		assertEquals(601, job.getLongExtra("id", 0));
		assertEquals(3, job.getIntExtra("line", 0));
		// A non-numeric pipeline id and a single-epic link are not opened in the app, so they go
		// out as ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, open(activity, "/acme/app/pipelines/abc").getAction());
		assertEquals(Intent.ACTION_VIEW, open(activity, "/groups/acme/-/epics/1").getAction());

		// The epic list link's query picks the tab and the search.
		EpicListActivity epics = Robolectric.buildActivity(EpicListActivity.class,
				open(activity, "/groups/acme/-/epics?state=closed&search=old")).setup().get();
		assertEquals("acme", epics.getSupportActionBar().getSubtitle());
		ViewPager pager = epics.findViewById(R.id.pager);
		// state=closed selects the second tab, at index 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("old", ((SearchView) epics.findViewById(R.id.search)).getQuery().toString());
		View closed = StandIn.page(pager, 1);
		// The page loads over the network, so the test waits for its progress view to go away
		// before reading the list texts.
		StandIn.waitFor(() -> closed.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertTrue(StandIn.texts(closed).contains("Old dashboard"));
	}
}
