/*
 * Decides, from a project's access-level strings and the user's role, whether code, merge
 * requests, issues, wiki and pipelines are offered, and classifies errors as server refusals.
 * allows() holds the shared rule: a null project allows everything; otherwise "disabled" blocks,
 * and an unknown role or one of Reporter or above passes. Below Reporter, features opened with
 * allowPublicToGuest false also need a non-private project and a level other than "private".
 * canSeeMergeRequests and canSeePipelines add the repository gate on top. isRefused and
 * refusedMessage walk an exception's cause chain.
 */
package com.daltetra.utils;

import android.content.Context;

import com.daltetra.ApiRequestException;
import com.daltetra.R;
import com.daltetra.gitlab.model.GitLabProject;

/**
 * Derives whether the signed-in user may use the parts of a project.
 *
 * <p>Each {@code <feature>_access_level} field may be {@code "disabled"}, which hides the feature for everyone.
 * A user whose own role is below Reporter is additionally kept out of code-related features of private
 * projects and of features restricted to members ({@code "private"}). Missing metadata fails open so a
 * null/absent field never hides something reachable; GitLab enforces the real permissions server-side.
 */
public final class ProjectAccess {
	/**
	 * GitLab's numeric access level for the Reporter role; lower values such as Guest (10) count
	 * as below Reporter.
	 */
	private static final int REPORTER = 20;

	private ProjectAccess() {
	}

	/** @return the user's own role in {@code project}, or -1 when it is unknown. */
	private static int role(GitLabProject project) {
		// A null project, null permissions or a level of 0 or below all become -1, meaning
		// unknown.
		if (project == null || project.permissions == null) return -1;
		final int level = project.permissions.accessLevel();
		return (level > 0) ? level : -1;
	}

	/**
	 * @param featureLevel the feature's {@code *_access_level} value (e.g. {@code "disabled"}, {@code "private"} or null)
	 * @param allowPublicToGuest whether a below-Reporter user is let through regardless of visibility
	 * @return whether the user may use a feature gated by {@code featureLevel}
	 */
	private static boolean allows(GitLabProject project, String featureLevel, boolean allowPublicToGuest) {
		// The null project check comes first, so a null project passes even a "disabled" check
		// that cannot be read.
		if (project == null) return true;
		if ("disabled".equals(featureLevel)) return false;
		final int role = role(project);
		// Only a known role under 20 reaches the stricter rule below.
		if (role < 0 || role >= REPORTER) return true; // member or unknown role: trust feature gates
		// Below Reporter: private projects and member-only features stay closed unless the feature is open to guests.
		return allowPublicToGuest || (!project.isPrivate() && !"private".equals(featureLevel));
	}

	/** Whether the user may open the project's branches, commits, files, refs and contributors (the repository). */
	public static boolean canReadCode(GitLabProject project) {
		// false for the guest flag puts code under the stricter below-Reporter rule.
		return allows(project, (project != null) ? project.repositoryAccessLevel : null, false);
	}

	/**
	 * Whether the user may open the project's merge requests. This requires both the repository gate
	 * ({@link #canReadCode}) and the merge-request gate.
	 */
	public static boolean canSeeMergeRequests(GitLabProject project) {
		// Both gates must pass: a "disabled" repository hides merge requests even when their own
		// level is enabled.
		return canReadCode(project) && allows(project, (project != null) ? project.mergeRequestsAccessLevel : null, false);
	}

	/** Whether the user may open the project's issues. */
	public static boolean canSeeIssues(GitLabProject project) {
		// true for the guest flag, so below Reporter only "disabled" hides issues.
		return allows(project, (project != null) ? project.issuesAccessLevel : null, true);
	}

	/** Whether the user may open the project's wiki. */
	public static boolean canSeeWiki(GitLabProject project) {
		return allows(project, (project != null) ? project.wikiAccessLevel : null, true);
	}

	/**
	 * Whether the user may see the project's pipelines and read their job traces.
	 *
	 * @return whether pipelines may be shown for {@code project}
	 */
	public static boolean canSeePipelines(GitLabProject project) {
		if (project == null) return true;
		// A disabled builds or repository level hides pipelines for every role, including members.
		if ("disabled".equals(project.buildsAccessLevel) || "disabled".equals(project.repositoryAccessLevel)) return false;
		final int role = role(project);
		if (role < 0 || role >= REPORTER) return true; // member or unknown: trust feature gates
		// Below Reporter: only when job logs aren't explicitly private and the code is readable.
		return !Boolean.FALSE.equals(project.publicJobs) && canReadCode(project);
	}

	/**
	 * Whether {@code error} (or any of its causes) is the server's refusal to serve the payload: a
	 * {@link PathResolver.NotFoundException}, or a 403/404 from the API. The first {@link ApiRequestException}
	 * in the cause chain decides.
	 */
	public static boolean isRefused(Throwable error) {
		// The loop ends when a cause is its own cause, which keeps it finite. Only the first
		// ApiRequestException is checked, so a 500 wrapping a 404 returns false.
		for (Throwable t = error; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
			if (t instanceof PathResolver.NotFoundException) return true;
			if (t instanceof ApiRequestException) {
				final int status = ((ApiRequestException)t).getStatus();
				return status == 403 || status == 404;
			}
		}
		return false;
	}

	/** Message for a refusal: "not found or refused" for path lookups and 404s, otherwise "refused". */
	public static String refusedMessage(Context context, Throwable error) {
		// Unlike isRefused, this walk continues past an ApiRequestException with another status,
		// so a 403 wrapping a 404 still gives the not-found message.
		for (Throwable t = error; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
			if (t instanceof PathResolver.NotFoundException
					|| (t instanceof ApiRequestException && ((ApiRequestException)t).getStatus() == 404)) {
				return context.getString(R.string.access_not_found_or_refused);
			}
		}
		return context.getString(R.string.access_refused);
	}

	/**
	 * The user can close issues when they are at least Reporter in the project.
	 */
	public static boolean canCloseIssues(int userRole) {
		// An unknown role passed as -1 is below 20, so it gives false.
		return userRole >= REPORTER;
	}
}
