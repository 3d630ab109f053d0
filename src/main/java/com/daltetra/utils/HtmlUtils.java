/*
 * HTML and markdown to displayable text.
 */
package com.daltetra.utils;

import android.content.Context;
import android.text.Html;

import androidx.core.text.HtmlCompat;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public final class HtmlUtils {
	private HtmlUtils() {
	}

	/** Styled text from HTML, with images from the getter when one is given and code in monospace. */
	public static CharSequence encode(Context context, String html, Html.ImageGetter imageGetter) {
		// Android's HTML reading shows <tt> in monospace and ignores <code>.
		return HtmlCompat.fromHtml(html.replaceAll("<(/?)code\\b[^>]*>", "<$1tt>"), HtmlCompat.FROM_HTML_MODE_LEGACY,
				imageGetter, null);
	}

	public static String markdownToHtml(String markdown) {
		return HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
	}
}
