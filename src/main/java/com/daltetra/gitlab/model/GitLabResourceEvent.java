/*
 * Moshi binds one resource-event JSON object onto these public fields by their @Json names; keys
 * missing from the body leave their field at its default.
 */
package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * Resource event body. One generic shape covers state, label and milestone
 * events; fields that don't apply to an event are left null.
 */
public class GitLabResourceEvent {
	@Json(name = "id")
	public long id;
	@Json(name = "user")
	public GitLabUser user;
	@Json(name = "created_at")
	public String createdAt;
	@Json(name = "action")
	public String action;
	@Json(name = "state")
	public String state;
	@Json(name = "label")
	public GitLabLabel label;
	@Json(name = "milestone")
	public GitLabMilestone milestone;
	@Json(name = "source_commit")
	public String sourceCommit;
	/**
	 * Boxed Long, so an absent id stays null rather than 0.
	 */
	@Json(name = "source_merge_request_id")
	public Long sourceMergeRequestId;
}
