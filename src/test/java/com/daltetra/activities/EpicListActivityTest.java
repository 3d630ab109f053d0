/*
 * Checks a group's epic list screen against the data loaded into GitLabServer: the open, closed
 * and all tabs, newest-first order, search, the sort drawer, the up action, and the empty and
 * not-found states. Each test calls open, which starts the server and signs "alice" in before
 * building the activity. The @After method stops that server.
 */
package com.daltetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.daltetra.R;
import com.daltetra.StandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class EpicListActivityTest {
	/**
	 * Set only by open; stop dereferences it, so each test must go through open.
	 */
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	private EpicListActivity open(Intent intent) throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		return Robolectric.buildActivity(EpicListActivity.class, intent).setup().get();
	}

	/** The texts of the current tab once its epics have loaded. */
	private static List<String> tab(EpicListActivity activity) throws Exception {
		// StandIn.page selects the tab and lays the pager out, so the page view exists before its
		// own progress view is polled.
		ViewPager pager = activity.findViewById(R.id.pager);
		View page = StandIn.page(pager, pager.getCurrentItem());
		StandIn.waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
		return StandIn.texts(page);
	}

	@Test
	public void listsTheGroupsEpicsPerStateAndSearches() throws Exception {
		EpicListActivity activity = open(EpicListActivity.makeIntent(RuntimeEnvironment.getApplication(), "acme"));
		assertEquals("Epics", activity.getSupportActionBar().getTitle());
		assertEquals("acme", activity.getSupportActionBar().getSubtitle());
		// Tab 0 lists open epics, tab 1 closed ones and tab 2 both.
		List<String> open = tab(activity);
		assertTrue(open.contains("Faster pipelines"));
		assertTrue(open.contains("Login page redesign"));
		assertFalse(open.contains("Old dashboard"));
		// Newest first: Faster pipelines was created after Login page redesign.
		assertTrue(open.indexOf("Faster pipelines") < open.indexOf("Login page redesign"));

		ViewPager pager = activity.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		List<String> closed = tab(activity);
		assertTrue(closed.contains("Old dashboard"));
		assertFalse(closed.contains("Faster pipelines"));
		pager.setCurrentItem(2, false);
		assertTrue(tab(activity).containsAll(List.of("Old dashboard", "Faster pipelines", "Login page redesign")));

		// Search filters every tab; closing it restores the list.
		pager.setCurrentItem(0, false);
		// The query is padded with spaces and differs in case from "Login page redesign", which it
		// still finds.
		activity.onQueryTextSubmit(" login ");
		List<String> found = tab(activity);
		assertTrue(found.contains("Login page redesign"));
		assertFalse(found.contains("Faster pipelines"));
		activity.onClose();
		assertTrue(tab(activity).contains("Faster pipelines"));

		// The sort drawer turns the order round.
		activity.onNavigationItemSelected(new RoboMenuItem(R.id.sort_created_asc));
		// With sort_created_asc the oldest epic leads, the reverse of the default order checked
		// above.
		open = tab(activity);
		assertTrue(open.indexOf("Login page redesign") < open.indexOf("Faster pipelines"));

		// Up leads to the group.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The up action starts GroupActivity with the group's path in the "group" extra, read back
		// from the intent the shadow recorded.
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupActivity.class.getName(), up.getComponent().getClassName());
		assertEquals("acme", up.getStringExtra("group"));
	}

	@Test
	public void showsTheEmptyStateForAGroupWithoutEpics() throws Exception {
		EpicListActivity activity = open(EpicListActivity.makeIntent(RuntimeEnvironment.getApplication(), "quiet"));
		// "quiet" is a group that has no epics in the loaded data, so the tab shows its empty
		// message.
		assertTrue(tab(activity).contains("No epics"));
	}

	@Test
	public void showsNotFoundForAnUnknownGroup() throws Exception {
		EpicListActivity activity = open(EpicListActivity.makeIntent(RuntimeEnvironment.getApplication(), "nobody"));
		// For a group the server doesn't know, the not-found message appears among the tab's
		// texts.
		assertTrue(tab(activity).contains(activity.getString(R.string.access_not_found_or_refused)));
	}
}
