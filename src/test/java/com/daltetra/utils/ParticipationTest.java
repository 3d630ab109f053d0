/*
 * Tests Participation, which gathers the issues and merge requests an account took part in from
 * the test server. It also tests ParticipatingInbox, which keeps a per-account list of comments
 * with their read state and tells listeners about changes. items takes a merge-request flag, an
 * optional ISO time so that only later changes load, and a third flag. In these tests, setting the
 * third flag also leaves out items the user is not subscribed to.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daltetra.StandIn;
import com.daltetra.gitlab.model.GitLabIssue;
import com.daltetra.gitlab.model.GitLabTodo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class ParticipationTest {
	private GitLabServer mServer;

	@After
	public void stop() {
		if (mServer != null) mServer.stop();
	}

	private static List<Long> ids(List<GitLabIssue> items) {
		// Collects ids in list order, so the assertions also check the ordering.
		List<Long> ids = new ArrayList<>();
		for (GitLabIssue item : items) ids.add(item.id);
		return ids;
	}

	@Test
	public void gathersCreatedAssignedReviewedAndCommented() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Participation participation = Participation.forActiveAccount(RuntimeEnvironment.getApplication(), false);
		// Issue 1 alice created, issue 2 she commented on; the merge request asks for her review.
		assertEquals(List.of(301L, 302L), ids(participation.items(false, null, false)));
		assertEquals(List.of(401L), ids(participation.items(true, null, false)));

		// Since Dec 10 only issue 1 changed; the merge request she is not subscribed to is left out.
		assertEquals(List.of(301L), ids(participation.items(false, "2026-12-10T00:00:00.000Z", true)));
		assertEquals(List.of(), ids(participation.items(true, "2026-12-10T00:00:00.000Z", true)));
	}

	@Test
	public void unreachableServerFailsAnIncrementalLoad() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		String url = mServer.url();
		// Stopping the server before the calls leaves its URL pointing at nothing, so requests
		// fail to connect.
		mServer.stop();
		mServer = null;
		Participation participation = Participation.forAccount(RuntimeEnvironment.getApplication(), "alice",
				url + "/api/v4/", "alice-token");
		try {
			// An incremental load, one with a since time, must report the failure as
			// UnreachableException.
			participation.items(false, "2026-12-10T00:00:00.000Z", true);
			throw new AssertionError("no failure");
		} catch (Participation.UnreachableException e) {
			assertTrue(Participation.isUnreachable(e));
		}
		// A full load on the same unreachable server returns an empty list instead of throwing.
		assertEquals(List.of(), participation.items(false, null, false));
	}

	@Test
	public void isoTimesReadBack() {
		assertEquals(1797760803000L, Participation.isoMillis("2026-12-20T10:00:03Z"));
		// Both strings are the same instant, one in UTC and one with a +01:00 offset, so they give
		// equal millis. Input that cannot be parsed gives 0.
		assertEquals(1797760803000L, Participation.isoMillis("2026-12-20T11:00:03.000+01:00"));
		assertEquals(0, Participation.isoMillis("yesterday"));
		// isoTime formats back in UTC with milliseconds and a Z suffix.
		assertEquals("2026-12-20T10:00:03.000Z", Participation.isoTime(1797760803000L));
	}

	private static GitLabTodo comment(long noteId, String createdAt, String body) {
		GitLabTodo comment = new GitLabTodo();
		// Inbox comments carry the note id negated, while markRead and delete below take the
		// positive note id.
		comment.id = -noteId;
		comment.createdAt = createdAt;
		comment.body = body;
		return comment;
	}

	@Test
	public void inboxKeepsReadStatePerAccount() {
		Context context = RuntimeEnvironment.getApplication();
		ParticipatingInbox inbox = ParticipatingInbox.get(context);
		int[] notified = {0};
		Runnable listener = () -> notified[0]++;
		ParticipatingInbox.addListener(listener);

		// Builds a 600-character body. The stored copy is cut to 501 characters, while the
		// caller's object keeps all 600.
		String longBody = new String(new char[600]).replace('\0', 'x');
		GitLabTodo first = comment(901, "2026-12-02T08:00:00.000Z", longBody);
		inbox.add("alice", first);
		assertEquals(600, first.body.length());
		inbox.add("alice", comment(903, "2026-12-04T08:00:00.000Z", "later"));
		inbox.add("bob", comment(901, "2026-12-02T08:00:00.000Z", "for bob"));
		inbox.markRead("alice", 901);
		// The same comment again keeps its read state.
		inbox.add("alice", comment(901, "2026-12-02T08:00:00.000Z", "again"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the queued notifications run on the main looper, the listener has fired four times
		// for these five calls.
		assertEquals(4, notified[0]);

		List<ParticipatingInbox.Entry> entries = inbox.list("alice");
		// Entries come newest first, so the later comment leads.
		assertEquals(-903L, entries.get(0).comment.id);
		// The duplicate did not replace the stored entry: it still holds the first body, cut to
		// 501 characters, and stays read.
		assertEquals(501, entries.get(1).comment.body.length());
		assertTrue(entries.get(1).read);
		assertEquals(1, inbox.unreadCount("alice"));
		// unreadCountOthers counts unread entries in accounts other than the given one.
		assertEquals(1, inbox.unreadCountOthers("alice"));
		assertEquals(Map.of("alice", 1, "bob", 1), inbox.unreadCounts());

		inbox.markAllRead("alice");
		inbox.delete("bob", 901);
		// After markAllRead and delete, no account has unread entries, which a null argument
		// counts across all accounts.
		assertEquals(0, inbox.unreadCountOthers(null));
		inbox.deleteAccount("alice");
		assertTrue(inbox.list("alice").isEmpty());
		ParticipatingInbox.removeListener(listener);
	}

	@Test
	public void inboxKeepsTheNewestPerAccount() {
		ParticipatingInbox inbox = ParticipatingInbox.get(RuntimeEnvironment.getApplication());
		// Adds one more comment than the cap, each one second later than the one before.
		for (int i = 1; i <= ParticipatingInbox.MAX_PER_ACCOUNT + 1; i++) {
			inbox.add("alice", comment(i, Participation.isoTime(1797760803000L + i * 1000L), "c" + i));
		}
		List<ParticipatingInbox.Entry> entries = inbox.list("alice");
		assertEquals(ParticipatingInbox.MAX_PER_ACCOUNT, entries.size());
		// The oldest comment, note 1, is evicted, so the last remaining entry is note 2, stored as
		// -2.
		assertEquals(-2L, entries.get(entries.size() - 1).comment.id);
	}
}
