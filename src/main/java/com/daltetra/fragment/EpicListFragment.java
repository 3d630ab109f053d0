/*
 * One tab of a group's epics: those in the tab's state, filtered by the search text and sorted
 * as the sort drawer says, loaded from the server. A tap opens the epic's link.
 */
package com.daltetra.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltetra.R;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabIssue;
import com.daltetra.gitlab.service.GitLabGroupService;
import com.daltetra.utils.ApiHelpers;
import com.daltetra.utils.DebugLogger;
import com.daltetra.utils.IntentUtils;
import com.daltetra.utils.ProjectAccess;
import com.daltetra.utils.RxUtils;
import com.daltetra.utils.StringUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class EpicListFragment extends LoadingListFragmentBase {
	/**
	 * Backs the adapter. Each successful load replaces the whole list.
	 */
	private final List<GitLabIssue> mEpics = new ArrayList<>();
	private final Adapter mAdapter = new Adapter();
	/**
	 * The request in flight. It is disposed before a new one starts and when the view goes away,
	 * so a late result never reaches a view that is gone.
	 */
	private Disposable mLoad;

	public static EpicListFragment newInstance(String groupPath, String state, String query,
			String sortMode, String sortOrder) {
		EpicListFragment fragment = new EpicListFragment();
		Bundle args = new Bundle();
		args.putString("group", groupPath);
		args.putString("state", state);
		args.putString("query", query);
		args.putString("sort_mode", sortMode);
		args.putString("sort_order", sortOrder);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onRecyclerViewInflated(RecyclerView recyclerView, LayoutInflater inflater) {
		super.onRecyclerViewInflated(recyclerView, inflater);
		recyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load allows a cached answer. Only a pull to refresh sets bypassCache.
		load(false);
	}

	@Override
	public void onRefresh() {
		// The pager activity passes a refresh to every fragment it holds, including ones with no
		// view. Those are skipped here.
		if (getView() != null) load(true);
	}

	@Override
	public void onDestroyView() {
		if (mLoad != null) mLoad.dispose();
		super.onDestroyView();
	}

	@Override
	protected int getEmptyTextResId() {
		return R.string.no_epics;
	}

	private void load(boolean bypassCache) {
		Bundle args = requireArguments();
		setContentShown(false);
		if (mLoad != null) mLoad.dispose();
		// Uri.encode turns a nested path such as group/sub into group%2Fsub, so it fits into one
		// URL segment. All filter and sort values come from the arguments saved in newInstance.
		mLoad = RxUtils.doInBackground(ServiceFactory.get(GitLabGroupService.class, bypassCache)
				.getEpics(Uri.encode(args.getString("group")), args.getString("state"), args.getString("query"),
						args.getString("sort_mode"), args.getString("sort_order"), 100)
				.map(ApiHelpers::throwOnFailure))
				.subscribe(epics -> {
					// The list is changed and the adapter is notified on the main thread.
					// RxUtils.doInBackground delivers there, as BaseActivity's loaders also rely
					// on.
					mEpics.clear();
					mEpics.addAll(epics);
					mAdapter.notifyDataSetChanged();
					setContentShown(true);
					updateEmptyState();
				}, error -> {
					DebugLogger.get().error("Gl4a", "Loading epics failed", error);
					// A refused-access error shows ProjectAccess's explanation, and any other
					// error shows the generic load-failure text.
					showMessage(ProjectAccess.isRefused(error) ? ProjectAccess.refusedMessage(requireContext(), error)
							: getString(R.string.load_failed));
				});
	}

	private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemCount() {
			return mEpics.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The ViewHolder is an anonymous subclass because RecyclerView.ViewHolder is abstract.
			// simple_list_item_2 gives the text1 and text2 rows used in binding.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_2, parent, false)) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			GitLabIssue epic = mEpics.get(position);
			View view = holder.itemView;
			// When formatRelativeTime returns null, the second line shows the raw updatedAt value
			// instead.
			CharSequence updated = StringUtils.formatRelativeTime(view.getContext(), epic.updatedAt, true);
			((TextView) view.findViewById(android.R.id.text1)).setText(epic.title);
			((TextView) view.findViewById(android.R.id.text2)).setText(
					getString(R.string.epic_extra, epic.iid, updated != null ? updated : epic.updatedAt));
			view.setOnClickListener(v -> {
				// Tapping an epic that has no web URL does nothing.
				if (epic.webUrl != null) {
					IntentUtils.openLinkInternallyOrExternally(requireActivity(), Uri.parse(epic.webUrl));
				}
			});
		}
	}
}
