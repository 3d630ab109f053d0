/*
 * Moshi binds one event JSON object onto these public fields by their @Json names; push_data and
 * note are only present on push and comment events.
 */
package com.daltetra.gitlab.model;

import com.squareup.moshi.Json;

/**
 * An activity event.
 */
public class GitLabEvent {
	@Json(name = "id")
	public long id;
	@Json(name = "project_id")
	public long projectId;
	@Json(name = "action_name")
	public String actionName;
	@Json(name = "target_type")
	public String targetType;
	/** Boxed, so an event without a target keeps null. */
	@Json(name = "target_iid")
	public Long targetIid;
	@Json(name = "target_title")
	public String targetTitle;
	@Json(name = "push_data")
	public PushData pushData;
	@Json(name = "note")
	public Note note;

	public static class PushData {
		@Json(name = "commit_count")
		public int commitCount;
		@Json(name = "action")
		public String action;
		@Json(name = "ref")
		public String ref;
		@Json(name = "commit_from")
		public String commitFrom;
		@Json(name = "commit_to")
		public String commitTo;
	}

	/** The comment of a comment event. */
	public static class Note {
		@Json(name = "id")
		public long id;
		@Json(name = "noteable_type")
		public String noteableType;
		@Json(name = "noteable_iid")
		public long noteableIid;
	}
}
