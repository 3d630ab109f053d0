/*
 * The search action's view, which tells whether it is open.
 */
package com.daltetra.widget;

import android.content.Context;

public class SearchView extends androidx.appcompat.widget.SearchView {
	public SearchView(Context context) {
		super(context);
	}

	public boolean isExpanded() {
		return !isIconified();
	}
}
