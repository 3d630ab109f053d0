/*
 * Moshi binds one user JSON object onto these public fields by their @Json names.
 */
package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A user; the accessors give the names the app uses for its fields.
 */
public class GitLabUser {
	@Json(name = "id")
	public long id;
	@Json(name = "username")
	public String username;
	@Json(name = "name")
	public String name;
	@Json(name = "avatar_url")
	public String avatarUrl;
	@Json(name = "web_url")
	public String webUrl;

	public long id() {
		return id;
	}

	/** @return the username. */
	public String login() {
		return username;
	}

	public String avatarUrl() {
		return avatarUrl;
	}

	/** @return the user's page on the server. */
	public String htmlUrl() {
		return webUrl;
	}
}
