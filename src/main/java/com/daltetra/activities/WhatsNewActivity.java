/*
 * Shows the bundled release history as one row per version, whose header expands or collapses that
 * version's sections, and separately offers a snackbar after an upgrade. onCreate loads the
 * versions and picks which to expand, from saved state or from defaults, then builds every row.
 * Each row's click handler toggles its sections and updates mExpanded, which onSaveInstanceState
 * stores so expansions survive recreation. showBarIfUpdated is static and works only off shared
 * preferences and package times. It records the current version so the bar appears at most once
 * for it.
 */
package com.daltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.daltetra.BaseActivity;
import com.daltetra.R;
import com.daltetra.utils.Changelog;
import com.daltetra.utils.HtmlUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Release history rendered from the bundled {@link Changelog}, one collapsible entry per version.
 * The current version (and Unreleased) are expanded by default.
 */
public class WhatsNewActivity extends BaseActivity {

    /**
     * Holds the last version string for which showBarIfUpdated ran.
     */
    private static final String PREF_SEEN_VERSION = "whats_new_seen_version";
    private static final String STATE_EXPANDED = "expanded";

    /**
     * Holds version names rather than row positions, so saved state still matches the rows after
     * they are rebuilt.
     */
    private final ArrayList<String> mExpanded = new ArrayList<>();

    public static Intent makeIntent(Context context) {
        return new Intent(context, WhatsNewActivity.class);
    }

    /**
     * Shows an "Updated to vX — What's new" snackbar the first time this version runs
     * on an upgraded install. Fresh installs record the version silently.
     */
    public static void showBarIfUpdated(BaseActivity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("Gl4a-pref", Context.MODE_PRIVATE);
        final String seen = prefs.getString(PREF_SEEN_VERSION, null);
        // This version is already recorded, so there is nothing to announce.
        if ("1.6.6".equals(seen)) return;
        // Recorded before the decision to show, so the snackbar appears at most once for this
        // version even if the activity is recreated.
        prefs.edit().putString(PREF_SEEN_VERSION, "1.6.6").apply();

        // A previously stored version proves an upgrade. With none stored, package times decide,
        // which covers upgrades from builds that never wrote the pref while fresh installs stay
        // silent.
        if (seen != null || wasUpdated(activity)) {
            Snackbar.make(activity.getRootLayout(),
                            activity.getString(R.string.whats_new_updated_to, "1.6.6"),
                            Snackbar.LENGTH_LONG)
                    .setAction(R.string.whats_new, v -> activity.startActivity(makeIntent(activity)))
                    .show();
        }
    }

    /** Whether the app was installed over an older build rather than freshly installed. */
    private static boolean wasUpdated(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Strictly greater: on a fresh install the two times are equal, so the result is
            // false.
            return info.lastUpdateTime > info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as not updated, which suppresses the snackbar.
            return false;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new);

        final List<Changelog.Version> versions = Changelog.load(this);

        // Saved state wins so rows keep the user's choices after recreation; the defaults apply
        // only on a fresh start.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(STATE_EXPANDED) != null) {
            mExpanded.addAll(savedInstanceState.getStringArrayList(STATE_EXPANDED));
        } else {
            for (Changelog.Version v : versions) {
                if (v.isUnreleased() || v.name.equals("1.6.6")) mExpanded.add(v.name);
            }
            // If neither Unreleased nor the current version is in the changelog, the first entry
            // opens instead, e.g. for [1.6.5, 1.6.4] only 1.6.5 opens.
            if (mExpanded.isEmpty() && !versions.isEmpty()) mExpanded.add(versions.get(0).name);
        }

        final ViewGroup container = findViewById(R.id.versions);
        final LayoutInflater inflater = getLayoutInflater();
        for (Changelog.Version version : versions) {
            container.addView(makeVersionView(inflater, container, version));
        }

        // An empty changelog switches the screen to its empty state.
        setContentEmpty(versions.isEmpty());
    }

    private View makeVersionView(LayoutInflater inflater, ViewGroup container, Changelog.Version version) {
        final View row = inflater.inflate(R.layout.row_whats_new_version, container, false);
        final TextView versionView = row.findViewById(R.id.tv_version);
        final ImageView chevron = row.findViewById(R.id.iv_expand);
        final ViewGroup sections = row.findViewById(R.id.sections);

        final String date = version.formattedDate();
        // The unreleased entry shows a localized label instead of its raw name.
        final String name = version.isUnreleased() ? getString(R.string.whats_new_unreleased) : version.name;
        // The date is added only when formattedDate returns non-null.
        versionView.setText(date != null
                ? getString(R.string.whats_new_version_header, name, date)
                : name);

        for (Changelog.Section section : version.sections) {
            // Empty sections are skipped, so no heading appears without items.
            if (section.items.isEmpty()) continue;
            final View sectionRow = inflater.inflate(R.layout.row_whats_new_section, sections, false);
            ((TextView) sectionRow.findViewById(R.id.tv_section)).setText(section.title);
            ((TextView) sectionRow.findViewById(R.id.tv_items)).setText(renderItems(section.items));
            sections.addView(sectionRow);
        }

        // Looks up by raw version.name, not the displayed label, matching what onCreate and the
        // click handler store.
        final boolean initiallyExpanded = mExpanded.contains(version.name);
        sections.setVisibility(initiallyExpanded ? View.VISIBLE : View.GONE);
        chevron.setImageResource(initiallyExpanded ? R.drawable.chevron_up : R.drawable.chevron_down);

        row.findViewById(R.id.version_header).setOnClickListener(v -> {
            // Reads the current visibility instead of a separate flag, so the view itself decides
            // the next state.
            final boolean nowExpanded = sections.getVisibility() != View.VISIBLE;
            sections.setVisibility(nowExpanded ? View.VISIBLE : View.GONE);
            chevron.setImageResource(nowExpanded ? R.drawable.chevron_up : R.drawable.chevron_down);
            // Keeps mExpanded in step with the views for onSaveInstanceState.
            if (nowExpanded) mExpanded.add(version.name); else mExpanded.remove(version.name);
        });

        return row;
    }

    /**
     * Renders the items as an HTML bullet list, with inline markdown (bold, code, links) formatted.
     */
    private CharSequence renderItems(List<String> items) {
        // Builds one <ul> with an <li> per item, then converts the whole string once through
        // HtmlUtils.encode.
        final StringBuilder html = new StringBuilder("<ul>");
        for (String item : items) {
            String body = HtmlUtils.markdownToHtml(item).trim();
            // Bullets already provide the block boundary, so drop a wrapping <p> to keep lines tight.
            if (body.startsWith("<p>") && body.endsWith("</p>")) body = body.substring(3, body.length() - 4).trim();
            html.append("<li>").append(body).append("</li>");
        }
        html.append("</ul>");
        return HtmlUtils.encode(this, html.toString(), null);
    }

    @Nullable @Override protected String getActionBarTitle() { return getString(R.string.whats_new); }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the name list so onCreate can restore the same expanded rows.
        outState.putStringArrayList(STATE_EXPANDED, mExpanded);
    }

    /**
     * The content is bundled and static, so pull-to-refresh is disabled.
     */
    @Override protected boolean canSwipeToRefresh() { return false; }
}
