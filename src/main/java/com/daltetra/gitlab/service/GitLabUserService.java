/*
 * Retrofit calls for the signed-in user's events and for user search; both return the raw
 * Response, which ApiHelpers.throwOnFailure turns into its body or an ApiRequestException.
 */
package com.daltetra.gitlab.service;

import com.daltetra.gitlab.model.GitLabEvent;
import com.daltetra.gitlab.model.GitLabUser;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * User endpoints.
 */
public interface GitLabUserService {
	/** The signed-in user's events of one action, newest first. */
	@GET("events")
	Single<Response<List<GitLabEvent>>> getCurrentUserEventsByAction(@Query("action") String action,
			@Query("page") int page, @Query("per_page") int perPage);

	/**
	 * Users matching the search text, read one page at a time.
	 */
	@GET("users")
	Single<Response<List<GitLabUser>>> searchUsers(@Query("search") String search, @Query("page") int page,
			@Query("per_page") int perPage);
}
