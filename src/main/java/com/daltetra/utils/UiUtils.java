/*
 * View and window helpers.
 */
package com.daltetra.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

public final class UiUtils {
	private UiUtils() {
	}

	/** The colour that a theme attribute gives, or 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** Hides or shows the status and navigation bars; sticky ones come back only for a moment. */
	@SuppressWarnings("deprecation")
	public static void setSystemBarsHidden(Activity activity, boolean hidden, boolean sticky) {
		activity.getWindow().getDecorView().setSystemUiVisibility(hidden
				? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE)
				: View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/** Gives the search view's icons the text colour of the bar it sits in. */
	public static void tintSearchViewIcons(SearchView searchView) {
		int color = resolveColor(searchView.getContext(), android.R.attr.textColorPrimary);
		for (int id : new int[] { androidx.appcompat.R.id.search_button, androidx.appcompat.R.id.search_close_btn,
				androidx.appcompat.R.id.search_mag_icon }) {
			ImageView icon = searchView.findViewById(id);
			if (icon != null) icon.setColorFilter(color);
		}
	}
}
