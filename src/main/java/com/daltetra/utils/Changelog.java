/*
 * The app's release history, read from the changelog that ships with it (res/raw/changelog.md):
 * "## [name] - yyyy-mm-dd" starts a version, "### title" a section and "- text" an entry.
 */
package com.daltetra.utils;

import android.content.Context;

import com.daltetra.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Changelog {
	private static final Pattern VERSION = Pattern.compile("^## \\[([^\\]]+)\\](?:\\s*-\\s*(\\S+))?");

	private Changelog() {
	}

	public static final class Version {
		public final String name;
		/** The release date as written, yyyy-mm-dd, or null. */
		private final String date;
		public final List<Section> sections = new ArrayList<>();

		Version(String name, String date) {
			this.name = name;
			this.date = date;
		}

		public boolean isUnreleased() {
			return "Unreleased".equalsIgnoreCase(name);
		}

		/** The release date in the locale's format, or null when there is none or it can't be read. */
		public String formattedDate() {
			if (date == null) return null;
			try {
				return DateFormat.getDateInstance(DateFormat.MEDIUM)
						.format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			} catch (ParseException e) {
				return null;
			}
		}
	}

	public static final class Section {
		public final String title;
		public final List<String> items = new ArrayList<>();

		Section(String title) {
			this.title = title;
		}
	}

	/** The versions, newest first as the file lists them. */
	public static List<Version> load(Context context) {
		List<Version> versions = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.changelog), StandardCharsets.UTF_8))) {
			Version version = null;
			Section section = null;
			for (String line; (line = reader.readLine()) != null; ) {
				Matcher start = VERSION.matcher(line);
				if (start.find()) {
					version = new Version(start.group(1), start.group(2));
					versions.add(version);
					section = null;
				} else if (line.startsWith("### ") && version != null) {
					section = new Section(line.substring(4).trim());
					version.sections.add(section);
				} else if (line.startsWith("- ") && section != null) {
					section.items.add(line.substring(2).trim());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return versions;
	}
}
