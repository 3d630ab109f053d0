package com.daltetra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltetra.Gl4Application;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabEvent;
import com.daltetra.gitlab.model.GitLabIssue;
import com.daltetra.gitlab.service.GitLabGraphQLService;
import com.daltetra.gitlab.service.GitLabIssueService;
import com.daltetra.gitlab.service.GitLabMergeRequestService;
import com.daltetra.gitlab.service.GitLabUserService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Response;

/**
 * Gathers, in one list, the issues and merge requests the user created, is assigned to, reviews, or commented on.
 */
public final class Participation {

    /**
     * Lists are stored in this preferences file under keys prefixed with the login, so accounts
     * never share a commented list or event mark.
     */
    private static final String PREFS = "participation";
    private static final String KEY_LISTS_VERSION = "lists_version";

    /** Stored lists written under an older version are cleared once. */
    private static final int LISTS_VERSION = 2;

    private static final int MAX_EVENT_PAGES = 10;
    private static final int LIST_SIZE = 100;
    private static final int IIDS_PER_REQUEST = 100;
    private static final int PROJECTS_PER_QUERY = 50;
    /**
     * Each kind per project is capped at LIST_SIZE / 5, here 100 / 5 = 20 changed elements per
     * GraphQL connection.
     */
    private static final int CHANGED_PER_PROJECT = LIST_SIZE / 5;

    private final GitLabUserService mUsers;
    private final GitLabIssueService mIssues;
    private final GitLabMergeRequestService mMergeRequests;
    private final GitLabGraphQLService mGraphQL;
    private final String mLogin;
    private final Context mContext;
    private Set<String> mCommented;
    private String mChangedAfter;
    /** Changed references cached for {@link #mChangedAfter}, without the unsubscribed ones. */
    private Set<String> mChanged;

    /**
     * When probing, a 5xx or 429 answer means the server can't currently answer and is reported as unreachable.
     */
    private static void checkAnswered(Response<?> response, boolean reachabilityProbe) {
        if (!reachabilityProbe) {
            return;
        }
        int code = response.code();
        if (code >= 500 || code == 429) {
            // Only 5xx and 429 abort; other unsuccessful codes pass through and add() ignores
            // them.
            throw new UnreachableException("HTTP " + code);
        }
    }

    public static boolean isUnreachable(Throwable failure) {
        // Walks the whole cause chain, so an IOException wrapped by RxJava or Retrofit still
        // counts as unreachable.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException || cause instanceof UnreachableException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server couldn't be reached or didn't give a usable answer.
     */
    public static final class UnreachableException extends RuntimeException {

        public UnreachableException(Throwable cause) {
            super(cause);
        }

        UnreachableException(String message) {
            super(message);
        }
    }

    /**
     * Elements are tracked by references of the form type ":" project id ":" iid, e.g. "mr:1:2".
     */
    private Participation(Context context, String login, GitLabUserService users, GitLabIssueService issues,
            GitLabMergeRequestService mergeRequests, GitLabGraphQLService graphQL) {
        // The application context is kept so this object never holds on to an activity.
        mContext = context.getApplicationContext();
        mLogin = login;
        mUsers = users;
        mIssues = issues;
        mMergeRequests = mergeRequests;
        mGraphQL = graphQL;
    }

    public static Participation forActiveAccount(Context context, boolean olderApi) {
        Gl4Application application = Gl4Application.get();
        return forAccount(context, application.getAuthLogin(), application.getApiBaseUrl(), application.getAuthToken());
    }

    public static Participation forAccount(Context context, String login, String apiBaseUrl, String token) {
        // The GraphQL service gets the REST base without its trailing "v4" or "v4/", e.g.
        // ".../api/v4/" becomes ".../api/".
        return new Participation(context,
                login,
                ServiceFactory.getForAccount(GitLabUserService.class, apiBaseUrl, token),
                ServiceFactory.getForAccount(GitLabIssueService.class, apiBaseUrl, token),
                ServiceFactory.getForAccount(GitLabMergeRequestService.class, apiBaseUrl, token),
                ServiceFactory.getForAccount(GitLabGraphQLService.class, apiBaseUrl.replaceFirst("v4/?$", ""), token));
    }

    /**
     * With no update date given, the list includes everything the user is currently involved in. Otherwise only
     * elements updated after that time are included.
     */
    public List<GitLabIssue> items(boolean mergeRequests, String updatedAfter, boolean useGraphQl) {
        Map<String, GitLabIssue> issues = new LinkedHashMap<>();
        // changedRefs returns null when the GraphQL answer is missing or incomplete; the REST
        // lists then serve as fallback.
        Set<String> changed = updatedAfter != null ? changedRefs(updatedAfter, useGraphQl) : null;
        /* Without a usable changed set, the REST lists are loaded instead. */
        if (changed != null) {
            /* The changed elements are loaded directly, and failures count as unreachable. */
            loadByIids(issues, mergeRequests, byProject(changed, mergeRequests), true);
        } else {
            /* The user's created, assigned and, for merge requests, review lists. */
            for (Map<String, String> filter : listFilters(mergeRequests)) {
                // listFilters returns fresh mutable maps, so these puts never touch a shared
                // filter.
                filter.put("state", "all");
                filter.put("order_by", "updated_at");
                filter.put("sort", "desc");
                /* Labels with their details rather than plain names. */
                filter.put("with_labels_details", "true");
                if (updatedAfter != null) {
                    filter.put("updated_after", updatedAfter);
                }
                try {
                    Response<List<GitLabIssue>> response = mergeRequests
                            ? mMergeRequests.listMergeRequestsAsIssues(filter, 1, LIST_SIZE).blockingGet()
                            : mIssues.listIssuesWithParams(filter, 1, LIST_SIZE).blockingGet();
                    /* Only an incremental load treats server errors as unreachable. */
                    checkAnswered(response, updatedAfter != null);
                    add(issues, response);
                } catch (UnreachableException e) {
                    // Rethrown here so the general catch below doesn't swallow it.
                    throw e;
                } catch (Exception e) {
                    /* A full load skips failures; an incremental one reports an unreachable server. */
                    if (updatedAfter != null && isUnreachable(e)) {
                        throw new UnreachableException(e);
                    }
                }
            }

            /* Also the elements the user commented on. */
            loadByIids(issues, mergeRequests, byProject(commentedRefs(useGraphQl), mergeRequests), updatedAfter != null);
        }

        // Long.MIN_VALUE lets every element through on a full load.
        long threshold = updatedAfter != null ? isoMillis(updatedAfter) : Long.MIN_VALUE;
        List<GitLabIssue> result = new ArrayList<>();
        for (GitLabIssue issue : issues.values()) {
            /* Keep only elements updated after the given time. */
            if (updatedAfter == null || isoMillis(issue.updatedAt) > threshold) {
                result.add(issue);
            }
        }
        /* Newest first. */
        Collections.sort(result, (a, b) -> Long.compare(isoMillis(b.updatedAt), isoMillis(a.updatedAt)));
        return result;
    }

    /* Clears all stored lists once when they were written under an older lists version. */
    private static synchronized void resetMixedLists(SharedPreferences prefs) {
        // A store without a version reads as 0, so stores written before versioning are cleared as
        // well.
        if (prefs.getInt(KEY_LISTS_VERSION, 0) >= LISTS_VERSION) {
            return;
        }
        // commit() writes synchronously, so the version is on disk before any list is read; the
        // class lock keeps concurrent callers from clearing twice.
        prefs.edit().clear().putInt(KEY_LISTS_VERSION, LISTS_VERSION).commit();
    }

    private static Map<Long, List<Integer>> byProject(Set<String> changed, boolean mergeRequests) {
        Map<Long, List<Integer>> byProject = new LinkedHashMap<>();
        for (String changedRef : changed) {
            String[] parts = changedRef.split(":");
            // Only type:project:iid entries pass; with mergeRequests false every non-"mr" type is
            // taken as an issue.
            if (parts.length != 3 || "mr".equals(parts[0]) != mergeRequests) {
                continue;
            }
            try {
                long project = Long.parseLong(parts[1]);
                int iid = Integer.parseInt(parts[2]);
                if (!byProject.containsKey(project)) {
                    byProject.put(project, new ArrayList<>());
                }
                byProject.get(project).add(iid);
            } catch (NumberFormatException e) {
                /* Malformed references are skipped. */
            }
        }
        return byProject;
    }

    private void loadByIids(Map<String, GitLabIssue> issues, boolean mergeRequests, Map<Long, List<Integer>> byProject,
            boolean reachabilityProbe) {
        for (Map.Entry<Long, List<Integer>> entry : byProject.entrySet()) {
            List<Integer> iids = entry.getValue();
            // E.g. 250 iids give requests of 100, 100 and 50; i runs past the size to end the
            // loop.
            for (int i = 0; i < iids.size(); ) {
                /* At most IIDS_PER_REQUEST iids per request. */
                List<Integer> batch = iids.subList(i, Math.min(iids.size(), i + IIDS_PER_REQUEST));
                i += IIDS_PER_REQUEST;
                try {
                    Response<List<GitLabIssue>> response = mergeRequests
                            ? mMergeRequests.getMergeRequestsByIidsAsIssues(entry.getKey(), batch, true,
                            IIDS_PER_REQUEST).blockingGet()
                            : mIssues.getIssuesByIids(entry.getKey(), batch, true, IIDS_PER_REQUEST).blockingGet();
                    checkAnswered(response, reachabilityProbe);
                    add(issues, response);
                } catch (UnreachableException e) {
                    // Rethrown so a probe failure isn't skipped like an ordinary one.
                    throw e;
                } catch (Exception e) {
                    /* A single failed request is skipped; when probing, an unreachable server is reported. */
                    if (reachabilityProbe && isUnreachable(e)) {
                        throw new UnreachableException(e);
                    }
                }
            }
        }
    }

    /** Parses an ISO 8601 time to epoch milliseconds, or 0 when it is null or can't be parsed. */
    public static long isoMillis(String isoTime) {
        if (isoTime == null) {
            return 0;
        }
        // Literal 'Z' forms come first, then numeric offsets; within each, the millisecond form is
        // tried before the one without.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String pattern: patterns) {
            try {
                // A new format per attempt, since SimpleDateFormat is not thread-safe and items()
                // may run on several threads.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(isoTime);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Exception e) {
                /* Try next pattern. */
            }
        }
        return 0;
    }

    public static String isoTime(long millis) {
        // Always UTC with milliseconds and a literal Z, which the first pattern of isoMillis reads
        // back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private List<Map<String, String>> listFilters(boolean mergeRequests) {
        List<Map<String, String>> filters = new ArrayList<>();
        // Copied into HashMaps because items() adds keys and singletonMap is immutable.
        filters.add(new HashMap<>(Collections.singletonMap("scope", "created_by_me")));
        filters.add(new HashMap<>(Collections.singletonMap("scope", "assigned_to_me")));
        // The review filter needs a user name, so it is left out when no login is known.
        if (mergeRequests && mLogin != null) {
            /* Merge requests the user is asked to review. */
            Map<String, String> filter = new HashMap<>();
            filter.put("scope", "all");
            filter.put("reviewer_username", mLogin);
            filters.add(filter);
        }
        return filters;
    }

    private static void add(Map<String, GitLabIssue> issues, Response<List<GitLabIssue>> response) {
        if (response.isSuccessful() && response.body() != null) {
            for (GitLabIssue issue : response.body()) {
                /* A later answer replaces an earlier one with the same id. */
                issues.put(String.valueOf(issue.id), issue);
            }
        }
    }

    private synchronized Set<String> commentedRefs(boolean useGraphQl) {
        // The cached set is used only without GraphQL; with GraphQL the list is always rebuilt
        // from events.
        if (!useGraphQl && mCommented != null) {
            return mCommented;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        resetMixedLists(prefs);
        String listKey = mLogin + ":commented";
        String eventKey = mLogin + ":last_event";
        // Without a stored event mark there is nothing to continue from, so all events are read
        // again.
        boolean fullRebuild = useGraphQl || !prefs.contains(eventKey);
        // The stored set is copied because a set returned by SharedPreferences must not be
        // modified.
        Set<String> refs = fullRebuild ? new HashSet<>() : new HashSet<>(prefs.getStringSet(listKey, Collections.emptySet()));

        /* Unless rebuilding, only events newer than the last stored one are read. */
        long since = fullRebuild ? 0 : prefs.getLong(eventKey, 0);
        long latest = since;
        // At most 10 pages of 100, i.e. 1000 events; a failed page ends reading, and what was
        // gathered is still kept, but the mark stays, so the missed events are read again.
        for (int page = 1; page <= MAX_EVENT_PAGES; ++page) {
            Response<List<GitLabEvent>> response;
            try {
                response = mUsers.getCurrentUserEventsByAction("commented", page, LIST_SIZE).blockingGet();
            } catch (Exception e) {
                latest = since;
                break;
            }
            if (!response.isSuccessful() || response.body() == null) {
                latest = since;
                break;
            }
            List<GitLabEvent> events = response.body();
            boolean reachedOld = false;
            for (GitLabEvent event : events) {
                // Events come newest first, so the first one at or below the stored mark ends
                // reading.
                if (event.id <= since) {
                    reachedOld = true;
                    break;
                }
                // The mark advances over every new event, including ones without a note, so they
                // aren't read again.
                latest = Math.max(latest, event.id);
                if (event.note == null || event.note.noteableIid <= 0) {
                    continue;
                }
                if ("Issue".equals(event.note.noteableType)) {
                    refs.add("issue:" + event.projectId + ":" + event.note.noteableIid);
                } else if ("MergeRequest".equals(event.note.noteableType)) {
                    refs.add("mr:" + event.projectId + ":" + event.note.noteableIid);
                }
            }
            // A page shorter than LIST_SIZE is the last one.
            if (reachedOld || events.size() < LIST_SIZE) {
                break;
            }
        }
        // Written only on a rebuild or when newer events arrived, avoiding needless writes.
        if (fullRebuild || latest > since) {
            prefs.edit().putStringSet(listKey, refs).putLong(eventKey, latest).apply();
        }
        mCommented = refs;
        return refs;
    }

    /**
     * @return references of the elements the user takes part in that changed after the given time, without the
     * unsubscribed ones, or null when that can't be told.
     */
    private synchronized Set<String> changedRefs(String changedAfter, boolean useGraphQl) {
        /* Cached for the last asked time. */
        if (changedAfter.equals(mChangedAfter)) {
            // A null result is cached as well, so a failed listing isn't retried for the same
            // time.
            return mChanged;
        }
        /* Collects the elements the user unsubscribed from. */
        Set<String> unsubscribed = new HashSet<>();
        // Unsubscribed references from the listed elements are also collected in the set passed in
        // here.
        Set<String> changed = listedChanged(changedAfter, unsubscribed);
        if (changed == null) {
            mChangedAfter = changedAfter;
            return mChanged = null;
        }
        Set<String> commented = commentedRefs(useGraphQl);
        Map<Long, List<String>> byProject = new LinkedHashMap<>();
        for (String ref : commented) {
            String[] parts = ref.split(":");
            if (parts.length != 3) {
                continue;
            }
            try {
                long project = Long.parseLong(parts[1]);
                if (!byProject.containsKey(project)) {
                    byProject.put(project, new ArrayList<>());
                }
                byProject.get(project).add(ref);
            } catch (NumberFormatException e) {
                /* Malformed references are skipped. */
            }
        }
        List<Long> projects = new ArrayList<>(byProject.keySet());
        // E.g. 120 projects give queries of 50, 50 and 20; first: PROJECTS_PER_QUERY lets one
        // answer page hold a whole batch.
        for (int i = 0; i < projects.size(); ) {
            List<Long> batch = projects.subList(i, Math.min(projects.size(), i + PROJECTS_PER_QUERY));
            i += PROJECTS_PER_QUERY;
            List<String> ids = new ArrayList<>();
            for (Long id : batch) {
                ids.add("gid://gitlab/Project/" + id);
            }
            Map<String, Object> variables = new HashMap<>();
            variables.put("ids", ids);
            variables.put("t", changedAfter);
            String query = "query($ids: [ID!], $t: Time) { projects(ids: $ids, first: " + PROJECTS_PER_QUERY + ") { nodes { id " +
                    "issues(updatedAfter: $t, first: " + CHANGED_PER_PROJECT + ") { pageInfo { hasNextPage } nodes { iid subscribed } } " +
                    "mergeRequests(updatedAfter: $t, first: " + CHANGED_PER_PROJECT + ") { pageInfo { hasNextPage } nodes { iid subscribed } } " +
                    "} } }";
            Object data = get(graphQL(query, variables), "data");
            Object nodes = get(get(data, "projects"), "nodes");
            // Without an answer, over-reporting is preferred: a spurious reload is cheaper than a
            // missed change.
            if (!(nodes instanceof List)) {
                /* Without an answer, all commented elements of these projects count as changed. */
                for (Long project : batch) {
                    changed.addAll(byProject.get(project));
                }
                continue;
            }
            for (Object node : (List<?>) nodes) {
                // A project id that can't be read gives 0, which matches no group and is skipped.
                long project = gidNumber(get(node, "id"));
                List<String> projectRefs = byProject.get(project);
                if (projectRefs == null) {
                    continue;
                }
                String[] kinds = {"issue", "mr"};
                for (String kind : kinds) {
                    Object connection = get(node, "issue".equals(kind) ? "issues" : "mergeRequests");
                    // More than CHANGED_PER_PROJECT changed: which commented ones changed can't be
                    // told, so all of that kind count.
                    if (Boolean.TRUE.equals(get(get(connection, "pageInfo"), "hasNextPage"))) {
                        /* More changes than fetched: all commented elements of this kind count as changed. */
                        for (String ref : projectRefs) {
                            if (ref.startsWith(kind + ":")) {
                                changed.add(ref);
                            }
                        }
                        continue;
                    }
                    Object listed = get(connection, "nodes");
                    if (!(listed instanceof List)) {
                        continue;
                    }
                    for (Object element : (List<?>) listed) {
                        // The iid is joined as whatever value the answer held.
                        String ref = kind + ":" + project + ":" + get(element, "iid");
                        /* Unsubscribed elements are noted; changed commented ones are kept. */
                        if (Boolean.FALSE.equals(get(element, "subscribed"))) {
                            unsubscribed.add(ref);
                        }
                        if (commented.contains(ref)) {
                            changed.add(ref);
                        }
                    }
                }
            }
        }
        /* Drop the elements the user unsubscribed from. */
        changed.removeAll(unsubscribed);
        mChangedAfter = changedAfter;
        return mChanged = changed;
    }

    /*
     * Elements the user created, is assigned to or is asked to review that changed after the given time, or null
     * when the answer is missing or incomplete.
     */
    private Set<String> listedChanged(String changedAfter, Set<String> unsubscribed) {
        // The queries filter by user name, which can't be done without a login.
        if (mLogin == null) {
            return null;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("u", mLogin);
        variables.put("us", Collections.singletonList(mLogin));
        variables.put("t", changedAfter);
        String query = "query($u: String!, $us: [String!], $t: Time) { " +
                "created: issues(authorUsername: $u, updatedAfter: $t, first: " + LIST_SIZE + ") { pageInfo { hasNextPage } nodes { iid projectId subscribed } } " +
                "assigned: issues(assigneeUsernames: $us, updatedAfter: $t, first: " + LIST_SIZE + ") { pageInfo { hasNextPage } nodes { iid projectId subscribed } } " +
                "currentUser { authoredMergeRequests(updatedAfter: $t, first: " + LIST_SIZE + ") { pageInfo { hasNextPage } nodes { iid projectId subscribed } } " +
                "assignedMergeRequests(updatedAfter: $t, first: " + LIST_SIZE + ") { pageInfo { hasNextPage } nodes { iid projectId subscribed } } " +
                "reviewRequestedMergeRequests(updatedAfter: $t, first: " + LIST_SIZE + ") { pageInfo { hasNextPage } nodes { iid projectId subscribed } } } }";
        Object data = get(graphQL(query, variables), "data");
        Object currentUser = get(data, "currentUser");
        Object[][] connections = {
                {"issue", get(data, "created")},
                {"issue", get(data, "assigned")},
                {"mr", get(currentUser, "authoredMergeRequests")},
                {"mr", get(currentUser, "assignedMergeRequests")},
                {"mr", get(currentUser, "reviewRequestedMergeRequests")},
        };
        Set<String> refs = new HashSet<>();
        for (Object[] connection : connections) {
            Object nodes = get(connection[1], "nodes");
            // Any missing connection, or one with more than LIST_SIZE elements, makes the set
            // incomplete; null sends the caller to the REST lists.
            if (!(nodes instanceof List) || Boolean.TRUE.equals(get(get(connection[1], "pageInfo"), "hasNextPage"))) {
                return null;
            }
            for (Object element : (List<?>) nodes) {
                Object projectId = get(element, "projectId");
                if (projectId instanceof Number) {
                    // longValue keeps the id whole, so a number parsed as 7.0 still gives
                    // "issue:7:…" like the REST references.
                    String ref = connection[0] + ":" + ((Number) projectId).longValue() + ":" + get(element, "iid");
                    refs.add(ref);
                    if (Boolean.FALSE.equals(get(element, "subscribed"))) {
                        unsubscribed.add(ref);
                    }
                }
            }
        }
        return refs;
    }

    /** Returns the parsed answer, or null when the query failed while the server was reachable. */
    private Map<String, Object> graphQL(String query, Map<String, Object> variables) {
        Map<String, Object> request = new HashMap<>();
        request.put("query", query);
        request.put("variables", variables);
        Response<Map<String, Object>> response;
        try {
            response = mGraphQL.rawQuery(request).blockingGet();
        } catch (Exception e) {
            // Network failures abort the load; other failures just yield no answer.
            if (isUnreachable(e)) {
                throw new UnreachableException(e);
            }
            return null;
        }
        // Always probing: a 5xx or 429 aborts the whole incremental load instead of falling back
        // to REST.
        checkAnswered(response, true);
        return response.isSuccessful() ? response.body() : null;
    }

    private static long gidNumber(Object globalId) {
        String id = String.valueOf(globalId);
        try {
            return Long.parseLong(id.substring(id.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Object get(Object map, String key) {
        // Null or a non-map gives null, so chained lookups on a partial answer never throw.
        return map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
    }

}
