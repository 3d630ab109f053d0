/*
 * Replaces identifying values in log text with stable, numbered placeholders. Callers register
 * servers, accounts and secrets through the chained add methods, then call redact, which runs
 * fixed passes in order: literal secret removal, URL rewriting, known identifiers, emails, IPv4
 * and IPv6 addresses, and finally bare host names. All passes draw from one shared map keyed by
 * the original value, so a value keeps the same placeholder across passes and across later redact
 * calls on the same instance. A final self-check looks for any registered value still present,
 * re-runs the known-identifier and secret replacement if one is found, and prefixes a notice.
 */
package com.daltetra.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Best-effort redaction of log text before it is shared.
 * <p>
 * Server hosts, usernames, full names, non-generic URL path and query segments, emails and
 * IP addresses are replaced with placeholders ({@code server1.example.com}, {@code user1},
 * {@code name1}, {@code email1@example.com}, {@code ip1}). Numbers, dates, commit hashes and
 * GitLab resource words stay readable, and {@code gitlab.com} is kept as is. The mapping of
 * replacements is returned with the result.
 * <p>
 * It catches confident shapes (known hostnames, IPs, emails, URL segments, known usernames
 * and names) — it cannot guarantee to find every person's name in free-form text.
 */
public final class LogRedactor {

    /** The summary to prepend to the sent payload. */
    public static final String HEADER = "Redacted by OctoLab: server addresses, usernames, names and "
            + "paths are replaced with placeholders (server1.example.com, user1, name1); numbers are "
            + "kept. Tokens are never logged.";

    /**
     * The text starts with HEADER, and replacements is an unmodifiable view of the live map, so
     * placeholders added by later redact calls on the same redactor also appear in it.
     */
    public static final class Result {
        public final String text;
        public final Map<String, String> replacements;

        Result(String text, Map<String, String> replacements) {
            this.text = text;
            this.replacements = replacements;
        }
    }

    /**
     * A registered server equal to one of these is ignored, and redactUrl keeps these hosts
     * unchanged.
     */
    private static final Set<String> PUBLIC_HOSTS =
            new HashSet<>(Arrays.asList("gitlab.com", "example.com"));

    // Resource words kept readable in URL paths and query values.
    private static final Set<String> SAFE_WORDS = new HashSet<>(Arrays.asList(
            "api", "v4", "graphql", "-", "projects", "groups", "users", "user", "issues",
            "issue", "merge_requests", "merge_request", "notes", "discussions", "todos",
            "events", "repository", "commits", "commit", "branches", "tags", "tree",
            "files", "raw", "blob", "blobs", "compare", "pipelines", "pipeline", "jobs",
            "members", "all", "award_emoji", "labels", "milestones", "snippets", "search",
            "markdown", "uploads", "avatar", "diff", "diffs", "refs", "starred", "star",
            "unstar", "contributors", "languages", "statistics", "wikis", "releases",
            "environments", "deployments", "keys", "emails", "namespaces", "version",
            "subscribe", "unsubscribe", "time_stats", "closed_by", "related_merge_requests",
            "participants", "resource_label_events", "resource_state_events", "approvals",
            "approval_state", "changes", "versions", "merge", "rebase", "archive", "forks",
            "fork", "hooks", "protected_branches", "protected_tags", "subgroups",
            "descendant_groups", "shared_projects", "contributed_projects", "memberships",
            "followers", "following", "status", "preferences", "notification_settings",
            "oauth", "authorize", "assets", "images", "emoji", "emojis", "personal_access_tokens",
            "self", "license", "templates", "variables", "badges", "boards", "lists",
            "reorder", "move", "transfer", "export", "import", "edit", "new", "show",
            "activity", "dashboard", "explore", "help", "profile", "settings", "sign_in",
            "sign_out", "s", "uploads", "system", "appearance", "logo", "favicon.ico",
            "starrers", "resource_milestone_events", "resource_weight_events",
            "resource_iteration_events", "resource_label_event", "award_emojis", "reactions",
            "todo", "mark_as_done", "mark_as_todo", "time_estimate", "add_spent_time",
            "reset_time_estimate", "reset_spent_time", "user_agent_detail", "links", "blame",
            "submodules", "contributions", "pipeline_schedules", "artifacts", "trace", "retry",
            "cancel", "play", "approve", "unapprove", "commits_count", "context_commits",
            "draft_notes", "related_issues", "notes_count", "page", "per_page", "pages",
            "main", "master", "develop", "development", "trunk", "head"));

    // Generic parameter values kept readable.
    private static final Set<String> SAFE_VALUES = new HashSet<>(Arrays.asList(
            "true", "false", "asc", "desc", "all", "opened", "closed", "merged", "locked",
            "pending", "done", "created_at", "updated_at", "last_activity_at", "name",
            "path", "id", "iid", "similarity", "priority", "label_priority",
            "milestone_due", "popularity", "commented", "created", "updated", "closed",
            "reopened", "pushed", "merged", "joined", "left", "destroyed", "expired",
            "approved", "created_by_me", "assigned_to_me", "simple", "issues",
            "merge_requests", "projects", "groups", "users", "notes", "commits", "blobs",
            "wiki_blobs", "milestones", "snippet_titles", "inline", "parallel", "text",
            "markdown", "json", "public", "internal", "private", "any", "none"));

    // Endings that mark a bare dotted word in the text as a host name.
    private static final Set<String> TLDS = new HashSet<>(Arrays.asList(
            "com", "net", "org", "io", "dev", "app", "co", "de", "in", "uk", "eu", "fr",
            "nl", "ch", "at", "se", "no", "fi", "dk", "pl", "it", "es", "ru", "jp", "cn",
            "au", "ca", "us", "br", "info", "biz", "me", "tech", "ai", "cloud", "xyz",
            "site", "online", "gov", "edu", "local", "lan", "internal", "home", "corp",
            "intra", "localdomain", "test", "invalid", "onion", "eus", "space", "tools",
            "systems", "solutions"));

    /**
     * The match ends at whitespace, quotes, angle, round or square brackets, so a URL wrapped in
     * parentheses or markdown brackets is matched without its closing delimiter.
     */
    private static final Pattern URL =
            Pattern.compile("https?://[^\\s\"'<>()\\]\\[]+");
    private static final Pattern IPV4 =
            Pattern.compile("(?<![\\w.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\w.])");
    /**
     * Only matches forms of four to eight hex groups written without "::" compression, since every
     * colon must follow a group.
     */
    private static final Pattern IPV6 =
            Pattern.compile("(?<![\\w:])(?:[0-9a-fA-F]{1,4}:){3,7}[0-9a-fA-F]{1,4}(?![\\w:.])");
    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+");
    /**
     * Only lowercase letters are accepted, and a preceding '@' is excluded, so domains inside
     * emails are not matched here.
     */
    private static final Pattern HOST =
            Pattern.compile("(?<![\\w.@-])[a-z0-9-]+(?:\\.[a-z0-9-]+)+(?![\\w.-])");

    /**
     * Secrets are replaced literally. Servers, usernames and names are replaced through
     * placeholders.
     */
    private final Set<String> mServers = new HashSet<>();
    private final Set<String> mUsernames = new HashSet<>();
    private final Set<String> mNames = new HashSet<>();
    private final Set<String> mSecrets = new HashSet<>();
    /**
     * Keys are original values (hosts lowercased) and values are placeholders. Insertion order
     * lists replacements in the order they were first made.
     */
    private final Map<String, String> mPlaceholders = new LinkedHashMap<>();
    /**
     * The counters only increase and start numbering at 1. IPv4 and IPv6 share mIpCount.
     */
    private int mServerCount;
    private int mUserCount;
    private int mNameCount;
    private int mEmailCount;
    private int mIpCount;

    /** A self-managed server (not gitlab.com) that must never leak. */
    public LogRedactor addServer(String instanceUrl) {
        String host = hostOf(instanceUrl);
        if (host != null && !PUBLIC_HOSTS.contains(host)) {
            mServers.add(host);
        }
        return this;
    }

    /** The ids and full names that identify a person. */
    public LogRedactor addAccount(String username, String fullName) {
        if (username != null && !username.trim().isEmpty()) {
            mUsernames.add(username.trim());
        }
        // A full name is kept only if it is longer than one character and differs from the
        // username ignoring case. A name equal to the username is then handled only by the bounded
        // username rule, not by plain substring replacement.
        if (fullName != null && fullName.trim().length() > 1
                && (username == null || !fullName.trim().equalsIgnoreCase(username.trim()))) {
            mNames.add(fullName.trim());
        }
        return this;
    }

    /** A secret that must be removed before text is sent anywhere. */
    public LogRedactor addSecret(String secret) {
        // Shorter secrets are ignored. Stored secrets are not trimmed and are matched exactly,
        // case included.
        if (secret != null && secret.length() >= 6) {
            mSecrets.add(secret);
        }
        return this;
    }

    /**
     * The text must not be null.
     */
    public Result redact(String text) {
        String t = text;

        // Secrets first, so later passes cannot reshape them.
        for (String secret : mSecrets) {
            // The "***" marker is later left untouched by redactValue when it appears as a query
            // value.
            t = t.replace(secret, "***");
        }

        // URLs, then known identifiers, then other structured tokens.
        t = replaceAll(t, URL, this::redactUrl);
        t = replaceKnown(t);
        // The placeholder supplier only runs for a value's first occurrence, so the counter
        // advances once per distinct email.
        t = replaceAll(t, EMAIL, m -> placeholder(m, () -> "email" + (++mEmailCount) + "@example.com"));
        t = replaceAll(t, IPV4, m -> placeholder(m, () -> "ip" + (++mIpCount)));
        t = replaceAll(t, IPV6, m -> placeholder(m, () -> "ip" + (++mIpCount)));

        // Bare hostnames in logs.
        t = replaceAll(t, HOST, m -> isHostName(m) ? server(m) : m);

        // Self-check: anything still containing a known identifier or a secret?
        List<String> leaked = new ArrayList<>();
        // Usernames are checked with word boundaries. Servers, names and secrets are checked as
        // case-insensitive substrings.
        for (String k : allKnown()) {
            if (containsIgnoreCase(t, k)) {
                leaked.add(k);
            }
        }
        if (!leaked.isEmpty()) {
            // Placeholders already exist for every known value by now, so the retry reuses them
            // without new numbers.
            String retry = replaceKnown(t);
            for (String secret : mSecrets) {
                retry = retry.replace(secret, "***");
            }
            // The count is of distinct leaked values, not occurrences.
            t = "[Redaction self-check: " + leaked.size()
                    + " value(s) were replaced late]\n" + retry;
        }
        return new Result(HEADER + '\n' + t, Collections.unmodifiableMap(mPlaceholders));
    }

    // ---- URL handling --------------------------------------------------------------------

    private String redactUrl(String url) {
        String scheme = url.substring(0, url.indexOf("://") + 3);
        String rest = url.substring(scheme.length());
        int slash = rest.indexOf('/');
        // Without a slash the whole remainder is the authority and the path is empty.
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);

        // authority: drop credentials, fold the host, keep the numeric port
        int at = authority.lastIndexOf('@');
        // The last '@' is used, so userinfo containing '@' is replaced whole by the marker.
        if (at >= 0) {
            authority = "<credentials>@" + authority.substring(at + 1);
        }
        String port = "";
        // A port is split off only when the last colon comes after any ']', so a bracketed IPv6
        // literal keeps its inner colons. For example, "host:8080" yields the port ":8080".
        int colon = authority.lastIndexOf(':');
        if (colon > authority.lastIndexOf(']')) {
            port = authority.substring(colon);
            authority = authority.substring(0, colon);
        }
        String host = authority.substring(authority.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        // creds is either "<credentials>@" or empty, and host is what follows it.
        String creds = authority.substring(0, authority.lastIndexOf('@') + 1);
        if (!PUBLIC_HOSTS.contains(host)) {
            host = IPV4.matcher(host).matches()
                    ? placeholder(host, () -> "ip" + (++mIpCount))
                    : server(host);
        }

        // split fragment and query, then segments
        String fragment = "";
        // The fragment is cut before the query because '#' can follow '?'.
        int hash = path.indexOf('#');
        if (hash >= 0) {
            fragment = path.substring(hash + 1);
            path = path.substring(0, hash);
            // Keep numeric note anchors readable, hide any other anchor.
            fragment = "#" + (fragment.matches("(note_)?\\d+")
                    ? fragment : "<anchor>");
        }
        String query = "";
        int question = path.indexOf('?');
        if (question >= 0) {
            query = redactQuery(path.substring(question + 1));
            path = path.substring(0, question);
        }
        StringBuilder p = new StringBuilder();
        if (!path.isEmpty()) {
            // The leading slash is dropped before splitting, and limit -1 keeps empty segments, so
            // trailing and doubled slashes survive. For example, "/api/v4/projects/acme%2Fweb"
            // keeps api, v4 and projects, and decodes the last segment to "acme/web", which
            // becomes "name1%2Fname2".
            for (String segment : path.substring(1).split("/", -1)) {
                p.append('/').append(redactSegment(segment));
            }
        }
        return scheme + creds + host + port + p + query + fragment;
    }

    private String redactQuery(String q) {
        // Parameter names are kept and only values are redacted. A part without '=' is treated as
        // a value.
        StringBuilder out = new StringBuilder("?");
        String[] parts = q.split("&", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append('&');
            }
            String part = parts[i];
            int eq = part.indexOf('=');
            if (eq < 0) {
                out.append(redactValue(part));
            } else {
                out.append(part, 0, eq + 1).append(redactValue(part.substring(eq + 1)));
            }
        }
        return out.toString();
    }

    private String redactValue(String raw) {
        // Without this check, "***" would fail isSafe and be turned into a nameN placeholder.
        if (raw.isEmpty() || raw.equals("***")) {
            return raw;
        }
        // Safe values are returned in their raw form, so their original encoding is kept.
        String decoded = decode(raw);
        if (isSafe(decoded)) {
            return raw;
        }
        // Encoding after redaction turns slashes inside the value into %2F, which keeps it one
        // segment or value.
        return encode(redactPathLike(decoded));
    }

    /**
     * Applies the same decode, safe-check and encode rule as redactValue, without the
     * secret-marker check.
     */
    private String redactSegment(String raw) {
        if (raw.isEmpty()) {
            return raw;
        }
        String decoded = decode(raw);
        if (isSafe(decoded)) {
            return raw;
        }
        return encode(redactPathLike(decoded));
    }

    /** Redacts {@code group/project} style text, e.g. a repository path value. */
    private String redactPathLike(String value) {
        // Each slash-separated part is judged alone. For example, "alice/site-repo" with alice
        // registered becomes "user1/name1".
        StringBuilder out = new StringBuilder();
        String[] parts = value.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append('/');
            }
            String p = parts[i];
            if (p.isEmpty() || isSafe(p)) {
                out.append(p);
            } else {
                out.append(mUsernames.contains(p) ? user(p) : placeholder(p, () -> "name" + (++mNameCount)));
            }
        }
        return out.toString();
    }

    /**
     * Word lists are checked in lowercase, then the shapes: numbers like "-3" or "1,5", ISO dates
     * with an optional time and zone, 7 to 64 lowercase hex characters, and numeric ids with an
     * optional "note_" prefix.
     */
    private static boolean isSafe(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (SAFE_WORDS.contains(lower) || SAFE_VALUES.contains(lower)) {
            return true;
        }
        return value.matches("[-+]?\\d+([.,]\\d+)?")              // numbers
                || value.matches("\\d{4}-\\d{2}-\\d{2}([T ][\\d:.]+(Z|[+-]\\d{2}:?\\d{2})?)?") // dates
                || value.matches("[0-9a-f]{7,64}")                 // commit shas
                || value.matches("(note_)?\\d+");                  // ids
    }

    // ---- Known identifiers ---------------------------------------------------------------

    private String replaceKnown(String t) {
        // Longest first, so "Android Dev" cannot be clipped by "Android".
        for (String server : longestFirst(mServers)) {
            // Servers go first, then names, then usernames, each longest first.
            t = replaceIgnoreCase(t, server, server(server));
        }
        for (String name : longestFirst(mNames)) {
            // Names are replaced case-insensitively anywhere, including inside longer words.
            t = replaceIgnoreCase(t, name, placeholder(name, () -> "name" + (++mNameCount)));
        }
        for (String user : longestFirst(mUsernames)) {
            // Usernames are matched case-sensitively, and a leading '@' is consumed. No word
            // character, dot or hyphen may precede the match, and no word character or hyphen may
            // follow it. For example, "@alice:" becomes "user1:" but "alice-bot" is untouched.
            t = t.replaceAll("(?<![\\w.-])@?" + Pattern.quote(user) + "(?![\\w-])",
                    Matcher.quoteReplacement(user(user)));
        }
        return t;
    }

    /**
     * The key is lowercased, so "Git.Corp.Lan" and "git.corp.lan" share one placeholder.
     */
    private String server(String host) {
        return placeholder(host.toLowerCase(Locale.ROOT),
                () -> "server" + (++mServerCount) + ".example.com");
    }

    private String user(String username) {
        return placeholder(username, () -> "user" + (++mUserCount));
    }

    /**
     * If the input already is a placeholder, it is returned as is without using a number. This
     * stops later passes from re-redacting earlier output, such as "user1" in a path.
     */
    private String placeholder(String original, Next next) {
        String existing = mPlaceholders.get(original);
        if (existing != null) {
            return existing;
        }
        if (mPlaceholders.containsValue(original)) {
            return original; // already a placeholder
        }
        String fresh = next.get();
        mPlaceholders.put(original, fresh);
        return fresh;
    }

    // ---- Helpers -------------------------------------------------------------------------

    private static String replaceAll(String text, Pattern pattern, Replacer replacer) {
        // quoteReplacement makes '$' and '\' in replacements literal rather than group references.
        Matcher m = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(buffer, Matcher.quoteReplacement(replacer.apply(m.group())));
        }
        m.appendTail(buffer);
        return buffer.toString();
    }

    private boolean isHostName(String candidate) {
        // Generated server placeholders end in ".example.com" and are skipped here.
        if (PUBLIC_HOSTS.contains(candidate) || candidate.endsWith(".example.com")) {
            return false;
        }
        if (mPlaceholders.containsValue(candidate)) {
            return false;
        }
        // The last label must be a listed ending, and all-digit candidates are excluded. For
        // example, "db.corp" qualifies but "build.gradle" does not.
        String tld = candidate.substring(candidate.lastIndexOf('.') + 1);
        return TLDS.contains(tld) && !candidate.matches("[\\d.]+");
    }

    private List<String> allKnown() {
        List<String> result = new ArrayList<>(mServers);
        result.addAll(mUsernames);
        result.addAll(mNames);
        result.addAll(mSecrets);
        return result;
    }

    /**
     * Usernames use the same boundaries as replaceKnown, so a username inside another word is not
     * reported as leaked.
     */
    private boolean containsIgnoreCase(String haystack, String needle) {
        if (mUsernames.contains(needle)) {
            return Pattern.compile("(?<![\\w.-])" + Pattern.quote(needle) + "(?![\\w-])")
                    .matcher(haystack).find();
        }
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    private static String replaceIgnoreCase(String text, String needle, String replacement) {
        return Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Sorts by descending length. Ties keep no defined order because the set has none.
     */
    private static List<String> longestFirst(Set<String> values) {
        List<String> list = new ArrayList<>(values);
        Collections.sort(list, (a, b) -> b.length() - a.length());
        return list;
    }

    /**
     * Returns null for a null input or an empty host.
     */
    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim().toLowerCase(Locale.ROOT);
        int scheme = value.indexOf("://");
        if (scheme >= 0) {
            value = value.substring(scheme + 3);
        }
        int end = value.length();
        for (char c : new char[] {'/', ':', '?', '#'}) {
            int at = value.indexOf(c);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        value = value.substring(0, end);
        return value.isEmpty() ? null : value;
    }

    private static String decode(String value) {
        try {
            // '+' is escaped first so a literal plus is not decoded as a space. On malformed
            // escapes the raw value is returned.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as '+'. They become %20, which is correct in paths, while a
            // literal '+' is already %2B.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * A functional interface that lets replaceAll take method references such as this::redactUrl
     * and the lambdas in redact.
     */
    private interface Replacer {
        String apply(String match);
    }

    private interface Next {
        String get();
    }
}
