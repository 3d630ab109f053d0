/*
 * Small helpers around API answers and the users they name.
 */
package com.daltetra.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.daltetra.ApiRequestException;
import com.daltetra.gitlab.model.GitLabUser;

import retrofit2.Response;

public final class ApiHelpers {
	private ApiHelpers() {
	}

	/** @return the body of a successful answer; an unsuccessful one throws ApiRequestException. */
	public static <T> T throwOnFailure(Response<T> response) {
		if (!response.isSuccessful()) throw new ApiRequestException(response);
		return response.body();
	}

	/** Whether two logins name the same user; GitLab usernames ignore case. Null matches nothing. */
	public static boolean loginEquals(String login, String other) {
		return login != null && other != null && login.equalsIgnoreCase(other);
	}

	/** The user's name in bold, followed by the login, as "Name @login". */
	public static SpannableStringBuilder getUserNameWithLogin(Context context, GitLabUser user) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(user.name)) {
			text.append(user.name);
			text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.append(' ');
		}
		return text.append('@').append(user.login());
	}
}
