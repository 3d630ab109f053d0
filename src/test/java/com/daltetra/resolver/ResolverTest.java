/*
 * Exercises the link parsers in the resolver package with no Android runtime. CiLinks handles
 * pipeline and job paths, and DashboardLinks handles dashboard screens and their list query.
 * ListLinkParams handles query-string filters, sort, state and the "my" scope. Each test builds
 * path segments with the path helper and asserts the parsed result, or null for a rejected link.
 */
package com.daltetra.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResolverTest {
	private static List<String> path(String path) {
		// Drops the leading slash and splits on "/", so "/acme/app/-/pipelines/42" gives [acme,
		// app, -, pipelines, 42].
		return Arrays.asList(path.substring(1).split("/"));
	}

	@Test
	public void ciLinksReadPipelineTabsAndJobs() {
		CiLinks.Target pipeline = CiLinks.parse(path("/acme/app/-/pipelines/42/failures"), 2);
		assertEquals(CiLinks.KIND_PIPELINE, pipeline.kind);
		assertEquals(42, pipeline.id);
		assertEquals(CiLinks.TAB_FAILED, pipeline.tab);
		// The dag tab maps to the general pipeline tab instead of being rejected.
		assertEquals(CiLinks.TAB_PIPELINE, CiLinks.parse(path("/acme/app/-/pipelines/42/dag"), 2).tab);
		assertEquals(CiLinks.TAB_TESTS, CiLinks.parse(path("/acme/app/-/pipelines/42/test_report"), 2).tab);

		// The older "builds" segment parses as a job, and a trailing segment such as "raw" is
		// still accepted.
		CiLinks.Target job = CiLinks.parse(path("/acme/app/-/builds/7/raw"), 2);
		assertEquals(CiLinks.KIND_JOB, job.kind);
		assertEquals(7, job.id);

		// Each of these is rejected: an unknown pipeline tab, a jobs sub-page, a zero id, a
		// 20-digit id that is too long for a long, and a path with no id.
		assertNull(CiLinks.parse(path("/acme/app/-/pipelines/42/charts"), 2));
		assertNull(CiLinks.parse(path("/acme/app/-/jobs/7/artifacts"), 2));
		assertNull(CiLinks.parse(path("/acme/app/-/pipelines/0"), 2));
		assertNull(CiLinks.parse(path("/acme/app/-/pipelines/12345678901234567890"), 2));
		assertNull(CiLinks.parse(path("/acme/app/-/pipelines"), 2));
	}

	@Test
	public void ciLinksLegacyActionsAndLogLines() {
		// A legacy action needs a CI segment such as "builds" and an all-digit id. "issues" or an
		// id like "x9" fails.
		assertTrue(CiLinks.isLegacyAction("builds", "9"));
		assertFalse(CiLinks.isLegacyAction("issues", "9"));
		assertFalse(CiLinks.isLegacyAction("jobs", "x9"));
		assertEquals(42, CiLinks.logLine("L42"));
		// A ten-digit line number yields 0, and so does a value without the "L" prefix.
		assertEquals(0, CiLinks.logLine("L1234567890"));
		assertEquals(0, CiLinks.logLine("42"));
	}

	@Test
	public void dashboardLinksPickScreenAndMergedQuery() {
		assertEquals(DashboardLinks.MY_ISSUES, DashboardLinks.screen(path("/dashboard/work_items")));
		// Extra segments after "issues" fall back to the news feed, while "work_items" maps to the
		// user's issues.
		assertEquals(DashboardLinks.NEWS_FEED, DashboardLinks.screen(path("/dashboard/issues/extra")));
		assertEquals(DashboardLinks.MY_MERGE_REQUESTS, DashboardLinks.screen(path("/dashboard/merge_requests/merged")));
		assertEquals(DashboardLinks.NEWS_FEED, DashboardLinks.screen(path("/dashboard/todos")));

		// The "merged" path segment becomes state=merged. It goes in front of any existing query,
		// joined with "&".
		assertEquals("state=merged", DashboardLinks.listQuery(path("/dashboard/merge_requests/merged"), ""));
		assertEquals("state=merged&sort=updated_desc",
				DashboardLinks.listQuery(path("/dashboard/merge_requests/merged"), "sort=updated_desc"));
		// An explicit state in the existing query wins over the state implied by the path.
		assertEquals("state=opened", DashboardLinks.listQuery(path("/dashboard/merge_requests/merged"), "state=opened"));
		// A path that implies no state returns the query unchanged.
		assertEquals("sort=x", DashboardLinks.listQuery(path("/dashboard/issues"), "sort=x"));
	}

	@Test
	public void listLinkParamsReadFiltersSortAndState() {
		// The state value is matched without regard to case ("Open" gives opened), and sort splits
		// into a mode and an order. The values are percent- and plus-decoded. The search comes
		// from search_title here, since search decodes to a blank.
		ListLinkParams params = ListLinkParams.parse("state=Open&sort=updated_asc&search=%20&search_title=bug+fix");
		assertEquals(ListLinkParams.STATE_OPENED, params.state);
		assertEquals(ListLinkParams.SORT_UPDATED, params.sortMode);
		assertEquals(ListLinkParams.ORDER_ASC, params.sortOrder);
		assertEquals("bug fix", params.search);
		assertEquals(0, params.tabIndex("opened", "closed", "all"));
		// tabIndex returns the state's position among the given tabs, or -1 when the state is not
		// one of them.
		assertEquals(-1, ListLinkParams.parse("state=merged").tabIndex("opened", "closed", "all"));
		// State, sort and search alone do not count as a filter.
		assertFalse(params.hasFilter());

		// label_name=None and assignee_id=None count as filters, while label_name given in both
		// array and plain form does not.
		assertTrue(ListLinkParams.parse("label_name=None").hasFilter());
		assertFalse(ListLinkParams.parse("label_name[]=a&label_name=b").hasFilter());
		assertTrue(ListLinkParams.parse("assignee_id=None").hasFilter());
	}

	@Test
	public void listLinkParamsMyScope() {
		// The "@" prefix and the letter case are ignored when the username is matched against the
		// given user.
		assertEquals(ListLinkParams.SCOPE_ASSIGNED, ListLinkParams.parse("assignee_username=@Alice").myScope("alice", false));
		assertEquals(ListLinkParams.SCOPE_CREATED, ListLinkParams.parse("author_username=alice").myScope("alice", false));
		// The boolean argument gates the reviews scope: when it is false, a reviewer match gives
		// null.
		assertNull(ListLinkParams.parse("reviewer_username=alice").myScope("alice", false));
		assertEquals(ListLinkParams.SCOPE_REVIEWS, ListLinkParams.parse("reviewer_username=alice").myScope("alice", true));
		// Matching more than one role is ambiguous, so the result is null.
		assertNull(ListLinkParams.parse("author_username=alice&reviewer_username=alice").myScope("alice", true));
		assertNull(ListLinkParams.parse("author_username=bob").myScope("alice", true));
		// An explicit scope parameter wins over a username that names someone else. A reviews
		// scope is still dropped when the flag is false.
		assertEquals(ListLinkParams.SCOPE_CREATED, ListLinkParams.parse("scope=Created_By_Me&author_username=bob")
				.myScope("alice", true));
		assertNull(ListLinkParams.parse("scope=reviews_for_me").myScope("alice", false));
	}
}
