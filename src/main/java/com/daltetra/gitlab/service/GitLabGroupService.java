package com.daltetra.gitlab.service;

import com.daltetra.gitlab.model.GitLabGroup;
import com.daltetra.gitlab.model.GitLabIssue;

import java.util.List;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Group endpoints.
 */
public interface GitLabGroupService {
	/** @param path the group's full path, already URL-encoded */
	@GET("groups/{id}")
	Single<Response<GitLabGroup>> getGroupByPath(@Path(value = "id", encoded = true) String path);

	/** A group's epics, read in the issue shape; null parameters are left out. */
	@GET("groups/{id}/epics")
	Single<Response<List<GitLabIssue>>> getEpics(@Path(value = "id", encoded = true) String path,
			@Query("state") String state, @Query("search") String search, @Query("order_by") String orderBy,
			@Query("sort") String sort, @Query("per_page") int perPage);
}
