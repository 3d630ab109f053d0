/*
 * Builds a CommitStatusBox in a GroupActivity, binds it to a head pipeline parsed from JSON and
 * then to the merge request pipeline summary from a local server, and checks what it renders and
 * where clicks lead. The checks cover the failed-jobs count, one icon per stage and a failed-jobs
 * list that starts collapsed until its header is clicked. Clicks must start JobActivity and
 * PipelineActivity with the right ids.
 */
package com.daltetra.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.daltetra.R;
import com.daltetra.ServiceFactory;
import com.daltetra.StandIn;
import com.daltetra.activities.GroupActivity;
import com.daltetra.activities.JobActivity;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.gitlab.model.GitLabMergeRequest;
import com.daltetra.utils.Pipelines;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GitLabServer;

@RunWith(RobolectricTestRunner.class)
public class CommitStatusBoxTest {
	private GitLabServer mServer;

	@After
	public void stop() {
		mServer.stop();
	}

	@Test
	public void showsTheMergeRequestPipelineAndOpensItsPipelineAndJobs() throws Exception {
		mServer = StandIn.start(GitLabServer.loadData(), "alice");
		GroupActivity activity = Robolectric.buildActivity(GroupActivity.class).setup().get();
		// Parsing with the app's Moshi gives the head pipeline the same shape as one from the API,
		// with a web URL on the local server's own address.
		GitLabMergeRequest.HeadPipeline head = ServiceFactory.moshi().adapter(GitLabMergeRequest.HeadPipeline.class)
				.fromJson("{\"id\":500,\"sha\":\"3f2a9c1d5e\",\"ref\":\"main\",\"status\":\"failed\",\"source\":\"push\","
						+ "\"web_url\":\"" + mServer.url() + "/acme/app/-/pipelines/500\","
						+ "\"detailed_status\":{\"icon\":\"status_failed\",\"text\":\"Failed\",\"group\":\"failed\"}}");
		CommitStatusBox box = new CommitStatusBox(activity);
		box.bindHeader(head);
		// The details come from the summary for merge request 5: three stages and two failed jobs.
		box.bindDetails(Pipelines.loadMergeRequestPipeline("acme/app", 5).blockingGet());

		assertTrue(StandIn.texts(box).toString(), StandIn.texts(box).contains("2 failed jobs"));
		ViewGroup stages = box.findViewById(R.id.stage_icons);
		assertEquals(3, stages.getChildCount());
		ViewGroup failed = box.findViewById(R.id.merge_commit_status_container);
		assertEquals(View.GONE, failed.getVisibility());
		box.findViewById(R.id.failed_jobs_header).performClick();
		assertTrue(box.isFailedExpanded());
		assertEquals(View.VISIBLE, failed.getVisibility());
		// The blocking failure comes before the allowed one.
		assertTrue(StandIn.texts(failed).indexOf("rspec 2/2") < StandIn.texts(failed).indexOf("lint"));

		// The first failed row opens JobActivity with job id 603, and the header opens
		// PipelineActivity with pipeline 500.
		failed.getChildAt(0).performClick();
		Intent job = shadowOf(activity).getNextStartedActivity();
		assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
		assertEquals(603, job.getLongExtra("id", 0));
		box.findViewById(R.id.commit_status_header).performClick();
		Intent pipeline = shadowOf(activity).getNextStartedActivity();
		assertEquals(PipelineActivity.class.getName(), pipeline.getComponent().getClassName());
		assertEquals(500, pipeline.getLongExtra("id", 0));
	}
}
