/*
 * A group's screen, as the epic list's up leads to it: the group's path.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.daltetra.BaseActivity;
import com.daltetra.R;
import com.daltetra.utils.ProjectTitles;

/**
 * Has no load, so it gives no refresh and shows only its path as plain text under the base layout.
 */
public class GroupActivity extends BaseActivity {
	/**
	 * Set in onInitExtras, which BaseActivity.onCreate runs before it sets the subtitle, so the
	 * subtitle already sees it; null when the intent has no "group" extra.
	 */
	private String mGroupPath;

	public static Intent makeIntent(Context context, String groupPath) {
		return new Intent(context, GroupActivity.class).putExtra("group", groupPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// super.onCreate has already called onInitExtras, so the path is read by this point.
		text.setText(mGroupPath);
		setContentView(text);
	}

	@Override
	protected void onInitExtras(Bundle extras) {
		super.onInitExtras(extras);
		mGroupPath = extras.getString("group");
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.group);
	}

	@Override
	protected String getActionBarSubtitle() {
		return ProjectTitles.group(this, mGroupPath);
	}

	@Override
	protected boolean canSwipeToRefresh() {
		// Nothing here loads, so pull-to-refresh stays off.
		return false;
	}
}
