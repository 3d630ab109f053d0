/*
 * Drives WhatsNewActivity under Robolectric to check two behaviours: the changelog screen built
 * from its intent, and the update bar that showBarIfUpdated posts onto an activity's root layout.
 * The first test reads the rendered text through StandIn.texts and inspects the spans on the item
 * views. The second test changes the stored seen-version preference between calls and counts the
 * Snackbar layouts. Both helpers at the bottom look only at the direct children of getRootLayout,
 * so the bar is expected to be attached there.
 */
package com.daltetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltetra.Gl4Application;
import com.daltetra.R;
import com.daltetra.StandIn;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {
	@Test
	public void listsTheShippedVersionsWithTheCurrentOneOpen() {
		WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class,
				WhatsNewActivity.makeIntent(RuntimeEnvironment.getApplication())).setup().get();
		assertEquals("What's new", activity.getSupportActionBar().getTitle());
		ViewGroup versions = activity.findViewById(R.id.versions);
		// Two version views are expected. The first is open, since its section titles are present.
		// The second is closed, since "Changed" only appears after its header is clicked.
		assertEquals(2, versions.getChildCount());
		List<String> texts = StandIn.texts(versions);
		assertTrue(texts.get(0), texts.get(0).startsWith("1.6.6 ("));
		assertTrue(texts.contains("Added"));
		assertTrue(texts.contains("Fixed"));
		assertTrue(texts.contains("1.6.5 (Oct 15, 2026)"));
		assertFalse(texts.contains("Changed"));
		// Inline code shows in monospace.
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches a case-insensitive substring, so this finds the item view
		// whose text contains "Old-style". Index 0 takes the first such view.
		versions.findViewsWithText(found, "Old-style", View.FIND_VIEWS_WITH_TEXT);
		Spanned items = (Spanned) ((TextView) found.get(0)).getText();
		TypefaceSpan code = items.getSpans(0, items.length(), TypefaceSpan.class)[0];
		assertEquals("monospace", code.getFamily());
		// The span must cover exactly the inline-code path, so its start and end are checked
		// against the text, not just whether a span exists.
		assertEquals("/pipelines/", items.subSequence(items.getSpanStart(code), items.getSpanEnd(code)).toString());

		// The older version's header opens its sections.
		versions.getChildAt(1).findViewById(R.id.version_header).performClick();
		assertTrue(StandIn.texts(versions).contains("Changed"));
	}

	@Test
	public void showsTheUpdateBarOnceAfterAVersionChange() {
		WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		// A fresh install records the version silently.
		WhatsNewActivity.showBarIfUpdated(activity);
		// With no stored seen-version, the call only records the current version and shows no bar.
		assertEquals(0, snackbars(activity));
		assertEquals("1.6.6", Gl4Application.get().getPrefs().getString("whats_new_seen_version", null));

		// Storing an older version simulates an upgrade. commit() writes synchronously, so the
		// next call already sees it.
		Gl4Application.get().getPrefs().edit().putString("whats_new_seen_version", "1.6.5").commit();
		WhatsNewActivity.showBarIfUpdated(activity);
		assertEquals(1, snackbars(activity));
		// The first bar call stored the current version again, so a second call finds nothing new
		// and the count stays at one.
		WhatsNewActivity.showBarIfUpdated(activity);
		assertEquals(1, snackbars(activity));

		View bar = findSnackbar(activity);
		// Clicking the bar's action button is expected to start WhatsNewActivity itself.
		bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(WhatsNewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static int snackbars(WhatsNewActivity activity) {
		// Snackbar.show posts its work to the main looper, so the looper is idled first to make a
		// just-shown bar appear as a child before counting.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup root = (ViewGroup) activity.getRootLayout();
		int count = 0;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Snackbar.SnackbarLayout) count++;
		}
		return count;
	}

	private static View findSnackbar(WhatsNewActivity activity) {
		ViewGroup root = (ViewGroup) activity.getRootLayout();
		// Takes the last child as the bar, which relies on the bar being the view most recently
		// added to the root.
		return root.getChildAt(root.getChildCount() - 1);
	}
}
