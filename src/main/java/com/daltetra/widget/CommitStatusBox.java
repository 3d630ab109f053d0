/*
 * A compound view that shows a merge request's head pipeline in two phases. bindHeader fills the
 * status icon, title, commit/ref/time subtitle and coverage from the head pipeline, and puts an
 * inline spinner in the details area. bindDetails then replaces the spinner with one icon per
 * stage and a collapsible list of failed jobs. The title depends on both the head pipeline and the
 * summary, so each bind call reruns bindTitle; bindHeader also clears any earlier summary. Clicks
 * on the header or stage strip open the pipeline, the failed-jobs header toggles the job list, and
 * job rows open the job or a pipeline screen.
 */
package com.daltetra.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;

import com.daltetra.R;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.gitlab.model.GitLabMergeRequest;
import com.daltetra.resolver.CiLinks;
import com.daltetra.utils.CiStatus;
import com.daltetra.utils.InlineLoading;
import com.daltetra.utils.IntentUtils;
import com.daltetra.utils.Pipelines;
import com.daltetra.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CommitStatusBox extends LinearLayoutCompat implements View.OnClickListener {
    private final LayoutInflater mInflater;
    private final ImageView mStatusIcon;
    private final TextView mStatusLabel, mSummaryTextView, mCoverage;
    private final ViewGroup mStatusContainer, mDetails, mStageIcons;
    private final View mStageScroll, mFailedHeader;
    private final TextView mFailedSummary;
    private final ImageView mDropDownIcon;
    private final View mHeader;

    /**
     * Set by bindHeader; while null, bindTitle does nothing and kind() and openPipeline fall back
     * to other sources.
     */
    private GitLabMergeRequest.HeadPipeline mPipeline;
    /**
     * Null until bindDetails receives a summary with a nonzero id; bindHeader resets it to null.
     */
    private Pipelines.Summary mSummary;
    /**
     * Spinner inserted by bindHeader; both bind methods remove it before doing anything else.
     */
    private View mSpinner;
    /**
     * Kept across rebinds, so bindDetails reapplies the user's last expand or collapse choice.
     */
    private boolean mFailedExpanded;

    public CommitStatusBox(Context context) {
        this(context, null);
    }

    public CommitStatusBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout attached to this view, so the findViewById calls below resolve its
     * children. Four of the views share this view's click handler, which onClick tells apart by
     * identity.
     */
    public CommitStatusBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        mInflater = LayoutInflater.from(getContext());
        mInflater.inflate(R.layout.commit_status_box, this, true);

        mStatusIcon = findViewById(R.id.iv_merge_status_icon);
        mStatusLabel = findViewById(R.id.merge_status_label);
        mSummaryTextView = findViewById(R.id.merge_commit_summary);
        mCoverage = findViewById(R.id.tv_coverage);

        mDetails = findViewById(R.id.pipeline_details);
        mStageScroll = findViewById(R.id.stage_scroll);
        mStageIcons = findViewById(R.id.stage_icons);

        mFailedHeader = findViewById(R.id.failed_jobs_header);
        mFailedSummary = findViewById(R.id.merge_failed_summary);
        mDropDownIcon = findViewById(R.id.drop_down_icon);

        mStatusContainer = findViewById(R.id.merge_commit_status_container);
        mHeader = findViewById(R.id.commit_status_header);

        mHeader.setOnClickListener(this);
        mStageScroll.setOnClickListener(this);
        mStageIcons.setOnClickListener(this);
        mFailedHeader.setOnClickListener(this);
    }

    public void bindHeader(GitLabMergeRequest.HeadPipeline pipeline) {
        mPipeline = pipeline;
        mSummary = null;
        bindTitle();

        final Context context = getContext();
        // status() turns the detailed status into the icon model, or passes null when the pipeline
        // has none.
        CiStatus.bindIcon(mStatusIcon, status(pipeline.detailedStatus));

        List<String> subtitleItems = new ArrayList<>();
        if (!TextUtils.isEmpty(pipeline.sha)) {
            // Keeps the first 8 characters, so "0123456789abcdef" shows as "01234567"; shorter
            // shas are kept whole.
            String shortSha = pipeline.sha.length() > 8
                    ? pipeline.sha.substring(0, 8) : pipeline.sha;
            subtitleItems.add(context.getString(R.string.mr_pipeline_for, shortSha));
        }
        // The ref is only added for pipelines whose source is not a merge request event, and is
        // skipped when it starts with "refs/", as in "refs/merge-requests/5/head".
        if (!isMergeRequestPipeline()
                && !TextUtils.isEmpty(pipeline.ref)
                && !pipeline.ref.startsWith("refs/")) {
            subtitleItems.add(context.getString(R.string.mr_pipeline_on, pipeline.ref));
        }
        String subtitle = TextUtils.join(" ", subtitleItems);

        // Relative finish time; null while the pipeline has no finish time, which leaves the
        // subtitle as the commit part alone.
        CharSequence finishedAgo = pipeline.finishedAt != null
                ? StringUtils.formatRelativeTime(context, pipeline.finishedAt, true)
                : null;

        // With both parts present the result reads like "pipeline part · time part"; with no
        // commit part only the time is shown, and with neither the view is hidden.
        if (!TextUtils.isEmpty(finishedAgo)) {
            subtitle = subtitle.isEmpty() ? finishedAgo.toString() : subtitle + " · " + finishedAgo;
        }

        mSummaryTextView.setText(subtitle);
        mSummaryTextView.setVisibility(subtitle.isEmpty() ? GONE : VISIBLE);

        if (!TextUtils.isEmpty(pipeline.coverage)) {
            mCoverage.setText(context.getString(R.string.mr_pipeline_coverage, pipeline.coverage));
            mCoverage.setVisibility(VISIBLE);
        } else {
            mCoverage.setVisibility(GONE);
        }

        // Clears stage and failed-job rows from any previous bind so stale details don't show
        // while new ones load.
        mStageScroll.setVisibility(GONE);
        mFailedHeader.setVisibility(GONE);
        mStatusContainer.removeAllViews();
        mStatusContainer.setVisibility(GONE);

        // Removing first keeps repeated bindHeader calls from stacking spinners at index 0 of the
        // details area.
        InlineLoading.remove(mSpinner);
        mSpinner = InlineLoading.insertInText(mDetails, 0);

        // Reserves the height of the stage row, plus the failed row when the status suggests
        // failures, so the area is already sized when bindDetails fills it; bindDetails resets the
        // minimum to 0.
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.pipeline_stage_row_height);
        if (mayHaveFailedJobs(pipeline)) {
            rowHeight += getResources().getDimensionPixelSize(R.dimen.pipeline_failed_row_height);
        }
        mDetails.setMinimumHeight(rowHeight);
        mDetails.setVisibility(VISIBLE);
    }

    public void bindDetails(Pipelines.Summary summary) {
        InlineLoading.remove(mSpinner);
        mSpinner = null;
        mDetails.setMinimumHeight(0);
        // A summary with id 0 counts as absent, and the whole details area is then hidden.
        mSummary = summary == null || summary.id == 0 ? null : summary;
        bindTitle();

        mStageIcons.removeAllViews();
        mStatusContainer.removeAllViews();
        if (mSummary == null) {
            mStageScroll.setVisibility(GONE);
            mFailedHeader.setVisibility(GONE);
            mStatusContainer.setVisibility(GONE);
            mDetails.setVisibility(GONE);
            return;
        }

        Context context = getContext();
        int iconSize = getResources().getDimensionPixelSize(R.dimen.pipeline_stage_icon_size);
        // The margin is 4dp in pixels; at density 2.0 that is 8px to the right of each stage icon.
        int iconMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        // One square icon per stage, whose content description combines stage name and status
        // text, each empty when missing.
        for (Pipelines.Stage stage : mSummary.stages) {
            ImageView view = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
            params.rightMargin = iconMargin;
            view.setLayoutParams(params);
            CiStatus.bindIcon(view, stage.detailedStatus);
            String stageName = stage.name != null ? stage.name : "";
            String iconStatus = stage.detailedStatus != null
                    ? stage.detailedStatus.displayText() : "";
            view.setContentDescription(context.getString(R.string.mr_pipeline_stage_description,
                    stageName, iconStatus));
            mStageIcons.addView(view);
        }
        mStageScroll.setVisibility(mSummary.stages.isEmpty() ? GONE : VISIBLE);

        // Two passes put failures that block the pipeline first and allowed failures after,
        // keeping the summary's order within each group.
        List<Pipelines.Job> jobs = new ArrayList<>();
        for (Pipelines.Job job : mSummary.failedJobs) {
            if (!job.allowFailure) {
                jobs.add(job);
            }
        }
        for (Pipelines.Job job : mSummary.failedJobs) {
            if (job.allowFailure) {
                jobs.add(job);
            }
        }

        // The summary's count can exceed the listed jobs. With failedCount 12 and 5 jobs, the
        // header says 12 and a clickable note saying 5 of 12 is appended; taking the max keeps the
        // header from showing fewer than the rows listed.
        int failedCount = Math.max(mSummary.failedCount, jobs.size());
        if (failedCount == 0) {
            mFailedHeader.setVisibility(GONE);
            mStatusContainer.setVisibility(GONE);
        } else {
            mFailedSummary.setText(getResources().getQuantityString(
                    R.plurals.mr_pipeline_failed_jobs, failedCount, failedCount));
            mFailedHeader.setVisibility(VISIBLE);
            for (Pipelines.Job job : jobs) {
                mStatusContainer.addView(makeJobRow(job));
            }

            if (failedCount > jobs.size()) {
                TextView view = (TextView) mInflater.inflate(
                        R.layout.row_ci_note, mStatusContainer, false);
                view.setText(context.getString(R.string.mr_pipeline_failed_shown,
                        jobs.size(), failedCount));
                view.setBackgroundResource(resolveSelectableBackground());
                view.setOnClickListener(v -> openPipeline(CiLinks.TAB_FAILED));
                mStatusContainer.addView(view);
            }

            // Applied after the rows are added because setFailedExpanded only shows the container
            // when it has children.
            setFailedExpanded(mFailedExpanded);
        }

        // The details area stays only if the stage strip or the failed header ended up visible.
        mDetails.setVisibility(mStageScroll.getVisibility() == VISIBLE
                || mFailedHeader.getVisibility() == VISIBLE ? VISIBLE : GONE);
    }

    public boolean isFailedExpanded() {
        return mFailedExpanded;
    }

    /**
     * The list is shown only when expanded, the failed header is visible and rows exist; the arrow
     * icon follows the flag even when the list stays hidden.
     */
    public void setFailedExpanded(boolean expanded) {
        mFailedExpanded = expanded;
        boolean shown = expanded
                && mFailedHeader.getVisibility() == VISIBLE
                && mStatusContainer.getChildCount() > 0;
        mStatusContainer.setVisibility(shown ? VISIBLE : GONE);
        mDropDownIcon.setImageResource(expanded ? R.drawable.collapse : R.drawable.expand);
    }

    @Override
    public void onClick(View v) {
        if (v == mFailedHeader) {
            setFailedExpanded(!mFailedExpanded);
            return;
        }

        // Header, stage scroll and stage icons all land here and open the pipeline's web page
        // (mode 0).
        openPipeline(0);
    }

    private void bindTitle() {
        if (mPipeline == null) {
            return;
        }

        Context context = getContext();
        // Prefers the detailed status label, then the raw status, then an empty string; trim
        // removes whitespace the format leaves at either end.
        String status = mPipeline.detailedStatus != null
                && !TextUtils.isEmpty(mPipeline.detailedStatus.label)
                ? mPipeline.detailedStatus.label
                : mPipeline.status != null ? mPipeline.status : "";
        mStatusLabel.setText(context.getString(R.string.mr_pipeline_title,
                context.getString(kind()), mPipeline.id, status).trim());
    }

    @StringRes
    private int kind() {
        // An event type from the summary wins. Without one, pipelines not started by a merge
        // request event are plain pipelines, and merge request pipelines are sorted by ref:
        // "refs/merge-requests/7/merge" gives merged results, ".../train" a merge train, and
        // anything else a merge request. Unknown event types fall through to these checks.
        String eventType = mSummary != null ? mSummary.mergeRequestEventType : null;
        if (eventType != null) {
            switch (eventType) {
                case "DETACHED":
                    return R.string.mr_pipeline_kind_merge_request;
                case "MERGED_RESULT":
                    return R.string.mr_pipeline_kind_merged_results;
                case "MERGE_TRAIN":
                    return R.string.mr_pipeline_kind_merge_train;
            }
        }

        if (!isMergeRequestPipeline()) {
            return R.string.mr_pipeline_kind_pipeline;
        }

        String ref = mPipeline != null && mPipeline.ref != null ? mPipeline.ref : "";
        if (ref.startsWith("refs/merge-requests/") && ref.endsWith("/merge")) {
            return R.string.mr_pipeline_kind_merged_results;
        }
        if (ref.startsWith("refs/merge-requests/") && ref.endsWith("/train")) {
            return R.string.mr_pipeline_kind_merge_train;
        }
        return R.string.mr_pipeline_kind_merge_request;
    }

    private boolean isMergeRequestPipeline() {
        return mPipeline != null && "merge_request_event".equals(mPipeline.source);
    }

    /**
     * True for a failed status or a warning icon or group, which is when bindHeader reserves room
     * for the failed row.
     */
    private static boolean mayHaveFailedJobs(GitLabMergeRequest.HeadPipeline pipeline) {
        GitLabMergeRequest.DetailedStatus status = pipeline.detailedStatus;
        return "failed".equals(pipeline.status)
                || status != null
                && ("status_warning".equals(status.icon) || "success-with-warnings".equals(status.group));
    }

    /**
     * The second line reads as stage plus status, or status alone without a stage; the status
     * falls back from the detailed label to the raw status. Allowed failures get the warning text
     * color, and duration and expand controls are hidden.
     */
    private View makeJobRow(final Pipelines.Job job) {
        View view = mInflater.inflate(R.layout.row_ci_job, mStatusContainer, false);
        CiStatus.bindIcon(view.findViewById(R.id.iv_status), job.detailedStatus);
        ((TextView) view.findViewById(R.id.tv_name)).setText(job.name);
        TextView extraView = view.findViewById(R.id.tv_extra);
        String statusText = job.detailedStatus != null ? job.detailedStatus.label : null;
        if (TextUtils.isEmpty(statusText)) {
            statusText = job.status != null ? job.status : "";
        }
        extraView.setText(TextUtils.isEmpty(job.stage)
                ? statusText
                : getContext().getString(R.string.mr_pipeline_failed_job_extra,
                job.stage, statusText));
        if (job.allowFailure) {
            extraView.setTextColor(CiStatus.textColor(getContext(), "status_warning"));
        }
        view.findViewById(R.id.tv_duration).setVisibility(GONE);
        view.findViewById(R.id.iv_expand).setVisibility(GONE);
        // Opens the job's own web path when present, otherwise the pipeline screen on its failed
        // jobs tab.
        view.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(job.webPath)) {
                openPath(job.webPath);
            } else {
                openPipeline(CiLinks.TAB_FAILED);
            }
        });
        return view;
    }

    /**
     * Mode 0 always goes to the web path. Other modes need a project derived from the path and a
     * positive id, both taken from the summary first and the head pipeline second; if either is
     * missing the web path is opened instead.
     */
    private void openPipeline(int mode) {
        String path = mSummary != null && mSummary.path != null
                ? mSummary.path
                : mPipeline != null ? mPipeline.path() : null;
        if (mode == 0) {
            openPath(path);
            return;
        }

        String project = Pipelines.projectOf(path);
        long id = mSummary != null && mSummary.id != 0
                ? mSummary.id : mPipeline != null ? mPipeline.id : 0;
        if (project == null || id <= 0) {
            openPath(path);
            return;
        }
        getContext().startActivity(PipelineActivity.makeIntent(getContext(), project, id, mode));
    }

    /**
     * Does nothing when the path gives no URL or no FragmentActivity is found in the context
     * chain.
     */
    private void openPath(String path) {
        String url = Pipelines.webUrl(path);
        FragmentActivity activity = activity();
        if (url == null || activity == null) {
            return;
        }
        IntentUtils.openLinkInternallyOrExternally(activity, Uri.parse(url));
    }

    /**
     * Unwraps nested ContextWrappers, such as a theme wrapper around the activity, and returns
     * null if the chain ends without a FragmentActivity.
     */
    private FragmentActivity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Resolves the theme's selectable item background to its resource id so the note row shows
     * touch feedback.
     */
    private int resolveSelectableBackground() {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    /**
     * Copies icon, text, label and group into the icon model, or returns null for a missing
     * status.
     */
    private static CiStatus.Status status(GitLabMergeRequest.DetailedStatus status) {
        return status != null
                ? new CiStatus.Status(status.icon, status.text, status.label, status.group)
                : null;
    }
}
