/*
 * How groups and projects are named in screen subtitles: by their full path.
 */
package com.daltetra.utils;

import android.content.Context;

public final class ProjectTitles {
	private ProjectTitles() {
	}

	public static String group(Context context, String path) {
		return path;
	}

	public static String project(Context context, String path) {
		return path;
	}
}
