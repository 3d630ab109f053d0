/*
 * The bookmarks, one SQLite row each, keyed for callers by their URL. Rows are read and written
 * through this provider's URI; a row's own URI is CONTENT_URI with its id appended.
 */
package com.daltetra.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.widget.Toast;

import com.daltetra.R;

/**
 * Notifications always go to CONTENT_URI, even for a change made through a row's URI, so anyone
 * observing the table URI hears every insert and every change that touched a row.
 */
public class BookmarksProvider extends ContentProvider {
	public static final String AUTHORITY = "com.daltetra.bookmarks";

	private static final String TABLE = "bookmarks";

	public static final class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		public static final String NAME = "name";
		/** The type code of BookmarkActions.Target. */
		public static final String TYPE = "type";
		public static final String URL = "url";
		public static final String EXTRA = "extra";
		/** The id of the bookmarked user, project or group; 0 while unknown. */
		public static final String OBJECT_ID = "object_id";
		public static final String AVATAR_URL = "avatar_url";

		private Columns() {
		}
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The table is created on the first open of the database. An insert without TYPE or URL
		// breaks their NOT NULL constraints, and SQLiteDatabase.insert then returns -1.
		mHelper = new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// With AUTOINCREMENT, SQLite never hands out the id of a deleted row again. A
				// row's URI therefore names at most that one row.
				db.execSQL("CREATE TABLE " + TABLE + " (" + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Columns.NAME + " TEXT, " + Columns.TYPE + " INTEGER NOT NULL, "
						+ Columns.URL + " TEXT NOT NULL, " + Columns.EXTRA + " TEXT, "
						+ Columns.OBJECT_ID + " INTEGER NOT NULL DEFAULT 0, " + Columns.AVATAR_URL + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** A row's URI selects that row alone, on top of the given selection. */
	private static String select(Uri uri, String selection) {
		// CONTENT_URI has the single path segment "bookmarks". A row URI such as bookmarks/7 has
		// two, so with selection "url = ?" this yields "_id = 7 AND (url = ?)".
		if (uri.getPathSegments().size() < 2) return selection;
		// parseId reads the last path segment as a number.
		String byId = Columns._ID + " = " + ContentUris.parseId(uri);
		// The brackets keep an OR in the caller's selection from escaping the id condition.
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, select(uri, selection), selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), Columns.CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// For the table this yields "vnd.android.cursor.dir/vnd.com.daltetra.bookmarks", and for a
		// row the same with "item".
		return "vnd.android.cursor." + (uri.getPathSegments().size() < 2 ? "dir" : "item") + "/vnd." + AUTHORITY;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri argument is not read. Any insert adds a new row and returns its URI.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(Columns.CONTENT_URI, null);
		return ContentUris.withAppendedId(Columns.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(TABLE, select(uri, selection), selectionArgs);
		// Observers are told only when at least one row was removed.
		if (count > 0) getContext().getContentResolver().notifyChange(Columns.CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(TABLE, values, select(uri, selection), selectionArgs);
		if (count > 0) getContext().getContentResolver().notifyChange(Columns.CONTENT_URI, null);
		return count;
	}

	/**
	 * A null cursor or an empty result both count as not bookmarked.
	 */
	public static boolean hasBookmarked(Context context, String url) {
		try (Cursor cursor = context.getContentResolver().query(Columns.CONTENT_URI, new String[] { Columns._ID },
				Columns.URL + " = ?", new String[] { url }, null)) {
			return cursor != null && cursor.moveToFirst();
		}
	}

	/**
	 * Every row with this URL is deleted, including any duplicates.
	 */
	public static void removeBookmark(Context context, String url) {
		context.getContentResolver().delete(Columns.CONTENT_URI, Columns.URL + " = ?", new String[] { url });
	}

	/** @param toast whether to tell the user that the bookmark was added */
	public static void saveBookmark(Context context, String name, int type, String url, String extra, long objectId,
			String avatarUrl, boolean toast) {
		ContentValues values = new ContentValues();
		values.put(Columns.NAME, name);
		values.put(Columns.TYPE, type);
		values.put(Columns.URL, url);
		values.put(Columns.EXTRA, extra);
		values.put(Columns.OBJECT_ID, objectId);
		values.put(Columns.AVATAR_URL, avatarUrl);
		// saveBookmark does not check hasBookmarked first, so saving the same URL twice stores two
		// rows.
		context.getContentResolver().insert(Columns.CONTENT_URI, values);
		if (toast) Toast.makeText(context, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
	}
}
