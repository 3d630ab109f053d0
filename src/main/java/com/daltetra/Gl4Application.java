/*
 * The application. It keeps the signed-in accounts in the "Gl4a-pref" preferences: the active
 * login key, and per login key its sign-in number (the order of the accounts), username, instance
 * URL and token. Each value is read from the preferences on every call.
 */
package com.daltetra;

import android.app.Application;
import android.content.SharedPreferences;

import com.daltetra.utils.AccountKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gl4Application extends Application {
	public static final String PREFS = "Gl4a-pref";
	/** The login key of the active account. */
	public static final String PREF_AUTH_LOGIN = "auth_login";
	/** Per-login keys, each followed by the login key. */
	public static final String PREF_SIGNED_IN = "signed_in:";
	public static final String PREF_USERNAME = "username:";
	public static final String PREF_INSTANCE_URL = "instance_url:";
	public static final String PREF_TOKEN = "token:";
	/** The instance of a login that stored none. */
	public static final String DEFAULT_INSTANCE_URL = "https://gitlab.com";

	private static Gl4Application sInstance;

	public static Gl4Application get() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	/** @return the active login key, or null when nobody is signed in. */
	public String getAuthLogin() {
		return getPrefs().getString(PREF_AUTH_LOGIN, null);
	}

	/** @return the signed-in login keys in the order they signed in. */
	public List<String> getAllLogins() {
		Map<String, Long> signedIn = new HashMap<>();
		for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
			if (entry.getKey().startsWith(PREF_SIGNED_IN) && entry.getValue() instanceof Long) {
				signedIn.put(entry.getKey().substring(PREF_SIGNED_IN.length()), (Long) entry.getValue());
			}
		}
		return AccountKeys.ordered(signedIn);
	}

	/** @return the login's username, the key itself when none is stored. */
	public String getUsernameForLogin(String login) {
		return getPrefs().getString(PREF_USERNAME + login, login);
	}

	public String getInstanceUrlForLogin(String login) {
		return getPrefs().getString(PREF_INSTANCE_URL + login, DEFAULT_INSTANCE_URL);
	}

	/** @return the active account's instance URL, without a trailing slash. */
	public String getInstanceUrl() {
		String login = getAuthLogin();
		return login != null ? getInstanceUrlForLogin(login) : DEFAULT_INSTANCE_URL;
	}

	/** @return the REST API base of the active account's instance. */
	public String getApiBaseUrl() {
		return getInstanceUrl() + "/api/v4/";
	}

	/** @return the active account's token, or null when nobody is signed in. */
	public String getAuthToken() {
		String login = getAuthLogin();
		return login != null ? getPrefs().getString(PREF_TOKEN + login, null) : null;
	}
}
