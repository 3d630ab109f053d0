/*
 * Users as GraphQL answers give them.
 */
package com.daltetra.utils;

import com.daltetra.gitlab.model.GitLabUser;

import java.util.Map;

public final class CommitAuthors {
	private CommitAuthors() {
	}

	/** A user from a GraphQL user selection: id (a global id), username, name, avatarUrl, webUrl. */
	public static GitLabUser toUser(Map<String, Object> node) {
		GitLabUser user = new GitLabUser();
		user.id = Pipelines.idOf(node.get("id"));
		user.username = text(node.get("username"));
		user.name = text(node.get("name"));
		user.avatarUrl = text(node.get("avatarUrl"));
		user.webUrl = text(node.get("webUrl"));
		return user;
	}

	private static String text(Object value) {
		return value instanceof String ? (String) value : null;
	}
}
