/*
 * Covers Accounts and AccountKeys on top of Robolectric preferences. One test signs in two
 * accounts whose usernames clash across servers, one runs with nobody signed in, and one checks
 * the pure ordering and server-matching helpers. isMe and isAccount compare usernames without
 * regard to case, and they compare hosts when the user has a web URL.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltetra.StandIn;
import com.daltetra.gitlab.model.GitLabUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static GitLabUser user(String username, String webUrl) {
		GitLabUser user = new GitLabUser();
		user.username = username;
		user.webUrl = webUrl;
		return user;
	}

	@Test
	public void twoAccountsOnTwoHosts() {
		StandIn.signIn("dev@work", "t2", "https://git.work.example", 2);
		StandIn.signIn("dev", "t1", "https://gitlab.com", 1);
		// The same username on both servers.
		com.daltetra.Gl4Application.get().getPrefs().edit().putString("username:dev@work", "Dev").commit();

		List<Accounts.Account> all = Accounts.all();
		// The plain key sorts before the key that carries the host suffix.
		assertEquals(Arrays.asList("dev", "dev@work"), Arrays.asList(all.get(0).key, all.get(1).key));
		assertEquals("dev · gitlab.com", Accounts.active().label());
		assertEquals("Dev · git.work.example", all.get(1).label());

		assertTrue(Accounts.isMe("DEV"));
		assertTrue(Accounts.isMe(user("dev", "https://git.work.example/dev")));
		// The same username on another host is not the active account. Host comparison ignores
		// case, and a user with no web URL matches on the username alone.
		assertFalse(Accounts.isAccount(Accounts.active(), user("dev", "https://git.work.example/dev")));
		assertTrue(Accounts.isAccount(Accounts.of("dev@work"), user("dev", "https://GIT.work.example/dev")));
		assertTrue(Accounts.isAccount(Accounts.active(), user("dev", null)));

		// keyFor builds the key from the username and the link's host, folding the username's
		// case. A host that has no account still gets a suffixed key.
		assertEquals("dev@work", Accounts.keyFor("dev", "https://git.work.example/acme"));
		assertEquals("dev", Accounts.keyFor("DEV", "https://gitlab.com/acme"));
		assertEquals("dev@other.example", Accounts.keyFor("dev", "https://other.example/x"));
		assertEquals("carol", Accounts.keyFor("carol", "https://gitlab.com"));
	}

	@Test
	public void nobodySignedIn() {
		// With nobody signed in, active() is null and no username counts as the user.
		assertEquals(null, Accounts.active());
		assertFalse(Accounts.isMe("dev"));
		assertTrue(Accounts.all().isEmpty());
	}

	@Test
	public void accountKeysOrderAndServers() {
		Map<String, Long> stored = new HashMap<>();
		stored.put("b", 5L);
		stored.put("a", 5L);
		stored.put("c", 2L);
		stored.put("d", 0L);
		stored.put("e", null);
		// Zero and null values are dropped. The rest sort by value ascending, with ties broken by
		// key, giving c(2), then a(5), then b(5).
		assertEquals(Arrays.asList("c", "a", "b"), AccountKeys.ordered(stored));

		assertTrue(AccountKeys.onServer("https://GitLab.com/dev", "https://gitlab.com"));
		assertFalse(AccountKeys.onServer("https://gitlab.com/dev", "https://git.work.example"));
		// A URL without a scheme, or one that cannot be parsed, is treated as being on the server
		// instead of being rejected.
		assertTrue(AccountKeys.onServer("gitlab.com", "https://git.work.example"));
		assertTrue(AccountKeys.onServer("https://x y", "https://git.work.example"));
	}
}
