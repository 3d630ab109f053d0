/*
 * Checks that the app's shared Moshi instance maps resource-event JSON with snake_case keys onto
 * GitLabResourceEvent, for both a state event and a label/milestone event.
 */
package com.daltetra.gitlab.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daltetra.ServiceFactory;

import org.junit.Test;

public class GitLabResourceEventTest {
	@Test
	public void readsStateLabelAndMilestoneEvents() throws Exception {
		GitLabResourceEvent state = ServiceFactory.moshi().adapter(GitLabResourceEvent.class).fromJson(
				"{\"id\": 142, \"user\": {\"id\": 1, \"username\": \"alice\", \"name\": \"Alice\"}, "
						+ "\"created_at\": \"2026-12-20T10:00:00.000Z\", \"resource_type\": \"Issue\", \"resource_id\": 301, "
						+ "\"state\": \"closed\", \"source_commit\": null, \"source_merge_request_id\": 401}");
		assertEquals(142, state.id);
		assertEquals("alice", state.user.login());
		assertEquals("closed", state.state);
		// source_merge_request_id lands in a boxed Long, so a present value is compared with
		// Long.valueOf and an absent one stays null, as checked at the end.
		assertEquals(Long.valueOf(401), state.sourceMergeRequestId);
		// Fields missing from the JSON are left null rather than given a default.
		assertNull(state.label);

		GitLabResourceEvent label = ServiceFactory.moshi().adapter(GitLabResourceEvent.class).fromJson(
				"{\"id\": 143, \"action\": \"add\", \"label\": {\"id\": 7, \"name\": \"bug\", \"color\": \"#d9534f\"}, "
						+ "\"milestone\": {\"id\": 9, \"iid\": 2, \"project_id\": 100, \"title\": \"v1.0\"}}");
		assertEquals("add", label.action);
		assertEquals("bug", label.label.name);
		assertEquals("v1.0", label.milestone.title);
		assertNull(label.sourceMergeRequestId);
	}
}
