/*
 * Maps bookmarkable items to BookmarksProvider rows, and rows back to icons and menu state. The
 * Target factories build the type code, display name and extra text for each kind of item.
 * toggle(), prepareMenu() and onMenuItemSelected() work together on an activity's bookmark menu
 * item, all keyed by the target URL. bindIcon() draws a row's icon; for types 0, 1 and 2 without a
 * stored object id, it first starts a one-time background lookup in lookUpObject() that writes the
 * id and avatar URL it finds back into the provider row. The only shared state is the process-wide
 * set of row ids already looked up.
 */
package com.daltetra.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.daltetra.R;
import com.daltetra.ServiceFactory;
import com.daltetra.db.BookmarksProvider;
import com.daltetra.gitlab.model.GitLabGroup;
import com.daltetra.gitlab.model.GitLabProject;
import com.daltetra.gitlab.service.GitLabGroupService;
import com.daltetra.gitlab.service.GitLabUserService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * How every kind of bookmarked entity looks (icon) and behaves (open URL, toggle
 * bookmark). Stateless static helpers.
 */
public final class BookmarkActions {

    /** One bookmarkable thing: its type, open URL, name and extra text. */
    public static final class Target {
        /**
         * The type code stored with the bookmark; the factories below set it, and iconFor() maps
         * it to a drawable.
         */
        final int type;
        final String url;
        final String name;
        final String extra;
        /**
         * 0 means unknown. The four-argument constructor passes 0 and a null avatar, which leaves
         * bindIcon() to look the id up later for types 0 to 2.
         */
        final long objectId;
        final String avatarUrl;

        public Target(int type, String url, String name, String extra) {
            this(type, url, name, extra, 0L, null);
        }

        public Target(int type, String url, String name, String extra, long objectId,
                @Nullable String avatarUrl) {
            this.type = type;
            this.url = url;
            this.name = name;
            this.extra = extra;
            this.objectId = objectId;
            this.avatarUrl = avatarUrl;
        }

        /** @return the target's open URL. */
        public String url() {
            return url;
        }

        /**
         * The extra text uses GitLab reference style: project path "grp/app" with iid 12 gives
         * "grp/app#12". Merge requests use '!' and epics '&'.
         */
        public static Target issue(String url, String title, String projectPath, long iid) {
            return new Target(3, url, title, projectPath + "#" + iid);
        }

        public static Target mergeRequest(String url, String title, String projectPath, long iid) {
            return new Target(4, url, title, projectPath + "!" + iid);
        }

        public static Target epic(String url, String title, String groupPath, long iid) {
            return new Target(7, url, title, groupPath + "&" + iid);
        }

        public static Target milestone(String url, String title, String projectPath) {
            return new Target(8, url, title, projectPath);
        }

        /**
         * The name is the project path. The extra is the suffix, followed by " · " and the ref
         * when one is given: suffix "#42" with ref "main" gives "#42 · main". job() does the same
         * with the stage.
         */
        public static Target pipeline(String url, String projectPath, String suffix, String ref) {
            return new Target(9, url, projectPath,
                    ref != null ? suffix + " · " + ref : suffix);
        }

        public static Target job(String url, String projectPath, String suffix, String stage) {
            return new Target(10, url, projectPath,
                    stage != null ? suffix + " · " + stage : suffix);
        }

        public static Target commit(String url, String displayName, String projectPath, String sha) {
            // Longer shas are cut to 8 characters, e.g. a 40-character sha becomes its first 8.
            // That short form is the fallback name and also follows '@' in the extra.
            if (sha.length() > 8) sha = sha.substring(0, 8);
            return new Target(5, url,
                    displayName == null ? sha : displayName, projectPath + "@" + sha);
        }

    }

    private BookmarkActions() {}

    /** Adds target to bookmarks, or removes it if it is bookmarked. */
    public static void toggle(Context context, Target target) {
        // Bookmarks are keyed by URL, so two Targets with the same URL share one bookmark whatever
        // their type or name.
        if (BookmarksProvider.hasBookmarked(context, target.url)) {
            BookmarksProvider.removeBookmark(context, target.url);
        } else {
            BookmarksProvider.saveBookmark(context, target.name, target.type, target.url,
                    target.extra, target.objectId, target.avatarUrl, true);
        }
    }

    /** Shows or hides the bookmark toggle and sets its title according to target. */
    public static void prepareMenu(Context context, Menu menu, @Nullable Target target) {
        MenuItem item = menu.findItem(R.id.bookmark);
        if (item == null) {
            return;
        }
        // The item is hidden when there is no target. The title reflects the bookmark state at the
        // time of the call, so it goes stale after a toggle until this runs again.
        item.setVisible(target != null);
        if (target != null) {
            item.setTitle(BookmarksProvider.hasBookmarked(context, target.url)
                    ? R.string.remove_bookmark
                    : R.string.bookmark);
        }
    }

    /** Handles the toggle item. Returns true when consumed. */
    public static boolean onMenuItemSelected(Activity activity, MenuItem item,
            @Nullable Target target) {
        if (item.getItemId() != R.id.bookmark || target == null) {
            return false;
        }
        toggle(activity, target);
        // Invalidating the options menu makes the activity prepare it again, so a prepareMenu()
        // call made there can show the flipped title.
        activity.invalidateOptionsMenu();
        return true;
    }

    /** Opens a bookmark internally or externally. */
    public static void open(FragmentActivity activity, String url) {
        IntentUtils.openLinkInternallyOrExternally(activity, Uri.parse(url));
    }

    /** Ids of rows whose picture lookup was already attempted in this process, so the
     *  network call is not repeated on rebinds. */
    private static final Set<Long> sLookedUp = Collections.synchronizedSet(new HashSet<>());

    /**
     * Binds the icon of a bookmark row. Users, projects and groups with a known
     * {@code objectId} show their avatar or logo; without one, their id and avatar are
     * looked up once per row and stored. Other types show their resource icon.
     */
    public static void bindIcon(ImageView view, long id, int type, String name, String url,
            long objectId, String avatarUrl) {
        // The view may be recycled: reset the frame before assigning.
        AvatarHandler.setLogoFrame(view, false);

        // Only types 0, 1 and 2 have an object id and picture to look up; every other type goes
        // straight to iconFor().
        boolean objectBacked = type == 2 || type == 1
                || type == 0;
        // Set.add returns false for an id already present, so each row id starts at most one
        // lookup per process, even when that lookup fails or finds nothing. The background work
        // receives only the application context, not the view.
        if (objectBacked && objectId <= 0 && sLookedUp.add(id)) {
            lookUpObject(view.getContext().getApplicationContext(), id, type, url);
        }

        // While objectId is still 0 this bind falls through to the type icon. The looked-up values
        // reach only the provider row, not this call.
        if (type == 0 && objectId > 0) {
            AvatarHandler.assignAvatar(view, name, objectId, avatarUrl);
            return;
        }
        if (type == 2 && objectId > 0) {
            // A throwaway GitLabGroup carries just id, name and avatar to AvatarHandler.
            // setLogoFrame(true) overrides the frame that was reset to false above.
            GitLabGroup group = new GitLabGroup();
            group.id = objectId;
            group.name = name;
            group.avatarUrl = avatarUrl;
            AvatarHandler.setLogoFrame(view, true);
            AvatarHandler.assignGroupLogo(view, group);
            return;
        }
        if (type == 1 && objectId > 0) {
            GitLabProject project = new GitLabProject();
            project.id = objectId;
            project.name = name;
            project.avatarUrl = avatarUrl;
            AvatarHandler.setLogoFrame(view, true);
            AvatarHandler.assignProjectLogo(view, project);
            return;
        }

        // Unknown types get 0 and the image is cleared, so a recycled view does not keep an old
        // icon.
        int icon = iconFor(type);
        if (icon != 0) {
            view.setImageResource(icon);
        } else {
            view.setImageDrawable(null);
        }
    }

    /** Resolves id + avatar for one row off the main thread and updates the stored row. */
    private static void lookUpObject(Context appContext, long bookmarkId, int type, String url) {
        // The object path is the URL path up to any /-/ part; group URLs may start
        // with "groups/", which is dropped.
        List<String> segments = Uri.parse(url).getPathSegments();
        // Example: path /grp/sub/app/-/issues/3 has segments [grp, sub, app, -, issues, 3], and
        // cutting at "-" leaves [grp, sub, app]. Without a "-", the whole path is used.
        int sep = segments.indexOf("-");
        List<String> objectSegments = sep >= 0 ? segments.subList(0, sep) : segments;
        // For groups a leading "groups" segment is dropped, so /groups/grp/-/epics gives [grp].
        if (type == 2 && !objectSegments.isEmpty() && "groups".equals(objectSegments.get(0))) {
            objectSegments = objectSegments.subList(1, objectSegments.size());
        }
        if (objectSegments.isEmpty()) {
            return;
        }
        // Joined with '/' and later passed through Uri.encode, which also escapes the slashes, so
        // the group and project calls get the full path as one encoded value.
        final String path = TextUtils.join("/", objectSegments);

        Single<Object[]> lookup;
        if (type == 0) {
            // Users are searched by the last path segment; the top hit is taken.
            lookup = ServiceFactory.get(GitLabUserService.class, false)
                    .searchUsers(objectSegments.get(objectSegments.size() - 1), 1, 1)
                    .map(ApiHelpers::throwOnFailure)
                    .map(users -> users.isEmpty()
                            ? new Object[0]
                            : new Object[] {users.get(0).id(), users.get(0).avatarUrl()});
        } else if (type == 2) {
            lookup = ServiceFactory.get(GitLabGroupService.class, false)
                    .getGroupByPath(Uri.encode(path))
                    .map(ApiHelpers::throwOnFailure)
                    .map(group -> new Object[] {group.id, group.avatarUrl});
        } else {
            // Only types 0, 1 and 2 reach this method, so this branch handles type 1 and looks the
            // path up as a project.
            lookup = ProjectLookup.byPath(Uri.encode(path), false)
                    .map(ApiHelpers::throwOnFailure)
                    .map(project -> new Object[] {project.id, project.avatarUrl});
        }

        // The lookup runs on the io scheduler, and the result callback writes to the provider from
        // there.
        lookup.subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    // An empty user search gives a zero-length array, and an id that is not a
                    // positive Long is ignored, so only a real hit updates the row.
                    if (result.length < 2 || !(result[0] instanceof Long)
                            || (Long) result[0] <= 0) {
                        return;
                    }
                    ContentValues values = new ContentValues();
                    // Only object_id and avatar_url of the row with this id are changed; the row's
                    // other columns are not in values.
                    values.put("object_id", (Long) result[0]);
                    values.put("avatar_url", (String) result[1]);
                    appContext.getContentResolver().update(
                            ContentUris.withAppendedId(BookmarksProvider.Columns.CONTENT_URI, bookmarkId),
                            values, null, null);
                }, error -> {
                    // A miss just keeps the type icon.
                    Log.d("BookmarkActions", "No picture found for bookmark " + bookmarkId, error);
                });
    }

    /** Resource icon for a bookmark type, or 0 for unknown types. */
    public static int iconFor(int type) {
        // Any type without a case gives 0, which bindIcon() turns into a cleared image.
        switch (type) {
            case 1:
                return R.drawable.repo_bookmark;
            case 6:
                return R.drawable.snippet_bookmark;
            case 3:
                return R.drawable.issue;
            case 4:
                return R.drawable.pull_request;
            case 5:
                return R.drawable.commit;
            case 7:
                return R.drawable.epic;
            case 8:
                return R.drawable.milestone;
            case 9:
                return R.drawable.pipeline;
            case 10:
                return R.drawable.job_log;
            case 2:
                return R.drawable.icon_groups;
            case 0:
                return R.drawable.user_bookmark;
            default:
                return 0;
        }
    }
}
