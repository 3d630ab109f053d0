/*
 * Turns the query string of a list link into a few canonical filter values. parse() splits and
 * URL-decodes the query into an ordered map from each key to every value seen, and the private
 * constructor reads that map once. It passes each parameter through a helper that returns null for
 * anything it cannot represent as one simple value. The public fields are read by callers
 * directly, while author, reviewer and scope stay private and are used only by myScope(), which
 * maps the link to a "my items" scope for a given username. hasFilter() and tabIndex() are
 * read-only checks over the parsed values.
 */
package com.daltetra.resolver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The recognized search/filter parameters of a GitLab list URL, parsed from the
 * query string regardless of parameter order.
 *
 * <p>Each field is the canonical value, or {@code null} when the parameter is
 * absent or not one of the simple cases the client can represent (e.g.
 * {@code any}/multiple values).
 */
public final class ListLinkParams {

    /**
     * These are the canonical state values. state() maps raw input onto exactly these, which is
     * why tabIndex() can compare with plain equals.
     */
    public static final String STATE_OPENED = "opened";
    public static final String STATE_CLOSED = "closed";
    public static final String STATE_MERGED = "merged";
    public static final String STATE_ALL = "all";

    /**
     * sortMode and sortOrder only ever hold these constants, and sort() always sets them as a
     * pair.
     */
    public static final String SORT_CREATED = "created_at";
    public static final String SORT_UPDATED = "updated_at";
    public static final String SORT_POPULARITY = "popularity";
    public static final String ORDER_ASC = "asc";
    public static final String ORDER_DESC = "desc";

    /** GitLab's {@code ?scope=} keywords recognized by {@link #myScope}. */
    public static final String SCOPE_CREATED = "created_by_me";
    public static final String SCOPE_ASSIGNED = "assigned_to_me";
    public static final String SCOPE_REVIEWS = "reviews_for_me";

    /** Extra key for the list link query. */
    public static final String EXTRA_QUERY = "list_link_query";

    /** Milestone sort values that are passed through as-is (omitted otherwise). */
    private static final String[] MILESTONE_SORTS = {
            "due_date_asc", "due_date_desc", "start_date_asc", "start_date_desc",
            "name_asc", "name_desc"
    };

    /**
     * Each public field is null when its parameter is absent or cannot be represented. label,
     * milestone and assignee use "" to mean an explicit "none", which is distinct from null.
     */
    public final String state;
    public final String sortMode;
    public final String sortOrder;
    public final String milestoneSort;
    public final String label;
    public final String milestone;
    public final String assignee;
    public final String search;
    /**
     * These are set like assignee but have no "" none value. These three private fields are read
     * only by myScope().
     */
    private final String author;
    private final String reviewer;
    private final String scope;

    /**
     * The first "sort" value goes to both sort() and milestoneSort(). Their accepted sets do not
     * overlap, so a value sets either sortMode/sortOrder or milestoneSort, never both. For a
     * repeated state, sort, search or scope parameter, only its first value counts.
     */
    private ListLinkParams(Map<String, List<String>> query) {
        this.state = state(first(query, "state"));
        String[] sort = sort(first(query, "sort"));
        this.sortMode = sort != null ? sort[0] : null;
        this.sortOrder = sort != null ? sort[1] : null;
        this.milestoneSort = milestoneSort(first(query, "sort"));
        this.label = label(query);
        // milestone_title counts as repeated when the map holds more than one entry for it. Blank
        // entries are included, because size() is taken before any blank filtering.
        this.milestone = milestone(first(query, "milestone_title"),
                query.containsKey("milestone_title")
                        && query.get("milestone_title").size() > 1);
        this.assignee = assignee(query);
        // search wins over search_title. A blank search falls back to search_title: for example,
        // ?search=%20&search_title=foo decodes the first value to " " and gives "foo".
        String search = blankToNull(first(query, "search"));
        this.search = search != null ? search : blankToNull(first(query, "search_title"));
        this.author = person(query, "author_username");
        this.reviewer = person(query, "reviewer_username");
        this.scope = blankToNull(first(query, "scope"));
    }

    /**
     * The "my items" scope this link stands for. With a {@code ?scope=} keyword:
     * {@link #SCOPE_ASSIGNED}, {@link #SCOPE_CREATED}, or {@link #SCOPE_REVIEWS}
     * (the latter only when {@code allowReviews}). Without one: the scope of the
     * single participant filter (assignee, author or reviewer) when it names
     * {@code myUsername}. Returns {@code null} for unknown keywords, when more
     * than one participant filter is present, or when the filter names someone else.
     */
    public String myScope(String myUsername, boolean allowReviews) {
        // An explicit scope keyword decides on its own. It is matched case-insensitively, and an
        // unrecognized keyword returns null without looking at the participant filters.
        if (scope != null) {
            switch (scope.toLowerCase(Locale.ROOT)) {
                case SCOPE_ASSIGNED:
                    return SCOPE_ASSIGNED;
                case SCOPE_CREATED:
                    return SCOPE_CREATED;
                case SCOPE_REVIEWS:
                    // With allowReviews false, reviews_for_me gives null rather than some other
                    // scope.
                    return allowReviews ? SCOPE_REVIEWS : null;
                default:
                    return null;
            }
        }
        // No ?scope=: map to a scope only when exactly one participant filter is
        // present and it is this user.
        if (myUsername == null || myUsername.isEmpty()) {
            return null;
        }
        // A reviewer filter is counted even when allowReviews is false, so it still prevents a
        // match. For example, author=me plus reviewer=me gives named == 2 and returns null.
        int named = 0;
        boolean authorIsMe = false;
        boolean reviewerIsMe = false;
        boolean assigneeIsMe = false;
        if (author != null) {
            named++;
            authorIsMe = myUsername.equalsIgnoreCase(author);
        }
        if (reviewer != null) {
            named++;
            reviewerIsMe = allowReviews && myUsername.equalsIgnoreCase(reviewer);
        }
        if (assignee != null) {
            named++;
            assigneeIsMe = myUsername.equalsIgnoreCase(assignee);
        }
        // With exactly one filter present, at most one of the flags can be true, so the order of
        // the chain below does not matter. An assignee of "" (none) never equals the username,
        // which is known to be non-empty here.
        if (named != 1) {
            return null;
        }
        return assigneeIsMe ? SCOPE_ASSIGNED
                : authorIsMe ? SCOPE_CREATED
                : reviewerIsMe ? SCOPE_REVIEWS
                : null;
    }

    /** Parses {@code query} (the URI query string, no leading {@code ?}); never
     *  null. Unknown parameters are ignored. */
    public static ListLinkParams parse(String query) {
        // A null or empty query gives an instance with every field null.
        return new ListLinkParams(decode(query));
    }

    /** Whether this link recognizes any narrowing filter at all. */
    public boolean hasFilter() {
        // Only label, milestone and assignee count here; search, sort, state and the private
        // participant filters do not. The "" none value is non-null, so ?label_name=None counts as
        // a filter.
        return label != null || milestone != null || assignee != null;
    }

    /**
     * The index of this link's state within {@code order}, or {@code -1} when the
     * link has no recognized state or it is not in {@code order}.
     */
    public int tabIndex(String... order) {
        // Matching is exact against the canonical state, so order should hold the STATE_
        // constants. For example, ?state=Open gives STATE_OPENED, and tabIndex(STATE_OPENED,
        // STATE_CLOSED) then returns 0.
        if (state == null) {
            return -1;
        }
        for (int i = 0; i < order.length; i++) {
            if (state.equals(order[i])) {
                return i;
            }
        }
        return -1;
    }

    // ---- canonicalization ----------------------------------------------

    private static String state(String raw) {
        if (raw == null) {
            return null;
        }
        // Lowercasing uses Locale.ROOT so the default locale's case rules cannot change a keyword.
        // "open" is accepted as an alias of opened.
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "open":
            case STATE_OPENED: return STATE_OPENED;
            case STATE_CLOSED: return STATE_CLOSED;
            case STATE_MERGED: return STATE_MERGED;
            case STATE_ALL: return STATE_ALL;
            default: return null;
        }
    }

    /** Returns {@code {sortMode, sortOrder}}. Unknown/omitted sort leaves both
     *  null so the client's own defaults remain. */
    private static String[] sort(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.toLowerCase(Locale.ROOT);
        // The order comes from the suffix. For example, "updated_at_asc" ends with "asc" and gives
        // {updated_at, asc}, while "created_date" and "id_desc" do not end with "asc" and fall to
        // desc.
        switch (s) {
            case "updated_desc":
            case "updated_at_desc":
            case "updated_asc":
            case "updated_at_asc":
                return new String[] {SORT_UPDATED,
                        s.endsWith(ORDER_ASC) ? ORDER_ASC : ORDER_DESC};
            case "created_desc":
            case "created_at_desc":
            case "created_asc":
            case "created_at_asc":
            case "created_date":
            case "id_desc":
                return new String[] {SORT_CREATED,
                        s.endsWith(ORDER_ASC) ? ORDER_ASC : ORDER_DESC};
            case "id_asc":
                return new String[] {SORT_CREATED, ORDER_ASC};
            // Bare "popularity" and "upvotes_desc" are treated as descending popularity.
            case "popularity_desc":
            case "upvotes_desc":
            case "popularity":
                return new String[] {SORT_POPULARITY, ORDER_DESC};
            case "popularity_asc":
                return new String[] {SORT_POPULARITY, ORDER_ASC};
            default:
                return null;
        }
    }

    private static String milestoneSort(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.toLowerCase(Locale.ROOT);
        // The table's own constant is returned, so the result is lowercase even when the raw value
        // was not, e.g. "Name_Asc" gives "name_asc".
        for (String known : MILESTONE_SORTS) {
            if (known.equals(s)) {
                return known;
            }
        }
        return null;
    }

    /**
     * Takes the single label from {@code label_name[]} and {@code label_name}.
     * "none" or "no label" returns the no-label sentinel {@code ""}. "any", no
     * label at all, or more than one label returns null.
     */
    private static String label(Map<String, List<String>> query) {
        // The bracketed and plain forms are merged before counting, so label_name[]=a&label_name=b
        // is two labels and gives null. Blank values are dropped by addAll() and never count.
        List<String> labels = new ArrayList<>();
        addAll(labels, query.get("label_name[]"));
        addAll(labels, query.get("label_name"));
        if (labels.size() != 1) {
            return null;
        }
        String label = labels.get(0);
        if (isNone(label) || "no label".equalsIgnoreCase(label)) {
            return "";
        }
        return isAny(label) ? null : label;
    }

    private static String milestone(String raw, boolean repeated) {
        // Repetition is checked before "none", so a repeated milestone_title=None still gives null
        // rather than "".
        if (repeated || blankToNull(raw) == null) {
            return null;
        }
        if (isNone(raw) || "no milestone".equalsIgnoreCase(raw)) {
            return "";
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        // Relative keywords and "any" cannot be expressed as one milestone title and give null.
        // Any other title is returned in its original case.
        switch (lower) {
            case "upcoming":
            case "started":
            case "#upcoming":
            case "#started":
            case "any":
            case "any milestone":
                return null;
            default:
                return raw;
        }
    }

    /**
     * Resolves the target assignee from {@code assignee_username[]} and
     * {@code assignee_username}. Returns the username, {@code ""} for "None" (also
     * for {@code assignee_id=None} without a username), or null for "Any",
     * several usernames, or a username combined with {@code assignee_id}.
     */
    private static String assignee(Map<String, List<String>> query) {
        List<String> names = new ArrayList<>();
        addAll(names, query.get("assignee_username[]"));
        addAll(names, query.get("assignee_username"));
        // assignee_id is checked only for presence and for "none". Any other value, such as a
        // numeric id, makes a username filter give null.
        String assigneeId = first(query, "assignee_id");
        if (names.isEmpty()) {
            // With no usernames, only assignee_id=None (in any case) gives the "" value. For
            // example, ?assignee_id=Any gives null.
            return assigneeId != null && isNone(assigneeId) ? "" : null;
        }
        if (names.size() != 1 || assigneeId != null) {
            return null;
        }
        String username = names.get(0);
        if (isNone(username)) {
            return "";
        }
        if (isAny(username)) {
            return null;
        }
        // A leading @ is stripped. A bare "@" leaves a blank name, which becomes null.
        return username.startsWith("@") ? blankToNull(username.substring(1)) : username;
    }

    /** @return the lone {@code @username}/{@code username} under {@code param[]} or
     *  {@code param}; null when absent, repeated, or none/any. */
    private static String person(Map<String, List<String>> query, String param) {
        // Unlike assignee(), "none" is not mapped to "" here. "none", "any" and a bare "@" all
        // give null, so myScope() treats an author of "none" as no author filter.
        List<String> users = new ArrayList<>();
        addAll(users, query.get(param + "[]"));
        addAll(users, query.get(param));
        if (users.size() != 1) {
            return null;
        }
        String user = users.get(0);
        if (isNone(user) || isAny(user)) {
            return null;
        }
        return user.startsWith("@") ? blankToNull(user.substring(1)) : user;
    }

    private static boolean isNone(String value) {
        return "none".equalsIgnoreCase(value);
    }

    private static boolean isAny(String value) {
        return "any".equalsIgnoreCase(value);
    }

    // ---- helpers ---------------------------------------------------------

    private static Map<String, List<String>> decode(String query) {
        // LinkedHashMap keeps keys in first-seen order, and each list keeps its values in query
        // order, which first() relies on.
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return out;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value. For example, "state" gives
            // state -> [""], which the canonicalizers then treat as absent or unknown.
            String key = urlDecode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = urlDecode(eq >= 0 ? pair.substring(eq + 1) : "");
            // A pair is skipped, rather than failing the whole parse, when its key or value fails
            // to decode (for example a malformed percent escape) or its key is empty.
            if (key == null || value == null || key.isEmpty()) {
                continue;
            }
            List<String> values = out.get(key);
            if (values == null) {
                values = new ArrayList<>();
                out.put(key, values);
            }
            values.add(value);
        }
        return out;
    }

    private static String urlDecode(String value) {
        try {
            // URLDecoder also turns '+' into a space, following form encoding, so label_name=a+b
            // gives "a b".
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        // Returns null for a key that never appeared; decode() always adds a value when it creates
        // a list.
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    private static void addAll(List<String> target, List<String> values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            // Empty and whitespace-only entries are skipped, so ?label_name= adds nothing to the
            // count.
            if (blankToNull(value) != null) {
                target.add(value);
            }
        }
    }

    private static String blankToNull(String value) {
        // trim() removes only characters up to U+0020, so a value made of other whitespace counts
        // as non-blank.
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
