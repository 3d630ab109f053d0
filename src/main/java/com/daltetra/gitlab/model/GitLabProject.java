/*
 * Moshi binds one project JSON object onto these public fields by their @Json names. The
 * *_access_level fields hold "disabled", "private" or "enabled"; a missing one stays null.
 */
package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A project with its feature levels and the user's permissions.
 */
public class GitLabProject {
	@Json(name = "id")
	public long id;
	@Json(name = "name")
	public String name;
	@Json(name = "avatar_url")
	public String avatarUrl;
	@Json(name = "visibility")
	public String visibility;
	@Json(name = "permissions")
	public Permissions permissions;
	@Json(name = "repository_access_level")
	public String repositoryAccessLevel;
	@Json(name = "merge_requests_access_level")
	public String mergeRequestsAccessLevel;
	@Json(name = "issues_access_level")
	public String issuesAccessLevel;
	@Json(name = "wiki_access_level")
	public String wikiAccessLevel;
	@Json(name = "builds_access_level")
	public String buildsAccessLevel;
	/** Boxed, so a missing value stays null. */
	@Json(name = "public_jobs")
	public Boolean publicJobs;

	public boolean isPrivate() {
		return "private".equals(visibility);
	}

	/** The user's access through the project and through its group. */
	public static class Permissions {
		@Json(name = "project_access")
		public Access projectAccess;
		@Json(name = "group_access")
		public Access groupAccess;

		/** @return the higher of the two access levels, 0 when neither is given. */
		public int accessLevel() {
			return Math.max(projectAccess != null ? projectAccess.accessLevel : 0,
					groupAccess != null ? groupAccess.accessLevel : 0);
		}
	}

	public static class Access {
		@Json(name = "access_level")
		public int accessLevel;
	}
}
