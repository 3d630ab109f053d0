package com.daltetra.gitlab.service;

import com.daltetra.gitlab.model.GitLabProject;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Project endpoints.
 */
public interface GitLabProjectService {
	/** @param path the project's full path, already URL-encoded */
	@GET("projects/{id}")
	Single<Response<GitLabProject>> getProject(@Path(value = "id", encoded = true) String path);
}
