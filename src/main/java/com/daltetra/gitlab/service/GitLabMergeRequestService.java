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
 * Merge request endpoints; lists are read in the issue shape.
 */
public interface GitLabMergeRequestService {
	/** Answers 304 when the user already is subscribed. */
	@POST("projects/{id}/merge_requests/{merge_request_iid}/subscribe")
	Single<Response<GitLabIssue>> subscribe(@Path("id") long projectId, @Path("merge_request_iid") long iid);

	/** Answers 304 when the user already is not subscribed. */
	@POST("projects/{id}/merge_requests/{merge_request_iid}/unsubscribe")
	Single<Response<GitLabIssue>> unsubscribe(@Path("id") long projectId, @Path("merge_request_iid") long iid);

	/** A project's merge requests with these iids, in any state. */
	@GET("projects/{id}/merge_requests")
	Single<Response<List<GitLabIssue>>> getMergeRequestsByIidsAsIssues(@Path("id") long projectId,
			@Query("iids[]") List<Integer> iids, @Query("with_labels_details") boolean withLabelsDetails,
			@Query("per_page") int perPage);

	/** The merge requests of all projects the user can see, filtered by the given parameters. */
	@GET("merge_requests")
	Single<Response<List<GitLabIssue>>> listMergeRequestsAsIssues(@QueryMap Map<String, String> params,
			@Query("page") int page, @Query("per_page") int perPage);
}
