package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A label, as resource events name it.
 */
public class GitLabLabel {
	@Json(name = "id")
	public long id;
	@Json(name = "name")
	public String name;
}
