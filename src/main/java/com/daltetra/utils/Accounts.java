/*
 * Builds account objects on demand from the values Gl4Application keeps per login key. Nothing is
 * cached, so each call to of(), active() or all() reads the current values. Account pairs a key
 * with its username and instance URL, and can give a label that adds the host when usernames
 * collide. isMe() compares by username alone, isAccount() also compares hosts through
 * AccountKeys.onServer(), and keyFor() maps a username and URL back to an account key.
 */
package com.daltetra.utils;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.daltetra.Gl4Application;
import com.daltetra.gitlab.model.GitLabUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of signed-in GitLab accounts. An account is identified by its key (the login)
 * and carries its current username and the instance it lives on
 * ({@link Gl4Application#getInstanceUrlForLogin}).
 *
 * <p>{@link #isMe(String)} is a name check against the active account, while
 * {@link #isAccount} additionally compares the servers.
 */
public final class Accounts {

    public static final class Account {
        /** Account key — the login. Unique per account. */
        public final String key;
        /** Current username on the account's server; may differ from {@link #key}. */
        public final String username;
        /**
         * The base URL of the account's server; host() parses it with Uri for label() and
         * keyFor().
         */
        public final String instanceUrl;

        Account(String key, String username, String instanceUrl) {
            this.key = key;
            this.username = username;
            this.instanceUrl = instanceUrl;
        }

        /** @return the account's server host. */
        public String host() {
            return Uri.parse(instanceUrl).getHost();
        }

        /**
         * A human-facing label that disambiguates same-username accounts on different
         * servers: the bare username, or {@code username · host} when another account shares
         * the (case-insensitive) name. Display only — {@code key} is the identity.
         */
        public String label() {
            // All accounts are scanned on each call. Another account counts only if its key
            // differs, so an account never collides with itself. For example, two accounts both
            // named "dev" on different hosts each get "dev · " followed by their own host.
            for (Account account : all()) {
                if (!account.key.equals(key) && account.username.equalsIgnoreCase(username)) {
                    return username + " · " + host();
                }
            }
            return username;
        }
    }

    private Accounts() {}

    /** @return the account registered under {@code key}, or null if {@code key} is null. */
    public static Account of(String key) {
        if (key == null) {
            return null;
        }
        Gl4Application app = Gl4Application.get();
        // Built fresh from the application's per-login values; nothing here checks that key is a
        // signed-in login.
        return new Account(key, app.getUsernameForLogin(key), app.getInstanceUrlForLogin(key));
    }

    /** @return the currently signed-in account. */
    @Nullable
    public static Account active() {
        // of() returns null when getAuthLogin() returns null.
        return of(Gl4Application.get().getAuthLogin());
    }

    /** @return every signed-in account. */
    public static List<Account> all() {
        List<Account> accounts = new ArrayList<>();
        for (String key : Gl4Application.get().getAllLogins()) {
            // Each key becomes a new Account, so label() and keyFor() always see the current
            // usernames.
            accounts.add(of(key));
        }
        return accounts;
    }

    /** @return the active account's username, or null if nobody is signed in. */
    @Nullable
    public static String myUsername() {
        Account active = active();
        return active != null ? active.username : null;
    }

    /** @return whether {@code user} is the signed-in user, by username only (the server
     *  is not compared). */
    public static boolean isMe(@Nullable GitLabUser user) {
        return user != null && isMe(user.login());
    }

    /** @return whether {@code username} is the signed-in user. */
    public static boolean isMe(@Nullable String username) {
        // Delegates to ApiHelpers.loginEquals with the active username, which is null when nobody
        // is signed in.
        return ApiHelpers.loginEquals(username, myUsername());
    }

    /**
     * @return whether {@code user} is exactly {@code account} (same server, same username).
     *         Stricter than {@link #isMe(GitLabUser)}.
     */
    public static boolean isAccount(@Nullable Account account, @Nullable GitLabUser user) {
        // isAccountOnItsServer() runs first and short-circuits, so account and user are non-null
        // before their URLs are read. A host that cannot be determined still passes the server
        // check.
        return isAccountOnItsServer(account, user)
                && AccountKeys.onServer(user.htmlUrl(), account.instanceUrl);
    }

    /**
     * Like {@link #isAccount} without the server check: only the username is compared,
     * so same-username-different-server collisions are accepted.
     */
    public static boolean isAccountOnItsServer(@Nullable Account account, @Nullable GitLabUser user) {
        // The username comparison is delegated to ApiHelpers.loginEquals, the same helper isMe()
        // uses.
        return account != null && user != null
                && ApiHelpers.loginEquals(user.login(), account.username);
    }

    /**
     * Picks the account key for {@code username} on the server of {@code url}. If an
     * account with this username lives on the URL's host, its key is returned; if the
     * username belongs only to accounts on other hosts, {@code username@host}; otherwise
     * the bare username.
     */
    public static String keyFor(String username, String url) {
        // For username "dev": an account "dev" on the URL's host returns that account's key.
        // Accounts named "dev" only on other hosts give "dev@" plus the URL's host. With no "dev"
        // account at all, the result is "dev". Name and host are both matched case-insensitively.
        String host = Uri.parse(url).getHost();
        boolean nameMatches = false;
        for (Account account : all()) {
            if (!account.username.equalsIgnoreCase(username)) {
                continue;
            }
            // Records that a same-name account exists on some host, so the fallback can tell a
            // name registered on another host from an unknown name.
            nameMatches = true;
            if (host != null && host.equalsIgnoreCase(account.host())) {
                return account.key;
            }
        }
        // The username is registered, but not on this host: qualify it with the host, if the URL
        // has one.
        return nameMatches && host != null ? username + "@" + host : username;
    }
}
