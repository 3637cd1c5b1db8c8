/*
 * Defines the SQLite schema of six tables and rebuilds it on a version change. onCreate runs each
 * CREATE TABLE in turn. onUpgrade drops every table named in DatabaseContentProvider.tables and
 * then calls onCreate again, so all stored rows are lost on any upgrade.
 */
package app.tracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.privonor.sdk.DatabaseContentProvider;

/**
 * Creates the SDK's tables. Each table's natural key is UNIQUE, so the provider's inserts replace
 * the row of the same app (and level, or start time). An upgrade from an older version starts the
 * tables anew, since their content is rebuilt from the backend and the usage stats.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The version passed here decides what SQLiteOpenHelper calls on first open: onCreate when no
     * database exists yet, or onUpgrade when the stored version is lower.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // installed_at, flags and seconds_sum have no defaults, so a row inserted without them
        // holds NULL in those columns.
        db.execSQL("CREATE TABLE AppList (package_name TEXT NOT NULL UNIQUE, installed_at INTEGER, flags INTEGER, seconds_sum INTEGER)");
        db.execSQL("CREATE TABLE PartnerApp (package_name TEXT NOT NULL UNIQUE, install_clicked INTEGER, installed INTEGER,"
                + " click_uuid TEXT, view_uuid TEXT, creative_set_uuid TEXT, targeting_group_uuid TEXT, click_url TEXT,"
                + " view_url TEXT, campaign_uuid TEXT, usage INTEGER, last_reward_time INTEGER, app_name TEXT,"
                + " installed_at INTEGER, post_install_reward_coins INTEGER, hide_engagement_notif INTEGER)");
        db.execSQL("CREATE TABLE PartnerAppIcon (package_name TEXT NOT NULL UNIQUE, image_data BLOB)");
        // The key is the pair (package_name, start), so one app keeps one row per session start
        // rather than a single row.
        db.execSQL("CREATE TABLE AppActivityLog (package_name TEXT NOT NULL, start INTEGER, stop INTEGER, is_partner_app INTEGER,"
                + " is_sending INTEGER, transaction_id TEXT, updated_at INTEGER, UNIQUE (package_name, start))");
        // A reward level is keyed by app and level number, so each app has at most one row per
        // level.
        db.execSQL("CREATE TABLE RewardLevel (level INTEGER, package_name TEXT NOT NULL, seconds INTEGER, value INTEGER,"
                + " currency TEXT, UNIQUE (package_name, level))");
        db.execSQL("CREATE TABLE ForegroundPartnerApp (package_name TEXT NOT NULL UNIQUE, total_seconds INTEGER,"
                + " total_coins INTEGER, completed_seconds INTEGER, remaining_seconds INTEGER, active_days INTEGER,"
                + " remaining_days INTEGER, interval_total_seconds INTEGER, current_seconds INTEGER, current_coins INTEGER,"
                + " level INTEGER, multiplier REAL, base_coins INTEGER, boosted_coins INTEGER, last_reward_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only tables listed in DatabaseContentProvider.tables are dropped. A table created in
        // onCreate but missing from that list would survive, and its CREATE TABLE, which has no IF
        // NOT EXISTS, would then fail because the table already exists.
        for (String table : DatabaseContentProvider.tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreation must follow the drops, and both run inside the transaction that
        // SQLiteOpenHelper opens for the upgrade.
        onCreate(db);
    }
}
