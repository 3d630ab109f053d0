package com.daltetra.gitlab.service;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The GraphQL endpoint; its base URL is the instance's /api/.
 */
public interface GitLabGraphQLService {
	/** Posts {"query": ..., "variables": {...}}; the answer is read as nested maps. */
	@POST("graphql")
	Single<Response<Map<String, Object>>> rawQuery(@Body Map<String, Object> request);
}
