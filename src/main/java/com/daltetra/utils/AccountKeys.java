/*
 * Holds account-key rules that need no Android classes: ordering login keys by a stored number,
 * and deciding whether two URLs point at the same server. host() is the parser behind onServer().
 * It turns every parse problem into null, so onServer() can treat an unknown host as a match.
 */
package com.daltetra.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pure, Android-free helpers for the multi-account key rules.
 */
public final class AccountKeys {

    private AccountKeys() {}

    /**
     * Returns the keys of {@code loginToStored} whose value is greater than 0 (skipping
     * null keys and values), sorted by stored value ascending and key ascending as a tie-break.
     *
     * @param loginToStored mapping of login key -> stored value
     * @return ordered list of keys
     */
    public static List<String> ordered(Map<String, Long> loginToStored) {
        // Entries with a null key, a null value, or a value of 0 or below are left out.
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Long> entry : loginToStored.entrySet()) {
            Long stored = entry.getValue();
            if (entry.getKey() != null && stored != null && stored > 0L) {
                keys.add(entry.getKey());
            }
        }
        // The comparator looks each value up again; every kept key maps to a positive non-null
        // value, so unboxing never meets null. For example, {b=5, a=5, c=2, d=0} gives [c, a, b].
        Collections.sort(keys, (left, right) -> {
            int byStored = Long.compare(loginToStored.get(left), loginToStored.get(right));
            return byStored != 0 ? byStored : left.compareTo(right);
        });
        return keys;
    }

    /**
     * Returns true when the hosts of {@code htmlUrl} and {@code instanceUrl} are equal
     * (case-insensitive). If either host cannot be determined (null, blank, or unparseable),
     * returns true.
     *
     * @param htmlUrl     the user's html_url
     * @param instanceUrl the account's instance URL
     * @return whether the two URLs are on the same server (or indeterminate)
     */
    public static boolean onServer(String htmlUrl, String instanceUrl) {
        String htmlHost = host(htmlUrl);
        String instanceHost = host(instanceUrl);
        // An unknown host on either side counts as the same server. For example, "gitlab.com" with
        // no scheme parses as a URI without a host, so the check passes.
        if (htmlHost == null || instanceHost == null) {
            return true;
        }
        return htmlHost.equalsIgnoreCase(instanceHost);
    }

    /**
     * Extracts the host from {@code url} via URI, returning null on null/blank/unparseable/no-host.
     *
     * @param url the URL string to parse
     * @return the host component, or null if absent or unparseable
     */
    static String host(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        try {
            // The URL is trimmed first because URI rejects surrounding spaces. An empty host is
            // turned into null as well.
            String host = new URI(url.trim()).getHost();
            return (host == null || host.isEmpty()) ? null : host;
        } catch (Exception ignored) {
            return null;
        }
    }
}
