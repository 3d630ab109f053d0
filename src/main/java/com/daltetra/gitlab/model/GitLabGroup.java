/*
 * Moshi binds one group JSON object onto these public fields by their @Json names.
 */
package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A group.
 */
public class GitLabGroup {
	@Json(name = "id")
	public long id;
	@Json(name = "name")
	public String name;
	@Json(name = "avatar_url")
	public String avatarUrl;
}
