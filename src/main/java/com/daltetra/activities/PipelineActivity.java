/*
 * Displays one CI pipeline, identified by a project path and numeric id passed as intent extras.
 * onInitExtras must have set mPath, mId and mInitialTab by the time onCreate's body runs, because
 * onCreate builds a hidden header and then calls loadPipeline with them. Each successful load
 * stores the result in mPipeline, binds the header, builds the tabs or refreshes their fragments,
 * rebuilds the options menu and pushes the value to mPageData. Tab titles, menu items and the
 * share, browser, copy and bookmark actions all read mPipeline. While it is null, they fall back
 * to bare titles, no tabs, no pipeline menu and the base class behaviour.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.daltetra.BaseFragmentPagerActivity;
import com.daltetra.R;
import com.daltetra.fragment.PipelineTabFragment;
import com.daltetra.resolver.CiLinks;
import com.daltetra.utils.BookmarkActions;
import com.daltetra.utils.CiStatus;
import com.daltetra.utils.IntentUtils;
import com.daltetra.utils.Pipelines;
import com.daltetra.utils.ProjectTitles;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * One pipeline. Shows a status header and four tabs
 * (pipeline / jobs / failed jobs / tests).
 * Pull-to-refresh re-fetches the pipeline and invalidates the tab fragments so they reload too.
 */
public class PipelineActivity extends BaseFragmentPagerActivity {

    /**
     * Loader slot handed to makeLoaderSingle for the pipeline request; the first load and every
     * refresh use the same id.
     */
    private static final int ID_LOADER_PIPELINE = 0;

    /**
     * Order matters: getTabTitle switches on the index (1 jobs, 2 failed jobs, 3 tests), and
     * makeFragment passes the same index to PipelineTabFragment.
     */
    private static final int[] TITLES = {
            R.string.pipeline_tab_pipeline,
            R.string.pipeline_tab_jobs,
            R.string.pipeline_tab_failed_jobs,
            R.string.pipeline_tab_tests,
    };

    /**
     * A BehaviorSubject replays the latest pipeline to each new subscriber, so a tab fragment that
     * subscribes after a load still gets it; nothing is emitted before the first success.
     */
    private final BehaviorSubject<Pipelines.Pipeline> mPageData = BehaviorSubject.create();

    private String mPath;
    private long mId;
    private int mInitialTab;

    private View mHeader;
    private Pipelines.Pipeline mPipeline;

    /**
     * These extra keys must match the ones read back in onInitExtras.
     */
    public static Intent makeIntent(Context context, @NonNull String path, long id, int tab) {
        return new Intent(context, PipelineActivity.class)
                .putExtra("path", path)
                .putExtra("id", id)
                .putExtra("tab", tab);
    }

    /** The loaded pipeline, emitted after each load; tab fragments subscribe. */
    public Observable<Pipelines.Pipeline> pageData() { return mPageData; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context themedContext = new ContextThemeWrapper(this, R.style.HeaderTheme);
        // Inflated through a HeaderTheme-wrapped context, so the header takes that style instead
        // of the activity theme.
        mHeader = LayoutInflater.from(themedContext).inflate(R.layout.ci_header, null);
        // Stays GONE until bindHeader has pipeline data to show.
        mHeader.setVisibility(View.GONE);
        addHeaderView(mHeader, false);
        setToolbarScrollable(true);
        setContentShown(false);

        // The first load does not force the network; only onRefresh passes true.
        loadPipeline(/* forceNetwork */ false);
    }

    @Override protected void onInitExtras(@NonNull Bundle extras) {
        super.onInitExtras(extras);
        mPath = extras.getString("path");
        mId = extras.getLong("id");
        // Falls back to the first tab when the intent carries no tab extra.
        mInitialTab = extras.getInt("tab", CiLinks.TAB_PIPELINE);
    }

    @Nullable @Override protected String getActionBarTitle() {
        // Uses only the id, so the title is ready before the pipeline loads.
        return getString(R.string.pipeline_title, mId);
    }

    @Nullable @Override protected String getActionBarSubtitle() {
        return ProjectTitles.project(this, mPath);
    }

    @Nullable @Override protected int[] getTabTitleResIds() {
        // Hidden until the pipeline loads.
        return mPipeline != null ? TITLES : null;
    }

    /**
     * Appends a count for the jobs, failed jobs and tests tabs. For example, with jobCount 12,
     * position 1 becomes pipeline_tab_count formatted with the jobs title and 12. Position 0, a
     * null pipeline or a missing testSummary gives the bare title.
     */
    @NonNull @Override protected CharSequence getTabTitle(int position) {
        String base = getString(TITLES[position]);
        if (mPipeline == null) return base;
        int count;
        switch (position) {
            case CiLinks.TAB_JOBS: count = mPipeline.jobCount; break;
            case CiLinks.TAB_FAILED: count = mPipeline.failedJobs().size(); break;
            case CiLinks.TAB_TESTS:
                if (mPipeline.testSummary == null) return base;
                count = mPipeline.testSummary.count;
                break;
            default: return base;
        }
        return getString(R.string.pipeline_tab_count, base, count);
    }

    @NonNull @Override protected Fragment makeFragment(int position) {
        return PipelineTabFragment.newInstance(position);
    }

    /** Up goes to the project this pipeline belongs to. */
    @Nullable @Override protected Intent navigateUp() {
        // Splits at the last slash: for group/sub/app, the project path is group/sub and the
        // second argument is app. A path with no slash, or one whose only slash is at index 0,
        // yields null.
        int slash = mPath != null ? mPath.lastIndexOf('/') : -1;
        if (slash > 0) {
            String projectPath = mPath.substring(0, slash);
            return RepositoryActivity.makeIntent(this, projectPath, mPath.substring(slash + 1));
        }
        return null;
    }

    @Override public void onRefresh() {
        // Passes forceNetwork true, unlike the initial load in onCreate.
        loadPipeline(/* forceNetwork */ true);
        super.onRefresh();
    }

    private void loadPipeline(boolean forceNetwork) {
        Pipelines.loadPipeline(mPath, mId)
                .compose(makeLoaderSingle(ID_LOADER_PIPELINE, forceNetwork))
                .subscribe(pipeline -> {
                    // Read before mPipeline is overwritten; after that assignment, the first load
                    // could no longer be told apart from a refresh.
                    boolean firstLoad = mPipeline == null;
                    mPipeline = pipeline;
                    bindHeader();
                    if (firstLoad) {
                        invalidateTabs();                   // tab titles need the counts above
                        // Only the first load jumps to mInitialTab, so a refresh leaves the
                        // selected page alone.
                        selectInitialPage(mInitialTab);
                    } else {
                        invalidateFragments();              // refresh the tab pages already built
                    }
                    // Menu contents depend on mPipeline, so the menu is rebuilt after every load.
                    supportInvalidateOptionsMenu();
                    setContentShown(true);
                    // Emitted last, after the activity state is updated, so subscribers get the
                    // same pipeline the header shows.
                    mPageData.onNext(pipeline);
                }, this::handleLoadFailure);
    }

    private void bindHeader() {
        CiStatus.bindPill(mHeader.findViewById(R.id.tv_state), mPipeline.detailedStatus);
        // Falls back from the commit title to the pipeline name to the numbered pipeline title,
        // skipping null or empty values.
        String title = !TextUtils.isEmpty(mPipeline.commitTitle) ? mPipeline.commitTitle
                : !TextUtils.isEmpty(mPipeline.name) ? mPipeline.name
                : getString(R.string.pipeline_title, mId);
        ((TextView) mHeader.findViewById(R.id.tv_title)).setText(title);
        mHeader.setVisibility(View.VISIBLE);
    }

    /** Web URL of the pipeline, falling back to one built from the project path and id. */
    @Nullable private String webUrl() {
        // Tries the pipeline's own path first. If that gives null, it builds
        // /<project>/-/pipelines/<id> from the extras, e.g. path group/app and id 42 give
        // /group/app/-/pipelines/42.
        if (mPipeline == null) return null;
        String url = Pipelines.webUrl(mPipeline.path);
        return url != null ? url
                : Pipelines.webUrl("/" + mPath + "/-/pipelines/" + mId);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (mPipeline != null) {
            getMenuInflater().inflate(R.menu.pipeline_menu, menu);
            // Copy SHA stays only when at least one SHA field is non-empty; onOptionsItemSelected
            // then prefers commitSha over sha.
            if (TextUtils.isEmpty(mPipeline.commitSha) && TextUtils.isEmpty(mPipeline.sha)) {
                menu.removeItem(R.id.copy_sha);
            }
            // bookmarkTarget can be null when no web URL is available; it is passed on as is.
            BookmarkActions.prepareMenu(this, menu, bookmarkTarget());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (mPipeline == null) return super.onOptionsItemSelected(item);
        // Bookmark items are checked first. Share and browser also need a URL, while copy SHA does
        // not.
        if (BookmarkActions.onMenuItemSelected(this, item, bookmarkTarget())) return true;
        int id = item.getItemId();
        String url = webUrl();
        if (id == R.id.share && url != null) {
            IntentUtils.share(this, getString(R.string.share_pipeline_subject, mId, mPath), Uri.parse(url));
            return true;
        }
        if (id == R.id.browser && url != null) {
            IntentUtils.launchBrowser(this, Uri.parse(url));
            return true;
        }
        if (id == R.id.copy_sha) {
            String sha = !TextUtils.isEmpty(mPipeline.commitSha) ? mPipeline.commitSha : mPipeline.sha;
            IntentUtils.copyToClipboard(this, getString(R.string.pipeline_copy_sha), sha);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable private BookmarkActions.Target bookmarkTarget() {
        String url = webUrl();
        if (url == null) return null;
        // Dereferences mPipeline for the ref; the null check inside webUrl is what guards it.
        return BookmarkActions.Target.pipeline(url,
                getString(R.string.pipeline_title, mId), mPath, mPipeline.ref);
    }
}
