package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * A milestone; projectId is 0 for a group milestone.
 */
public class GitLabMilestone {
	@Json(name = "id")
	public long id;
	@Json(name = "iid")
	public int iid;
	@Json(name = "project_id")
	public long projectId;
	@Json(name = "title")
	public String title;
}
