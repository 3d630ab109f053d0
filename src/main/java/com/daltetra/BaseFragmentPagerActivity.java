/*
 * A screen of tabs over a ViewPager. Subclasses give the tab titles and make each tab's fragment;
 * invalidateFragments rebuilds the fragments that fragmentNeedsRefresh picks, and a pull to
 * refresh is passed on to every tab. Optional header colours follow the selected tab.
 */
package com.daltetra;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.utils.UiUtils;
import com.google.android.material.tabs.TabLayout;

public abstract class BaseFragmentPagerActivity extends BaseActivity {
	private ViewPager mPager;
	private TabLayout mTabs;
	private PagerAdapter mAdapter;
	private boolean mInvalidating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPager = new ViewPager(this);
		mPager.setId(R.id.pager);
		setContentView(mPager);
		mAdapter = new PagerAdapter();
		mPager.setAdapter(mAdapter);
		mTabs = findViewById(R.id.tabs);
		mTabs.setupWithViewPager(mPager);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateHeaderColor(position);
			}
		});
		invalidateTabs();
	}

	/** Title resources of the tabs, or null while there are none. */
	protected abstract int[] getTabTitleResIds();

	protected abstract Fragment makeFragment(int position);

	protected CharSequence getTabTitle(int position) {
		return getString(getTabTitleResIds()[position]);
	}

	/** Per tab, the colour attributes of the header and of the status bar; null keeps the theme's. */
	protected int[][] getTabHeaderColorAttrs() {
		return null;
	}

	protected boolean fragmentNeedsRefresh(Fragment fragment) {
		return false;
	}

	/** Rebuilds the tabs, for a change of their number or titles. */
	protected void invalidateTabs() {
		mAdapter.notifyDataSetChanged();
		mTabs.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		updateHeaderColor(mPager.getCurrentItem());
	}

	/** Makes the fragments that need a refresh again, and updates the tab titles. */
	protected void invalidateFragments() {
		mInvalidating = true;
		mAdapter.notifyDataSetChanged();
		mInvalidating = false;
	}

	protected void selectInitialPage(int position) {
		mPager.setCurrentItem(position, false);
	}

	@Override
	public void onRefresh() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SwipeRefreshLayout.OnRefreshListener) {
				((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
			}
		}
		super.onRefresh();
	}

	private void updateHeaderColor(int position) {
		int[][] colors = getTabHeaderColorAttrs();
		if (colors == null || position >= colors.length) return;
		findViewById(R.id.app_bar).setBackgroundColor(UiUtils.resolveColor(this, colors[position][0]));
		getWindow().setStatusBarColor(UiUtils.resolveColor(this, colors[position][1]));
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		PagerAdapter() {
			super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			int[] titles = getTabTitleResIds();
			return titles != null ? titles.length : 0;
		}

		@Override
		public Fragment getItem(int position) {
			return makeFragment(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTabTitle(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return mInvalidating && fragmentNeedsRefresh((Fragment) object) ? POSITION_NONE : POSITION_UNCHANGED;
		}
	}
}
