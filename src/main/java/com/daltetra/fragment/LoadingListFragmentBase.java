/*
 * A list fragment: a RecyclerView with a loading indicator and an empty state. The hosting
 * screen's pull to refresh reaches it through onRefresh.
 */
package com.daltetra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daltetra.R;

public abstract class LoadingListFragmentBase extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private RecyclerView mRecyclerView;
	private View mProgress;
	private TextView mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loading_list, container, false);
		mRecyclerView = view.findViewById(R.id.list);
		mProgress = view.findViewById(R.id.progress);
		mEmptyView = view.findViewById(R.id.empty);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		onRecyclerViewInflated(mRecyclerView, inflater);
		return view;
	}

	/** Where subclasses set up the list, such as its adapter. */
	protected void onRecyclerViewInflated(RecyclerView recyclerView, LayoutInflater inflater) {
	}

	protected abstract int getEmptyTextResId();

	protected void setContentShown(boolean shown) {
		mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
		mRecyclerView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		if (!shown) mEmptyView.setVisibility(View.GONE);
	}

	/** Shows the empty text in place of a list with no items. */
	protected void updateEmptyState() {
		RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
		boolean empty = adapter == null || adapter.getItemCount() == 0;
		mEmptyView.setText(getEmptyTextResId());
		mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/** Shows a message in place of the list, such as why it failed to load. */
	protected void showMessage(CharSequence message) {
		setContentShown(true);
		mRecyclerView.setVisibility(View.INVISIBLE);
		mEmptyView.setText(message);
		mEmptyView.setVisibility(View.VISIBLE);
	}
}
