/*
 * Text formatting helpers.
 */
package com.daltetra.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * An ISO 8601 time from the API as a time relative to now, such as "5 minutes ago"; null for a
	 * missing or unreadable time.
	 */
	public static CharSequence formatRelativeTime(Context context, String isoTime, boolean abbreviate) {
		if (isoTime == null) return null;
		try {
			long time = OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS, abbreviate ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
