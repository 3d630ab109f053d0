/*
 * Intents: the clipboard, sharing, the browser, and links that the app opens in its own screens.
 */
package com.daltetra.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.daltetra.Gl4Application;
import com.daltetra.activities.EpicListActivity;
import com.daltetra.activities.JobActivity;
import com.daltetra.activities.PipelineActivity;
import com.daltetra.activities.RepositoryActivity;
import com.daltetra.resolver.CiLinks;
import com.daltetra.resolver.ListLinkParams;

import java.util.ArrayList;
import java.util.List;

public final class IntentUtils {
	private IntentUtils() {
	}

	public static void copyToClipboard(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	public static void launchBrowser(Context context, Uri uri) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	public static void share(Context context, String subject, Uri uri) {
		Intent send = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, uri.toString());
		context.startActivity(Intent.createChooser(send, subject));
	}

	/** Opens a link of the signed-in instance in the app's screen for it, any other in the browser. */
	public static void openLinkInternallyOrExternally(FragmentActivity activity, Uri uri) {
		Intent intent = internalIntent(activity, uri);
		if (intent != null) {
			activity.startActivity(intent);
		} else {
			launchBrowser(activity, uri);
		}
	}

	/**
	 * The screen for a project link of the instance, such as /group/app/-/pipelines/5,
	 * /group/app/-/jobs/7#L12 or the older /group/app/builds/7; other project pages open the
	 * project. A group's epic list link, /groups/group/-/epics?state=closed, opens the epic list
	 * with the link's query. Null for any other link.
	 */
	private static Intent internalIntent(Context context, Uri uri) {
		Uri instance = Uri.parse(Gl4Application.get().getInstanceUrl());
		if (!TextUtils.equals(uri.getHost(), instance.getHost()) || uri.getPort() != instance.getPort()) {
			return null;
		}
		List<String> segments = uri.getPathSegments();
		int dash = segments.indexOf("-");
		// Older links have no "-" segment before the pipelines, jobs or builds one.
		for (int i = 2; dash < 0 && i + 1 < segments.size(); i++) {
			if (CiLinks.isLegacyAction(segments.get(i), segments.get(i + 1))) {
				segments = new ArrayList<>(segments);
				segments.add(dash = i, "-");
			}
		}
		if (dash >= 2 && "groups".equals(segments.get(0)) && segments.size() == dash + 2
				&& "epics".equals(segments.get(dash + 1))) {
			return EpicListActivity.makeIntent(context, TextUtils.join("/", segments.subList(1, dash)))
					.putExtra(ListLinkParams.EXTRA_QUERY, uri.getEncodedQuery());
		}
		if (dash < 2 || "groups".equals(segments.get(0))) {
			return null;
		}
		String path = TextUtils.join("/", segments.subList(0, dash));
		CiLinks.Target target = CiLinks.parse(segments, dash);
		if (target == null) {
			return RepositoryActivity.makeIntent(context, TextUtils.join("/", segments.subList(0, dash - 1)),
					segments.get(dash - 1));
		}
		return target.kind == CiLinks.KIND_PIPELINE
				? PipelineActivity.makeIntent(context, path, target.id, target.tab)
				: JobActivity.makeIntent(context, path, target.id, CiLinks.logLine(uri.getFragment()));
	}
}
