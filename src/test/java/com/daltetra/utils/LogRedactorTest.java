/*
 * Checks LogRedactor, which rewrites log text so that the registered servers, accounts and
 * secrets, as well as emails, IP addresses and project paths, become numbered placeholders. The
 * result holds the text, starting with a header line, and a map from each original value to its
 * replacement.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogRedactorTest {
	@Test
	public void replacesServersPeopleAndSecrets() {
		LogRedactor.Result result = new LogRedactor()
				.addServer("https://git.work.example:8443/")
				.addAccount("dev", "Dana Evans")
				.addSecret("glpat-secret123")
				.redact("GET https://git.work.example:8443/api/v4/projects/acme%2Fapp/issues/12?private_token=glpat-secret123\n"
						+ "user dev (Dana Evans, dana@work.example) from 10.1.2.3 on git.work.example\n"
						+ "see https://gitlab.com/api/v4/users/7 (dana evans)");
		String text = result.text;
		assertTrue(text.startsWith(LogRedactor.HEADER + "\n"));
		assertFalse(text, text.contains("git.work.example"));
		assertFalse(text, text.contains("glpat-secret123"));
		assertFalse(text, text.contains("Dana"));
		// The display name is removed whatever its case.
		assertFalse(text, text.toLowerCase().contains("dana evans"));
		assertFalse(text, text.contains("10.1.2.3"));
		// The port and the API path survive, while the host becomes server1.example.com and the
		// project path segment is removed.
		assertTrue(text, text.contains("https://server1.example.com:8443/api/v4/projects/"));
		assertFalse(text, text.contains("acme"));
		assertTrue(text, text.contains("/issues/12"));
		// Each kind of value gets its own numbered placeholder, and the test does not fix the
		// number used for the display name.
		assertTrue(text, text.matches("(?s).*user user1 \\(name\\d, email1@example.com\\) from ip1 on server1.example.com.*"));
		// Hosts that were not registered are kept unchanged.
		assertTrue(text, text.contains("https://gitlab.com/api/v4/users/7"));
		assertEquals("server1.example.com", result.replacements.get("git.work.example"));
	}
}
