package com.daltetra.gitlab.service;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Job endpoints: streams a job's raw log.
 */
public interface GitLabJobService {
	/** The job log as a stream, read off the wire rather than buffered
	 *  (see {@link Streaming}). */
	@GET("projects/{id}/jobs/{job_id}/trace")
	@Streaming
	Single<Response<ResponseBody>> getTrace(@Path("id") long projectId, @Path("job_id") long jobId);
}
