package com.daltetra.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.daltetra.StandIn;

import java.util.Collections;
import java.util.List;

import okhttp3.Headers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class TodoCountsTest {
	@Test
	public void countFromTotalHeader() {
		List<String> one = Collections.singletonList("todo");
		// An X-Total of 42 gives 42 and a non-numeric one gives -1, while no header and a null
		// body give 0.
		assertEquals(42, TodoCounts.fromResponse(Response.success(one, Headers.of("X-Total", "42")), one));
		assertEquals(-1, TodoCounts.fromResponse(Response.success(one, Headers.of("X-Total", "many")), one));
		assertEquals(0, TodoCounts.fromResponse(Response.success(one, Headers.of()), null));
	}

	@Test
	public void countKeptPerHost() {
		Context context = RuntimeEnvironment.getApplication();
		// -1 marks a host with no stored count.
		assertEquals(-1, TodoCounts.get(context, "gitlab.com"));
		TodoCounts.set(context, "gitlab.com", 3);
		TodoCounts.set(context, "git.work.example", 5);
		assertEquals(3, TodoCounts.get(context, "gitlab.com"));
		assertEquals(5, TodoCounts.get(context, "git.work.example"));
		// A host in other case falls back to the lowercase key, unless that is a login.
		assertEquals(3, TodoCounts.get(context, "GitLab.com"));
		StandIn.signIn("gitlab.com", "t", "https://gitlab.com", 1);
		assertEquals(-1, TodoCounts.get(context, "GitLab.com"));
		// A null host also reads as -1.
		assertEquals(-1, TodoCounts.get(context, null));
	}
}
