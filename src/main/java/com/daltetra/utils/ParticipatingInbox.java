package com.daltetra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabTodo;
import com.squareup.moshi.JsonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Local, per-account inbox of comments with their read state, kept in its own database.
 */
public final class ParticipatingInbox extends SQLiteOpenHelper {
	/** Cap on the stored comment body length. */
	private static final int MAX_BODY = 500;
	/** Hard cap of stored entries per account (the newest are kept). */
	public static final int MAX_PER_ACCOUNT = 1000;

	/** A stored comment plus its read state. */
	public static final class Entry {
		public final GitLabTodo comment;
		public final boolean read;

		Entry(GitLabTodo comment, boolean read) {
			this.comment = comment;
			this.read = read;
		}
	}

	private static final String DB_NAME = "participating.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "participating";
	private static final String C_ID = "_id";
	private static final String C_LOGIN = "login";
	private static final String C_NOTE_ID = "note_id";
	private static final String C_CREATED = "created";
	private static final String C_JSON = "json";
	/**
	 * Read state is stored as integer 0 or 1, since SQLite has no boolean column type.
	 */
	private static final String C_READ = "is_read";

	// Subscribers get a main-thread callback whenever anything changed (add, mark read, delete, account wipe);
	// fresh data is re-read from the database.
	private static final Set<Runnable> sListeners = new CopyOnWriteArraySet<>();
	/**
	 * Bound to the main looper, so notifyChanged can be called from any thread and callbacks still
	 * run on the UI thread.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private static ParticipatingInbox sInstance;

	/**
	 * Synchronized lazy creation keeps one helper per process; the application context keeps it
	 * from holding on to an activity.
	 */
	public static synchronized ParticipatingInbox get(Context context) {
		if (sInstance == null) sInstance = new ParticipatingInbox(context.getApplicationContext());
		return sInstance;
	}

	private ParticipatingInbox(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE(login, note_id) is what makes CONFLICT_IGNORE in add skip repeats; the
		// AUTOINCREMENT _id breaks ties between equal creation times when ordering.
		db.execSQL("CREATE TABLE " + TABLE + " ("
						+ C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ C_LOGIN + " TEXT NOT NULL, "
						+ C_NOTE_ID + " INTEGER NOT NULL, "
						+ C_CREATED + " INTEGER NOT NULL, "
						+ C_JSON + " TEXT NOT NULL, "
						+ C_READ + " INTEGER NOT NULL DEFAULT 0, "
						+ "UNIQUE(" + C_LOGIN + ", " + C_NOTE_ID + ")"
						+ ")");
		// Serves the per-account queries ordered by creation time in list and in the pruning step
		// of add.
		db.execSQL("CREATE INDEX idx_login_created ON " + TABLE + " (" + C_LOGIN + ", " + C_CREATED + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Registers a main-thread callback invoked after any inbox change. */
	public static void addListener(Runnable listener) {
		// The copy-on-write set collapses duplicate registrations and lets listeners add or remove
		// themselves while a notification loop is running.
		sListeners.add(listener);
	}

	public static void removeListener(Runnable listener) {
		sListeners.remove(listener);
	}

	private static void notifyChanged() {
		// The set is read when the posted task runs, so a listener removed before then is not
		// called.
		sMainHandler.post(() -> {
			for (final Runnable listener : sListeners) listener.run();
		});
	}

	/**
	 * Records a comment under {@code login}. Re-delivery of the same comment is ignored, keeping its read state.
	 * Trims the account to {@link #MAX_PER_ACCOUNT} entries.
	 */
	public void add(String login, GitLabTodo comment) {
		// Comments carry their note id negated in the todo id.
		final long noteId = -comment.id;
		if (login == null || noteId <= 0) return;
		final String full = comment.body;
		// A body over 500 chars is cut to 500 plus an ellipsis for the stored JSON only; the
		// finally block gives the caller's object its full body back, even if serialisation
		// throws.
		if (full != null && full.length() > MAX_BODY) comment.body = full.substring(0, MAX_BODY) + "…";
		final String json;
		try {
			json = ServiceFactory.moshi().adapter(GitLabTodo.class).toJson(comment);
		} finally {
			comment.body = full;
		}
		final ContentValues values = new ContentValues();
		values.put(C_LOGIN, login);
		values.put(C_NOTE_ID, noteId);
		// The creation time from Participation.isoMillis is the sort key for list and for
		// trimming.
		values.put(C_CREATED, Participation.isoMillis(comment.createdAt));
		values.put(C_JSON, json);
		values.put(C_READ, 0);
		final SQLiteDatabase db = getWritableDatabase();
		// -1 means the (login, note_id) row already exists: its read flag is kept, and no trim or
		// notification happens.
		if (db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) return;
		// Deletes this login's rows outside the newest 1000 by created then _id; with 1000 stored,
		// the 1001st insert removes the oldest row. Other accounts are untouched.
		db.execSQL("DELETE FROM " + TABLE + " WHERE " + C_LOGIN + " = ? AND " + C_ID + " NOT IN (SELECT " + C_ID
				+ " FROM " + TABLE + " WHERE " + C_LOGIN + " = ? ORDER BY " + C_CREATED + " DESC, " + C_ID + " DESC LIMIT " + MAX_PER_ACCOUNT + ")",
				new Object[] { login, login });
		notifyChanged();
	}

	/** @return the account's inbox, newest first. */
	public List<Entry> list(String login) {
		final List<Entry> result = new ArrayList<>();
		final JsonAdapter<GitLabTodo> adapter = ServiceFactory.moshi().adapter(GitLabTodo.class);
		// Newest first, with the higher _id first when timestamps are equal, matching the trim
		// order.
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[] { C_JSON, C_READ },
				C_LOGIN + " = ?", new String[] { login }, null, null, C_CREATED + " DESC, " + C_ID + " DESC")) {
			while (cursor.moveToNext()) {
				try {
					final GitLabTodo comment = adapter.fromJson(cursor.getString(0));
					// fromJson returns null for a JSON null, and such rows are skipped like
					// corrupt ones.
					if (comment != null) result.add(new Entry(comment, cursor.getInt(1) != 0));
				} catch (Exception ignored) { // corrupt row: skipped
				}
			}
		}
		return result;
	}

	/** @return unread count per account login, one query (no JSON deserialisation). */
	public Map<String, Integer> unreadCounts() {
		final Map<String, Integer> counts = new HashMap<>();
		// Only unread rows are counted, so an account with nothing unread is absent from the map
		// and not present with 0.
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT " + C_LOGIN + ", COUNT(*) FROM " + TABLE + " WHERE " + C_READ + " = 0 GROUP BY " + C_LOGIN, null)) {
			while (cursor.moveToNext()) counts.put(cursor.getString(0), cursor.getInt(1));
		}
		return counts;
	}

	/** @return the unread count of one account's inbox. */
	public int unreadCount(String login) {
		// Runs the full grouped query and picks one entry; a null login or a missing key gives 0.
		final Integer count = (login != null) ? unreadCounts().get(login) : null;
		return count != null ? count : 0;
	}

	/** @return unread comments across all accounts except {@code login}. */
	public int unreadCountOthers(String login) {
		int total = 0;
		for (final Map.Entry<String, Integer> entry : unreadCounts().entrySet()) {
			// A null login counts every account: with counts {a: 3, b: 2}, login "a" gives 2 and
			// null gives 5.
			if (login == null || !login.equals(entry.getKey())) total += entry.getValue();
		}
		return total;
	}

	/** Marks one comment read; no-op (no notification) when nothing changed. */
	public void markRead(String login, long noteId) {
		final ContentValues values = new ContentValues();
		values.put(C_READ, 1);
		// The is_read = 0 condition makes an already-read row count as not updated, so there is no
		// notification.
		final int updated = getWritableDatabase().update(TABLE, values,
				C_LOGIN + " = ? AND " + C_NOTE_ID + " = ? AND " + C_READ + " = 0",
				new String[] { login, String.valueOf(noteId) });
		if (updated > 0) notifyChanged();
	}

	/** Marks all of one account's comments read. */
	public void markAllRead(String login) {
		final ContentValues values = new ContentValues();
		values.put(C_READ, 1);
		// Same condition as markRead, so calling it again on an all-read inbox notifies no one.
		final int updated = getWritableDatabase().update(TABLE, values, C_LOGIN + " = ? AND " + C_READ + " = 0", new String[] { login });
		if (updated > 0) notifyChanged();
	}

	/** Deletes one comment from the account's inbox. */
	public void delete(String login, long noteId) {
		// The read state is ignored here; the notification fires only if a row was removed.
		final int deleted = getWritableDatabase().delete(TABLE, C_LOGIN + " = ? AND " + C_NOTE_ID + " = ?",
				new String[] { login, String.valueOf(noteId) });
		if (deleted > 0) notifyChanged();
	}

	/** Wipes one account's inbox. */
	public void deleteAccount(String login) {
		// Removes all of the login's rows, read or unread, and notifies only if any existed.
		final int deleted = getWritableDatabase().delete(TABLE, C_LOGIN + " = ?", new String[] { login });
		if (deleted > 0) notifyChanged();
	}
}
