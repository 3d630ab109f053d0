package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A to-do item. The participating inbox also keeps comments in this shape, with the note id
 * negated as id.
 */
public class GitLabTodo {
	@Json(name = "id")
	public long id;
	@Json(name = "body")
	public String body;
	@Json(name = "created_at")
	public String createdAt;
}
