/*
 * Checks CiStatus, which maps CI status icon names to colour variants, glyph drawables and text
 * colours. It also reads a status from a map of JSON values, binds a status to views, and spells
 * out durations in words using the context's resources.
 */
package com.daltetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CiStatusTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void statusIconsSortIntoVariants() {
		assertEquals(CiStatus.Variant.DANGER, CiStatus.variant("status_failed"));
		assertEquals(CiStatus.Variant.WARNING, CiStatus.variant("status_pending"));
		// A null icon name falls into the neutral variant, and an unknown name uses the "created"
		// glyph.
		assertEquals(CiStatus.Variant.NEUTRAL, CiStatus.variant(null));
		assertEquals(R.drawable.ci_status_warning, CiStatus.glyph("status_warning"));
		assertEquals(R.drawable.ci_status_created, CiStatus.glyph("status_unknown"));
		assertNotEquals(CiStatus.textColor(mContext, "status_success"), CiStatus.textColor(mContext, "status_failed"));
	}

	@Test
	public void statusReadAndShown() {
		// A value that is not a map gives no status.
		assertNull(CiStatus.Status.from("failed"));
		// With empty text the label is shown instead, and a group value that is not a string
		// becomes null.
		CiStatus.Status status = CiStatus.Status.from(Map.of("icon", "status_failed", "text", "", "label", "failed", "group", 3));
		assertEquals("failed", status.displayText());
		assertNull(status.group);

		ImageView icon = new ImageView(mContext);
		CiStatus.bindIcon(icon, status);
		// The content description puts "Status: " in front of the shown text, and binding null
		// clears it.
		assertEquals("Status: failed", icon.getContentDescription());
		CiStatus.bindIcon(icon, null);
		assertNull(icon.getContentDescription());

		TextView pill = new TextView(mContext);
		CiStatus.bindPill(pill, new CiStatus.Status("status_success", "Passed", "passed", "success"));
		assertEquals("Passed", pill.getText().toString());
		// The pill takes its text colour from the status, here the success text colour resource.
		assertEquals(mContext.getColor(R.color.ci_success_text), pill.getCurrentTextColor());
	}

	@Test
	public void durationsInWords() {
		// 90061 s is 1 day (86400) + 1 hour (3600) + 1 minute (60) + 1 second. Units of one are
		// singular and units of zero are left out, although a zero duration prints "0 seconds".
		assertEquals("1 day 1 hour 1 minute 1 second", CiStatus.inWords(mContext, 90061));
		// A negative duration uses its absolute value, so -125 gives 2 minutes 5 seconds.
		assertEquals("2 minutes 5 seconds", CiStatus.inWords(mContext, -125));
		assertEquals("1 hour", CiStatus.inWords(mContext, 3600));
		assertEquals("0 seconds", CiStatus.inWords(mContext, 0));
	}
}
