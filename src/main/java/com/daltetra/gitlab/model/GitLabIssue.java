package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * An issue. Merge requests and epics are read in this shape too, for the fields they share.
 */
public class GitLabIssue {
	@Json(name = "id")
	public long id;
	@Json(name = "iid")
	public long iid;
	@Json(name = "title")
	public String title;
	@Json(name = "state")
	public String state;
	@Json(name = "updated_at")
	public String updatedAt;
	@Json(name = "web_url")
	public String webUrl;
}
