/*
 * GraphQL access for the active account. The answer is read as nested maps; numbers come as
 * Double.
 */
package com.daltetra.utils;

import com.daltetra.ApiRequestException;
import com.daltetra.Gl4Application;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.service.GitLabGraphQLService;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WorkItemWidgets {
	private WorkItemWidgets() {
	}

	/**
	 * Posts a query to the instance's /api/graphql. The answer fails with an ApiRequestException
	 * when the HTTP status is not successful or the answer holds GraphQL errors; the exception's
	 * message then holds those errors.
	 */
	public static Single<Map<String, Object>> graphQL(String query, Map<String, Object> variables) {
		Gl4Application app = Gl4Application.get();
		Map<String, Object> request = new HashMap<>();
		request.put("query", query);
		request.put("variables", variables);
		return ServiceFactory.getForAccount(GitLabGraphQLService.class, app.getInstanceUrl() + "/api/",
				app.getAuthToken())
				.rawQuery(request)
				.map(response -> {
					Map<String, Object> answer = ApiHelpers.throwOnFailure(response);
					Object errors = answer.get("errors");
					if (errors instanceof List && !((List<?>) errors).isEmpty()) {
						throw new ApiRequestException(response.code(), String.valueOf(errors));
					}
					return answer;
				});
	}
}
