/*
 * A project's screen, as the pipeline's up and project links lead to it: the project's path.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.daltetra.BaseActivity;
import com.daltetra.R;
import com.daltetra.utils.ProjectTitles;

public class RepositoryActivity extends BaseActivity {
	private String mPath;

	/** @param namespace the project's group path, such as group/sub for group/sub/app */
	public static Intent makeIntent(Context context, String namespace, String name) {
		return new Intent(context, RepositoryActivity.class).putExtra("path", namespace + "/" + name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(mPath);
		setContentView(text);
	}

	@Override
	protected void onInitExtras(Bundle extras) {
		super.onInitExtras(extras);
		mPath = extras.getString("path");
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.repository);
	}

	@Override
	protected String getActionBarSubtitle() {
		return ProjectTitles.project(this, mPath);
	}

	@Override
	protected boolean canSwipeToRefresh() {
		return false;
	}
}
