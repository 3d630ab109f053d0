/*
 * Holds the issue lists' sort drawer state, which the epic list shares. The issue list screen
 * itself is not part of this project.
 */
package com.daltetra.fragment;

import android.os.Bundle;
import android.view.MenuItem;

import com.daltetra.R;
import com.daltetra.resolver.ListLinkParams;

public final class IssueListFragment {
	private IssueListFragment() {
	}

	/** The sort mode and order picked in the sort drawer, kept across recreation. */
	public static class SortDrawerHelper {
		/** Each sort menu item with the mode and order it stands for. */
		private static final Object[][] ITEMS = {
				{ R.id.sort_created_desc, ListLinkParams.SORT_CREATED, ListLinkParams.ORDER_DESC },
				{ R.id.sort_created_asc, ListLinkParams.SORT_CREATED, ListLinkParams.ORDER_ASC },
				{ R.id.sort_updated_desc, ListLinkParams.SORT_UPDATED, ListLinkParams.ORDER_DESC },
				{ R.id.sort_updated_asc, ListLinkParams.SORT_UPDATED, ListLinkParams.ORDER_ASC },
				{ R.id.sort_comments_desc, ListLinkParams.SORT_POPULARITY, ListLinkParams.ORDER_DESC },
				{ R.id.sort_comments_asc, ListLinkParams.SORT_POPULARITY, ListLinkParams.ORDER_ASC },
		};
		private static final String STATE_SORT_MODE = "sort_mode";
		private static final String STATE_SORT_ORDER = "sort_order";

		private String mSortMode = ListLinkParams.SORT_CREATED;
		private String mSortOrder = ListLinkParams.ORDER_DESC;

		public static int getMenuResId() {
			return R.menu.issue_sort_menu;
		}

		public void restoreState(Bundle state) {
			setSortMode(state.getString(STATE_SORT_MODE, mSortMode), state.getString(STATE_SORT_ORDER, mSortOrder));
		}

		public void saveState(Bundle state) {
			state.putString(STATE_SORT_MODE, mSortMode);
			state.putString(STATE_SORT_ORDER, mSortOrder);
		}

		public void setSortMode(String sortMode, String sortOrder) {
			mSortMode = sortMode;
			mSortOrder = sortOrder;
		}

		public String getSortMode() {
			return mSortMode;
		}

		public String getSortOrder() {
			return mSortOrder;
		}

		/** The menu item of the current sort. */
		public int getMenuItemId() {
			for (Object[] item : ITEMS) {
				if (item[1].equals(mSortMode) && item[2].equals(mSortOrder)) return (int) item[0];
			}
			return R.id.sort_created_desc;
		}

		/** Takes the sort of a selected sort menu item; false for any other item. */
		public boolean handleItemSelection(MenuItem menuItem) {
			for (Object[] item : ITEMS) {
				if ((int) item[0] == menuItem.getItemId()) {
					setSortMode((String) item[1], (String) item[2]);
					return true;
				}
			}
			return false;
		}
	}
}
