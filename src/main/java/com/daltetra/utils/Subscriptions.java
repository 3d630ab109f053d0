/*
 * Subscribes or unsubscribes the user from an issue or merge request through the REST services,
 * and ties that to an options menu item. change picks the service, maps a successful or 304 answer
 * to true, and throws ApiRequestException for any other answer. prepareMenu shows the item only
 * once the state is known and titles it with the opposite action. onMenuItemSelected then flips
 * that state, reports the new state through Changed, and shows a toast on success or failure.
 */
package com.daltetra.utils;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.daltetra.ApiRequestException;
import com.daltetra.R;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.service.GitLabIssueService;
import com.daltetra.gitlab.service.GitLabMergeRequestService;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import retrofit2.Response;

public final class Subscriptions {

    private Subscriptions() {
    }

    /** Changes the subscription; emits true once GitLab accepted it or it already was in that state. */
    public static Single<Boolean> change(long projectId, long iid, boolean mergeRequest, boolean subscribe) {
        // The raw type lets either service's request share one variable and one mapping below.
        Single request;
        if (mergeRequest) {
            GitLabMergeRequestService serviceV4 = ServiceFactory.get(GitLabMergeRequestService.class, false);
            request = subscribe ? serviceV4.subscribe(projectId, iid) : serviceV4.unsubscribe(projectId, iid);
        } else {
            GitLabIssueService serviceV4 = ServiceFactory.get(GitLabIssueService.class, false);
            request = subscribe ? serviceV4.subscribe(projectId, iid) : serviceV4.unsubscribe(projectId, iid);
        }
        return request.map((Function<Response, Boolean>) response -> {
            if (!response.isSuccessful() && response.code() != 304 /* Not Modified */) {
                throw new ApiRequestException(response);
            }
            return true;
        });
    }

    /**
     * Implemented by UI elements that learn the subscription state.
     */
    public interface Host {

        /**
         * @param subscribed whether the user is subscribed
         */
        void onSubscriptionKnown(boolean subscribed);
    }

    public static void prepareMenu(Menu menu, Boolean subscribed) {
        MenuItem item = menu.findItem(R.id.subscription);
        if (item != null) {
            // The item is hidden while the state is null, because a toggle needs a known current
            // state.
            item.setVisible(subscribed != null);
            if (subscribed != null) {
                item.setTitle(subscribed ? R.string.unsubscribe : R.string.subscribe);
            }
        }
    }

    public interface Changed {

        void onChanged(boolean subscribed);
    }

    public static boolean onMenuItemSelected(Context context, MenuItem item, long projectId, long iid,
            boolean mergeRequest, Boolean subscribed, String titleExpression, Changed changed) {
        // Other items return false so the caller can handle them; an unknown state or a
        // non-positive project id also leaves the item unhandled.
        if (item.getItemId() != R.id.subscription || subscribed == null || projectId <= 0) {
            return false;
        }
        // This is the target state: when subscribed is true, the request unsubscribes.
        boolean subscribe = !subscribed;
        change(projectId, iid, mergeRequest, subscribe)
                .compose(RxUtils::doInBackground)
                .subscribe(accepted -> {
                    // The new state is reported only after the request is accepted, so a failed
                    // change leaves the caller's state untouched.
                    changed.onChanged(subscribe);
                    Toast.makeText(context, context.getString(subscribe ? R.string.subscribe_success : R.string.unsubscribe_success, titleExpression), Toast.LENGTH_SHORT).show();
                }, error -> {
                    Log.d("Gl4a", "Changing the subscription to " + titleExpression + " failed", error);
                    Toast.makeText(context, context.getString(subscribe ? R.string.subscribe_failed : R.string.unsubscribe_failed, titleExpression), Toast.LENGTH_LONG).show();
                });
        // This returns true as soon as the request is started, and the outcome arrives later
        // through the subscribe callbacks.
        return true;
    }
}
