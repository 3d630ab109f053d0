package com.daltetra.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daltetra.R;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.activities.UserActivity;
import com.daltetra.resolver.CiLinks;
import com.daltetra.utils.ApiHelpers;
import com.daltetra.utils.AvatarHandler;
import com.daltetra.utils.CiStatus;
import com.daltetra.utils.IntentUtils;
import com.daltetra.utils.Pipelines;
import com.daltetra.utils.StringUtils;
import com.daltetra.utils.UiUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PipelineTabFragment extends LoadingListFragmentBase {
    private static final int TYPE_SUMMARY = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_JOB = 2;
    private static final int TYPE_GROUP = 3;
    private static final int TYPE_LINKED = 4;
    private static final int TYPE_NOTE = 5;

    private static final String STATE_EXPANDED = "expanded_groups";

    private int mTab;
    private Pipelines.Pipeline mData;
    private final Set<String> mExpanded = new HashSet<>();
    private final Adapter mAdapter = new Adapter();
    private final CompositeDisposable mSubscriptions = new CompositeDisposable();

    private final List<Row> mRows = new ArrayList<>();

    public static PipelineTabFragment newInstance(int tab) {
        PipelineTabFragment fragment = new PipelineTabFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mTab = requireArguments().getInt("tab");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> expanded = savedInstanceState.getStringArrayList(STATE_EXPANDED);
            if (expanded != null) {
                mExpanded.addAll(expanded);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(STATE_EXPANDED, new ArrayList<>(mExpanded));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRecyclerViewInflated(RecyclerView recyclerView, LayoutInflater inflater) {
        super.onRecyclerViewInflated(recyclerView, inflater);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setContentShown(false);
        FragmentActivity activity = getActivity();
        if (activity instanceof PipelineActivity) {
            mSubscriptions.add(((PipelineActivity) activity).pageData()
                    .subscribe(this::bind, error -> { }));
        }
    }

    @Override
    public void onRefresh() {
        if (getView() == null) return;
        setContentShown(false);
    }

    @Override
    public void onDestroyView() {
        mSubscriptions.clear();
        super.onDestroyView();
    }

    @Override
    protected int getEmptyTextResId() {
        switch (mTab) {
            case CiLinks.TAB_FAILED: return R.string.pipeline_no_failed_jobs;
            case CiLinks.TAB_TESTS: return R.string.pipeline_no_tests;
            default: return R.string.pipeline_no_jobs;
        }
    }

    private void bind(Pipelines.Pipeline data) {
        if (getView() == null) return;
        mData = data;
        rebuild();
        setContentShown(true);
        updateEmptyState();
    }

    private void rebuild() {
        mRows.clear();
        Pipelines.Pipeline data = mData;
        if (data != null) {
            switch (mTab) {
                case CiLinks.TAB_PIPELINE: buildPipeline(data); break;
                case CiLinks.TAB_JOBS: buildJobs(data); break;
                case CiLinks.TAB_FAILED:
                    for (Pipelines.Job job : data.failedJobs()) {
                        mRows.add(new Row(TYPE_JOB, job, null, job.detailedStatus));
                    }
                    break;
                case CiLinks.TAB_TESTS: buildTests(data); break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void buildPipeline(Pipelines.Pipeline pipeline) {
        mRows.add(new Row(TYPE_SUMMARY, pipeline, null, null));
        if (pipeline.upstream != null) {
            mRows.add(new Row(TYPE_SECTION, null, getString(R.string.pipeline_upstream), null));
            mRows.add(new Row(TYPE_LINKED, pipeline.upstream, null, pipeline.upstream.detailedStatus));
        }
        for (Pipelines.Stage stage : pipeline.stages) {
            mRows.add(new Row(TYPE_SECTION, null, stage.name, stage.detailedStatus));
            for (Pipelines.Group group : stage.groups) {
                if (group.jobs.size() == 1) {
                    Pipelines.Job job = group.jobs.get(0);
                    mRows.add(new Row(TYPE_JOB, job, null, job.detailedStatus));
                } else {
                    mRows.add(new Row(TYPE_GROUP, group, stage.name, group.detailedStatus));
                    if (mExpanded.contains(groupKey(stage.name, group))) {
                        for (Pipelines.Job job : group.jobs) {
                            mRows.add(new Row(TYPE_JOB, job, null, job.detailedStatus));
                        }
                    }
                }
            }
        }
        if (!pipeline.downstream.isEmpty()) {
            mRows.add(new Row(TYPE_SECTION, null, getString(R.string.pipeline_downstream), null));
            for (Pipelines.Linked linked : pipeline.downstream) {
                mRows.add(new Row(TYPE_LINKED, linked, null, linked.detailedStatus));
            }
        }
    }

    private void buildJobs(Pipelines.Pipeline pipeline) {
        List<Pipelines.Job> jobs = pipeline.jobs();
        // Failed jobs first, then the rest
        List<Pipelines.Job> sorted = new ArrayList<>(jobs.size());
        for (Pipelines.Job job : jobs) {
            if (job.isFailed()) sorted.add(job);
        }
        for (Pipelines.Job job : jobs) {
            if (!job.isFailed()) sorted.add(job);
        }
        for (Pipelines.Job job : sorted) {
            mRows.add(new Row(TYPE_JOB, job, null, job.detailedStatus));
        }
        if (!jobs.isEmpty() && pipeline.jobCount > jobs.size()) {
            mRows.add(new Row(TYPE_NOTE, null, getString(R.string.pipeline_jobs_shown,
                    jobs.size(), pipeline.jobCount), null));
        }
    }

    private void buildTests(Pipelines.Pipeline pipeline) {
        Pipelines.TestSummary tests = pipeline.testSummary;
        if (tests == null || tests.count == 0) return;
        mRows.add(new Row(TYPE_NOTE, null, getString(R.string.pipeline_tests_counts,
                tests.count, tests.failed, tests.error), null));
        int considered = tests.count - tests.skipped;
        int rate = considered > 0 ? Math.round(tests.success * 100f / considered) : 0;
        mRows.add(new Row(TYPE_NOTE, null, getString(R.string.pipeline_tests_rate,
                rate, CiStatus.clock(Math.round(tests.time), true)), null));
    }

    private static String groupKey(String stageName, Pipelines.Group group) {
        return stageName + "\n" + group.name;
    }

    private void toggle(String key) {
        if (!mExpanded.remove(key)) {
            mExpanded.add(key);
        }
        rebuild();
    }

    private void openPath(String path) {
        FragmentActivity activity = getActivity();
        String url = Pipelines.webUrl(path);
        if (activity != null && url != null) {
            IntentUtils.openLinkInternallyOrExternally(activity, Uri.parse(url));
        }
    }

    private void bindJob(View view, Pipelines.Job job) {
        CiStatus.bindIcon(view.findViewById(R.id.iv_status), job.detailedStatus);
        ((TextView) view.findViewById(R.id.tv_name)).setText(job.name);
        ((TextView) view.findViewById(R.id.tv_extra)).setText(getString(R.string.pipeline_job_extra,
                job.id, job.stage != null ? job.stage : ""));
        TextView duration = view.findViewById(R.id.tv_duration);
        duration.setVisibility(job.duration < 0 ? View.GONE : View.VISIBLE);
        if (job.duration >= 0) {
            duration.setText(CiStatus.clock(job.duration, true));
        }
        view.findViewById(R.id.iv_expand).setVisibility(View.GONE);
        view.setOnClickListener(v -> openPath(job.webPath));
    }

    private void bindGroup(View view, Pipelines.Group group, String stageName) {
        CiStatus.bindIcon(view.findViewById(R.id.iv_status), group.detailedStatus);
        ((TextView) view.findViewById(R.id.tv_name)).setText(group.name);
        ((TextView) view.findViewById(R.id.tv_extra)).setText(getResources().getQuantityString(
                R.plurals.pipeline_job_count, group.size, group.size));
        view.findViewById(R.id.tv_duration).setVisibility(View.GONE);
        String key = groupKey(stageName, group);
        ImageView expand = view.findViewById(R.id.iv_expand);
        expand.setVisibility(View.VISIBLE);
        expand.setImageResource(mExpanded.contains(key) ? R.drawable.collapse : R.drawable.expand);
        view.setOnClickListener(v -> toggle(key));
    }

    private void bindLinked(View view, Pipelines.Linked linked) {
        CiStatus.bindIcon(view.findViewById(R.id.iv_status), linked.detailedStatus);
        String name = !TextUtils.isEmpty(linked.name) ? linked.name
                : !TextUtils.isEmpty(linked.sourceJob) ? linked.sourceJob : linked.projectName;
        ((TextView) view.findViewById(R.id.tv_name)).setText(name);
        String currentProjectPath = mData != null ? mData.projectPath() : null;
        int relationRes = R.string.pipeline_linked_multi_project;
        if (mData != null && linked == mData.upstream) {
            relationRes = R.string.pipeline_linked_parent;
        } else if (currentProjectPath != null && currentProjectPath.equals(linked.projectPath)) {
            relationRes = R.string.pipeline_linked_child;
        }
        String extra = getString(R.string.pipeline_linked_extra, linked.id, getString(relationRes));
        if (linked.projectName != null && (currentProjectPath == null
                || !currentProjectPath.equals(linked.projectPath))) {
            extra = extra + " · " + linked.projectName;
        }
        ((TextView) view.findViewById(R.id.tv_extra)).setText(extra);
        view.findViewById(R.id.tv_duration).setVisibility(View.GONE);
        view.findViewById(R.id.iv_expand).setVisibility(View.GONE);
        view.setOnClickListener(v -> openPath(linked.path));
    }

    private void bindSummary(View view, Pipelines.Pipeline pipeline) {
        Context context = view.getContext();
        CharSequence created = StringUtils.formatRelativeTime(context, pipeline.createdAt, true);
        CharSequence finished = pipeline.finishedAt != null
                ? StringUtils.formatRelativeTime(context, pipeline.finishedAt, true) : null;

        ImageView avatar = view.findViewById(R.id.iv_avatar);
        View createdRow = view.findViewById(R.id.created_row);
        TextView createdText = view.findViewById(R.id.tv_created);
        String createdString = created != null ? created.toString() : "";
        if (pipeline.user != null) {
            avatar.setVisibility(View.VISIBLE);
            AvatarHandler.assignAvatar(avatar, pipeline.user);
            SpannableStringBuilder userName = ApiHelpers.getUserNameWithLogin(context, pipeline.user);
            // Format with a NUL placeholder, then splice the styled user name in its place
            String pattern = finished != null
                    ? getString(R.string.pipeline_created_finished, createdString, "\u0000",
                            finished.toString())
                    : getString(R.string.pipeline_created, createdString, "\u0000");
            int index = pattern.indexOf('\u0000');
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(pattern.substring(0, index)).append(userName)
                    .append(pattern.substring(index + 1));
            createdText.setText(text);
            createdRow.setOnClickListener(v -> {
                Intent intent = UserActivity.makeIntent(context, pipeline.user);
                if (intent != null) {
                    startActivity(intent);
                }
            });
        } else {
            avatar.setVisibility(View.GONE);
            createdText.setText(finished != null
                    ? getString(R.string.pipeline_created_finished_no_user, createdString,
                            finished.toString())
                    : getString(R.string.pipeline_created_no_user, createdString));
            createdRow.setOnClickListener(null);
            createdRow.setClickable(false);
        }

        TextView commit = view.findViewById(R.id.tv_commit);
        String shortSha = pipeline.commitShortId != null ? pipeline.commitShortId
                : pipeline.sha != null && pipeline.sha.length() > 8
                        ? pipeline.sha.substring(0, 8) : pipeline.sha;
        if (shortSha != null) {
            commit.setVisibility(View.VISIBLE);
            SpannableStringBuilder text = new SpannableStringBuilder(
                    getString(R.string.pipeline_for_commit, ""));
            int monoStart = text.length();
            text.append(shortSha);
            text.setSpan(new TypefaceSpan("monospace"), monoStart, text.length(), 0);
            text.setSpan(new ForegroundColorSpan(UiUtils.resolveColor(context,
                    android.R.attr.textColorLink)), monoStart, text.length(), 0);
            if (!TextUtils.isEmpty(pipeline.commitTitle)) {
                text.append(' ').append(pipeline.commitTitle);
            }
            commit.setText(text);
            commit.setOnClickListener(v -> openPath(pipeline.commitWebPath));
        } else {
            commit.setVisibility(View.GONE);
        }

        TextView ref = view.findViewById(R.id.tv_ref);
        if (!TextUtils.isEmpty(pipeline.ref)) {
            ref.setVisibility(View.VISIBLE);
            ref.setText(pipeline.ref);
            ref.setCompoundDrawablesWithIntrinsicBounds("tag".equals(pipeline.type)
                    ? R.drawable.ci_tag_small : R.drawable.ci_branch_small, 0, 0, 0);
            String currentProjectPath = pipeline.projectPath();
            boolean linkable = currentProjectPath != null && pipeline.mergeRequestIid == null;
            ref.setOnClickListener(linkable
                    ? v -> openPath("/" + currentProjectPath + "/-/commits/"
                            + Uri.encode(pipeline.ref, "/"))
                    : null);
        } else {
            ref.setVisibility(View.GONE);
        }

        TextView mr = view.findViewById(R.id.tv_merge_request);
        if (pipeline.mergeRequestIid != null) {
            mr.setVisibility(View.VISIBLE);
            mr.setText("!" + pipeline.mergeRequestIid
                    + (pipeline.mergeRequestTitle != null ? " " + pipeline.mergeRequestTitle : ""));
            mr.setOnClickListener(v -> openPath(pipeline.mergeRequestWebPath));
        } else {
            mr.setVisibility(View.GONE);
        }

        bindBadges(view, pipeline);

        ((TextView) view.findViewById(R.id.tv_jobs)).setText(getResources().getQuantityString(
                R.plurals.pipeline_job_count, pipeline.jobCount, pipeline.jobCount));
        TextView duration = view.findViewById(R.id.tv_duration);
        long queued = Math.max(0, pipeline.queuedDuration);
        if ("RUNNING".equals(pipeline.status)) {
            duration.setVisibility(View.VISIBLE);
            duration.setText(getString(R.string.pipeline_in_progress, queued));
        } else if (pipeline.isFinished() && pipeline.duration > 0) {
            duration.setVisibility(View.VISIBLE);
            duration.setText(getString(R.string.pipeline_duration,
                    CiStatus.inWords(context, pipeline.duration), queued));
        } else {
            duration.setVisibility(View.GONE);
        }

        TextView failure = view.findViewById(R.id.tv_failure);
        failure.setVisibility(TextUtils.isEmpty(pipeline.failureReason)
                ? View.GONE : View.VISIBLE);
        failure.setText(pipeline.failureReason);
    }

    private void bindBadges(View view, Pipelines.Pipeline pipeline) {
        LinearLayout badges = view.findViewById(R.id.badges);
        badges.removeAllViews();
        addBadge(badges, "schedule".equals(pipeline.source),
                R.string.pipeline_badge_scheduled, CiStatus.Variant.INFO);
        addBadge(badges, pipeline.trigger, R.string.pipeline_badge_trigger, CiStatus.Variant.INFO);
        addBadge(badges, pipeline.child, R.string.pipeline_badge_child, CiStatus.Variant.INFO);
        addBadge(badges, pipeline.latest, R.string.pipeline_badge_latest, CiStatus.Variant.SUCCESS);
        addBadge(badges, "MERGE_TRAIN".equals(pipeline.mergeRequestEventType),
                R.string.pipeline_badge_merge_train, CiStatus.Variant.INFO);
        addBadge(badges, pipeline.yamlErrors,
                R.string.pipeline_badge_yaml_invalid, CiStatus.Variant.DANGER);
        addBadge(badges, !TextUtils.isEmpty(pipeline.failureReason),
                R.string.pipeline_badge_error, CiStatus.Variant.DANGER);
        addBadge(badges, "AUTO_DEVOPS_SOURCE".equals(pipeline.configSource),
                R.string.pipeline_badge_auto_devops, CiStatus.Variant.INFO);
        addBadge(badges, "DETACHED".equals(pipeline.mergeRequestEventType),
                R.string.pipeline_badge_merge_request, CiStatus.Variant.INFO);
        addBadge(badges, "MERGED_RESULT".equals(pipeline.mergeRequestEventType),
                R.string.pipeline_badge_merged_results, CiStatus.Variant.INFO);
        addBadge(badges, "branch".equals(pipeline.type),
                R.string.pipeline_badge_branch, CiStatus.Variant.INFO);
        addBadge(badges, "tag".equals(pipeline.type),
                R.string.pipeline_badge_tag, CiStatus.Variant.INFO);
        addBadge(badges, pipeline.stuck,
                R.string.pipeline_badge_stuck, CiStatus.Variant.WARNING);
        view.findViewById(R.id.badges_scroll).setVisibility(
                badges.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addBadge(LinearLayout badges, boolean show, int nameRes, CiStatus.Variant variant) {
        if (!show) return;
        TextView badge = new TextView(badges.getContext());
        badge.setTextAppearance(R.style.TextAppearance_VerySmall);
        CiStatus.bindBadge(badge, getString(nameRes), variant);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        badges.addView(badge, params);
    }

    private static final class Row {
        final int type;
        final Object item;
        final CharSequence text;
        final CiStatus.Status status;

        Row(int type, Object item, CharSequence text, CiStatus.Status status) {
            this.type = type;
            this.item = item;
            this.text = text;
            this.status = status;
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).type;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layout;
            switch (viewType) {
                case TYPE_SUMMARY: layout = R.layout.pipeline_summary; break;
                case TYPE_SECTION: layout = R.layout.row_ci_section; break;
                case TYPE_NOTE: layout = R.layout.row_ci_note; break;
                default: layout = R.layout.row_ci_job; break;
            }
            return new Holder(inflater.inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Row row = mRows.get(position);
            View view = holder.itemView;
            switch (row.type) {
                case TYPE_SUMMARY:
                    bindSummary(view, (Pipelines.Pipeline) row.item); break;
                case TYPE_SECTION:
                    ImageView icon = view.findViewById(R.id.iv_status);
                    icon.setVisibility(row.status != null ? View.VISIBLE : View.GONE);
                    if (row.status != null) CiStatus.bindIcon(icon, row.status);
                    ((TextView) view.findViewById(R.id.tv_title)).setText(row.text);
                    break;
                case TYPE_NOTE:
                    ((TextView) view.findViewById(R.id.tv_note)).setText(row.text);
                    break;
                case TYPE_GROUP:
                    bindGroup(view, (Pipelines.Group) row.item, String.valueOf(row.text));
                    break;
                case TYPE_LINKED:
                    bindLinked(view, (Pipelines.Linked) row.item); break;
                case TYPE_JOB:
                default:
                    bindJob(view, (Pipelines.Job) row.item); break;
            }
        }
    }
}
