/*
 * Caches a per-host count in app-private preferences and derives a count from a Retrofit
 * response's X-Total header, which callers can then save with set and read back with get.
 */
package com.daltetra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltetra.Gl4Application;

import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public final class TodoCounts {
  private static final String PREFS = "todo_counts";

  private TodoCounts() {}

  /**
   * A numeric header wins, so "42" gives 42. A missing or unparsable header gives 0 for a null or
   * empty list, otherwise -1.
   */
  public static int fromResponse(Response<?> response, List<?> items) {
    String total = response.headers().get("X-Total");
    if (total != null) {
      try {
        return Integer.parseInt(total);
      } catch (NumberFormatException ignored) {
      }
    }
    // -1 means the total is unknown
    return (items == null || items.isEmpty()) ? 0 : -1;
  }

  public static int get(Context context, String host) {
    if (host == null) return -1;
    SharedPreferences prefs = prefs(context);
    // The key is the host exactly as given, so this lookup is case-sensitive.
    if (prefs.contains(key(host))) return prefs.getInt(key(host), -1);
    // Fall back to a lowercase key unless that key belongs to another login
    String lower = host.toLowerCase(Locale.ROOT);
    // Only a host containing uppercase letters reaches this fallback. For example, "Host" reads
    // key "host" unless "host" is itself a login.
    if (!lower.equals(host) && !Gl4Application.get().getAllLogins().contains(lower)) {
      return prefs.getInt(lower, -1);
    }
    return -1;
  }

  public static void set(Context context, String host, int count) {
    if (host == null) return;
    // apply() writes asynchronously, so a failed write is not reported here.
    prefs(context).edit().putInt(key(host), count).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String key(String host) {
    return host;
  }
}
