package com.daltetra.gitlab.service;

import com.daltetra.gitlab.model.GitLabGroup;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Group endpoints.
 */
public interface GitLabGroupService {
	/** @param path the group's full path, already URL-encoded */
	@GET("groups/{id}")
	Single<Response<GitLabGroup>> getGroupByPath(@Path(value = "id", encoded = true) String path);
}
