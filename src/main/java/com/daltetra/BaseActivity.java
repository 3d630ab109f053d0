/*
 * Base of the app's screens: a toolbar with title and subtitle, an optional header below it, the
 * content under a pull-to-refresh layout with its loading and empty states, and an optional right
 * navigation drawer. Subclasses read their intent extras in onInitExtras, before the title is set.
 */
package com.daltetra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daltetra.utils.DebugLogger;
import com.daltetra.utils.ProjectAccess;
import com.daltetra.utils.RxUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity
		implements SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {
	private DrawerLayout mDrawerLayout;
	private NavigationView mRightDrawer;
	private SwipeRefreshLayout mSwipeLayout;
	private View mProgress;
	private TextView mEmptyView;
	/** Running loads by loader id; a new load with the same id replaces the running one. */
	private final SparseArray<Disposable> mLoaders = new SparseArray<>();

	/** Keeps each loader's last result across recreation, so an unforced load reuses it. */
	public static class LoaderResults extends ViewModel {
		final SparseArray<Object> results = new SparseArray<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		onInitExtras(extras != null ? extras : new Bundle());

		super.setContentView(R.layout.base_activity);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mRightDrawer = findViewById(R.id.right_drawer);
		mSwipeLayout = findViewById(R.id.swipe_container);
		mProgress = findViewById(R.id.progress);
		mEmptyView = findViewById(R.id.empty);
		mProgress.setVisibility(View.GONE);

		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getActionBarTitle());
		getSupportActionBar().setSubtitle(getActionBarSubtitle());

		mSwipeLayout.setEnabled(canSwipeToRefresh());
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnChildScrollUpCallback((parent, child) -> child != null && canScrollUp(child));

		int[] menus = getRightNavigationDrawerMenuResources();
		if (menus != null) {
			for (int menu : menus) {
				mRightDrawer.inflateMenu(menu);
			}
			mRightDrawer.setCheckedItem(getInitialRightDrawerSelection());
			onPrepareRightNavigationDrawerMenu(mRightDrawer.getMenu());
			mRightDrawer.setNavigationItemSelectedListener(this);
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
		}
	}

	/** Whether a shown part of the content can still scroll up, in which case a pull scrolls it. */
	private static boolean canScrollUp(View view) {
		if (!view.isShown() || !view.getLocalVisibleRect(new Rect())) return false;
		if (view.canScrollVertically(-1)) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (canScrollUp(group.getChildAt(i))) return true;
			}
		}
		return false;
	}

	/** Reads the intent's extras; called before the title is set. */
	protected void onInitExtras(Bundle extras) {
	}

	protected String getActionBarTitle() {
		return null;
	}

	protected String getActionBarSubtitle() {
		return null;
	}

	/** The screen that up leads to, or null to just close this one. */
	protected Intent navigateUp() {
		return null;
	}

	protected boolean canSwipeToRefresh() {
		return true;
	}

	public View getRootLayout() {
		return findViewById(R.id.coordinator);
	}

	public SharedPreferences getPrefs() {
		return Gl4Application.get().getPrefs();
	}

	@Override
	public void setContentView(int layoutResId) {
		setContentView(LayoutInflater.from(this).inflate(layoutResId, mSwipeLayout, false));
	}

	@Override
	public void setContentView(View view) {
		mSwipeLayout.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Adds a view below the toolbar; a scrolling one leaves with the toolbar on scroll. */
	protected void addHeaderView(View view, boolean scrollsAway) {
		LinearLayout header = findViewById(R.id.header);
		header.addView(view);
		setScrollFlags(header, scrollsAway);
	}

	protected void setToolbarScrollable(boolean scrollable) {
		setScrollFlags(findViewById(R.id.toolbar), scrollable);
	}

	private static void setScrollFlags(View view, boolean scrolls) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
		params.setScrollFlags(scrolls ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
				| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
		view.setLayoutParams(params);
	}

	/** Shows the content, or the loading indicator in its place. */
	protected void setContentShown(boolean shown) {
		mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
		mSwipeLayout.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		if (!shown) mEmptyView.setVisibility(View.GONE);
	}

	protected void setContentEmpty(boolean empty) {
		mEmptyView.setText(R.string.nothing_to_show);
		mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/** Shows why a load failed in place of the content. */
	protected void handleLoadFailure(Throwable error) {
		DebugLogger.get().error("Gl4a", "Loading failed", error);
		setContentShown(true);
		mSwipeLayout.setVisibility(View.INVISIBLE);
		mEmptyView.setText(ProjectAccess.isRefused(error)
				? ProjectAccess.refusedMessage(this, error) : getString(R.string.load_failed));
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs a load in the background for loader slot {@code id}, delivering on the main thread
	 * while this screen lives. Unless forced, a result that the slot already has is delivered
	 * again instead of loading.
	 */
	@SuppressWarnings("unchecked")
	protected <T> SingleTransformer<T, T> makeLoaderSingle(int id, boolean force) {
		SparseArray<Object> results = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory())
				.get(LoaderResults.class).results;
		return upstream -> {
			Object cached = force ? null : results.get(id);
			Single<T> source = cached != null ? Single.just((T) cached)
					: RxUtils.doInBackground(upstream).doOnSuccess(result -> results.put(id, result));
			return source
					.doOnSubscribe(disposable -> {
						Disposable running = mLoaders.get(id);
						if (running != null) running.dispose();
						mLoaders.put(id, disposable);
					})
					.doFinally(() -> {
						mLoaders.remove(id);
						mSwipeLayout.setRefreshing(mLoaders.size() > 0);
					});
		};
	}

	@Override
	public void onRefresh() {
		mSwipeLayout.setRefreshing(mLoaders.size() > 0);
	}

	@Override
	protected void onDestroy() {
		for (int i = 0; i < mLoaders.size(); i++) {
			mLoaders.valueAt(i).dispose();
		}
		super.onDestroy();
	}

	protected int[] getRightNavigationDrawerMenuResources() {
		return null;
	}

	protected int getInitialRightDrawerSelection() {
		return 0;
	}

	protected void onPrepareRightNavigationDrawerMenu(Menu menu) {
	}

	protected void toggleRightSideDrawer() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			mDrawerLayout.closeDrawer(GravityCompat.END);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.END);
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		mRightDrawer.setCheckedItem(item);
		mDrawerLayout.closeDrawer(GravityCompat.END);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent up = navigateUp();
			if (up != null) {
				startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
