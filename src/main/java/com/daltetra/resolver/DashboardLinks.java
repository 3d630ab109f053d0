/*
 * Maps dashboard paths to a screen constant and builds the list query. screen checks the first two
 * segments and the path depth. listQuery reuses screen and parses the query with ListLinkParams,
 * so that it adds a merged-state filter only for the merged scope.
 */
package com.daltetra.resolver;

import java.util.List;

/**
 * Grammar of the global-dashboard link namespace:
 *
 * <pre>
 * /dashboard/issues                ->  MY_ISSUES
 * /dashboard/work_items            ->  MY_ISSUES
 * /dashboard/merge_requests        ->  MY_MERGE_REQUESTS
 * /dashboard/merge_requests/:scope ->  MY_MERGE_REQUESTS
 * </pre>
 *
 * Anything else maps to NEWS_FEED.
 */
public final class DashboardLinks {
	/** Default, also returned for paths that aren't a known dashboard page. */
	public static final int NEWS_FEED = 0;
	public static final int MY_ISSUES = 1;
	public static final int MY_MERGE_REQUESTS = 2;

	private DashboardLinks() {
	}

	/**
	 * @param segments path segments
	 * @return one of the constants above; never an error, unknowns fall back to NEWS_FEED
	 */
	public static int screen(List<String> segments) {
		if (segments.size() < 2 || !"dashboard".equals(segments.get(0))) {
			return NEWS_FEED;
		}
		switch (segments.get(1)) {
			case "issues":
			case "work_items":
				// Deeper paths under the issue list are not routed.
				return segments.size() == 2 ? MY_ISSUES : NEWS_FEED;
			case "merge_requests":
				// Accepts the bare list or one scope segment; the scope is not checked here, so
				// /dashboard/merge_requests/opened also lands on this screen.
				return segments.size() <= 3 ? MY_MERGE_REQUESTS : NEWS_FEED;
			default:
				return NEWS_FEED;
		}
	}

	/**
	 * The list query for the link. An empty query becomes null. For
	 * /dashboard/merge_requests/merged, state=merged is prepended unless the
	 * query already sets a state; everything else passes through untouched.
	 */
	public static String listQuery(List<String> segments, String query) {
		String raw = query == null || query.isEmpty() ? null : query;
		// raw is passed as is, so an empty query reaches the parser as null and counts as setting
		// no state.
		if (screen(segments) != MY_MERGE_REQUESTS || segments.size() != 3
				|| !"merged".equals(segments.get(2)) || ListLinkParams.parse(raw).state != null) {
			return raw;
		}
		// For /dashboard/merge_requests/merged with "sort=x" this yields "state=merged&sort=x";
		// with no query it yields just "state=merged".
		return raw == null ? "state=merged" : "state=merged&" + raw;
	}
}
