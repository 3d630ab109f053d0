/*
 * Builds web URLs for GitLab activity events from the app's instance URL and a project path.
 * mainUrl picks one target for the whole line, in a fixed order: push data, a comment's noteable,
 * a milestone, the event target, and finally the project page. linkify walks the line's StyleSpans
 * and adds a LinkSpan to each emphasised part it can match to the project, the pushed ref, the
 * milestone title or an issue-style reference. A null or empty project path yields no URL and no
 * links.
 */
package com.daltetra.utils;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.daltetra.Gl4Application;
import com.daltetra.gitlab.model.GitLabEvent;
import com.daltetra.gitlab.model.GitLabMilestone;
import com.daltetra.widget.LinkSpan;

/**
 * Turns a GitLab event line into tappable links: the whole line opens the most specific thing the event points
 * at (a compare, a commit, a branch, a milestone, an issue/MR/snippet), and emphasised parts of the line (the
 * project, the pushed ref, the milestone, {@code #N}/{@code !N} references) become their own clickable
 * {@link LinkSpan}.
 *
 * <p>{@code #N} references link to the object the event references by its type and IID.
 */
public final class EventLinks {
	private EventLinks() {
	}

	/** Base URL of a project's page, or null when the project path is unknown. */
	private static String projectUrl(String projectPath) {
		if (projectPath == null || projectPath.isEmpty()) return null;
		// For example, path "group/app" gives "<instance URL>/group/app"; every other URL here is
		// built by appending to this one.
		return Gl4Application.get().getInstanceUrl() + '/' + projectPath;
	}

	/** The most specific URL this event points at, falling back to the project page; null when the project path is unknown. */
	public static String mainUrl(GitLabEvent event, String projectPath) {
		final String projectUrl = projectUrl(projectPath);
		if (projectUrl == null) return null;
		if (event.pushData != null) {
			final GitLabEvent.PushData push = event.pushData;
			// A compare needs more than one commit and both ends: commitCount 3 with from "a" and
			// to "b" gives ".../-/compare/a...b".
			if (push.commitCount > 1 && push.commitFrom != null && push.commitTo != null) {
				return projectUrl + "/-/compare/" + push.commitFrom + "..." + push.commitTo;
			}
			if (push.commitTo != null) return projectUrl + "/-/commit/" + push.commitTo;
			// Push events always return in this block: a commit page when commitTo is known,
			// otherwise the ref's tree, or the project page when the ref was deleted.
			return refUrl(projectUrl, push);
		}
		// When the noteable type has no IID page, targetUrl is null and the else branch is
		// skipped, so a comment event ends at the project page.
		if (event.note != null && event.note.noteableType != null && event.note.noteableIid > 0) {
			// Link to the note itself on its noteable's page.
			final String url = targetUrl(projectUrl, event.note.noteableType, event.note.noteableIid);
			// Adds the note anchor, for example ".../-/issues/12#note_345".
			if (url != null) return url + "#note_" + event.note.id;
		} else {
			final String milestoneUrl = milestoneUrl(event, projectPath);
			if (milestoneUrl != null) return milestoneUrl;
			if (event.targetType != null && event.targetIid != null) {
				final String targetUrl = targetUrl(projectUrl, event.targetType, event.targetIid);
				if (targetUrl != null) return targetUrl;
			}
		}
		return projectUrl;
	}

	/** @return the milestone's page, or null when the event doesn't reference an existing milestone. */
	private static String milestoneUrl(GitLabEvent event, String projectPath) {
		if (!"Milestone".equals(event.targetType) || event.targetIid == null) return null;
		// Destroyed or deleted milestones have no page.
		if ("destroyed".equals(event.actionName) || "deleted".equals(event.actionName)) return null;
		// A missing or non-positive project id means no milestone link.
		if (event.projectId <= 0L) return null;
		// A GitLabMilestone is filled with only the event's IID, project id and title, then handed
		// to Milestones.webUrlOf with a Ref for projectPath.
		final GitLabMilestone milestone = new GitLabMilestone();
		milestone.iid = event.targetIid.intValue();
		milestone.projectId = event.projectId;
		milestone.title = event.targetTitle;
		return Milestones.webUrlOf(milestone, new Milestones.Ref(false, projectPath));
	}

	/** @return the page of the object the event references (for links to {@code #N} numbers of the line's subject). */
	private static String referenceUrl(GitLabEvent event, String projectUrl) {
		// Uses the same order as mainUrl, the noteable first and then the target, but adds no note
		// anchor.
		if (event.note != null && event.note.noteableType != null && event.note.noteableIid > 0) {
			return targetUrl(projectUrl, event.note.noteableType, event.note.noteableIid);
		}
		if (event.targetType != null && event.targetIid != null) return targetUrl(projectUrl, event.targetType, event.targetIid);
		return null;
	}

	private static String targetUrl(String projectUrl, String targetType, long iid) {
		// targetType must be non-null, since switching on null throws; the names are matched
		// case-sensitively.
		switch (targetType) {
			case "Issue":
				return projectUrl + "/-/issues/" + iid;
			case "MergeRequest":
				return projectUrl + "/-/merge_requests/" + iid;
			case "Snippet":
				return projectUrl + "/-/snippets/" + iid;
			default: // other types: no page by IID
				return null;
		}
	}

	private static String refUrl(String projectUrl, GitLabEvent.PushData push) {
		// A ref whose push action is "removed" (a deleted branch or tag), or a null or empty ref,
		// falls back to the project page.
		final String ref = push.ref;
		return ("removed".equals(push.action) || ref == null || ref.isEmpty()) ? projectUrl : projectUrl + "/-/tree/" + ref;
	}

	/**
	 * Makes the {@link StyleSpan}-emphasised parts of {@code text} the event references clickable.
	 *
	 * @param text the event line; its {@link StyleSpan}s are linked in place
	 * @param projectPath full path of the project the event belongs to
	 */
	public static void linkify(SpannableStringBuilder text, GitLabEvent event, String projectPath) {
		final String projectUrl = projectUrl(projectPath);
		if (projectUrl == null) return;
		// getSpans returns an array, so the LinkSpans added inside the loop are not visited again.
		for (final StyleSpan emphasis : text.getSpans(0, text.length(), StyleSpan.class)) {
			final int start = text.getSpanStart(emphasis);
			final int end = text.getSpanEnd(emphasis);
			// Skips spans that are no longer attached (start -1) and spans that have collapsed to
			// zero length.
			if (start < 0 || end <= start) continue;
			final String part = text.subSequence(start, end).toString();
			String url = null;
			// The project path is checked first, so text equal to both the path and a ref links to
			// the project.
			if (part.equals(projectPath)) {
				url = projectUrl;
			} else if (event.pushData != null && part.equals(event.pushData.ref)) {
				url = refUrl(projectUrl, event.pushData);
			} else if ("Milestone".equals(event.targetType) && part.equals(event.targetTitle)) {
				url = milestoneUrl(event, projectPath);
			} else if (part.startsWith("#") || part.startsWith("!") || part.contains(" #")) {
				url = referenceUrl(event, projectUrl);
			}
			// EXCLUSIVE_EXCLUSIVE keeps the link to exactly the emphasised range, so text inserted
			// at its edges is not linked.
			if (url != null) text.setSpan(new LinkSpan(url), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
