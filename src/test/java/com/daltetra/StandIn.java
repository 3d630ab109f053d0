package com.daltetra;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import stubs.GitLabServer;

/** Starts the stand-in server and signs an account in on it, writing the settings as sign-in does. */
public final class StandIn {
	private StandIn() {
	}

	public static GitLabServer start(Map<String, Object> data, String login) throws IOException {
		GitLabServer server = GitLabServer.start(0, data);
		signIn(login, login + "-token", server.url(), 1);
		return server;
	}

	/** Adds a signed-in account and makes it the active one. */
	public static void signIn(String login, String token, String instanceUrl, long order) {
		SharedPreferences.Editor prefs = Gl4Application.get().getPrefs().edit();
		prefs.putString(Gl4Application.PREF_AUTH_LOGIN, login)
				.putLong(Gl4Application.PREF_SIGNED_IN + login, order)
				.putString(Gl4Application.PREF_USERNAME + login, login)
				.putString(Gl4Application.PREF_INSTANCE_URL + login, instanceUrl)
				.putString(Gl4Application.PREF_TOKEN + login, token)
				.commit();
	}
}
