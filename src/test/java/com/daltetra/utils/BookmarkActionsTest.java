/*
 * Tests BookmarkActions against the real BookmarksProvider content provider. The first test
 * toggles a bookmark and checks that the bookmark menu item's title follows. The second binds a
 * bookmark icon that looks up a server object id in the background. The column helper reads one
 * column of the row with a given URL through the ContentResolver, which is how each test sees what
 * BookmarkActions wrote.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;

import com.daltetra.R;
import com.daltetra.StandIn;
import com.daltetra.db.BookmarksProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActionsTest {
	private GitLabServer mServer;

	@After
	public void stop() {
		// Only the second test starts a server, so the field may still be null here.
		if (mServer != null) mServer.stop();
	}

	@Test
	public void togglesABookmarkAndTheMenuFollows() {
		Context context = RuntimeEnvironment.getApplication();
		BookmarkActions.Target target = BookmarkActions.Target.pipeline("https://gitlab.example/acme/app/-/pipelines/5",
				"acme/app", "#5", "main");
		RoboMenu menu = new RoboMenu(context);
		menu.add(0, R.id.bookmark, 0, "");
		// The item must already be in the menu, because prepareMenu only retitles or hides it.
		BookmarkActions.prepareMenu(context, menu, target);
		assertEquals(context.getString(R.string.bookmark), menu.findItem(R.id.bookmark).getTitle().toString());

		BookmarkActions.toggle(context, target);
		// Toggling stores the target's extra text, which is the title and the ref joined by " · ".
		assertEquals("#5 · main", column(target.url, BookmarksProvider.Columns.EXTRA));
		BookmarkActions.prepareMenu(context, menu, target);
		assertEquals(context.getString(R.string.remove_bookmark), menu.findItem(R.id.bookmark).getTitle().toString());
		// A second toggle on the same URL removes the bookmark.
		BookmarkActions.toggle(context, target);
		assertFalse(BookmarksProvider.hasBookmarked(context, target.url));

		// Without a target the item is hidden.
		BookmarkActions.prepareMenu(context, menu, null);
		// Passing null hides the item instead of retitling it.
		assertFalse(menu.findItem(R.id.bookmark).isVisible());
	}

	@Test
	public void looksUpAGroupsIdOnceAndShowsTypeIconsMeanwhile() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Context context = RuntimeEnvironment.getApplication();
		String url = mServer.url() + "/groups/acme/-/epics";
		// The same value, 2, is passed to saveBookmark here and to bindIcon below, and with it the
		// icon starts as the groups drawable.
		BookmarksProvider.saveBookmark(context, "Acme", 2, url, null, 0, null, false);
		long id = Long.parseLong(column(url, BookmarksProvider.Columns._ID));
		ImageView view = new ImageView(context);
		BookmarkActions.bindIcon(view, id, 2, "Acme", url, 0, null);
		// The type icon is set at once, before any lookup finishes.
		assertEquals(R.drawable.icon_groups, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
		// The group's id is fetched in the background and written to the row's OBJECT_ID, so the
		// test polls until the value appears.
		StandIn.waitFor(() -> "10".equals(column(url, BookmarksProvider.Columns.OBJECT_ID)));

		// A user the server doesn't know keeps its type icon.
		String nobody = mServer.url() + "/nobody";
		BookmarksProvider.saveBookmark(context, "nobody", 0, nobody, null, 0, null, false);
		BookmarkActions.bindIcon(view, Long.parseLong(column(nobody, BookmarksProvider.Columns._ID)), 0, "nobody",
				nobody, 0, null);
		// A failed lookup leaves no new value to wait for, so a fixed sleep gives the background
		// work time to finish.
		Thread.sleep(500);
		// The failed lookup records 0, and the type icon stays in place.
		assertEquals("0", column(nobody, BookmarksProvider.Columns.OBJECT_ID));
		assertEquals(R.drawable.user_bookmark, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
		// An unknown value gets no icon resource, which is 0.
		assertEquals(0, BookmarkActions.iconFor(11));
	}

	private static String column(String url, String column) {
		Uri uri = BookmarksProvider.Columns.CONTENT_URI;
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { column }, BookmarksProvider.Columns.URL + " = ?", new String[] { url }, null)) {
			// Returns null when no row has the URL. try-with-resources closes the cursor either
			// way.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
