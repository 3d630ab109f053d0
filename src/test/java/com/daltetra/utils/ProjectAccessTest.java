/*
 * Checks the ProjectAccess rules on projects fetched from a local GitLab server, a fresh one per
 * test, through ProjectLookup.byPath. The tests change the loaded GitLabProject's fields in place
 * (access level, visibility, feature levels, public jobs) to walk the rules for a member at level
 * 30 (GitLab's Developer), a guest, and a non-member whose record has no access level. They also
 * check which errors count as refusals and which message each one gets.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.daltetra.ApiRequestException;
import com.daltetra.R;
import com.daltetra.StandIn;
import com.daltetra.gitlab.model.GitLabProject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectAccessTest {
	private GitLabServer mServer;

	@Before
	public void start() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Uri.encode turns the slash into %2F, so the full path travels as one path segment, the form
	 * GitLab's projects/:id accepts.
	 */
	private static GitLabProject project(String path) {
		return ProjectLookup.byPath(Uri.encode(path), false).map(ApiHelpers::throwOnFailure).blockingGet();
	}

	@Test
	public void memberFollowsFeatureLevels() {
		GitLabProject project = project("acme/app");
		assertEquals(30, project.permissions.accessLevel());
		assertTrue(ProjectAccess.canReadCode(project));
		assertTrue(ProjectAccess.canSeeMergeRequests(project));
		assertFalse(ProjectAccess.canSeeWiki(project));
		assertTrue(ProjectAccess.canSeePipelines(project));
		// Merge requests and pipelines both follow the repository level here, so disabling it
		// turns both off even for a member.
		project.repositoryAccessLevel = "disabled";
		assertFalse(ProjectAccess.canSeeMergeRequests(project));
		assertFalse(ProjectAccess.canSeePipelines(project));
		// A null project still yields true for issues.
		assertTrue(ProjectAccess.canSeeIssues(null));
	}

	@Test
	public void guestIsKeptOutOfPrivateCode() {
		GitLabProject project = project("acme/app");
		// At level 10 (Guest) the project's code and pipelines are closed while issues stay open;
		// switching visibility to internal opens both again, and clearing publicJobs then closes
		// pipelines once more.
		project.permissions.projectAccess.accessLevel = 10;
		assertFalse(ProjectAccess.canReadCode(project));
		assertFalse(ProjectAccess.canSeePipelines(project));
		assertTrue(ProjectAccess.canSeeIssues(project));
		project.visibility = "internal";
		assertTrue(ProjectAccess.canReadCode(project));
		assertTrue(ProjectAccess.canSeePipelines(project));
		project.publicJobs = false;
		assertFalse(ProjectAccess.canSeePipelines(project));
		project.mergeRequestsAccessLevel = "private";
		assertFalse(ProjectAccess.canSeeMergeRequests(project));
		// canCloseIssues takes a bare access level: 10 (Guest) falls short, while 20 (Reporter) is
		// enough.
		assertFalse(ProjectAccess.canCloseIssues(10));
		assertTrue(ProjectAccess.canCloseIssues(20));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNonMemberHasAnUnknownRoleAndFeatureGatesDecide() throws Exception {
		mServer.stop();
		Map<String, Object> data = GitLabServer.loadData();
		List<Map<String, Object>> projects = (List<Map<String, Object>>) data.get("projects");
		// The copy of the first project keeps its feature levels and visibility, and with
		// access_level removed the loaded project's accessLevel() comes back 0.
		Map<String, Object> site = new LinkedHashMap<>(projects.get(0));
		site.put("id", 101L);
		site.put("path_with_namespace", "acme/site");
		site.remove("access_level");
		projects.add(site);
		mServer = StandIn.start(data, "alice");

		GitLabProject project = project("acme/site");
		assertEquals(0, project.permissions.accessLevel());
		// Unlike a guest's, an unknown role leaves a private project's code to its feature gate.
		assertTrue(ProjectAccess.canReadCode(project));
	}

	@Test
	public void refusalsFromTheServer() {
		Context context = RuntimeEnvironment.getApplication();
		Throwable missing = ProjectLookup.byPath(Uri.encode("acme/none"), false).map(ApiHelpers::throwOnFailure)
				.test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS).errors().get(0);
		// isRefused sees a refusal through a plain wrapper, yet an ApiRequestException with status
		// 500 is not refused even though its cause is, so the API status it meets first decides.
		assertTrue(ProjectAccess.isRefused(new RuntimeException(missing)));
		assertEquals(context.getString(R.string.access_not_found_or_refused), ProjectAccess.refusedMessage(context, missing));

		Throwable serverError = new ApiRequestException(500, "HTTP 500");
		serverError.initCause(missing);
		assertFalse(ProjectAccess.isRefused(serverError));
		assertTrue(ProjectAccess.isRefused(new PathResolver.NotFoundException("acme/none")));
		// A 403 gets the plain refused message, while the failed lookup above gets the
		// not-found-or-refused one.
		assertEquals(context.getString(R.string.access_refused),
				ProjectAccess.refusedMessage(context, new ApiRequestException(403, "HTTP 403")));
	}
}
