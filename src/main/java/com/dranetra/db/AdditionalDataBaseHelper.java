/*
 * Stores events, the accounts linked to each event, and a per-event device nickname in a local
 * SQLite database, and reads them back as Event and Account objects. SQLiteOpenHelper builds the
 * three tables the first time the database is opened and adds columns on upgrade. Most methods
 * open a database handle, run their query or write, and close the handle again before returning.
 * Events are looked up by their token text. Account rows point at an event through its integer
 * _id, while profile rows hold the token itself. Most methods catch and log exceptions and then
 * return a default value (null, 0, -1, or an empty or partial list) instead of throwing.
 */
package com.dranetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every data method is synchronized on this helper instance, so calls from different threads run
 * one at a time. Java monitors are reentrant, so saveEventList can call saveEvent and
 * saveDeviceNickname while it already holds the same lock.
 */
public class AdditionalDataBaseHelper extends SQLiteOpenHelper {

    // log tag for this class
    private static final String TAG = AdditionalDataBaseHelper.class.getSimpleName();

    /**
     * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
     * getDbPath returns the full path to this file.
     */
    public static final String DATABASE_NAME = "additional_base.db";
    /**
     * Handed to SQLiteOpenHelper. When a stored database carries a lower number, onUpgrade runs
     * with that number as oldVersion, so raising this value needs a matching guarded block in
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Primary key column of all three tables. Each CREATE statement lists it first, so it is
     * column 0 in every full-row query, which is what TABLE_ID_FIELD_INDEX records.
     */
    private static final String TABLE_ID_FIELD = "_id";
    private static final int TABLE_ID_FIELD_INDEX = 0;

    // table - account
    private static final String ACCOUNT_TABLE_NAME = "account";
    /**
     * Each *_INDEX constant is the column's position in ACCOUNT_TABLE_CREATE. Queries with a null
     * projection return columns in table order and are read by these positions, so the constants
     * and the CREATE statement must change together.
     */
    private static final String ACCOUNT_TABLE_LOGIN_FIELD = "login";
    private static final int ACCOUNT_TABLE_LOGIN_FIELD_INDEX = 1;
    private static final String ACCOUNT_TABLE_ACCOUNT_LINK_FIELD = "account_link";
    private static final int ACCOUNT_TABLE_ACCOUNT_LINK_FIELD_INDEX = 2;
    private static final String ACCOUNT_TABLE_ACCOUNT_NAME_FIELD = "account_name";
    private static final int ACCOUNT_TABLE_ACCOUNT_NAME_FIELD_INDEX = 3;
    /**
     * Holds the integer _id of the event row, not the event token. removeAccount, setAccountSynced
     * and getAccountList all match on that _id.
     */
    private static final String ACCOUNT_TABLE_EVENT_ID_FIELD = "event_id";
    private static final int ACCOUNT_TABLE_EVENT_ID_FIELD_INDEX = 4;
    /**
     * Declared BOOLEAN, but SQLite stores the Java boolean as 1 or 0. getAccountList reads it with
     * getInt, and any value above zero counts as synced.
     */
    private static final String ACCOUNT_TABLE_IS_SYNC_FIELD = "is_sync";
    private static final int ACCOUNT_TABLE_IS_SYNC_FIELD_INDEX = 5;
    private static final String ACCOUNT_TABLE_CREATE = "CREATE TABLE " + ACCOUNT_TABLE_NAME + " (" +
            TABLE_ID_FIELD + " INTEGER PRIMARY KEY," +
            ACCOUNT_TABLE_LOGIN_FIELD + " TEXT," +
            ACCOUNT_TABLE_ACCOUNT_LINK_FIELD + " TEXT," +
            ACCOUNT_TABLE_ACCOUNT_NAME_FIELD + " TEXT," +
            ACCOUNT_TABLE_EVENT_ID_FIELD + " INTEGER," +
            ACCOUNT_TABLE_IS_SYNC_FIELD + " BOOLEAN" +
            ")";

    // Table - event
    private static final String EVENT_TABLE_NAME = "event";
    /**
     * Positions follow EVENT_TABLE_CREATE. For an upgraded database, indices 15 to 17 also depend
     * on onUpgrade appending those columns in the same order.
     */
    private static final String EVENT_TABLE_NAME_FIELD = "name";
    private static final int EVENT_TABLE_NAME_FIELD_INDEX = 1;
    private static final String EVENT_TABLE_LOCATION_FIELD = "location";
    private static final int EVENT_TABLE_LOCATION_FIELD_INDEX = 2;
    private static final String EVENT_TABLE_DESCRIPTION_FIELD = "description";
    private static final int EVENT_TABLE_DESCRIPTION_FIELD_INDEX = 3;
    private static final String EVENT_TABLE_CONTACT_INFO_FIELD = "contact_info";
    private static final int EVENT_TABLE_CONTACT_INFO_FIELD_INDEX = 4;
    /**
     * Start and end dates are stored as epoch milliseconds taken from Date.getTime(). They are
     * rebuilt with new Date(long) when read.
     */
    private static final String EVENT_TABLE_START_DATE_FIELD = "start_date";
    private static final int EVENT_TABLE_START_DATE_FIELD_INDEX = 5;
    private static final String EVENT_TABLE_END_DATE_FIELD = "end_date";
    private static final int EVENT_TABLE_END_DATE_FIELD_INDEX = 6;
    /**
     * The token text is the lookup key for every event query and update in this class.
     */
    private static final String EVENT_TABLE_TOKEN_FIELD = "token";
    private static final int EVENT_TABLE_TOKEN_FIELD_INDEX = 7;
    private static final String EVENT_TABLE_KEY_FIELD = "key";
    private static final int EVENT_TABLE_KEY_FIELD_INDEX = 8;
    /**
     * Set to the current time on each saveEvent call. getEvent also sets it each time it reads an
     * event.
     */
    private static final String EVENT_TABLE_TIME_ACCESS_FIELD = "time_access";
    private static final int EVENT_TABLE_TIME_ACCESS_FIELD_INDEX = 9;
    /**
     * Written from the Event by saveEvent and reset to the current time by updateEventInfo.
     * getEventDownloadTime reads it back as a Date.
     */
    private static final String EVENT_TABLE_TIME_DOWNLOADED_FIELD = "time_downloaded";
    private static final int EVENT_TABLE_TIME_DOWNLOADED_FIELD_INDEX = 10;
    private static final String EVENT_TABLE_VERSION_FIELD = "version";
    private static final int EVENT_TABLE_VERSION_FIELD_INDEX = 11;
    private static final String EVENT_TABLE_SYNCED_TIME_FIELD = "synced_time";
    private static final int EVENT_TABLE_SYNCED_TIME_FIELD_INDEX = 12;
    private static final String EVENT_TABLE_IMAGE_URL_FIELD = "image_url";
    private static final int EVENT_TABLE_IMAGE_URL_FIELD_INDEX = 13;
    /**
     * Stored as 1 or 0, and readers treat only 1 as true. The same encoding is used for
     * session_scanning and persistent_qualifiers.
     */
    private static final String EVENT_TABLE_RELOAD_IMAGE_FIELD = "reload_image";
    private static final int EVENT_TABLE_RELOAD_IMAGE_FIELD_INDEX = 14;
    private static final String EVENT_TABLE_SESSION_SCANNING_FIELD = "session_scanning";
    private static final int EVENT_TABLE_SESSION_SCANNING_FIELD_INDEX = 15;
    private static final String EVENT_TABLE_ROOM_NAME_FIELD = "room_name";
    private static final int EVENT_TABLE_ROOM_NAME_FIELD_INDEX = 16;
    private static final String EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD = "persistent_qualifiers";
    private static final int EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD_INDEX = 17;
    private static final String EVENT_TABLE_CREATE = "CREATE TABLE " + EVENT_TABLE_NAME + " (" +
            TABLE_ID_FIELD + " INTEGER PRIMARY KEY," +
            EVENT_TABLE_NAME_FIELD + " TEXT," +
            EVENT_TABLE_LOCATION_FIELD + " TEXT," +
            EVENT_TABLE_DESCRIPTION_FIELD + " TEXT," +
            EVENT_TABLE_CONTACT_INFO_FIELD + " TEXT," +
            EVENT_TABLE_START_DATE_FIELD + " INTEGER," +
            EVENT_TABLE_END_DATE_FIELD + " INTEGER," +
            EVENT_TABLE_TOKEN_FIELD + " TEXT," +
            EVENT_TABLE_KEY_FIELD + " TEXT," +
            EVENT_TABLE_TIME_ACCESS_FIELD + " INTEGER," +
            EVENT_TABLE_TIME_DOWNLOADED_FIELD + " INTEGER," +
            EVENT_TABLE_VERSION_FIELD + " INTEGER," +
            EVENT_TABLE_SYNCED_TIME_FIELD + " INTEGER," +
            EVENT_TABLE_IMAGE_URL_FIELD + " TEXT," +
            EVENT_TABLE_RELOAD_IMAGE_FIELD + " INTEGER," +
            EVENT_TABLE_SESSION_SCANNING_FIELD + " INTEGER," +
            EVENT_TABLE_ROOM_NAME_FIELD + " TEXT," +
            EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD + " INTEGER" +
            ")";


    // Table - profile
    private static final String PROFILE_TABLE_NAME = "profile";
    /**
     * Unlike the account table's integer event_id, this column holds the event token as text.
     * saveDeviceNickname and getDeviceNickname both match on the token.
     */
    private static final String PROFILE_TABLE_EVENT_ID_FIELD = "event_id";
    private static final int PROFILE_TABLE_EVENT_ID_FIELD_INDEX = 1;
    private static final String PROFILE_TABLE_FIRST_NAME_FIELD = "first_name";
    private static final int PROFILE_TABLE_FIRST_NAME_FIELD_INDEX = 2;
    private static final String PROFILE_TABLE_LAST_NAME_FIELD = "last_name";
    private static final int PROFILE_TABLE_LAST_NAME_FIELD_INDEX = 3;
    private static final String PROFILE_TABLE_PHONE_FIELD = "phone";
    private static final int PROFILE_TABLE_PHONE_FIELD_INDEX = 4;
    private static final String PROFILE_TABLE_AISLE_FIELD = "aisle";
    private static final int PROFILE_TABLE_AISLE_FIELD_INDEX = 5;
    private static final String PROFILE_TABLE_BOOTH_FIELD = "booth";
    private static final int PROFILE_TABLE_BOOTH_FIELD_INDEX = 6;
    private static final String PROFILE_TABLE_CREATE = "CREATE TABLE " + PROFILE_TABLE_NAME + " (" +
            TABLE_ID_FIELD + " INTEGER PRIMARY KEY," +
            PROFILE_TABLE_EVENT_ID_FIELD + " TEXT," +
            PROFILE_TABLE_FIRST_NAME_FIELD + " TEXT," +
            PROFILE_TABLE_LAST_NAME_FIELD + " TEXT," +
            PROFILE_TABLE_PHONE_FIELD + " TEXT," +
            PROFILE_TABLE_AISLE_FIELD + " TEXT," +
            PROFILE_TABLE_BOOTH_FIELD + " TEXT" +
            ")";

    /**
     * Only records the file name and version. The file is opened or created on the first
     * getReadableDatabase or getWritableDatabase call, which is also when onCreate or onUpgrade
     * run.
     */
    public AdditionalDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It builds the current full schema
     * directly, so a fresh database never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LoggerFactory.obtainLogger(TAG).d("onCreate# started");

        // create tables
        sqLiteDatabase.execSQL(ACCOUNT_TABLE_CREATE);
        sqLiteDatabase.execSQL(EVENT_TABLE_CREATE);
        sqLiteDatabase.execSQL(PROFILE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LoggerFactory.obtainLogger(TAG).d("onUpgrade# started");

        // Each block adds the columns from one version step and is guarded by oldVersion, so an
        // older database runs every later block in order. From version 5 both blocks run; from
        // version 6 only the second. ADD COLUMN appends at the end of the table, and rows that
        // already exist get NULL in the new column.
        if (oldVersion < 6) {
            // These two statements must stay in this order so that session_scanning lands at index
            // 15 and room_name at index 16.
            sqLiteDatabase.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD COLUMN " + EVENT_TABLE_SESSION_SCANNING_FIELD + " INTEGER");
            sqLiteDatabase.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD COLUMN " + EVENT_TABLE_ROOM_NAME_FIELD + " TEXT");
        }
        if (oldVersion < 7) {
            sqLiteDatabase.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD COLUMN " + EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD + " INTEGER");
        }
    }

    /**
     * Opening the database here can itself trigger onCreate or onUpgrade. The handle is closed
     * again once the path has been read.
     */
    public synchronized String getDbPath() {
        SQLiteDatabase db = getReadableDatabase();

        String path = db.getPath();

        db.close();
        return path;
    }

    /**
     * Get the event image url from data base
     *
     * @param token - event token
     * @return image url or null
     */
    public synchronized String getEventImageURL(String token) {
        LoggerFactory.obtainLogger(TAG).d("getEventImageURL# token = " + token);

        // Returns the stored URL for the first row matching the token. It returns null when no row
        // matches or the query fails. The transaction wraps only a read, so it is ended without
        // being marked successful.
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        db.beginTransaction();
        try {

            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null, null);

            // With a null projection the cursor holds every event column, so the URL is read at
            // its table position, 13.
            if (cursor.moveToFirst()) {
                LoggerFactory.obtainLogger(TAG).d("getEventImageURL# url = " + cursor.getString(EVENT_TABLE_IMAGE_URL_FIELD_INDEX));


                // The string is copied out of the cursor before the finally block closes it, so
                // the returned value does not depend on the closed cursor.
                return cursor.getString(EVENT_TABLE_IMAGE_URL_FIELD_INDEX);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting image url for " + token, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }
        return null;
    }

    /**
     * Save the event image url into data base
     *
     * @param url   - url
     * @param token - event token
     */
    public synchronized void saveEventImageURL(String url, String token) {
        LoggerFactory.obtainLogger(TAG).d("saveEventImageURL# url = " + url + ", token = " + token);

        // Only updates an existing event row. If no row has this token, nothing is written and no
        // row is created.
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            final ContentValues values = new ContentValues();
            values.put(EVENT_TABLE_IMAGE_URL_FIELD, url);

            // update the image url of the event
            db.update(EVENT_TABLE_NAME, values, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token});
            // Commits the update when endTransaction runs in the finally block. If an exception
            // skips this line, the transaction ends without committing.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while saving image url: " + url, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Keeps one profile row per token by deleting any rows for it and then inserting a new one;
     * both steps are committed together. The whole nickname goes into first_name and the other
     * text columns get empty strings. getDeviceNickname relies on that empty last_name to return
     * the nickname exactly as saved.
     */
    public synchronized void saveDeviceNickname(String deviceNickname, String token) {
        LoggerFactory.obtainLogger(TAG).d("saveDeviceNickname# started, token = " + token + ", nickname = " + deviceNickname);

        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            final ContentValues values = new ContentValues();
            values.put(PROFILE_TABLE_EVENT_ID_FIELD, token);
            values.put(PROFILE_TABLE_FIRST_NAME_FIELD, deviceNickname);
            values.put(PROFILE_TABLE_LAST_NAME_FIELD, "");
            values.put(PROFILE_TABLE_PHONE_FIELD, "");
            values.put(PROFILE_TABLE_AISLE_FIELD, "");
            values.put(PROFILE_TABLE_BOOTH_FIELD, "");


            db.delete(PROFILE_TABLE_NAME, PROFILE_TABLE_EVENT_ID_FIELD + "=?",
                    new String[]{token});

            // The second argument is SQLite's null-column hack, which is only needed when values
            // is empty. Here values always holds six entries.
            db.insert(PROFILE_TABLE_NAME, PROFILE_TABLE_EVENT_ID_FIELD, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while saving deviceNickname: " + deviceNickname, e);
        } finally {
            db.endTransaction();
            db.close();
        }

        LoggerFactory.obtainLogger(TAG).d("saveDeviceNickname# finished");
    }

    /**
     * Reads the first profile row for the token and builds the nickname from its name columns.
     * Returns null when no row matches or the read fails. Unlike most readers here, it opens no
     * transaction.
     */
    public synchronized String getDeviceNickname(String token) {
        LoggerFactory.obtainLogger(TAG).d("getDeviceNickname# started, token = " + token);

        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        String deviceNickname = null;
        try {

            cursor = db.query(PROFILE_TABLE_NAME, null, PROFILE_TABLE_EVENT_ID_FIELD + "=?",
                    new String[]{token}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String firstName = cursor.getString(PROFILE_TABLE_FIRST_NAME_FIELD_INDEX);
                String secondName = cursor.getString(PROFILE_TABLE_LAST_NAME_FIELD_INDEX);

                // Both names are joined with a space only when both are non-empty. For example,
                // "Ann" and "Lee" give "Ann Lee", while "Ann" and "" give just "Ann".
                if (!firstName.isEmpty() && !secondName.isEmpty()) {
                    deviceNickname = firstName + " " + secondName;
                } else {
                    deviceNickname = firstName;
                }
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting profile for " + token, e);
        } finally {
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        LoggerFactory.obtainLogger(TAG).d("getDeviceNickname# finished, returned nickname = " + deviceNickname);
        return deviceNickname;
    }

    /**
     * Logs every profile row, field by field, through the handle passed in. The caller owns db and
     * closes it; this method opens and closes no database itself.
     */
    private synchronized void printProfileTableData(SQLiteDatabase db, String methodName, String debugMessage) {
        LoggerFactory.obtainLogger(TAG).d(methodName + "# " + debugMessage);

        Cursor cursor = db.query(PROFILE_TABLE_NAME, null, null,
                null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(TABLE_ID_FIELD_INDEX);
                String eventId = cursor.getString(PROFILE_TABLE_EVENT_ID_FIELD_INDEX);
                String firstName = cursor.getString(PROFILE_TABLE_FIRST_NAME_FIELD_INDEX);
                String secondName = cursor.getString(PROFILE_TABLE_LAST_NAME_FIELD_INDEX);
                String phone = cursor.getString(PROFILE_TABLE_PHONE_FIELD_INDEX);
                String aisle = cursor.getString(PROFILE_TABLE_AISLE_FIELD_INDEX);
                String booth = cursor.getString(PROFILE_TABLE_BOOTH_FIELD_INDEX);

                LoggerFactory.obtainLogger(TAG).d(methodName + "# Profile = {" +
                        "id = " + id + ", " +
                        "eventId = " + eventId + ", " +
                        "firstName = " + firstName + ", " +
                        "lastName = " + secondName + ", " +
                        "phone = " + phone + ", " +
                        "aisle = " + aisle + ", " +
                        "booth = " + booth +
                        "}");
            }
            while (cursor.moveToNext());

            cursor.close();
        }
    }

    /**
     * Store / update given account into database
     *
     * @param account - account instance
     */
    public synchronized void saveAccount(Account account, String token) {

        // Writes one account row for each event row whose token matches, linking it by that
        // event's integer _id. If no event has the token, nothing is written, but the empty
        // transaction is still committed.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();


        Cursor cursor = null;
        try {
            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);
            if (cursor.moveToFirst()) {
                do {

                    final ContentValues values = new ContentValues();
                    values.put(ACCOUNT_TABLE_LOGIN_FIELD, account.getLogin());
                    values.put(ACCOUNT_TABLE_ACCOUNT_LINK_FIELD, account.getAccountLink());
                    values.put(ACCOUNT_TABLE_ACCOUNT_NAME_FIELD, account.getAccountName());
                    // Column 0 of the event row is its _id, which becomes the account's event_id.
                    values.put(ACCOUNT_TABLE_EVENT_ID_FIELD, cursor.getInt(TABLE_ID_FIELD_INDEX));
                    values.put(ACCOUNT_TABLE_IS_SYNC_FIELD, account.isSynced());

                    // delete or update the account into account table
                    db.delete(ACCOUNT_TABLE_NAME, ACCOUNT_TABLE_LOGIN_FIELD + "=?",
                            new String[]{account.getLogin()});

                    // The delete just above matches on login alone, so it clears that login's rows
                    // under every event before this insert. If several event rows shared the
                    // token, each pass would remove the previous pass's row, leaving the login
                    // with one row under the last match.
                    db.insert(ACCOUNT_TABLE_NAME, ACCOUNT_TABLE_LOGIN_FIELD, values);

                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while saving account: " + account, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }
    }

    /**
     * Remove given account from the account table
     *
     * @param account
     */
    public synchronized void removeAccount(Account account, String token) {
        // Deletes only the row for this login under each event matching the token. Rows for the
        // same login under other events stay.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();


        Cursor cursor = null;
        try {
            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);
            // Each pass turns the event's integer _id into a string argument, because the account
            // table stores the event link as that _id, not as the token.
            if (cursor.moveToFirst()) {
                do {


                    // delete
                    db.delete(ACCOUNT_TABLE_NAME, ACCOUNT_TABLE_LOGIN_FIELD + "=? AND " +
                                    ACCOUNT_TABLE_EVENT_ID_FIELD + "=?",
                            new String[]{account.getLogin(), String.valueOf(cursor.getInt(TABLE_ID_FIELD_INDEX))});

                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while removing account: " + account, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }
    }


    /**
     * Set account to be synced
     *
     * @param account
     */
    public synchronized void setAccountSynced(Account account, String token) {
        // Sets is_sync to true for this login under each event matching the token. It never
        // inserts, so an account that was never saved stays absent.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        Cursor cursor = null;
        try {
            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);
            if (cursor.moveToFirst()) {
                do {

                    final ContentValues values = new ContentValues();
                    values.put(ACCOUNT_TABLE_IS_SYNC_FIELD, true);

                    // update
                    db.update(ACCOUNT_TABLE_NAME, values, ACCOUNT_TABLE_LOGIN_FIELD + "=? AND " +
                            ACCOUNT_TABLE_EVENT_ID_FIELD + "=?", new String[]{account.getLogin(), String.valueOf(cursor.getInt(TABLE_ID_FIELD_INDEX))});

                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while syncing account: " + account, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }
    }

    /**
     * List of accounts for given event
     *
     * @param token - event token
     * @return list of accounts
     */
    public synchronized List<Account> getAccountList(String token) {
        // Returns null when no event has this token or the event query fails. Once an event is
        // found, it returns a list, which may be empty if that event has no accounts.
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Cursor accountCursor = null;
        List<Account> accountList = null;
        db.beginTransaction();
        try {

            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Only the first matching event's accounts are read, even if several event rows
                // share the token.
                accountList = new ArrayList<Account>();

                // get accounts for the first matching event
                accountCursor = db.query(ACCOUNT_TABLE_NAME, null, ACCOUNT_TABLE_EVENT_ID_FIELD + "=?",
                        new String[]{String.valueOf(cursor.getInt(TABLE_ID_FIELD_INDEX))}, null, null, null);

                // Each account is built from its name and login, then given its link and sync
                // flag, in table order.
                if (accountCursor.moveToFirst()) {
                    do {
                        Account nextAccount = new Account(accountCursor.getString(ACCOUNT_TABLE_ACCOUNT_NAME_FIELD_INDEX),
                                accountCursor.getString(ACCOUNT_TABLE_LOGIN_FIELD_INDEX));

                        nextAccount.setAccountLink(accountCursor.getString(ACCOUNT_TABLE_ACCOUNT_LINK_FIELD_INDEX));
                        // Turns the stored BOOLEAN back into a Java boolean: 1 gives true and 0
                        // gives false.
                        nextAccount.setSynced(accountCursor.getInt(ACCOUNT_TABLE_IS_SYNC_FIELD_INDEX) > 0);

                        accountList.add(nextAccount);
                    } while (accountCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while loading account list for " + token, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
            IOUtils.safeCursorClose(accountCursor);
        }

        return accountList;
    }

    public synchronized Event getEvent(String token) {
        // Uses a writable handle because each read also stamps time_access with the current time
        // in the same transaction. The stamp runs even when no row matches; it then changes
        // nothing, and null is returned.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        Cursor cursor = null;
        Event result = null;
        try {
            cursor = db.query(EVENT_TABLE_NAME, null, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);
            final ContentValues values = new ContentValues();
            values.put(EVENT_TABLE_TIME_ACCESS_FIELD, Calendar.getInstance().getTimeInMillis());
            db.update(EVENT_TABLE_NAME, values, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token});
            if (cursor.moveToFirst()) {
                // Only the first matching row becomes an Event. Dates are rebuilt from epoch
                // milliseconds, so a stored start_date of 86400000 gives a Date 24 hours after the
                // epoch.
                result = new Event(
                        cursor.getString(EVENT_TABLE_TOKEN_FIELD_INDEX),
                        cursor.getString(EVENT_TABLE_NAME_FIELD_INDEX),
                        new Date(cursor.getLong(EVENT_TABLE_START_DATE_FIELD_INDEX)),
                        new Date(cursor.getLong(EVENT_TABLE_END_DATE_FIELD_INDEX)),
                        cursor.getString(EVENT_TABLE_LOCATION_FIELD_INDEX),
                        cursor.getString(EVENT_TABLE_DESCRIPTION_FIELD_INDEX),
                        cursor.getString(EVENT_TABLE_CONTACT_INFO_FIELD_INDEX),
                        cursor.getString(EVENT_TABLE_KEY_FIELD_INDEX),
                        cursor.getLong(EVENT_TABLE_SYNCED_TIME_FIELD_INDEX),
                        cursor.getLong(EVENT_TABLE_TIME_DOWNLOADED_FIELD_INDEX),
                        cursor.getInt(EVENT_TABLE_VERSION_FIELD_INDEX)
                );

                // Only a stored 1 sets reloadImage. Any other value, including a NULL that getInt
                // reads as 0, clears it.
                if(cursor.getInt(EVENT_TABLE_RELOAD_IMAGE_FIELD_INDEX) == 1){
                    result.setReloadImage(true);
                }
                else {
                    result.setReloadImage(false);
                }

                // session_scanning and persistent_qualifiers follow the same rule: only a stored 1
                // means true.
                result.setSessionScanning(cursor.getInt(EVENT_TABLE_SESSION_SCANNING_FIELD_INDEX) == 1);

                // room_name can be NULL, for example in rows that existed when onUpgrade added the
                // column. A NULL is mapped to an empty string so the Event never receives null
                // here.
                String roomName = cursor.getString(EVENT_TABLE_ROOM_NAME_FIELD_INDEX);
                result.setRoomName(roomName != null ? roomName : "");
                result.setPersistentQualifiers(cursor.getInt(EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD_INDEX) == 1);
            }

            // Commits the time_access stamp. If building the Event throws, the stamp is not
            // committed and null is returned.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event: " + token, e);
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        return result;
    }


    /**
     * List of events
     *
     * @return list of events
     */
    public synchronized List<Event> getEventList() {
        // Returns every event row and never returns null. The result is an empty list when the
        // table is empty, and the events read so far when a later row fails. Unlike getEvent, it
        // leaves time_access untouched.
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        db.beginTransaction();

        List<Event> result = new ArrayList<Event>();
        try {
            cursor = db.query(EVENT_TABLE_NAME, null, null,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                do {


                    // This row-to-Event mapping repeats getEvent's column by column, so a new
                    // event column has to be read in both places.
                    Event nextEvent = new Event(
                            cursor.getString(EVENT_TABLE_TOKEN_FIELD_INDEX),
                            cursor.getString(EVENT_TABLE_NAME_FIELD_INDEX),
                            new Date(cursor.getLong(EVENT_TABLE_START_DATE_FIELD_INDEX)),
                            new Date(cursor.getLong(EVENT_TABLE_END_DATE_FIELD_INDEX)),
                            cursor.getString(EVENT_TABLE_LOCATION_FIELD_INDEX),
                            cursor.getString(EVENT_TABLE_DESCRIPTION_FIELD_INDEX),
                            cursor.getString(EVENT_TABLE_CONTACT_INFO_FIELD_INDEX),
                            cursor.getString(EVENT_TABLE_KEY_FIELD_INDEX),
                            cursor.getLong(EVENT_TABLE_SYNCED_TIME_FIELD_INDEX),
                            cursor.getLong(EVENT_TABLE_TIME_DOWNLOADED_FIELD_INDEX),
                            cursor.getInt(EVENT_TABLE_VERSION_FIELD_INDEX));

                    if(cursor.getInt(EVENT_TABLE_RELOAD_IMAGE_FIELD_INDEX) == 1){
                        nextEvent.setReloadImage(true);
                    }
                    else {
                        nextEvent.setReloadImage(false);
                    }

                    nextEvent.setSessionScanning(cursor.getInt(EVENT_TABLE_SESSION_SCANNING_FIELD_INDEX) == 1);

                    String roomName = cursor.getString(EVENT_TABLE_ROOM_NAME_FIELD_INDEX);
                    nextEvent.setRoomName(roomName != null ? roomName : "");
                    nextEvent.setPersistentQualifiers(cursor.getInt(EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD_INDEX) == 1);

                    result.add(nextEvent);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        return result;
    }

    /**
     * Save list of events
     *
     * @param eventList - list of events
     */
    public synchronized void saveEventList(List<Event> eventList) {
        // Each event is saved in its own transaction by saveEvent, and its profile name is then
        // stored as the device nickname. A failure inside either call is caught and logged there,
        // so the loop goes on to the next event.
        for (Event event : eventList) {
            saveEvent(event);

            // With a profile of first name "Ann" and last name "Lee", first_name is saved as "Ann
            // Lee". getDeviceNickname then returns it unchanged because last_name is stored empty.
            // An event without a profile keeps any nickname already stored for its token.
            if(event.getProfile() != null) {
                saveDeviceNickname(event.getProfile().getFirstName() + " " + event.getProfile().getLastName(), event.getToken());
            }
        }
    }

    /**
     * Delete the given event from DB
     *
     * @param token - event token
     */
    public synchronized void deleteEvent(String token) {
        // Removes only the event row with this token. Account rows pointing at its _id and the
        // profile row keyed by the token are not touched here.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // delete the event
            db.delete(EVENT_TABLE_NAME, EVENT_TABLE_TOKEN_FIELD + "=?", new String[]{token});
            db.setTransactionSuccessful();

            LoggerFactory.obtainLogger(TAG).d("deleteEvent# synced time for event with token "
                    + token);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while deleting event with token " + token, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Store / update given event into database
     *
     * @param event - event instance
     */
    public synchronized void saveEvent(Event event) {
        // Updates the event row with the same token in place, or inserts one, so saves made here
        // keep at most one row per token.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {

            // getStartDate, getEndDate, getDbSyncTime and getDbDownloadTime are dereferenced
            // below, so all four must be non-null. Otherwise the exception is logged and the
            // transaction ends uncommitted, leaving any stored row as it was.
            final ContentValues values = new ContentValues();

            // time_access is set to the current time on every save, whatever the Event object
            // holds.
            long timeAccess = Calendar.getInstance().getTimeInMillis();

            values.put(EVENT_TABLE_NAME_FIELD, event.getName());
            values.put(EVENT_TABLE_LOCATION_FIELD, event.getLocation());
            values.put(EVENT_TABLE_DESCRIPTION_FIELD, event.getDescription());
            values.put(EVENT_TABLE_CONTACT_INFO_FIELD, event.getContactInfo());
            values.put(EVENT_TABLE_START_DATE_FIELD, event.getStartDate().getTime());
            values.put(EVENT_TABLE_END_DATE_FIELD, event.getEndDate().getTime());
            values.put(EVENT_TABLE_TOKEN_FIELD, event.getToken());
            values.put(EVENT_TABLE_KEY_FIELD, event.getKey());
            values.put(EVENT_TABLE_TIME_ACCESS_FIELD, timeAccess);
            // Booleans become 1 or 0 here, the encoding that getEvent and getEventList test with
            // == 1.
            values.put(EVENT_TABLE_RELOAD_IMAGE_FIELD, event.isReloadImage() ? 1 : 0);
            values.put(EVENT_TABLE_SYNCED_TIME_FIELD, event.getDbSyncTime().getTime());
            values.put(EVENT_TABLE_TIME_DOWNLOADED_FIELD, event.getDbDownloadTime().getTime());
            values.put(EVENT_TABLE_VERSION_FIELD, event.getDbVersion());
            values.put(EVENT_TABLE_SESSION_SCANNING_FIELD, event.isSessionScanning() ? 1 : 0);
            values.put(EVENT_TABLE_ROOM_NAME_FIELD, event.getRoomName());
            values.put(EVENT_TABLE_PERSISTENT_QUALIFIERS_FIELD, event.isPersistentQualifiers() ? 1 : 0);

            // replace the event in the event table. An existing row is updated, so it keeps the _id
            // that account rows refer to; only a new event is inserted.
            if (db.update(EVENT_TABLE_NAME, values, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{event.getToken()}) == 0) {
                // Runs only when the update matched zero rows. The token is part of values, so the
                // new row can be found by later token queries.
                db.insert(EVENT_TABLE_NAME, EVENT_TABLE_TOKEN_FIELD, values);
            }
            db.setTransactionSuccessful();

            LoggerFactory.obtainLogger(TAG).d("saveEvent# synced time for event with token " + event.getToken()
                    + " updated successfully and is " + timeAccess);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while storing event: " + event, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Writes 1 or 0, the encoding that getEvent and getEventList test with == 1. It changes no row
     * if the token is unknown.
     */
    public synchronized void updateReloadImage(String token, boolean reloadImage) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_TABLE_RELOAD_IMAGE_FIELD, reloadImage ? 1 : 0);

            db.update(EVENT_TABLE_NAME, contentValues, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token});
            db.setTransactionSuccessful();

            LoggerFactory.obtainLogger(TAG).d("updateReloadImage# for event with token " + token
                    + " updated successfully and is " + reloadImage);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while updateReloadImage: " + token, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Stamps time_downloaded with the current time and stores the given version on the token's
     * row. It never inserts a row.
     */
    public synchronized void updateEventInfo(String token, int version) {
        LoggerFactory.obtainLogger(TAG).d("updateEventInfo# started");

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            final ContentValues values = new ContentValues();

            long timeAccess = Calendar.getInstance().getTimeInMillis();

            LoggerFactory.obtainLogger(TAG).d("updateEventInfo# time = " + timeAccess);


            values.put(EVENT_TABLE_TIME_DOWNLOADED_FIELD, timeAccess);
            values.put(EVENT_TABLE_VERSION_FIELD, version);


            // update
            int numberOfRows = db.update(EVENT_TABLE_NAME, values, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token});

            // The updated row count is only logged, so an unknown token gives 0 here and the
            // method still returns normally.
            LoggerFactory.obtainLogger(TAG).d("updateEventInfo# number of updated raws is " + numberOfRows);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while update event download time: " + token, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized Date getEventDownloadTime(String token) {
        // get event details
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        Date downloadTime = null;

        try {

            // Projects only time_downloaded, so that value is column 0 of the cursor.
            cursor = db.query(EVENT_TABLE_NAME, new String[]{EVENT_TABLE_TIME_DOWNLOADED_FIELD},
                    EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);

            if (cursor.moveToFirst()) {
                LoggerFactory.obtainLogger(TAG).d("getEventDownloadTime# time millis = " + cursor.getInt(0));
                // Returns null when no row matches or the query fails. A NULL stored value reads
                // as 0 and gives the epoch Date.
                downloadTime = new Date(cursor.getLong(0));
            }

        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event download time: " + token, e);
        } finally {
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        return downloadTime;
    }

    /**
     * Returns the stored version, or 0 when no row matches or the query fails, so callers cannot
     * tell a stored 0 from a missing event.
     */
    public synchronized int getEventDBVersion(String token) {
        // get event details
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int version = 0;

        try {

            cursor = db.query(EVENT_TABLE_NAME, new String[]{EVENT_TABLE_VERSION_FIELD},
                    EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);

            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }

        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event download time: " + token, e);
        } finally {
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        return version;
    }

    /**
     * Returns -1 when no row matches or the query fails, which keeps that case apart from a stored
     * sync time of 0.
     */
    public synchronized long getSyncedTime(String token) {
        // get event details
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        long syncTime = -1;

        try {

            cursor = db.query(EVENT_TABLE_NAME, new String[]{EVENT_TABLE_SYNCED_TIME_FIELD},
                    EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token}, null, null, null);

            if (cursor.moveToFirst()) {
                syncTime = cursor.getLong(0);
            }

        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event download time: " + token, e);
        } finally {
            db.close();
            IOUtils.safeCursorClose(cursor);
        }

        return syncTime;
    }

    /**
     * Overwrites synced_time with the caller's value, in the same epoch-millisecond unit that
     * saveEvent writes from getDbSyncTime().getTime(). It creates no row when the token is
     * unknown.
     */
    public synchronized void updateSyncedTime(String token, long time) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_TABLE_SYNCED_TIME_FIELD, time);

            db.update(EVENT_TABLE_NAME, contentValues, EVENT_TABLE_TOKEN_FIELD + "=?",
                    new String[]{token});
            db.setTransactionSuccessful();

            LoggerFactory.obtainLogger(TAG).d("updateSyncedTime# synced time for event with token "
                    + token + " updated successfully and is " + time);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("Error while update event download time: " + token, e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
