/*
 * Shows one CI job as a generated HTML page with a details table, any failure message and its log.
 * loadJob fetches the job and then its log on the loader thread and stores the result in fields.
 * generateHtml and its helpers build the page from those fields. The page's script calls back
 * through LogBar, and each callback hops to the UI thread to toggle line wrapping, full screen or
 * the complete raw log. Body classes toggled through logClass update the page in place, while
 * switching between the trimmed and complete log reloads it. Two back callbacks undo full screen
 * and the complete view.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.view.ContextThemeWrapper;

import com.daltetra.R;
import com.daltetra.resolver.CiLinks;
import com.daltetra.utils.BookmarkActions;
import com.daltetra.utils.CiStatus;
import com.daltetra.utils.DebugLogger;
import com.daltetra.utils.IntentUtils;
import com.daltetra.utils.JobLog;
import com.daltetra.utils.Pipelines;
import com.daltetra.utils.ProjectTitles;
import com.daltetra.utils.StringUtils;
import com.daltetra.utils.UiUtils;

import io.reactivex.Single;

import java.util.Locale;

/**
 * Job id and project path come from the intent extras. The fields below are shared between the
 * load callback, the page builders and the menu.
 */
public class JobActivity extends WebViewerActivity {
    /**
     * Preference key read by showTimestamps and flipped by the timestamps menu item, so the choice
     * carries over to later pages.
     */
    private static final String PREF_TIMESTAMPS = "job_log_timestamps";
    /**
     * Name under which LogBar is exposed to the page; every "window.JobLogBar" call in the
     * generated HTML depends on it matching.
     */
    private static final String LOG_BAR = "JobLogBar";
    /**
     * Href of the show-complete link in the truncated note; handleUrlLoad matches it exactly and
     * opens the complete view instead of navigating.
     */
    private static final String COMPLETE_RAW_URL = "octolab-job:complete-raw";
    private static final String STATE_FULL_SCREEN = "full_screen";

    /**
     * Loader slot for the combined job-and-log load, passed to makeLoaderSingle.
     */
    private static final int ID_LOADER_JOB = 0;

    private String mPath;
    private long mId;
    // the log line the page scrolls to
    private int mLine;

    private View mHeader;

    /**
     * Stays null until the first load succeeds; the header, menu and page details all check it
     * first.
     */
    private Pipelines.JobDetails mJob;
    private Pipelines.Log mLog;
    /**
     * Holds the trimmed log only while the complete log is shown, so leaving can restore it
     * without a fetch.
     */
    private Pipelines.Log mTailLog;

    /**
     * Set when fetching the log threw even though the job itself loaded; appendLog then shows a
     * failure note.
     */
    private boolean mLogFailed;
    /**
     * Decides whether the timestamps menu item is visible; recomputed whenever mLog changes.
     */
    private boolean mLogHasTimestamps;
    // whether the complete raw log is shown instead of the trimmed one
    private boolean mComplete;
    private boolean mFullScreen;

    // back leaves the complete raw log while it is shown
    private OnBackPressedCallback mLeaveRawOnBack;
    /**
     * Enabled only while full screen is on.
     */
    private OnBackPressedCallback mExitFullScreenOnBack;

    public static Intent makeIntent(Context context, String path, long id) {
        return makeIntent(context, path, id, 0);
    }

    /**
     * The extras are read back under the same keys in onInitExtras.
     */
    public static Intent makeIntent(Context context, String path, long id, int line) {
        return new Intent(context, JobActivity.class)
                .putExtra("path", path)
                .putExtra("id", id)
                .putExtra("line", line);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the header is inflated with its own theme
        Context actionBarContext = new ContextThemeWrapper(this, R.style.HeaderTheme);
        mHeader = LayoutInflater.from(actionBarContext).inflate(R.layout.ci_header, null);
        // Kept hidden until bindHeader has a job to show.
        mHeader.setVisibility(View.GONE);
        addHeaderView(mHeader, false);
        // Both back callbacks start disabled and are only enabled while their mode is active. The
        // dispatcher tries the most recently added enabled callback first. So when full screen and
        // the complete log are both on, back leaves full screen first and the next back leaves the
        // complete log.
        mLeaveRawOnBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                leaveCompleteRaw();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, mLeaveRawOnBack);
        mExitFullScreenOnBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                setFullScreen(false);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, mExitFullScreenOnBack);
        // registered before the first page load
        addPageInterface(new LogBar(), LOG_BAR);
        // Only the full screen flag survives recreation; mComplete is not saved, so a recreated
        // activity loads the trimmed log again. mJob is still null here, so the header stays
        // hidden.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_FULL_SCREEN)) {
            setFullScreen(true);
        }
        // The first load is not forced; refresh and mode switches pass true.
        loadJob(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FULL_SCREEN, mFullScreen);
    }

    // hides the header and the system bars and switches the page to its full screen layout
    private void setFullScreen(boolean on) {
        mFullScreen = on;
        // A null job keeps the header hidden even when full screen is turned off, because there is
        // nothing to bind yet.
        mHeader.setVisibility(on || mJob == null ? View.GONE : View.VISIBLE);
        UiUtils.setSystemBarsHidden(this, on, false);
        // Toggles the page's 'full' body class in place, using the logClass helper declared in the
        // page head, so no reload is needed.
        runPageScript("logClass('full'," + on + ")");
        // back leaves full screen while it is on
        mExitFullScreenOnBack.setEnabled(on);
    }

    /**
     * Entry point for both the show-complete link and the raw bar button.
     */
    private void showCompleteRaw() {
        // already showing or loading the complete log
        if (mComplete) {
            return;
        }
        // the trimmed log is kept so leaving restores it
        mTailLog = mLog;
        mComplete = true;
        mLeaveRawOnBack.setEnabled(true);
        // The content is hidden until the larger fetch finishes, and loadJob picks the larger
        // limit because mComplete is already set.
        setContentShown(false);
        loadJob(true);
    }

    /**
     * Runs when the back callback fires; it reuses the kept trimmed log when both it and the job
     * exist.
     */
    private void leaveCompleteRaw() {
        mComplete = false;
        mLeaveRawOnBack.setEnabled(false);
        if (mTailLog == null || mJob == null) {
            // no trimmed log to restore, fetch it again
            setContentShown(false);
            loadJob(true);
        } else {
            // The kept log replaces the complete one, and the failure flag and timestamp flag are
            // reset to match it. The header is not rebound because mJob is unchanged.
            mLog = mTailLog;
            mTailLog = null;
            mLogFailed = false;
            mLogHasTimestamps = JobLog.hasTimestamps(mLog.text);
            setContentShown(false);
            onDataReady();
        }
    }

    /**
     * Each time the content becomes visible, the page is asked to place the log, for example at
     * the requested line.
     */
    @Override
    protected void setContentShown(boolean shown) {
        super.setContentShown(shown);
        if (shown) {
            // let the page place the log once it is visible
            runPageScript("window.jobLog&&jobLog.place()");
        }
    }

    private boolean showTimestamps() {
        return getPrefs().getBoolean(PREF_TIMESTAMPS, false);
    }

    // called by the page's script, not on the UI thread
    private final class LogBar {
        @JavascriptInterface
        public void wrap() {
            runOnUiThread(JobActivity.this::toggleLineWrapping);
        }

        @JavascriptInterface
        public void fullScreen() {
            runOnUiThread(() -> setFullScreen(!mFullScreen));
        }

        @JavascriptInterface
        public void completeRaw() {
            runOnUiThread(JobActivity.this::showCompleteRaw);
        }

        /**
         * A positive count picks the plural form and fills in both the count and the query; zero
         * gives the no-results text.
         */
        @JavascriptInterface
        public void searched(int results, String query) {
            runOnUiThread(() -> Toast.makeText(JobActivity.this,
                    results > 0
                            ? getResources().getQuantityString(R.plurals.job_log_results,
                                    results, results, query)
                            : getString(R.string.job_log_no_results),
                    Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    protected void onInitExtras(Bundle extras) {
        super.onInitExtras(extras);
        mPath = extras.getString("path");
        mId = extras.getLong("id");
        // mLine is only used for the trimmed log; the complete view always starts at the top.
        mLine = extras.getInt("line");
    }

    @Override
    protected String getActionBarTitle() {
        // The title shows the job id, which is known before any load finishes.
        return getString(R.string.job_title, mId);
    }

    @Override
    protected String getActionBarSubtitle() {
        return ProjectTitles.project(this, mPath);
    }

    @Override
    public void onRefresh() {
        // Refresh keeps the current mode because mComplete is untouched, so refreshing the
        // complete view fetches the complete log again.
        setContentShown(false);
        loadJob(true);
        super.onRefresh();
    }

    @Override
    protected boolean canSwipeToRefresh() {
        return true;
    }

    @Override
    protected Intent navigateUp() {
        // Without a loaded job or a positive pipeline id, no up target is built.
        if (mJob == null || mJob.pipelineId <= 0) {
            return null;
        }
        // prefer the project taken from the pipeline's own path
        String projectPath = Pipelines.projectOf(mJob.pipelinePath);
        // Falls back to this activity's project path when the pipeline path gives no project.
        return PipelineActivity.makeIntent(this,
                projectPath != null ? projectPath : mPath, mJob.pipelineId, CiLinks.TAB_PIPELINE);
    }

    private void loadJob(boolean force) {
        // captured now, the callable runs later on the loader thread
        boolean complete = mComplete;
        // The log fetch runs inside the same Single after the job details arrive, because its
        // project id and erasure state decide whether to fetch at all.
        Single<Data> source = Pipelines.loadJob(mPath, mId)
                .flatMap(job -> Single.fromCallable(() -> {
                    // a job without a project or with an erased log has no log to fetch
                    if (job.projectId <= 0 || job.erasedAt != null) {
                        return new Data(job, null, false);
                    }
                    try {
                        // The complete view asks for the larger of the two limits. force is passed
                        // through so a refresh is not served from a cached log.
                        return new Data(job, Pipelines.loadLog(job.projectId, job.id,
                                complete ? Pipelines.LOG_COMPLETE_MAX_BYTES : Pipelines.LOG_TAIL_BYTES,
                                force), false);
                    } catch (Exception e) {
                        DebugLogger.get().error("Gl4a", "Job log failed", e);
                        return new Data(job, null, true);
                    }
                }));
        // All four fields are replaced together from one result before the header and page are
        // rebuilt, which keeps them consistent. mTailLog is not touched here.
        source.compose(makeLoaderSingle(ID_LOADER_JOB, force)).subscribe(data -> {
            mJob = data.job;
            mLog = data.log;
            mLogFailed = data.logFailed;
            mLogHasTimestamps = data.log != null && JobLog.hasTimestamps(data.log.text);
            bindHeader();
            onDataReady();
        }, this::handleLoadFailure);
    }

    /**
     * Requires a non-null mJob, so it is only called from the load callback.
     */
    private void bindHeader() {
        TextView stateView = mHeader.findViewById(R.id.tv_state);
        CiStatus.bindPill(stateView, mJob.detailedStatus);
        TextView titleView = mHeader.findViewById(R.id.tv_title);
        titleView.setText(mJob.name);
        // hidden while in full screen
        mHeader.setVisibility(mFullScreen ? View.GONE : View.VISIBLE);
    }

    @Override
    protected String getDocumentTitle() {
        return mJob != null ? mJob.name : getString(R.string.job_title, mId);
    }

    @Override
    protected void handleUrlLoad(Uri uri) {
        // Compares the whole URI string, so only the exact pseudo URL is intercepted.
        if (COMPLETE_RAW_URL.equals(uri.toString())) {
            showCompleteRaw();
        } else {
            super.handleUrlLoad(uri);
        }
    }

    /**
     * param selects the variant: "dark", "print", or any other value for light. Theme colours are
     * resolved from attributes, except that print uses fixed ones. toolbar adds an h2 with the
     * document title.
     */
    @Override
    protected String generateHtml(String param, boolean toolbar) {
        boolean dark = "dark".equals(param);
        boolean print = "print".equals(param);
        // Read once into a local so the whole page is built from one job object.
        Pipelines.JobDetails job = mJob;

        StringBuilder result = new StringBuilder();
        result.append("<html><head><style>")
                .append("body{font-family:sans-serif;font-size:14px;margin:12px 16px;color:")
                .append(print ? "#000" : hex(UiUtils.resolveColor(this, android.R.attr.textColorPrimary)))
                .append('}')
                .append("a{color:").append(print ? "#1068bf" :
                        hex(UiUtils.resolveColor(this, android.R.attr.textColorLink))).append(";text-decoration:none}")
                .append(".details{border-collapse:collapse;margin-bottom:12px}")
                .append(".details td{padding:2px 12px 2px 0;vertical-align:top}")
                .append(".details td:first-child{font-weight:bold;white-space:nowrap}")
                .append(".mono{font-family:monospace}")
                .append(".tag{display:inline-block;padding:0 8px;margin:0 4px 2px 0;")
                .append("border-radius:10px;font-size:12px;background:")
                .append(dark ? "#4c4b51" : "#ececef").append('}')
                .append(".note{margin:8px 0;color:")
                .append(print ? "#535158" : hex(UiUtils.resolveColor(this, android.R.attr.textColorSecondary))).append('}')
                .append(".failure{margin:8px 0;color:")
                .append(dark ? "#fc7988" : "#ac203a").append('}')
                .append(".utc{display:none}.ts .utc{display:block}")
                // full screen layout
                .append(".full{margin:0;background:").append(JobLog.LOG_BACKGROUND).append('}')
                .append(".full .details,.full .started,.full .failure,.full h2{display:none}")
                .append(".full .note{margin:0;padding:8px 16px;color:#a4a3a8}")
                .append(".full .logbox{margin:0;border:0;border-radius:0}")
                .append(".full .logbar,.full .logscroll{border-radius:0}")
                .append(".full .log{min-height:100vh}")
                .append(JobLog.css())
                .append(print ? JobLog.printCss() : "")
                // page helpers for toggling body classes, kept by jobLog once it is loaded
                .append("</style><script>")
                .append("window.logClass=function(n,o){var f=function(){document.body.classList.toggle(n,!!o);};")
                .append("if(window.jobLog)jobLog.keep(f);else f();};")
                .append("window.applyLineWrapping=function(e){logClass('wrap',e);};")
                .append("</script></head><body class='");
        // Body classes set the starting state that logClass later toggles. For example, with
        // wrapping and timestamps on outside full screen, "wrap ts " is trimmed to "wrap ts".
        StringBuilder classes = new StringBuilder();
        // print always wraps
        if (print || shouldWrapLines()) classes.append("wrap ");
        if (showTimestamps()) classes.append("ts ");
        // Print never gets the full screen layout, even when the activity is in full screen.
        if (!print && mFullScreen) classes.append("full");
        result.append(classes.toString().trim()).append("'>");
        if (toolbar) result.append("<h2>").append(TextUtils.htmlEncode(getDocumentTitle())).append("</h2>");

        // Before the first load the page has only its styles and the optional title.
        if (job == null) {
            return result.append("</body></html>").toString();
        }
        appendDetails(result, job);
        if (!TextUtils.isEmpty(job.failureMessage)) {
            result.append("<div class='failure'>")
                    .append(TextUtils.htmlEncode(job.failureMessage)).append("</div>");
        }
        appendLog(result, job, print);
        // the page script scrolls to the requested line, or to the top of the complete log
        if (!print) {
            result.append("<script>window.jobLogCfg={line:").append(mComplete ? 0 : mLine)
                    .append(",top:").append(mComplete).append("};")
                    .append(JobLog.script()).append("</script>");
        }
        return result.append("</body></html>").toString();
    }

    /**
     * row skips null values and escape passes null through, so an absent stage or time simply
     * drops its row.
     */
    private void appendDetails(StringBuilder result, Pipelines.JobDetails job) {
        result.append("<table class='details'>");
        row(result, R.string.job_stage, escape(job.stage));
        // A negative duration means none is shown. Finished jobs label it as duration, and running
        // ones as elapsed time.
        if (job.duration >= 0) {
            row(result, job.isFinished() ? R.string.job_duration : R.string.job_elapsed_time,
                    escape(CiStatus.inWords(this, job.duration)));
        }
        if (job.finishedAt != null) row(result, R.string.job_finished, escape(relative(job.finishedAt)));
        if (job.erasedAt != null) row(result, R.string.job_erased, escape(relative(job.erasedAt)));
        if (job.queuedDuration >= 0) {
            row(result, R.string.job_queued, escape(CiStatus.inWords(this, job.queuedDuration)));
        }
        if (job.runnerId > 0) {
            // For example, runner id 5 with short sha "abc" and description "x" gives "#5 (abc)
            // x".
            StringBuilder runner = new StringBuilder().append('#').append(job.runnerId);
            if (job.runnerShortSha != null) runner.append(" (").append(job.runnerShortSha).append(')');
            if (!TextUtils.isEmpty(job.runnerDescription)) {
                runner.append(' ').append(job.runnerDescription);
            }
            row(result, R.string.job_runner, escape(runner.toString()));
        }
        if (job.source != null) row(result, R.string.job_source, escape(sourceName(job.source)));
        if (job.coverage != null) row(result, R.string.job_coverage, escape(job.coverage + "%"));
        // Tags are encoded one by one and wrapped in spans. The result is passed to row as ready
        // HTML, because row does not encode values.
        if (!job.tags.isEmpty()) {
            StringBuilder tags = new StringBuilder();
            for (String tag : job.tags) {
                tags.append("<span class='tag'>").append(TextUtils.htmlEncode(tag)).append("</span>");
            }
            row(result, R.string.job_tags, tags.toString());
        }
        if (job.pipelineId > 0) {
            // Without a ref name the link text is just "#" followed by the pipeline id.
            String pipeline = job.refName != null
                    ? getString(R.string.job_pipeline_for, job.pipelineId, job.refName)
                    : "#" + job.pipelineId;
            row(result, R.string.job_pipeline, link(job.pipelinePath, pipeline));
        }
        if (job.shortSha != null) {
            // Both the sha and the commit title are encoded, because the string is inserted as raw
            // HTML. It only becomes a link when webUrl returns a URL.
            String commit = "<span class='mono'>" + TextUtils.htmlEncode(job.shortSha) + "</span>"
                    + (job.commitTitle != null ? ' ' + TextUtils.htmlEncode(job.commitTitle) : "");
            String url = Pipelines.webUrl(job.commitPath);
            row(result, R.string.job_commit, url != null ? "<a href='" + TextUtils.htmlEncode(url)
                    + "'>" + commit + "</a>" : commit);
        }
        result.append("</table>");
        // the start time, else the creation time
        String timing = job.startedAt != null ? getString(R.string.job_started, relative(job.startedAt))
                : job.createdAt != null ? getString(R.string.job_created, relative(job.createdAt))
                : null;
        if (timing != null) {
            result.append("<div class='note started'>").append(TextUtils.htmlEncode(timing)).append("</div>");
        }
    }

    /**
     * Checks run in a fixed order: erased log, failed fetch, empty log, then the log itself. Only
     * the last case builds the log box.
     */
    private void appendLog(StringBuilder result, Pipelines.JobDetails job, boolean print) {
        if (job.erasedAt != null) {
            note(result, getString(R.string.job_log_erased));
            return;
        }
        if (mLogFailed) {
            note(result, getString(R.string.job_log_failed));
            return;
        }
        if (mLog == null || mLog.text.isEmpty()) {
            // a manual job that hasn't started is waiting to be played
            int empty = job.manualJob && job.startedAt == null
                    ? R.string.job_manual : R.string.job_log_empty;
            note(result, getString(empty));
            return;
        }
        StringBuilder truncated = new StringBuilder();
        // The truncated note reports the shown size. It links to the complete view only while the
        // trimmed log is shown.
        if (mLog.truncated) {
            truncated.append("<span class='truncated'>")
                    .append(TextUtils.htmlEncode(getString(R.string.job_log_truncated, size(mLog.shownBytes))));
            if (!mComplete) {
                truncated.append(" <a href='").append(COMPLETE_RAW_URL).append("'>")
                        .append(TextUtils.htmlEncode(getString(R.string.job_log_show_complete)))
                        .append("</a>");
            }
            truncated.append("</span> ");
        }
        // Checked on the text actually shown, so the UTC note appears only for logs that carry
        // timestamps.
        boolean stamps = JobLog.hasTimestamps(mLog.text);
        if (print) {
            // print has no bar, so its notes go above the log
            if (mLog.truncated) result.append("<div class='note'>").append(truncated).append("</div>");
            if (stamps) {
                result.append("<div class='note utc'>")
                        .append(TextUtils.htmlEncode(getString(R.string.job_log_timestamps_utc)))
                        .append("</div>");
            }
        }

        result.append("<div class='logbox'>");
        // Outside print, the truncated note and the UTC hint go into the bar's note area, and the
        // bar holds the search box and buttons.
        if (!print) {
            if (stamps) {
                truncated.append("<span class='utc'>")
                        .append(TextUtils.htmlEncode(getString(R.string.job_log_timestamps_utc)))
                        .append("</span>");
            }
            String wrap = getString(R.string.wrap_lines);
            // The wrap label is shared by the two wrap buttons below.
            result.append("<div class='logbar'><div class='logbar-note'>").append(truncated)
                    .append("</div><div class='logbar-tools'>");
            // no search in the complete raw log
            if (!mComplete) {
                result.append(JobLog.searchBox(getString(R.string.job_log_search),
                        getString(R.string.search), getString(R.string.job_log_search_clear),
                        getString(R.string.job_scroll_previous_result),
                        getString(R.string.job_scroll_next_result)));
            }
            result.append("<div class='logbar-btns'>");
            if (!mComplete) {
                // The raw button and the truncated link both end in showCompleteRaw, one through
                // LogBar and one through handleUrlLoad. The button's guard makes it do nothing
                // when the interface is absent.
                result.append(JobLog.barButton("js-raw", getString(R.string.job_log_show_complete),
                        JobLog.ICON_DOC_CODE,
                        "window.JobLogBar&&JobLogBar.completeRaw()"));
            }
            // The top and bottom buttons call functions of the page's jobLog object, guarded so
            // they do nothing before JobLog.script has run.
            result.append(JobLog.barButton("js-top", getString(R.string.job_scroll_top),
                            JobLog.ICON_SCROLL_UP,
                            "window.jobLog&&jobLog.top()"))
                    .append(JobLog.barButton("js-bottom", getString(R.string.job_scroll_bottom),
                            JobLog.ICON_SCROLL_DOWN,
                            "window.jobLog&&jobLog.bottom()"))
                    .append(JobLog.barButton("if-wrap", wrap,
                            JobLog.ICON_SOFT_WRAP,
                            "window.JobLogBar&&JobLogBar.wrap()"))
                    .append(JobLog.barButton("if-nowrap", wrap,
                            JobLog.ICON_SOFT_UNWRAP,
                            "window.JobLogBar&&JobLogBar.wrap()"))
                    // one of the two is shown, depending on the full screen class
                    .append(JobLog.barButton("if-notfull", getString(R.string.job_full_screen),
                            JobLog.ICON_MAXIMIZE,
                            "window.JobLogBar&&JobLogBar.fullScreen()"))
                    .append(JobLog.barButton("if-full", getString(R.string.job_exit_full_screen),
                            JobLog.ICON_MINIMIZE,
                            "window.JobLogBar&&JobLogBar.fullScreen()"))
                    .append("</div></div></div>");
        }
        result.append("<div class='logscroll'>");
        // The complete log is rendered raw inside a plain log div, while the trimmed log goes
        // through JobLog.toHtml.
        if (mComplete) {
            result.append("<div class='log'>").append(JobLog.toRawHtml(mLog.text)).append("</div>");
        } else {
            result.append(JobLog.toHtml(mLog.text, 1));
        }
        result.append("</div></div>");
    }

    /**
     * The label is encoded but the value is inserted as is, so callers must pass HTML that is
     * already encoded. A null value skips the row.
     */
    private void row(StringBuilder result, int label, String value) {
        if (value == null) return;
        result.append("<tr><td>").append(TextUtils.htmlEncode(getString(label))).append("</td><td>")
                .append(value).append("</td></tr>");
    }

    /**
     * The text is encoded here, so callers pass plain strings.
     */
    private static void note(StringBuilder result, String text) {
        result.append("<div class='note'>").append(TextUtils.htmlEncode(text)).append("</div>");
    }

    private static String escape(String text) {
        return text != null ? TextUtils.htmlEncode(text) : null;
    }

    /**
     * The label is encoded in both cases. Without a web URL the plain encoded label is returned
     * instead of a link.
     */
    private static String link(String path, String label) {
        String url = Pipelines.webUrl(path);
        String encoded = TextUtils.htmlEncode(label);
        return url != null
                ? "<a href='" + TextUtils.htmlEncode(url) + "'>" + encoded + "</a>" : encoded;
    }

    /**
     * Falls back to the raw time string when it cannot be formatted.
     */
    private String relative(String time) {
        CharSequence result = StringUtils.formatRelativeTime(this, time, true);
        return result != null ? result.toString() : time;
    }

    /**
     * Sizes from 1 MiB upward get one decimal, and smaller ones are rounded to whole KiB. For
     * example, 2621440 gives "2.5 MiB" and 524288 gives "512 KiB".
     */
    private static String size(long bytes) {
        return bytes >= 1024 * 1024
                ? String.format(Locale.getDefault(), "%.1f MiB", bytes / (1024f * 1024f))
                : String.format(Locale.getDefault(), "%d KiB", Math.round(bytes / 1024f));
    }

    /**
     * Known source values map to display names; any other value is returned unchanged. A null
     * source would throw in the switch, so the caller checks for null first.
     */
    private static String sourceName(String source) {
        switch (source) {
            case "push": return "Push";
            case "web": return "Web";
            case "trigger": return "Trigger";
            case "schedule": return "Schedule";
            case "api": return "API";
            case "external": return "External";
            case "pipeline": return "Pipeline";
            case "chat": return "Chat";
            case "webide": return "Web IDE";
            case "merge_request_event": return "Merge Request";
            case "external_pull_request_event": return "External Pull Request";
            case "parent_pipeline": return "Parent Pipeline";
            default: return "unknown".equals(source) ? "Unknown" : source;
        }
    }

    private static String hex(int color) {
        // Masking drops the alpha byte, so 0xFF202124 becomes "#202124".
        return String.format(Locale.US, "#%06x", color & 0xffffff);
    }

    // the web page of the job
    private String webUrl() {
        if (mJob == null) {
            return null;
        }
        // The fallback path is built from the project path and id, so path "group/app" with id 42
        // gives "/group/app/-/jobs/42".
        String web = Pipelines.webUrl(mJob.webPath);
        // built from the project path and the job id when the job has no web path
        return web != null ? web : Pipelines.webUrl("/" + mPath + "/-/jobs/" + mId);
    }

    /**
     * Null when no job is loaded or no URL can be built; BookmarkActions receives it that way.
     */
    private BookmarkActions.Target bookmarkTarget() {
        String url = webUrl();
        return url != null && mJob != null
                ? BookmarkActions.Target.job(url, mJob.name, mPath, mJob.refName) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Job items are only inflated once the job has loaded, so the menu has none of them before
        // that.
        if (mJob != null) {
            getMenuInflater().inflate(R.menu.job_menu, menu);
            BookmarkActions.prepareMenu(this, menu, bookmarkTarget());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is absent until the job menu is inflated, hence the null check.
        MenuItem timestamps = menu.findItem(R.id.timestamps);
        if (timestamps != null) {
            timestamps.setVisible(mLogHasTimestamps);
            timestamps.setChecked(showTimestamps());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the job loads, every item goes straight to the base class.
        if (mJob == null) {
            return super.onOptionsItemSelected(item);
        }
        // Bookmark items are handled first, and the rest fall through to the job's own items.
        if (BookmarkActions.onMenuItemSelected(this, item, bookmarkTarget())) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.timestamps) {
            // Flips and saves the preference, then toggles the page's 'ts' class. That shows the
            // UTC notes through the .ts .utc rule without rebuilding the page.
            boolean shown = !showTimestamps();
            getPrefs().edit().putBoolean(PREF_TIMESTAMPS, shown).apply();
            item.setChecked(shown);
            runPageScript("logClass('ts'," + shown + ")");
            return true;
        }
        String web = webUrl();
        // Share and browser are only handled when a web URL exists; otherwise they fall through to
        // the base class.
        if (id == R.id.share && web != null) {
            IntentUtils.share(this, getString(R.string.share_job_subject, mJob.name, mPath), Uri.parse(web));
            return true;
        }
        if (id == R.id.browser && web != null) {
            IntentUtils.launchBrowser(this, Uri.parse(web));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Carries one load result from the loader thread to the UI callback. log is null when the job
     * has no project, its log was erased or the fetch failed, and logFailed tells the last case
     * apart.
     */
    private static final class Data {
        final Pipelines.JobDetails job;
        final Pipelines.Log log;
        final boolean logFailed;

        Data(Pipelines.JobDetails job, Pipelines.Log log, boolean logFailed) {
            this.job = job;
            this.log = log;
            this.logFailed = logFailed;
        }
    }
}
