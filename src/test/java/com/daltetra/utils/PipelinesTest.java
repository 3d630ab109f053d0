/*
 * Runs the Pipelines loaders against a local GitLab server started from the bundled data set, one
 * fresh server per test, which stop() shuts down afterwards. The tests cover a pipeline with its
 * stages, grouped jobs, test summary and downstream pipeline; a job, including on a server whose
 * schema lacks a field; the tail of a job log; the merge request pipeline summary and status map;
 * and the not-found error for an unknown pipeline id.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltetra.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class PipelinesTest {
	/**
	 * Each test assigns this before its first call, since stop() calls stop() on it
	 * unconditionally; the job test stops one server and replaces it partway through.
	 */
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	@Test
	public void loadsPipelineWithStagesJobsAndLinkedPipelines() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Pipelines.Pipeline pipeline = Pipelines.loadPipeline("acme/app", 500).blockingGet();
		assertEquals(500, pipeline.id);
		assertEquals("acme/app", pipeline.projectPath());
		assertEquals(3, pipeline.stages.size());
		// jobCount counts single jobs, so the two parallel rspec jobs, shown below as one group of
		// size 2, both count toward the 5.
		assertEquals(5, pipeline.jobCount);
		assertEquals(2, pipeline.failedJobs().size());
		assertEquals("alice", pipeline.user.login());
		assertEquals("rspec", pipeline.stages.get(1).groups.get(0).name);
		assertEquals(2, pipeline.stages.get(1).groups.get(0).size);
		assertEquals(12, pipeline.testSummary.count);
		assertEquals(501, pipeline.downstream.get(0).id);
		assertEquals("docs-trigger", pipeline.downstream.get(0).sourceJob);
		assertTrue(pipeline.latest);
	}

	@Test
	public void loadsJobAndAsksAgainWithoutOptionalFieldsTheServerLacks() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Pipelines.JobDetails job = Pipelines.loadJob("acme/app", 603).blockingGet();
		assertEquals("script failure", job.failureMessage);
		assertEquals(100, job.projectId);
		assertEquals(500, job.pipelineId);
		assertEquals("test", job.stage);
		mServer.stop();

		Map<String, Object> data = GitLabServer.loadData();
		// Hiding CiJob.failureMessage removes it from the server's schema, so a query that names
		// it fails as on an older server; loadJob must still yield the job, with failureMessage
		// and source left null.
		data.put("hidden_graphql_fields", List.of("CiJob.failureMessage"));
		mServer = StandIn.start(data, "alice");
		job = Pipelines.loadJob("acme/app", 601).blockingGet();
		assertEquals("compile", job.name);
		assertEquals("shared-runner-1", job.runnerDescription);
		assertNull(job.failureMessage);
		assertNull(job.source);
	}

	@Test
	public void logKeepsItsTailFromTheNextLine() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Pipelines.Log whole = Pipelines.loadLog(100, 603, Pipelines.LOG_TAIL_BYTES, false);
		assertFalse(whole.truncated);
		assertTrue(whole.text.contains("1 example, 1 failure"));

		// A 60-byte limit gives a truncated tail that still reports the full byte count and starts
		// right after a newline in the whole text, never mid-line.
		Pipelines.Log tail = Pipelines.loadLog(100, 603, 60, false);
		assertTrue(tail.truncated);
		assertEquals(whole.totalBytes, tail.totalBytes);
		assertTrue(whole.text.endsWith(tail.text));
		assertTrue(whole.text.contains("\n" + tail.text));
	}

	@Test
	public void mergeRequestPipelineListsFailedJobs() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Pipelines.Summary summary = Pipelines.loadMergeRequestPipeline("acme/app", 5).blockingGet();
		assertEquals(500, summary.id);
		assertEquals(3, summary.stages.size());
		assertEquals(2, summary.failedCount);
		assertEquals("rspec 2/2", summary.failedJobs.get(0).name);
		assertEquals("test", summary.failedJobs.get(0).stage);

		// The duplicate iid 5 collapses to one key and iid 9 adds no entry, which leaves a map of
		// one.
		Map<Integer, Pipelines.Summary> statuses = Pipelines.loadMergeRequestStatuses("acme/app", List.of(5, 5, 9))
				.blockingGet();
		assertEquals(1, statuses.size());
		assertEquals("status_failed", statuses.get(5).detailedStatus.icon);
	}

	@Test
	public void unknownPipelineIsNotFound() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		Pipelines.loadPipeline("acme/app", 999).test().awaitDone(10, TimeUnit.SECONDS)
				.assertError(PathResolver.NotFoundException.class);
	}
}
