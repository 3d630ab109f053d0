/*
 * Turns a CI status map into a Status value and renders it with app colors. variant() sorts the
 * icon name into one of five categories, and four private tables map each category to color
 * resource ids for the outline or background, the text, the circle fill and the glyph tint.
 * glyph() picks the vector drawable for each icon name. icon() combines these into one layered
 * drawable. bindIcon, bindPill and bindBadge put that drawable, the colors and rounded backgrounds
 * onto views, and inWords and clock format durations for the same screens.
 */
package com.daltetra.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.daltetra.R;

import java.util.Map;

/**
 * Renders a pipeline or job {@link Status} (GitLab's detailed status) in the app's own circle badge.
 *
 * <p>{@link #icon} draws a filled circle in the status variant color with a status-colored outline and a tinted
 * glyph on top, so the icon carries both shape and color.
 *
 * <p>A {@code null} status (and any unknown icon) renders the grey "created" circle rather than throwing.
 */
public final class CiStatus {
	private CiStatus() {
	}

	/** Visual category of a status; drives the colors. */
	public enum Variant { SUCCESS, WARNING, DANGER, INFO, NEUTRAL }

	/** A rendered status: which state ({@link #icon}) and the backend's display text ({@link #text}). */
	public static final class Status {
		public final String icon; // GitLab detailed-status name: "status_running" etc., or null
		public final String text; // GitLab display text: "Running", "Passed", ...
		public final String label; // Short label
		/**
		 * Last fallback of displayText when text and label are empty; may be null.
		 */
		public final String group;

		public Status(String icon, String text, String label, String group) {
			this.icon = icon;
			this.text = text;
			this.label = label;
			this.group = group;
		}

		/** Builds a status from a parsed map; returns null when the value is not a map. */
		public static Status from(Object value) {
			// Null or any non-Map value yields a null Status, so callers must handle null; each
			// entry that is not a String becomes null instead of failing a cast.
			if (!(value instanceof Map)) return null;
			final Map<?, ?> m = (Map<?, ?>)value;
			return new Status(string(m.get("icon")), string(m.get("text")), string(m.get("label")), string(m.get("group")));
		}

		/** @return the display text, falling back to the label, then the group name, then an empty string. */
		public String displayText() {
			// TextUtils.isEmpty treats null and "" alike, so an empty text falls through to the
			// label; group is only null-checked, so an empty group is returned as it is.
			if (!TextUtils.isEmpty(text)) return text;
			if (!TextUtils.isEmpty(label)) return label;
			if (group != null) return group;
			return "";
		}

		/**
		 * Keeps only String values, so a number or nested map under a key reads as null.
		 */
		private static String string(Object v) {
			return (v instanceof String) ? (String)v : null;
		}
	}

	/** Maps a GitLab detailed-status {@code icon} name to its visual category. */
	public static Variant variant(String icon) {
		// The null check must come before the switch, because switching on a null String throws
		// NullPointerException.
		if (icon == null) return Variant.NEUTRAL;
		switch (icon) {
			case "status_success":
				return Variant.SUCCESS;
			case "status_failed":
				return Variant.DANGER;
			case "status_running":
				return Variant.INFO;
			// pending and warning share the WARNING colors, but glyph() still gives each its own
			// drawable.
			case "status_pending":
			case "status_warning":
				return Variant.WARNING;
			default: // created / manual / scheduled / skipped / canceled / not-found / preparing / unknown
				return Variant.NEUTRAL;
		}
	}

	/** Maps a GitLab detailed-status {@code icon} to the app-owned vector glyph (re-tinted when drawn). */
	public static int glyph(String icon) {
		// Same null guard as variant(); the result is a drawable resource id that icon() loads and
		// tints.
		if (icon == null) return R.drawable.ci_status_created;
		switch (icon) {
			case "status_success":
				return R.drawable.ci_status_success;
			case "status_failed":
				return R.drawable.ci_status_failed;
			case "status_running":
				return R.drawable.ci_status_running;
			case "status_pending":
				return R.drawable.ci_status_pending;
			case "status_warning":
				return R.drawable.ci_status_warning;
			case "status_manual":
				return R.drawable.ci_status_manual;
			case "status_scheduled":
				return R.drawable.ci_status_scheduled;
			case "status_skipped":
				return R.drawable.ci_status_skipped;
			case "status_canceled":
				return R.drawable.ci_status_canceled;
			case "status_preparing":
				return R.drawable.ci_status_preparing;
			case "status_notfound":
				return R.drawable.ci_status_notfound;
			default: // created / unknown
				return R.drawable.ci_status_created;
		}
	}

	/** The background of pills and badges, also used for the icon's outline. */
	private static int badgeColor(Variant variant) {
		// variant must be non-null, since a switch on a null enum throws; the result is a color
		// resource id, resolved later with ContextCompat.getColor.
		switch (variant) {
			case SUCCESS:
				return R.color.ci_success_bg;
			case DANGER:
				return R.color.ci_danger_bg;
			case WARNING:
				return R.color.ci_warning_bg;
			case INFO:
				return R.color.ci_info_bg;
			default:
				return R.color.ci_neutral_bg;
		}
	}

	/** The status color used for text. */
	private static int textColor(Variant variant) {
		// Same shape as badgeColor: an enum switch returning a resource id, with NEUTRAL covering
		// the default.
		switch (variant) {
			case SUCCESS:
				return R.color.ci_success_text;
			case DANGER:
				return R.color.ci_danger_text;
			case WARNING:
				return R.color.ci_warning_text;
			case INFO:
				return R.color.ci_info_text;
			default:
				return R.color.ci_neutral_text;
		}
	}

	/** The fill of the icon's circle. */
	private static int circleColor(Variant variant) {
		switch (variant) {
			case SUCCESS:
				return R.color.ci_success_circle;
			case DANGER:
				return R.color.ci_danger_circle;
			case WARNING:
				return R.color.ci_warning_circle;
			case INFO:
				return R.color.ci_info_circle;
			default:
				return R.color.ci_neutral_circle;
		}
	}

	/** The tint of the vector glyph. */
	private static int glyphColor(Variant variant) {
		switch (variant) {
			case SUCCESS:
				return R.color.ci_success_glyph;
			case DANGER:
				return R.color.ci_danger_glyph;
			case WARNING:
				return R.color.ci_warning_glyph;
			case INFO:
				return R.color.ci_info_glyph;
			default:
				return R.color.ci_neutral_glyph;
		}
	}

	/** Returns the resolved text color for a status icon name (neutral for null or unknown icons). */
	public static int textColor(Context context, String icon) {
		// Composes variant() and the private table, then resolves the id through the given
		// context's resources.
		return ContextCompat.getColor(context, textColor(variant(icon)));
	}

	/**
	 * Builds the status glyph: a circle (status fill + status-colored outline) with the app-owned vector glyph
	 * centered on top, at {@code sizePx}; the glyph is tinted with the variant's glyph color.
	 */
	public static Drawable icon(Context context, String icon, int sizePx) {
		final Variant variant = variant(icon);
		final GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(ContextCompat.getColor(context, circleColor(variant)));
		// The outline is a tenth of the size, rounded, with a floor of 1px: a 20px icon gets a 2px
		// stroke, and a 4px icon (0.4 rounds to 0) is clamped to 1px.
		circle.setStroke(Math.max(1, Math.round(sizePx / 10f)), ContextCompat.getColor(context, badgeColor(variant)));
		// The intrinsic size matters when the drawable is used without explicit bounds, and it
		// also sizes the returned circle when the glyph fails to load.
		circle.setSize(sizePx, sizePx);

		// When no drawable can be loaded for the id, the bare circle is returned as the badge.
		final Drawable glyphSource = ContextCompat.getDrawable(context, glyph(icon));
		if (glyphSource == null) return circle; // glyph not found: still a proper badge

		// mutate() before tinting so the tint does not reach other drawables loaded from the same
		// resource, which share their constant state.
		final Drawable glyph = DrawableCompat.wrap(glyphSource.mutate());
		DrawableCompat.setTint(glyph, ContextCompat.getColor(context, glyphColor(variant)));

		// Layer order sets the drawing order: the circle at index 0 is drawn first, and the glyph
		// is drawn over it.
		final LayerDrawable layered = new LayerDrawable(new Drawable[] { circle, glyph });
		// Both layers are forced to sizePx, so the glyph fills the same square as the circle
		// whatever its intrinsic size.
		layered.setLayerSize(0, sizePx, sizePx);
		layered.setLayerSize(1, sizePx, sizePx);
		// Bounds are set here because bindPill passes the drawable to
		// setCompoundDrawablesRelative, which uses the drawable's existing bounds and does not
		// compute them.
		layered.setBounds(0, 0, sizePx, sizePx);
		return layered;
	}

	/** Binds {@code status} to {@code view} as a vector glyph, plus an accessibility description. Renders the grey "created" glyph for an unknown status. */
	public static void bindIcon(ImageView view, Status status) {
		final Context context = view.getContext();
		// Square the glyph to the view's width, falling back to 20dp when the width isn't set.
		final int sizePx = (view.getLayoutParams() != null && view.getLayoutParams().width > 0) ? view.getLayoutParams().width : dp(context, 20);
		view.setImageDrawable(icon(context, (status != null) ? status.icon : null, sizePx));
		// A null status clears the content description, while the icon still shows the neutral
		// created glyph.
		view.setContentDescription((status != null) ? context.getString(R.string.ci_status_description, status.displayText()) : null);
	}

	/**
	 * Binds {@code status} to {@code view} as a compact tinted pill with the status glyph circle alongside the
	 * textual summary, so the whole badge is colored and shaped by state.
	 */
	public static void bindPill(TextView view, Status status) {
		final Context context = view.getContext();
		// A null status gives NEUTRAL colors, the created glyph and empty text.
		final Variant variant = variant(status != null ? status.icon : null);
		view.setText((status != null) ? status.displayText() : "");
		view.setTextColor(ContextCompat.getColor(context, textColor(variant)));

		final GradientDrawable pill = new GradientDrawable();
		pill.setCornerRadius(dp(context, 10));
		pill.setColor(ContextCompat.getColor(context, badgeColor(variant)));
		view.setBackground(pill);

		// Scale the glyph with the label's (possibly user-scaled) font size.
		final int iconSize = Math.round(view.getTextSize() * 1.35f);
		// Placed in the start slot, so it sits left of the text in left-to-right layouts and right
		// of it in right-to-left ones.
		view.setCompoundDrawablesRelative(icon(context, (status != null) ? status.icon : null, iconSize), null, null, null);
		view.setCompoundDrawablePadding(dp(context, 4));
		// The start padding is only 2dp because the round icon fills that edge; the end gets 8dp
		// after the text.
		view.setPaddingRelative(dp(context, 2), dp(context, 2), dp(context, 8), dp(context, 2));
	}

	/**
	 * Renders a small tinted text capsule with {@code variant} semantic colors.
	 */
	public static void bindBadge(TextView view, CharSequence text, Variant variant) {
		final Context context = view.getContext();
		view.setText(text);
		view.setTextColor(ContextCompat.getColor(context, textColor(variant)));

		final GradientDrawable badge = new GradientDrawable();
		badge.setCornerRadius(dp(context, 10));
		badge.setColor(ContextCompat.getColor(context, badgeColor(variant)));
		view.setBackground(badge);
		// Symmetric 8dp horizontal padding because this badge has no icon at its start.
		view.setPaddingRelative(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2));
	}

	/**
	 * Formats {@code seconds} as a short localized duration like {@code 2m 14s}, or {@code 1h 5m}.
	 * Zero components are omitted; a zero duration still shows seconds.
	 */
	public static String inWords(Context context, long seconds) {
		final Resources res = context.getResources();
		// abs() makes negative durations format like positive ones: -125 becomes 125, which is 2
		// minutes and 5 seconds.
		final long total = Math.abs(seconds);
		// Worked case: 90061 seconds gives day 1, hour 1, minute 1 and second 1; 3600 gives only
		// the hour part, since the other parts are 0.
		final int day = (int)(total / 86_400L);
		final int hour = (int)((total % 86_400L) / 3_600L);
		final int minute = (int)((total % 3_600L) / 60L);
		final int second = (int)(total % 60L);

		final StringBuilder sb = new StringBuilder();
		if (day > 0) append(sb, res.getQuantityString(R.plurals.ci_duration_days, day, day));
		if (hour > 0) append(sb, res.getQuantityString(R.plurals.ci_duration_hours, hour, hour));
		if (minute > 0) append(sb, res.getQuantityString(R.plurals.ci_duration_minutes, minute, minute));
		// The sb.length() == 0 test makes a zero duration still produce a seconds part with count
		// 0 instead of an empty string.
		if (second > 0 || sb.length() == 0) append(sb, res.getQuantityString(R.plurals.ci_duration_seconds, second, second));
		return sb.toString();
	}

	/**
	 * Puts a single space between parts and no space before the first one.
	 */
	private static void append(StringBuilder sb, String part) {
		if (sb.length() > 0) sb.append(' ');
		sb.append(part);
	}

	/** Formats a duration clock-style via {@link JobLog#clock}. */
	public static String clock(long duration, boolean wholeMinutes) {
		return JobLog.clock(duration, wholeMinutes);
	}

	private static int dp(Context context, int dp) {
		// Converts dp to pixels with rounding: 10dp at density 2.625 is 26.25, which becomes 26px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
