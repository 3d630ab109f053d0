/*
 * Checks the MarkdownImages helpers that build blob URLs on the signed-in server and img tags for
 * Markdown images.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;

import com.daltetra.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownImagesTest {
	@Test
	public void fileUrlsAndImageTags() {
		StandIn.signIn("alice", "t", "https://git.work.example", 1);
		// Spaces in the ref and in the file path are percent-encoded, and a leading "./" or "/" is
		// dropped from the path.
		assertEquals("https://git.work.example/acme/app/-/blob/feature/x%20y/docs/a%20b.png",
				MarkdownImages.fileUrl("acme", "app", "feature/x y", "./docs/a b.png"));
		assertEquals("https://git.work.example/acme/app/-/blob/main/a.png", MarkdownImages.fileUrl("acme", "app", "main", "/a.png"));
		// Attribute values are HTML-escaped, and a null original yields an empty data-original
		// attribute.
		assertEquals("<img src=\"a.png?x=1&amp;y=&quot;2&quot;\" alt=\"&lt;b&gt;\" data-original=\"\">",
				MarkdownImages.embeddedImage("a.png?x=1&y=\"2\"", "<b>", null));
		assertEquals(" data-original=\"o.png\"", MarkdownImages.originalAttribute("o.png"));
	}
}
