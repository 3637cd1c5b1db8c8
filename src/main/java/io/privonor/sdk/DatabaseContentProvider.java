/*
 * Serves the SDK's SQLite tables through the ContentProvider interface under the authority
 * "<package>.privonor.database". Query, insert, update and delete pass the URI's last segment
 * straight to SQLiteDatabase as the table, and call writes batches of rows sent as bundles.
 * getTableUri builds the URIs the rest of the SDK uses, such as the AppActivityLog delete after a
 * usage upload. The helper is created in onCreate and every operation goes through it.
 */
package io.privonor.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import app.tracking.DatabaseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's database (DatabaseHelper's "privonor.db"), reached by the app itself through its
 * ContentResolver. A table URI's last path segment is the FROM clause of a query, so it may carry
 * an alias ("RewardLevel rlo"). Rows are written in batches through call: "count" sub-bundles
 * keyed "0" to "count - 1", each holding one row's columns, which replace the row with the same
 * natural key.
 */
public final class DatabaseContentProvider extends ContentProvider {
    public static final List<String> tables = Arrays.asList("AppList", "PartnerApp", "PartnerAppIcon", "AppActivityLog", "RewardLevel", "ForegroundPartnerApp");

    /**
     * The table each call method writes to.
     */
    public static final Map<String, String> insertMethods = new HashMap<>();

    static {
        // Maps a method name to its table; call ignores any method not listed here.
        insertMethods.put("insert_app_list_entry", "AppList");
        insertMethods.put("insert_partner_app", "PartnerApp");
        insertMethods.put("insert_partner_app_icon", "PartnerAppIcon");
        insertMethods.put("insert_app_activity_log_entry", "AppActivityLog");
        insertMethods.put("insert_reward_level", "RewardLevel");
        insertMethods.put("insert_foreground_partner_app", "ForegroundPartnerApp");
    }

    /**
     * Set in onCreate, which the system runs before any other provider method.
     */
    public DatabaseHelper helper;

    /**
     * For the package com.example.game this is com.example.game.privonor.database.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".privonor.database";
    }

    public static Uri getTableUri(Context context, String table) {
        return new Uri.Builder().scheme("content").authority(getAuthority(context)).appendPath(table).build();
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext(), "privonor.db", null, 21);
        // Returning true tells the system the provider has loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping and no having; the segment is used as the FROM clause as it is.
        return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With REPLACE, a row that clashes on a unique key is deleted and the new one inserted, so
        // insert also updates.
        long rowId = helper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // -1 is SQLite's failure result and gives null; otherwise the row id is appended, for
        // example …/RewardLevel/42.
        return rowId == -1 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    /**
     * Writes all rows of an insert_* call in one transaction, so either all of them are stored or
     * none. Rows without a package name, which every table is keyed by, are left out.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String table = insertMethods.get(method);
        // An unknown method or missing extras writes nothing. Success also returns null, so
        // callers cannot tell the two apart.
        if (table == null || extras == null) {
            return null;
        }
        // A missing count reads as 0, an empty batch.
        int count = extras.getInt("count");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                Bundle row = extras.getBundle(String.valueOf(i));
                // Rows without package_name are skipped without failing the batch.
                if (row.getString("package_name") != null) {
                    db.insertWithOnConflict(table, null, toValues(row), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marked successful only after every row; if an insert throws, endTransaction rolls
            // all of them back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * Copies each entry of a row bundle into a column of the same name; booleans become 1 or 0.
     */
    public static ContentValues toValues(Bundle row) {
        ContentValues values = new ContentValues();
        for (String key : row.keySet()) {
            Object value = row.get(key);
            // Booleans are stored as 1 or 0, since SQLite has no boolean type.
            if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                // Anything else is cast to String; a null value stores SQL NULL.
                values.put(key, (String) value);
            }
        }
        return values;
    }
}
