/*
 * Shows a group's epics in three tabs (open, closed, all), each built as a fragment from the group
 * path, the current search text and the sort settings. The sort helper and search fields are held
 * here and shared by every tab. A change to either calls invalidateFragments so the tabs are
 * rebuilt with the new values. On a fresh start, a list link query in the intent can preset the
 * sort, the search and the starting tab. After recreation, the saved bundle supplies those values
 * instead.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.daltetra.BaseFragmentPagerActivity;
import com.daltetra.R;
import com.daltetra.fragment.EpicListFragment;
import com.daltetra.fragment.IssueListFragment;
import com.daltetra.resolver.ListLinkParams;
import com.daltetra.utils.ProjectTitles;
import com.daltetra.utils.UiUtils;

public class EpicListActivity extends BaseFragmentPagerActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{
	/**
	 * Each row holds a light and a dark color attribute for the tab at the same index in TITLES.
	 */
	private static final int[][] HEADER_COLOR_ATTRS = { {
			R.attr.colorIssueOpen,
			R.attr.colorIssueOpenDark,
	}, {
			R.attr.colorIssueClosed,
			R.attr.colorIssueClosedDark,
	}, {
			R.attr.colorPrimary,
			R.attr.colorPrimaryDark,
	} };

	private static final int[] TITLES = { R.string.open, R.string.closed, R.string.all };

	private static final String STATE_KEY_SEARCH_QUERY = "search_query";
	private static final String STATE_KEY_SEARCH_IS_EXPANDED = "search_is_expanded";

	private final IssueListFragment.SortDrawerHelper mSortHelper = new IssueListFragment.SortDrawerHelper();

	private com.daltetra.widget.SearchView mSearch;
	private String mSearchQuery;
	private String mShownQuery;
	private boolean mSearchIsExpanded;

	private String mGroupPath;

	public static Intent makeIntent(Context context, String groupPath)
	{
		return new Intent(context, EpicListActivity.class)
			.putExtra("group", groupPath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mSortHelper.restoreState(savedInstanceState);
			// Only the trimmed, shown query is saved, so both fields restart from it.
			mShownQuery = mSearchQuery = savedInstanceState.getString(STATE_KEY_SEARCH_QUERY);
			mSearchIsExpanded = savedInstanceState.getBoolean(STATE_KEY_SEARCH_IS_EXPANDED);
		}

		// The link query is read only when there is no saved state, so a recreated screen keeps
		// what the user last had.
		final String linkQuery = savedInstanceState == null ? getIntent().getStringExtra(ListLinkParams.EXTRA_QUERY) : null;
		final ListLinkParams listLinkParams = linkQuery == null ? null : ListLinkParams.parse(linkQuery);
		if (listLinkParams != null)
		{
			// A "popularity" sort from the link is ignored, and the helper keeps its current mode.
			if (listLinkParams.sortMode != null && !ListLinkParams.SORT_POPULARITY.equals(listLinkParams.sortMode))
				mSortHelper.setSortMode(listLinkParams.sortMode, listLinkParams.sortOrder);

			if (listLinkParams.search != null)
			{
				mSearchQuery = listLinkParams.search;
				// The search box keeps the raw text while the tabs filter on the trimmed form, so
				// " bug " shows as " bug " but filters on "bug".
				mShownQuery = listLinkParams.search.trim();
				mSearchIsExpanded = true;
			}
		}

		super.onCreate(savedInstanceState);

		// tabIndex maps "opened", "closed" and "all" to tab positions, and -1 means there is no
		// link. Only a positive index calls selectInitialPage.
		int initialPage = listLinkParams == null ? -1 : listLinkParams.tabIndex(ListLinkParams.STATE_OPENED, ListLinkParams.STATE_CLOSED, ListLinkParams.STATE_ALL);
		if (initialPage > 0) selectInitialPage(initialPage);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mSortHelper.saveState(outState);
		// Text that was typed but never submitted is not saved; the last shown query is saved
		// instead.
		outState.putString(STATE_KEY_SEARCH_QUERY, mShownQuery);
		outState.putBoolean(STATE_KEY_SEARCH_IS_EXPANDED, mSearchIsExpanded);
	}

	@Override
	protected void onInitExtras(Bundle extras)
	{
		super.onInitExtras(extras);
		mGroupPath = extras.getString("group");
	}

	@Override
	protected String getActionBarTitle()
	{
		return getString(R.string.epics);
	}

	@Override
	protected String getActionBarSubtitle()
	{
		return ProjectTitles.group(this, mGroupPath);
	}

	@Override
	protected int[] getTabTitleResIds()
	{
		return TITLES;
	}

	@Override
	protected int[][] getTabHeaderColorAttrs()
	{
		return HEADER_COLOR_ATTRS;
	}

	@Override
	protected Fragment makeFragment(int tab)
	{
		// Tab 1 gives "closed", tab 2 gives "all", and any other index gives "opened", which
		// matches the order of TITLES.
		String query = tab == 1 ? "closed" : (tab == 2 ? "all" : "opened");
		return EpicListFragment.newInstance(mGroupPath, query, mShownQuery, mSortHelper.getSortMode(), mSortHelper.getSortOrder());
	}

	@Override
	protected int[] getRightNavigationDrawerMenuResources()
	{
		return new int[] { IssueListFragment.SortDrawerHelper.getMenuResId() };
	}

	@Override
	protected int getInitialRightDrawerSelection()
	{
		return mSortHelper.getMenuItemId();
	}

	@Override
	protected void onPrepareRightNavigationDrawerMenu(Menu menu)
	{
		super.onPrepareRightNavigationDrawerMenu(menu);
		// The sort menu is shared with issue lists, so its comment-count entries are removed here.
		menu.removeItem(R.id.sort_comments_desc);
		menu.removeItem(R.id.sort_comments_asc);
	}

	@Override
	protected boolean fragmentNeedsRefresh(Fragment fragment)
	{
		// Returning true marks every fragment as needing a refresh.
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem selectedItem)
	{
		super.onNavigationItemSelected(selectedItem);

		// Only sort entries are handled here, and they rebuild the tabs with the new order. Any
		// other item returns false.
		if (mSortHelper.handleItemSelection(selectedItem))
		{
			invalidateFragments();
			return true;
		}

		return false;
	}

	@Override
	protected Intent navigateUp()
	{
		return GroupActivity.makeIntent(this, mGroupPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.issue_list_menu, menu);
		// The shared issue list menu has a filter-removal item, which is dropped here.
		menu.removeItem(R.id.remove_filter);

		MenuItem searchItem = menu.findItem(R.id.search);
		searchItem.setOnActionExpandListener(this);
		mSearch = (com.daltetra.widget.SearchView)searchItem.getActionView();
		UiUtils.tintSearchViewIcons(mSearch);

		// The expanded state and raw text are restored without submitting, so the tabs are not
		// refiltered.
		if (mSearchIsExpanded)
		{
			searchItem.expandActionView();
			mSearch.setQuery(mSearchQuery, false);
		}

		mSearch.setOnCloseListener(this);
		mSearch.setOnQueryTextListener(this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.overflow)
		{
			toggleRightSideDrawer();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		mSearchIsExpanded = true;
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// Collapsing the action view clears the search in the same way as the close button.
		return onClose();
	}

	@Override
	public boolean onClose()
	{
		mSearchIsExpanded = false;
		mSearchQuery = null;
		showQuery(null);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		mSearchQuery = query;
		showQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query)
	{
		// Typed text is recorded only while the widget reports that it is expanded. Returning
		// false leaves the default handling to the SearchView.
		if (mSearch.isExpanded())
		{
			mSearchQuery = query;
		}

		return false;
	}

	private void showQuery(String query)
	{
		// A null or blank query becomes null, and any other query is trimmed, so "  a " becomes
		// "a".
		query = (query == null || query.trim().isEmpty()) ? null : query.trim();
		// The reference test covers two nulls and equals covers matching text, so an unchanged
		// query does not rebuild the tabs.
		if (query == mShownQuery || (query != null && query.equals(mShownQuery))) return;
		mShownQuery = query;
		invalidateFragments();
	}
}
