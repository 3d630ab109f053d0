/*
 * Tests EventLinks, which turns an activity event into URLs under the project's web address.
 * mainUrl picks one URL for the whole event, and linkify adds LinkSpans over the bold parts of the
 * event's rendered text. The base address comes from the account signed in before each test,
 * joined with the project path argument. The push and target helpers build just enough of an event
 * for each case.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.daltetra.StandIn;
import com.daltetra.gitlab.model.GitLabEvent;
import com.daltetra.widget.LinkSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLinksTest {
	private static final String APP = "https://git.example/acme/app";

	@Before
	public void signIn() {
		// The server URL signed in here is the base that every expected URL in APP starts with.
		StandIn.signIn("alice", "t", "https://git.example", 1);
	}

	private static GitLabEvent push(int commits, String from, String to, String ref) {
		GitLabEvent event = new GitLabEvent();
		event.pushData = new GitLabEvent.PushData();
		event.pushData.commitCount = commits;
		event.pushData.commitFrom = from;
		event.pushData.commitTo = to;
		event.pushData.ref = ref;
		return event;
	}

	private static GitLabEvent target(String type, Long iid, String title) {
		GitLabEvent event = new GitLabEvent();
		event.projectId = 7;
		event.targetType = type;
		event.targetIid = iid;
		event.targetTitle = title;
		return event;
	}

	@Test
	public void mainUrlPicksTheMostSpecificPage() {
		// Several commits link to a compare from the first commit to the last, and one commit
		// links to that commit. No commits link to the branch tree, and an empty ref links to the
		// project itself.
		assertEquals(APP + "/-/compare/a...b", EventLinks.mainUrl(push(3, "a", "b", "main"), "acme/app"));
		assertEquals(APP + "/-/commit/b", EventLinks.mainUrl(push(1, "a", "b", "main"), "acme/app"));
		assertEquals(APP + "/-/tree/main", EventLinks.mainUrl(push(0, null, null, "main"), "acme/app"));
		assertEquals(APP, EventLinks.mainUrl(push(0, null, null, ""), "acme/app"));
		GitLabEvent removed = push(1, "a", null, "main");
		removed.pushData.action = "removed";
		// A removed branch has no page of its own, so the project is linked instead.
		assertEquals(APP, EventLinks.mainUrl(removed, "acme/app"));

		GitLabEvent comment = target("Note", 9L, null);
		comment.note = new GitLabEvent.Note();
		comment.note.id = 345;
		comment.note.noteableType = "Issue";
		comment.note.noteableIid = 12;
		// A comment on an issue links to the issue, anchored at the note id. A comment on a commit
		// falls back to the project.
		assertEquals(APP + "/-/issues/12#note_345", EventLinks.mainUrl(comment, "acme/app"));
		comment.note.noteableType = "Commit";
		assertEquals(APP, EventLinks.mainUrl(comment, "acme/app"));

		assertEquals(APP + "/-/milestones/4", EventLinks.mainUrl(target("Milestone", 4L, "v1"), "acme/app"));
		GitLabEvent deleted = target("Milestone", 4L, "v1");
		deleted.actionName = "deleted";
		// A deleted target falls back to the project page, and so does a target with no iid.
		assertEquals(APP, EventLinks.mainUrl(deleted, "acme/app"));
		assertEquals(APP + "/-/merge_requests/8", EventLinks.mainUrl(target("MergeRequest", 8L, "Fix"), "acme/app"));
		assertEquals(APP, EventLinks.mainUrl(target("Issue", null, "Fix"), "acme/app"));
		// An empty project path gives null instead of a URL.
		assertNull(EventLinks.mainUrl(push(1, "a", "b", "main"), ""));
	}

	@Test
	public void linkifyLinksTheEmphasisedParts() {
		GitLabEvent event = push(1, "a", "b", "main");
		event.targetType = "Issue";
		event.targetIid = 3L;
		SpannableStringBuilder text = new SpannableStringBuilder();
		String[] parts = {"acme/app", "main", "#3", "someone"};
		// Each part gets its own bold span and a trailing space, mimicking an event's rendered
		// text.
		for (String part : parts) {
			int start = text.length();
			text.append(part);
			text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.append(' ');
		}
		EventLinks.linkify(text, event, "acme/app");
		LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
		// Only three of the four bold parts map to a page, so "someone" stays unlinked.
		assertEquals(3, links.length);
		assertEquals(APP, linkOf(text, "acme/app"));
		assertEquals(APP + "/-/tree/main", linkOf(text, "main"));
		assertEquals(APP + "/-/issues/3", linkOf(text, "#3"));

		event.pushData.action = "removed";
		SpannableStringBuilder deleted = new SpannableStringBuilder("main");
		deleted.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		EventLinks.linkify(deleted, event, "acme/app");
		// For a removed branch, the branch name links to the project instead of the tree.
		assertEquals(APP, linkOf(deleted, "main"));
	}

	private static String linkOf(SpannableStringBuilder text, String part) {
		// Finds the first occurrence of the part, then returns the URL of the link span that
		// starts exactly there, or null.
		int start = text.toString().indexOf(part);
		LinkSpan[] links = text.getSpans(start, start + part.length(), LinkSpan.class);
		for (LinkSpan link : links) {
			// getSpans also returns spans that merely overlap the range, so the start offset must
			// match.
			if (text.getSpanStart(link) == start) return link.getURL();
		}
		return null;
	}
}
