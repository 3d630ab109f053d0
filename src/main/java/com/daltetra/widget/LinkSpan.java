/*
 * A link in text that opens in the app's own screen when it has one.
 */
package com.daltetra.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.daltetra.utils.IntentUtils;

public class LinkSpan extends URLSpan {
	public LinkSpan(String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		Context context = widget.getContext();
		// Walks down ContextWrapper layers, since a view's context may wrap the activity, until a
		// FragmentActivity turns up or a context that wraps nothing else ends the chain.
		while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof FragmentActivity) {
			IntentUtils.openLinkInternallyOrExternally((FragmentActivity) context, Uri.parse(getURL()));
		} else {
			// With no FragmentActivity to open the link in, URLSpan's own click handling takes
			// over.
			super.onClick(widget);
		}
	}
}
