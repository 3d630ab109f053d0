package com.daltetra.gitlab.service;

import com.daltetra.gitlab.model.GitLabIssue;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Issue endpoints.
 */
public interface GitLabIssueService {
	/** Answers 304 when the user already is subscribed. */
	@POST("projects/{id}/issues/{issue_iid}/subscribe")
	Single<Response<GitLabIssue>> subscribe(@Path("id") long projectId, @Path("issue_iid") long iid);

	/** Answers 304 when the user already is not subscribed. */
	@POST("projects/{id}/issues/{issue_iid}/unsubscribe")
	Single<Response<GitLabIssue>> unsubscribe(@Path("id") long projectId, @Path("issue_iid") long iid);

	/** A project's issues with these iids, in any state. */
	@GET("projects/{id}/issues")
	Single<Response<List<GitLabIssue>>> getIssuesByIids(@Path("id") long projectId, @Query("iids[]") List<Integer> iids,
			@Query("with_labels_details") boolean withLabelsDetails, @Query("per_page") int perPage);

	/** The issues of all projects the user can see, filtered by the given parameters. */
	@GET("issues")
	Single<Response<List<GitLabIssue>>> listIssuesWithParams(@QueryMap Map<String, String> params,
			@Query("page") int page, @Query("per_page") int perPage);
}
