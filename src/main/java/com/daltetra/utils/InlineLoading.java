/*
 * A small loading indicator placed among a layout's views while their content loads.
 */
package com.daltetra.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public final class InlineLoading {
	private InlineLoading() {
	}

	/** Inserts an indicator at the index of the layout and returns it, for remove. */
	public static View insertInText(ViewGroup parent, int index) {
		ProgressBar spinner = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleSmall);
		parent.addView(spinner, index);
		return spinner;
	}

	/** Removes an indicator from its layout; null or already removed ones are skipped. */
	public static void remove(View spinner) {
		if (spinner != null && spinner.getParent() instanceof ViewGroup) {
			((ViewGroup) spinner.getParent()).removeView(spinner);
		}
	}
}
