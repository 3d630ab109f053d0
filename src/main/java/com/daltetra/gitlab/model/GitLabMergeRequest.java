/*
 * Moshi binds one merge request JSON object onto these public fields by their @Json names.
 */
package com.daltetra.gitlab.model;

import android.net.Uri;

import com.squareup.moshi.Json;

/**
 * A merge request with its head pipeline.
 */
public class GitLabMergeRequest {
	@Json(name = "head_pipeline")
	public HeadPipeline headPipeline;

	/** The latest pipeline of the merge request's source branch. */
	public static class HeadPipeline {
		@Json(name = "id")
		public long id;
		@Json(name = "sha")
		public String sha;
		@Json(name = "ref")
		public String ref;
		@Json(name = "status")
		public String status;
		@Json(name = "source")
		public String source;
		@Json(name = "finished_at")
		public String finishedAt;
		@Json(name = "coverage")
		public String coverage;
		@Json(name = "web_url")
		public String webUrl;
		@Json(name = "detailed_status")
		public DetailedStatus detailedStatus;

		/** @return the pipeline page's path on the instance, or null without a web URL. */
		public String path() {
			return webUrl != null ? Uri.parse(webUrl).getPath() : null;
		}
	}

	public static class DetailedStatus {
		@Json(name = "icon")
		public String icon;
		@Json(name = "text")
		public String text;
		@Json(name = "label")
		public String label;
		@Json(name = "group")
		public String group;
	}
}
