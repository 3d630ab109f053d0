/*
 * Looks projects up on the active account's server.
 */
package com.daltetra.utils;

import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabProject;
import com.daltetra.gitlab.service.GitLabProjectService;

import io.reactivex.Single;

import retrofit2.Response;

public final class ProjectLookup {
	private ProjectLookup() {
	}

	/** @param encodedPath the project's full path, URL-encoded, slashes included */
	public static Single<Response<GitLabProject>> byPath(String encodedPath, boolean bypassCache) {
		return ServiceFactory.get(GitLabProjectService.class, bypassCache).getProject(encodedPath);
	}
}
