/*
 * Checks the pipeline screen for pipelines of acme/app: the four tabs with their counts and
 * contents, the clicks that open a job, the user and the repository, the copy, share and bookmark
 * menu items, the creator's avatar, and the not-found state. open starts the server, launches the
 * screen for a pipeline id and waits until its progress view is gone. page selects a tab, lays it
 * out and returns the texts it shows.
 */
package com.daltetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltetra.R;
import com.daltetra.StandIn;
import com.daltetra.db.BookmarksProvider;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class PipelineActivityTest {
	/**
	 * Set by open and stopped after each test.
	 */
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	private PipelineActivity open(long id) throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		PipelineActivity activity = Robolectric.buildActivity(PipelineActivity.class,
				PipelineActivity.makeIntent(RuntimeEnvironment.getApplication(), "acme/app", id, 0)).setup().get();
		StandIn.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		return activity;
	}

	private static List<String> page(PipelineActivity activity, int tab) {
		return StandIn.texts(StandIn.page(activity.findViewById(R.id.pager), tab));
	}

	@Test
	public void showsThePipelineInItsTabsAndActsOnItsMenu() throws Exception {
		PipelineActivity activity = open(500);
		assertEquals("Pipeline #500", activity.getSupportActionBar().getTitle());
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertEquals(4, tabs.getTabCount());
		// Tab labels carry counts: pipeline 500 has five jobs, two of them failed.
		assertEquals("Jobs (5)", tabs.getTabAt(1).getText().toString());
		assertEquals("Failed jobs (2)", tabs.getTabAt(2).getText().toString());

		List<String> pipeline = page(activity, 0);
		assertTrue(pipeline.toString(), pipeline.containsAll(List.of("build", "test", "deploy", "rspec", "compile")));
		List<String> jobs = page(activity, 1);
		assertTrue(jobs.containsAll(List.of("compile", "rspec 1/2", "rspec 2/2", "lint", "deploy")));
		// Failed jobs come first.
		assertTrue(jobs.indexOf("rspec 2/2") < jobs.indexOf("compile"));
		List<String> failed = page(activity, 2);
		assertTrue(failed.containsAll(List.of("rspec 2/2", "lint")));
		assertFalse(failed.contains("compile"));
		// The fourth tab, for tests, begins with a summary such as "12 tests"; the whole list
		// doubles as the failure message.
		assertTrue(page(activity, 3).toString(), page(activity, 3).get(0).startsWith("12 tests"));

		// A job row opens the job screen.
		RecyclerView failedList = StandIn.page(activity.findViewById(R.id.pager), 2).findViewById(R.id.list);
		// The first row of the failed tab is job 603, whose id travels in the "id" extra; a
		// missing extra would read as 0.
		failedList.getChildAt(0).performClick();
		Intent job = shadowOf(activity).getNextStartedActivity();
		assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
		assertEquals(603, job.getLongExtra("id", 0));

		shadowOf(activity).clickMenuItem(R.id.copy_sha);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// 40 characters is the length of a full hex commit SHA, so the whole hash is copied rather
		// than a short form.
		assertEquals(40, clipboard.getPrimaryClip().getItemAt(0).getText().length());

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Share wraps a text intent in a chooser; the text joins the instance URL, the project
		// path and /-/pipelines/500.
		assertEquals(mServer.url() + "/acme/app/-/pipelines/500",
				share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

		String url = mServer.url() + "/acme/app/-/pipelines/500";
		shadowOf(activity).clickMenuItem(R.id.bookmark);
		assertTrue(BookmarksProvider.hasBookmarked(activity, url));
		// The bookmark item toggles, so a second click removes the bookmark.
		shadowOf(activity).clickMenuItem(R.id.bookmark);
		assertFalse(BookmarksProvider.hasBookmarked(activity, url));
	}

	@Test
	public void theUserAndRefOpenTheirScreens() throws Exception {
		PipelineActivity activity = open(500);
		// Laying out tab 0 puts created_row and tv_ref into the activity's view tree so they can
		// be found and clicked.
		page(activity, 0);
		activity.findViewById(R.id.created_row).performClick();
		Intent user = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("alice", user.getStringExtra("login"));

		activity.findViewById(R.id.tv_ref).performClick();
		Intent ref = shadowOf(activity).getNextStartedActivity();
		assertEquals(RepositoryActivity.class.getName(), ref.getComponent().getClassName());
		assertEquals("acme/app", ref.getStringExtra("path"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void showsTheUsersAvatarFromTheServer() throws Exception {
		PipelineActivity activity = open(500);
		page(activity, 0);
		ImageView avatar = activity.findViewById(R.id.iv_avatar);
		StandIn.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		// The loaded bitmap is 16 pixels wide, matching the image the server returns.
		assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		// Without an avatar URL the placeholder stays.
		((List<Map<String, Object>>) mServer.data.get("users")).get(0).remove("avatar_url");
		// onRefresh reloads from the server, so the screen is waited for and tab 0 is laid out
		// again before the placeholder is checked.
		activity.onRefresh();
		StandIn.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		page(activity, 0);
		assertTrue(((ImageView) activity.findViewById(R.id.iv_avatar)).getDrawable() instanceof GradientDrawable);
	}

	@Test
	public void showsNotFoundForAnUnknownPipeline() throws Exception {
		PipelineActivity activity = open(999);
		// An unknown pipeline yields no tabs, the not-found message in the root layout and no
		// started screen.
		assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
		assertTrue(StandIn.texts(activity.getRootLayout()).contains(activity.getString(R.string.access_not_found_or_refused)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
