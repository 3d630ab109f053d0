/*
 * HTML and markdown to displayable text.
 */
package com.daltetra.utils;

import android.content.Context;
import android.text.Html;

import androidx.core.text.HtmlCompat;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.regex.Pattern;

public final class HtmlUtils {
	/** An opening or closing code tag; Android's HTML reading shows <tt> in monospace and ignores <code>. */
	private static final Pattern CODE_TAG = Pattern.compile("<(/?)code\\b[^>]*>");
	private static final Parser PARSER = Parser.builder().build();
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

	private HtmlUtils() {
	}

	/** Styled text from HTML, with images from the getter when one is given and code in monospace. */
	public static CharSequence encode(Context context, String html, Html.ImageGetter imageGetter) {
		return HtmlCompat.fromHtml(CODE_TAG.matcher(html).replaceAll("<$1tt>"), HtmlCompat.FROM_HTML_MODE_LEGACY,
				imageGetter, null);
	}

	public static String markdownToHtml(String markdown) {
		return RENDERER.render(PARSER.parse(markdown));
	}
}
