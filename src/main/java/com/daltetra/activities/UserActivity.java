/*
 * A user's screen, as the pipeline screen opens it: the user's login and name.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.daltetra.BaseActivity;
import com.daltetra.gitlab.model.GitLabUser;

public class UserActivity extends BaseActivity {
	private String mLogin;
	private String mName;

	/** Null for a user without a login, who has no screen. */
	public static Intent makeIntent(Context context, GitLabUser user) {
		if (user == null || user.login() == null) {
			return null;
		}
		return new Intent(context, UserActivity.class)
				.putExtra("login", user.login())
				.putExtra("name", user.name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(mName);
		setContentView(text);
	}

	@Override
	protected void onInitExtras(Bundle extras) {
		super.onInitExtras(extras);
		mLogin = extras.getString("login");
		mName = extras.getString("name");
	}

	@Override
	protected String getActionBarTitle() {
		return mLogin;
	}

	@Override
	protected boolean canSwipeToRefresh() {
		return false;
	}
}
