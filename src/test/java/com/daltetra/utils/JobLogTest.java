/*
 * Tests JobLog, which renders CI job logs as HTML. toHtml builds numbered line divs with
 * timestamps, turns ANSI colours into CSS classes or inline styles, and wraps
 * section_start/section_end markers in collapsible details elements. toRawHtml keeps plain text in
 * a pre block. The LOG text mixes timestamped lines, a section, a continued line, a
 * carriage-return overwrite and a 24-bit colour code.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobLogTest {
	private static final String LOG =
			"2026-12-20T10:00:03.100000Z 00O section_start:100:prepare[collapsed=true]\r\u001b[0K\u001b[36;1mPreparing <env>\u001b[0;m\n"
			+ "2026-12-20T10:00:04.200000Z 00O inside\n"
			+ "2026-12-20T10:00:05.300000Z 00O+ continued\n"
			+ "2026-12-20T10:00:07.300000Z 00O section_end:107:prepare\r\u001b[0K\n"
			+ "2026-12-20T10:00:08.400000Z 00O progress 10%\rprogress 100%\n"
			+ "2026-12-20T10:00:09.500000Z 00O \u001b[38;2;255;0;16mrgb\u001b[0m\n";

	@Test
	public void rendersSectionsColoursAndTimestamps() {
		assertTrue(JobLog.hasTimestamps(LOG));
		String html = JobLog.toHtml(LOG, 1);
		// The section header shows the line number, the time, the styled header text with its HTML
		// escaped, and a duration from the marker times: 107 - 100 = 7 seconds, printed as 00:07.
		assertTrue(html, html.contains("<details><summary><div class='l h'><span class='n'>1</span>"
				+ "<span class='t'>10:00:03</span><span class='c'><span class='term-fg-cyan term-bold'>Preparing &lt;env&gt;</span>"
				+ "</span><span class='d'>00:07</span></div></summary>"));
		// A line whose stream tag ends in "+" joins the previous line after a space instead of
		// getting its own number.
		assertTrue(html, html.contains("<span class='n'>2</span><span class='t'>10:00:04</span><span class='c'>inside continued</span>"));
		// The end marker closes the details block, and numbering goes on at 3 outside it.
		assertTrue(html, html.contains("</div></details><div class='l'><span class='n'>3</span>"));
		assertTrue(html, html.contains("progress 100%"));
		// Text before a bare \r is overwritten, so only the final progress state remains.
		assertFalse(html, html.contains("progress 10%<"));
		// A 38;2;r;g;b code becomes an inline colour, so 255, 0, 16 gives #ff0010.
		assertTrue(html, html.contains("<span style='color:#ff0010;'>rgb</span>"));
	}

	@Test
	public void sectionsCloseAtTheirOwnEndMarkers() {
		String html = JobLog.toHtml("section_start:1:outer\r\u001b[0Kouter\n"
				+ "section_start:2:inner\r\u001b[0Kinner section_end:3:inner\r\u001b[0K\n"
				+ "section_end:4:other\r\u001b[0Kafter\n"
				+ "section_end:6:outer\r\u001b[0K\nlast\n", 1);
		// The inner section closes at its own end marker, after 3 - 2 = 1 second. The end marker
		// for "other", which never opened, is dropped, and the text after it stays inside outer.
		assertTrue(html, html.contains("inner </span><span class='d'>00:01</span></div></summary><div class='s'></div></details>"
				+ "<div class='l'><span class='n'>3</span><span class='c'>after</span></div></div></details>"));
		// Outer runs from 1 to 6, so its duration is 00:05.
		assertTrue(html, html.contains("outer</span><span class='d'>00:05</span>"));
	}

	@Test
	public void rawLogDropsEscapesAndMarkers() {
		String raw = JobLog.toRawHtml(LOG);
		// Raw output keeps timestamps as spans but strips ANSI codes and section markers, and it
		// still escapes HTML.
		assertTrue(raw, raw.startsWith("<pre class='raw'><span class='t'>10:00:03</span>Preparing &lt;env&gt;\n"));
		assertTrue(raw, raw.contains("<span class='t'>10:00:04</span>inside continued\n"));
		assertFalse(raw, raw.contains("section_"));
		// \r\n line endings become \n.
		assertEquals("<pre class='raw'>a\nb\n</pre>", JobLog.toRawHtml("\u001b[31ma\u001b[0m\r\nb\n"));
		// A log whose first line has no timestamp is not treated as timestamped.
		assertFalse(JobLog.hasTimestamps("plain line\n2026-12-20T10:00:03.100000Z 00O x"));
	}

	@Test
	public void clockFormats() {
		// 125 s is 2 minutes 5 seconds. Hours show when the flag asks for them or the value needs
		// them, and a negative value uses its magnitude.
		assertEquals("02:05", JobLog.clock(125, false));
		assertEquals("00:02:05", JobLog.clock(125, true));
		assertEquals("01:00:01", JobLog.clock(-3601, false));
	}
}
