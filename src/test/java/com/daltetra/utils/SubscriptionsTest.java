/*
 * Tests Subscriptions against a local GitLab server. change() subscribes or unsubscribes on the
 * server, and the test checks this by reading subscriber_ids back from the server's data. The menu
 * helpers show, title and act on the subscription item.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.daltetra.R;
import com.daltetra.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Reads the live subscriber list of the record at index in the named collection of the
	 * server's data, so the assertions see what the server stored.
	 */
	private List<Object> subscribers(String kind, int index) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) mServer.data.get(kind);
		@SuppressWarnings("unchecked")
		List<Object> ids = (List<Object>) list.get(index).get("subscriber_ids");
		return ids;
	}

	@Test
	public void changesSubscriptionOnTheServer() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		// This call subscribes to merge request 5 of project 100, after which the stored list
		// holds only user id 1; with false, false below it unsubscribes from issue 1.
		assertTrue(Subscriptions.change(100, 5, true, true).blockingGet());
		assertEquals(List.of(1L), subscribers("merge_requests", 0));
		// Already subscribed: the server answers 304, which counts as done.
		assertTrue(Subscriptions.change(100, 5, true, true).blockingGet());
		assertTrue(Subscriptions.change(100, 1, false, false).blockingGet());
		assertEquals(List.of(), subscribers("issues", 0));
		// An unknown iid fails with the server's 404 rather than completing with false.
		Subscriptions.change(100, 99, false, true).test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS)
				.assertError(e -> ((com.daltetra.ApiRequestException) e).getStatus() == 404);
	}

	@Test
	public void menuItemTogglesAndTells() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), null).getMenu();
		MenuItem item = menu.add(0, R.id.subscription, 0, "");
		// A null subscription state hides the item, and true shows it titled Unsubscribe.
		Subscriptions.prepareMenu(menu, null);
		assertFalse(item.isVisible());
		Subscriptions.prepareMenu(menu, true);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unsubscribe), item.getTitle().toString());

		List<Boolean> changed = new ArrayList<>();
		// With a null state the selection is not handled; with true it is handled, and it
		// unsubscribes from issue 1 and later passes false to the callback.
		assertFalse(Subscriptions.onMenuItemSelected(RuntimeEnvironment.getApplication(), item, 100, 1, false, null, "#1",
				changed::add));
		assertTrue(Subscriptions.onMenuItemSelected(RuntimeEnvironment.getApplication(), item, 100, 1, false, true, "#1",
				changed::add));
		// The result arrives by way of the main looper, so this polls up to 100 times, 50 ms apart
		// (about 5 s), idling the looper until the callback has run.
		for (int i = 0; i < 100 && changed.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(false), changed);
		assertEquals("Unsubscribed from #1", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), subscribers("issues", 0));
	}
}
