/*
 * Wraps one SQLite database file for lead capture. attach opens the file through DBHelper and
 * reads ATTENDEE_META to learn which attendee columns appear in the base and extended views, and
 * every later read or write relies on those lists. Leads live in LEAD, their qualifier, survey and
 * document links in LEAD_HAS_TAG, tag definitions in TAG and TAG_VALUE, and photos in PICTURE.
 * Lead values pass through Crypto with dbKey when Crypto.LEADS_ENCRYPTION is 1. Every public
 * method is synchronized, opens the database through openDataBase and closes it in a finally
 * block, and most of them log failures and return an empty, null, -1 or false result instead of
 * throwing.
 */
package com.dranetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Implements DBTableDescription to get the per-table column name arrays (META_TABLE_FIELDS and the
 * rest) that the constructor copies into MANDATORY_FIELDS.
 */
public class DataBaseManager implements DBTableDescription {
    private static final String TAG = "DataBaseManager";
    /**
     * Maps a table name to the column list that getFields passes as a query projection; only the
     * nine keys put in the constructor are present.
     */
    private final Map<String, List<String>> MANDATORY_FIELDS = new HashMap<>();
    private SQLiteDatabase dBase;
    private DBHelper dHelper;
    /**
     * Key handed to Crypto.encrypt and Crypto.decrypt for lead and attendee values; set by attach.
     */
    private String dbKey;
    /**
     * Fields flagged is_base in ATTENDEE_META, sorted by order_base; every Lead built here
     * receives this list.
     */
    private List<Field> BASE_VIEW_FIELDS;
    /**
     * Fields flagged is_extended in ATTENDEE_META, sorted by order_extended; also handed to every
     * Lead.
     */
    private List<Field> EXTENDED_VIEW_FIELDS;
    /**
     * Column names of fields in the base view, the extended view or both, in ATTENDEE_META row
     * order. It decides which columns are read into a Lead's field map and which of a Lead's
     * fields saveLead writes back.
     */
    private List<String> COMMON_VIEW_FIELD_NAMES;
    /**
     * One Field per ATTENDEE_META row, including fields that appear in neither view.
     */
    private List<Field> ALL_FIELDS;


    public DataBaseManager() {
        MANDATORY_FIELDS.put("ATTENDEE_META", new ArrayList<>(Arrays.asList(META_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("ATTENDEE", new ArrayList<>(Arrays.asList(ATTENDEE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("LEAD", new ArrayList<>(Arrays.asList(LEAD_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("LEAD_HAS_TAG", new ArrayList<>(Arrays.asList(LEAD_HAS_TAG_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("PICTURE", new ArrayList<>(Arrays.asList(PICTURE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("TAG", new ArrayList<>(Arrays.asList(TAG_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("TAG_VALUE", new ArrayList<>(Arrays.asList(TAG_VALUE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("SHOW_SETTINGS", new ArrayList<>(Arrays.asList(SETTINGS_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("REGISTRATION_INFO", new ArrayList<>(Arrays.asList(REGISTRATION_TABLE_FIELDS)));
        // These lists start empty and are filled only by getMetaData during attach. Nothing clears
        // them, so a second attach appends another copy of every field.
        BASE_VIEW_FIELDS = new ArrayList<>();
        EXTENDED_VIEW_FIELDS = new ArrayList<>();
        COMMON_VIEW_FIELD_NAMES = new ArrayList<>();
        ALL_FIELDS = new ArrayList<>();
    }

    /**
     * Returns the column list for tableName as an array for use as a query projection. tableName
     * must be one of the constructor's keys; otherwise get returns null and the size() call throws
     * NullPointerException.
     */
    private String[] getFields(String tableName) {
        List<String> fields = MANDATORY_FIELDS.get(tableName);
        String[] arr = new String[fields.size()];
        return fields.toArray(arr);
    }

    /**
     * Opens the database file given to attach. onCreate and onUpgrade do nothing, so no tables are
     * created or migrated here: the file must already hold the schema, which isDatabaseValid
     * checks table by table.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Builds a Lead from the cursor's current LEAD row. Columns named in COMMON_VIEW_FIELD_NAMES
     * go into the field map, decrypted when Crypto.LEADS_ENCRYPTION is 1, and the system columns
     * are read separately into their own setters. fillLeadWithTag then queries LEAD_HAS_TAG,
     * opening the database again; the extra reference that openDataBase takes keeps the caller's
     * cursor usable.
     */
    private synchronized Lead getNewLead(Cursor cursor) {

        Map<String, String> fields = new HashMap<String, String>();
        for (String item : COMMON_VIEW_FIELD_NAMES) {
            // System columns are skipped here because the Lead holds them in dedicated fields, not
            // in its field map.
            if (isSystemField(item)) {
                LoggerFactory.obtainLogger(TAG).d("getNewLead# skipping " + item + " system field from COMMON_VIEW_FIELDS");
                continue;
            }
            int ind = cursor.getColumnIndex(item);
            // Meta may name a column that this table lacks. getColumnIndex then returns -1 and the
            // field is left out of the map instead of failing the whole lead.
            if (ind < 0) {
                LoggerFactory.obtainLogger(TAG).d("getNewLead# skipping " + item + " as cannot be found in COMMON_VIEW_FIELDS");
            } else {
                if (Crypto.LEADS_ENCRYPTION == 1) {
                    fields.put(item, Crypto.decrypt(cursor.getString(ind), dbKey));
                } else {
                    fields.put(item, cursor.getString(ind));
                }
            }
        }

        // The scan code is read without decryption, matching saveLead, which stores _scan_code as
        // given.
        Lead lead = getNewLead(cursor.getString(cursor.getColumnIndex("_scan_code")), fields);

        lead.setScanTimeStamp(cursor.getLong(cursor.getColumnIndex("_scan_timestamp")));

        int datCol = cursor.getColumnIndex("_note");
        if (Crypto.LEADS_ENCRYPTION == 1) {
            lead.setNote(Crypto.decrypt(cursor.getString(datCol), dbKey));
        } else {
            lead.setNote(cursor.getString(datCol));
        }
        datCol = cursor.getColumnIndex("_tote_bag");
        if (Crypto.LEADS_ENCRYPTION == 1) {
            lead.setToteBags(Crypto.decrypt(cursor.getString(datCol), dbKey));
        } else {
            lead.setToteBags(cursor.getString(datCol));
        }
        // _id, _last_modified and _sync_date are plain numbers that never pass through Crypto.
        lead.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        lead.setLastModified(cursor.getLong(cursor.getColumnIndex("_last_modified")));
        lead.setSyncDate(cursor.getLong(cursor.getColumnIndex("_sync_date")));
        fillLeadWithTag(lead);
        return lead;
    }

    /**
     * Passes the manager's own base and extended field lists to the Lead constructor.
     */
    private Lead getNewLead(String scanCode, Map<String, String> fields) {
        return new Lead(scanCode, fields, BASE_VIEW_FIELDS, EXTENDED_VIEW_FIELDS);
    }

    /**
     * Reads SHOW_SETTINGS as name-to-value pairs; if a name appears twice, the later row wins. On
     * an error the map holds whatever was read before it, possibly nothing.
     */
    public synchronized Map<String, String> getEventSettings() {
        Map<String, String> eventSettings = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("SHOW_SETTINGS",
                    getFields("SHOW_SETTINGS"), null, null, null, null,
                    null);

            if (cursor.moveToFirst()) {
                int nameColumnIndex = cursor.getColumnIndex("name");
                int valueColumnIndex = cursor.getColumnIndex("value");
                do {
                    eventSettings.put(cursor.getString(nameColumnIndex), cursor.getString(valueColumnIndex));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event settings", ex);
        } finally {
            // close releases the reference that openDataBase took; the connection really closes
            // only when no outer call on the same thread still holds one.
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return eventSettings;
    }

    /**
     * Same name-to-value read as getEventSettings, from REGISTRATION_INFO.
     */
    public synchronized Map<String, String> getRegistrationInfo() {
        Map<String, String> registrationInfo = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("REGISTRATION_INFO",
                    getFields("REGISTRATION_INFO"), null, null, null, null,
                    null);

            if (cursor.moveToFirst()) {
                int nameColumnIndex = cursor.getColumnIndex("name");
                int valueColumnIndex = cursor.getColumnIndex("value");
                do {
                    registrationInfo.put(cursor.getString(nameColumnIndex), cursor.getString(valueColumnIndex));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting registration info", ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return registrationInfo;
    }

    /**
     * Loads ATTENDEE_META and builds the four field lists. Each row becomes one Field. Rows with
     * is_base 1 go into a TreeMap keyed by order_base and rows with is_extended 1 into one keyed
     * by order_extended, so iterating the maps yields view order. Example: base rows with
     * order_base 3, 1 and 2 end up in BASE_VIEW_FIELDS as 1, 2, 3; two rows sharing an order keep
     * only the later one.
     */
    private synchronized void getMetaData() {
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("ATTENDEE_META", getFields("ATTENDEE_META"), null,
                    null, null, null, null);
            // An empty ATTENDEE_META leaves every list empty, so leads then carry no field values
            // at all.
            if (cursor.moveToFirst()) {
                int ib = cursor.getColumnIndex("is_base");
                int ie = cursor.getColumnIndex("is_extended");
                int cn = cursor.getColumnIndex("column_name");
                int ob = cursor.getColumnIndex("order_base");
                int oe = cursor.getColumnIndex("order_extended");
                int ie2 = cursor.getColumnIndex("is_editable");
                // badge_field is optional: when the column is absent, bf is -1 and every Field
                // gets a badge index of -1.
                int bf = cursor.getColumnIndex("badge_field");
                Map<Integer, Field> sortedBase = new TreeMap<Integer, Field>();
                Map<Integer, Field> sortedExt = new TreeMap<Integer, Field>();
                do {
                    int bfIndex = -1;
                    if (bf >= 0) {
                        bfIndex = cursor.getInt(bf);
                    }
                    // The Field is built with order_base as its order even when it only belongs to
                    // the extended view.
                    Field field = new Field(cursor.getInt(ob), cursor.getString(cn), cursor.getInt(ie2),
                            bfIndex);
                    int isBase = cursor.getInt(ib);
                    int isExt = cursor.getInt(ie);
                    if (isBase == 1) {
                        LoggerFactory.obtainLogger(TAG).d("getMetaData# order_base = "
                                + cursor.getInt(ob) + ", base_field = " + cursor.getString(cn)
                                + ", is_editable = " + cursor.getInt(ie2));
                        sortedBase.put(cursor.getInt(ob), field);
                    }
                    if (isExt == 1) {
                        LoggerFactory.obtainLogger(TAG).d("getMetaData# order_extended = "
                                + cursor.getInt(oe) + ", base_field = " + cursor.getString(cn)
                                + ", is_editable = " + cursor.getInt(ie2));
                        sortedExt.put(cursor.getInt(oe), field);
                    }


                    ALL_FIELDS.add(field);

                    // A field present in both views is added once, because this runs once per row
                    // rather than once per view.
                    if (isBase == 1 || isExt == 1) {
                        COMMON_VIEW_FIELD_NAMES.add(field.getColumnName());
                    }

                } while (cursor.moveToNext());
                LoggerFactory.obtainLogger(TAG).d("getMetaData# baseFieldsMap = " + sortedBase);
                for (Integer key : sortedBase.keySet()) {
                    BASE_VIEW_FIELDS.add(sortedBase.get(key));
                }
                LoggerFactory.obtainLogger(TAG).d("getMetaData# extendedFieldsMap = " + sortedExt);
                for (Integer key : sortedExt.keySet()) {
                    EXTENDED_VIEW_FIELDS.add(sortedExt.get(key));
                }
            }
            LoggerFactory.obtainLogger(TAG).d("getMetaData# COMMON_VIEW_FIELD_NAMES = " + COMMON_VIEW_FIELD_NAMES);
            LoggerFactory.obtainLogger(TAG).d("getMetaData# BASE_VIEW_FIELDS = " + BASE_VIEW_FIELDS);
            LoggerFactory.obtainLogger(TAG).d("getMetaData# EXTENDED_VIEW_FIELDS = " + EXTENDED_VIEW_FIELDS);
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
    }

    /**
     * Takes the first row of a SELECT without ORDER BY, so "first" is whichever row SQLite returns
     * first. Returns null when LEAD is empty or the read fails.
     */
    public synchronized Lead getFirstLead() {
        Lead lead = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT * FROM LEAD", null);
            if (cursor.moveToFirst()) {
                lead = getNewLead(cursor);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return lead;
    }

    /**
     * Same unordered query as getFirstLead, but it moves to the last row; null when LEAD is empty.
     */
    public synchronized Lead getLastLead() {
        Lead lead = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT * FROM LEAD", null);
            if (cursor.moveToLast()) {
                lead = getNewLead(cursor);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLastLead# lead = " + lead);
        return lead;
    }

    /**
     * Counts distinct lead scan codes linked in LEAD_HAS_TAG to a TAG whose type is 1, the code
     * getTagsByType uses for qualifiers. The WHERE on TAG.type drops link rows with no matching
     * tag, so the LEFT JOIN behaves as an inner join. Example: lead A with two qualifiers and lead
     * B with one give a count of 2.
     */
    public synchronized int getLeadsWithQualifiers() {
        int qualifiersLeadsCount = 0;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery(String.format("SELECT DISTINCT [%s] FROM %s LEFT JOIN %s ON %s.[%s] = %s.[%s]" +
                            " WHERE %s.[%s] = ?", "lead_scan_code", "LEAD_HAS_TAG", "TAG",
                    "LEAD_HAS_TAG", "tag_id", "TAG", "id", "TAG",
                    "type"), new String[]{String.valueOf(1)});
            qualifiersLeadsCount = cursor.getCount();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadsWithQualifiers# count = " + qualifiersLeadsCount);
        return qualifiersLeadsCount;
    }

    /**
     * Works like getLeadsWithQualifiers but matches types 2 and 3, the single and multi survey
     * codes. A lead that answered several surveys still counts once because of DISTINCT.
     */
    public synchronized int getLeadsWithSurveys() {
        int surveysLeadsCount = 0;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery(String.format("SELECT DISTINCT [%s] FROM %s LEFT JOIN %s ON %s.[%s] = %s.[%s]" +
                            " WHERE (%s.[%s] = ?) OR (%s.[%s] = ?)", "lead_scan_code", "LEAD_HAS_TAG", "TAG",
                    "LEAD_HAS_TAG", "tag_id", "TAG", "id", "TAG",
                    "type", "TAG", "type"), new String[]{String.valueOf(2),
                    String.valueOf(3)});
            surveysLeadsCount = cursor.getCount();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadsWithQualifiers# count = " + surveysLeadsCount);
        return surveysLeadsCount;
    }

    /**
     * Counts LEAD rows whose _note differs from the empty string. A NULL _note makes the
     * comparison NULL, so those rows are not counted either.
     */
    public synchronized int getLeadsWithNotes() {
        int leadsWithNotesCount = 0;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD", new String[]{"_id",}, "_note!= \"\"", null, null,
                    null, null);
            leadsWithNotesCount = cursor.getCount();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadsWithNotes# count = " + leadsWithNotesCount);
        return leadsWithNotesCount;
    }

    /**
     * Returns the LEAD row count, or -1 when the query failed, which lets callers tell an error
     * from an empty table.
     */
    public synchronized int getLeadsCount() {
        int leadsCount = -1;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD", null, null, null, null,
                    null, null);
            leadsCount = cursor.getCount();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadsCount# count = " + leadsCount);
        return leadsCount;
    }

    /**
     * Returns all leads by ascending _id. Each row triggers fillLeadWithTag and, through findTag,
     * several TAG queries, so the cost grows with the number of leads times their linked tags.
     */
    public synchronized List<Lead> getAllLeads() {
        List<Lead> leads = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT * FROM LEAD ORDER BY _id ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    Lead lead = getNewLead(cursor);
                    LoggerFactory.obtainLogger(TAG).d("getAllLeads# lead = " + lead);
                    leads.add(lead);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return leads;
    }

    /**
     * Removes ATTENDEE and then runs VACUUM so SQLite rebuilds the file without the freed pages.
     * Returns true only if both statements ran. Afterwards isDatabaseValid reports false, because
     * ATTENDEE is one of the tables it checks.
     */
    public synchronized boolean dropAttendeeTable() {
        boolean isDropped = false;
        try {
            openDataBase();
            dBase.execSQL("DROP TABLE IF EXISTS ATTENDEE");
            dBase.execSQL("VACUUM");
            isDropped = true;
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
        return isDropped;
    }

    /**
     * Checks the nine expected tables in this order and stops at the first one that isTableValid
     * rejects.
     */
    public synchronized boolean isDatabaseValid() {
        boolean isValid = false;
        isValid = isTableValid("LEAD");
        if (isValid) {
            isValid = isTableValid("ATTENDEE_META");
        }
        if (isValid) {
            isValid = isTableValid("ATTENDEE");
        }
        if (isValid) {
            isValid = isTableValid("LEAD_HAS_TAG");
        }
        if (isValid) {
            isValid = isTableValid("PICTURE");
        }
        if (isValid) {
            isValid = isTableValid("TAG");
        }
        if (isValid) {
            isValid = isTableValid("TAG_VALUE");
        }
        if (isValid) {
            isValid = isTableValid("SHOW_SETTINGS");
        }
        if (isValid) {
            isValid = isTableValid("REGISTRATION_INFO");
        }
        return isValid;
    }

    /**
     * A table counts as valid when a query on it can be prepared; rawQuery throws for a missing
     * table. Column names are not checked. tableName is concatenated into the SQL, so it must be a
     * plain table name.
     */
    public synchronized boolean isTableValid(String tableName) {
        boolean isValid = true;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT \"1\" FROM " + tableName,
                    null);
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
            isValid = false;
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return isValid;
    }

    /**
     * Returns up to limit leads ordered by _id, newest first when desc is true. Example: with ids
     * 1 to 5 and limit 2, desc true gives 5 and 4, and desc false gives 1 and 2. SQLite treats a
     * negative limit as no limit.
     */
    public synchronized List<Lead> getLatestLeads(int limit, boolean desc) {
        List<Lead> latestLeads = new ArrayList<>();
        Cursor cursor = null;
        String order = desc ? " DESC" : " ASC";
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT * FROM LEAD ORDER BY _id" + order + " LIMIT ?",
                    new String[]{String.valueOf(limit)});
            if (cursor.moveToFirst()) {
                do {
                    Lead lead = getNewLead(cursor);
                    LoggerFactory.obtainLogger(TAG).d("getLatestLeads# lead = " + lead);
                    latestLeads.add(lead);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return latestLeads;
    }

    /**
     * A _sync_date of 0 marks a lead as not yet synchronized, and updateUnsynchedLeads stamps
     * exactly these rows. saveLead writes the lead's own sync date back, so saving a lead whose
     * sync date is 0 puts it back in this list.
     */
    public synchronized List<Lead> selectUnsyncedLeads() {
        LoggerFactory.obtainLogger(TAG).d("selectUnsyncedLeads# started");
        List<Lead> leads = new ArrayList<>();
        Cursor cursor = null;
        String where = "_sync_date" + " = 0 ";
        try {
            openDataBase();
            cursor = dBase.query("LEAD", null, where, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    Lead lead = getNewLead(cursor);
                    leads.add(lead);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("selectUnsyncedLeads# finished, leads = " + leads);
        return leads;
    }

    /**
     * Loads every lead ordered by _last_modified and filters in memory with Lead.isContainPattern,
     * so matching sees decrypted values. The loop keeps reading after limit matches and keeps only
     * the first limit of them. Example: limit 2 with matches in rows 1, 4 and 7 returns rows 1 and
     * 4.
     */
    public synchronized List<Lead> searchLeadsByPattern(String pattern, int limit) {
        List<Lead> leads = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.rawQuery("SELECT * FROM LEAD ORDER BY _last_modified", null);
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    Lead lead = getNewLead(cursor);
                    LoggerFactory.obtainLogger(TAG).d("searchLeadsByPattern# lead = " + lead);
                    if (lead.isContainPattern(pattern)) {
                        count++;
                        if (count <= limit) {
                            leads.add(lead);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return leads;
    }

    /**
     * Looks up a lead's _scan_code by its numeric _id and returns null when no row matches. There
     * is no catch here, so query errors reach the caller, while finally still closes the database
     * and cursor.
     */
    public synchronized String getScanCodeForLeadId(int leadId) {
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD", null, "_id" + "=?",
                    new String[]{String.valueOf(leadId)}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("_scan_code"));
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return null;
    }

    /**
     * Returns the full lead for an _id, with its tags loaded by getNewLead; returns null when
     * absent. Exceptions propagate to the caller.
     */
    public synchronized Lead selectLeadByLeadId(int leadId) {
        Lead lead = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD", null, "_id" + "=?",
                    new String[]{String.valueOf(leadId)}, null, null, null);
            if (cursor.moveToFirst()) {
                lead = getNewLead(cursor);
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return lead;

    }

    /**
     * Matches leads whose _scan_code contains pattern anywhere; % and _ inside pattern act as LIKE
     * wildcards. Exceptions propagate to the caller.
     */
    public synchronized List<Lead> selectLeadsFromTable(String pattern) {
        List<Lead> leadsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD", null, "_scan_code" + " LIKE ?",
                    new String[]{"%" + pattern + "%"}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    leadsList.add(getNewLead(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return leadsList;
    }

    /**
     * Builds a Lead from the row of tableName whose _scan_code equals id. For LEAD, values are
     * decrypted only when Crypto.LEADS_ENCRYPTION is 1, and the system columns and _id are filled.
     * For any other table, such as ATTENDEE, every value is decrypted and only the field map is
     * filled. Tags are not loaded here. Returns null when no row matches or anything throws.
     */
    private synchronized Lead selectLeadFromTable(String tableName, String id) {
        Lead lead = null;
        Cursor cursor = null;

        try {
            openDataBase();
            cursor = dBase.query(tableName, null, "_scan_code=?",
                    new String[]{id}, null, null, null);
            if (cursor.moveToFirst()) {
                Map<String, String> fields = new HashMap<String, String>();
                for (String item : COMMON_VIEW_FIELD_NAMES) {
                    if (isSystemField(item)) {
                        continue;
                    }
                    int ind = cursor.getColumnIndex(item);
                    if (ind < 0) {
                        LoggerFactory.obtainLogger(TAG).d("selectLeadFromTable# skipping " + item + " as cannot be found in COMMON_VIEW_FIELDS");
                    } else {
                        if (tableName.equals("LEAD")) {
                            if (Crypto.LEADS_ENCRYPTION == 1) {
                                fields.put(item, Crypto.decrypt(cursor.getString(ind), dbKey));
                            } else {
                                fields.put(item, cursor.getString(ind));
                            }
                        } else {
                            // Rows of tables other than LEAD are decrypted whatever the encryption
                            // flag says.
                            fields.put(item, Crypto.decrypt(cursor.getString(ind), dbKey));
                        }
                    }
                }
                lead = getNewLead(cursor.getString(cursor.getColumnIndex("_scan_code")), fields);

                if (tableName.equals("LEAD")) {
                    lead.setLastModified(cursor.getLong(cursor.getColumnIndex("_last_modified")));
                    lead.setScanTimeStamp(cursor.getLong(cursor.getColumnIndex("_scan_timestamp")));
                    lead.setSyncDate(cursor.getLong(cursor.getColumnIndex("_sync_date")));
                    int datCol = cursor.getColumnIndex("_note");
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        lead.setNote(Crypto.decrypt(cursor.getString(datCol), dbKey));
                    } else {
                        lead.setNote(cursor.getString(datCol));
                    }
                    datCol = cursor.getColumnIndex("_tote_bag");
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        lead.setToteBags(Crypto.decrypt(cursor.getString(datCol), dbKey));
                    } else {
                        lead.setToteBags(cursor.getString(datCol));
                    }
                    lead.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                }
            }

        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage());
            // On an error a partly built lead is discarded, so callers only ever see a complete
            // lead or null.
            lead = null;
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }

        return lead;
    }

    /**
     * Maps the tag type to the numeric TAG.type code: QUALIFIER is 1, SURVEY_SINGLE 2,
     * SURVEY_MULTI 3, and any other type 4. isHidden selects is_hidden=1, otherwise is_hidden!=1.
     * Each tag's values are loaded by getTagValues on the same open connection.
     */
    private synchronized List<Tag> getTagsByType(TagType tagType, boolean isHidden) {
        List<Tag> tagsList = new ArrayList<>();

        String where;
        if (tagType.equals(TagType.QUALIFIER)) {
            if (isHidden) {
                where = "type=" + String.valueOf(1) + " AND is_hidden=1";
            } else {
                where = "type=" + String.valueOf(1) + " AND is_hidden!=1";
            }
        } else if (tagType.equals(TagType.SURVEY_SINGLE)) {
            if (isHidden) {
                where = "type=" + String.valueOf(2) + " AND is_hidden=1";
            } else {
                where = "type=" + String.valueOf(2) + " AND is_hidden!=1";
            }
        } else if (tagType.equals(TagType.SURVEY_MULTI)) {
            if (isHidden) {
                where = "type=" + String.valueOf(3) + " AND is_hidden=1";
            } else {
                where = "type=" + String.valueOf(3) + " AND is_hidden!=1";
            }
        } else {
            if (isHidden) {
                where = "type=" + String.valueOf(4) + " AND is_hidden=1";
            } else {
                where = "type=" + String.valueOf(4) + " AND is_hidden!=1";
            }
        }

        Cursor cursor = null;
        try {
            openDataBase();
            // The TAG query and the per-tag TAG_VALUE queries run inside one transaction on this
            // connection.
            dBase.beginTransaction();
            cursor = dBase.query("TAG", null, where, null, null, null, null);
            if (cursor.moveToFirst()) {
                int tagIdColumnIndex = cursor.getColumnIndex("id");
                int tagServerIdColumnIndex = cursor.getColumnIndex("server_id");
                int tagTypeColumnIndex = cursor.getColumnIndex("type");
                int tagNameColumnIndex = cursor.getColumnIndex("name");
                int tagReportTypeColumnIndex = cursor.getColumnIndex("report_type");
                int tagIsHiddenColumnIndex = cursor.getColumnIndex("is_hidden");
                do {
                    Tag tag = new Tag(cursor.getInt(tagIdColumnIndex),
                            cursor.getInt(tagServerIdColumnIndex),
                            cursor.getInt(tagTypeColumnIndex),
                            cursor.getString(tagNameColumnIndex),
                            cursor.getInt(tagReportTypeColumnIndex),
                            cursor.getInt(tagIsHiddenColumnIndex));
                    tag.setValues(getTagValues(tag));
                    tagsList.add(tag);
                } while (cursor.moveToNext());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage());
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        return tagsList;
    }

    /**
     * Reads the values of one tag. It neither opens nor closes the database, so it must only run
     * while a caller holds dBase open, as getTagsByType does.
     */
    private synchronized List<TagValue> getTagValues(Tag tag) {
        List<TagValue> tagValueList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dBase.query("TAG_VALUE", null, "tag_id" + "=?",
                    new String[]{String.valueOf(tag.getId())}, null, null, null);
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("id");
                int serverIdColumn = cursor.getColumnIndex("server_id");
                int valueColumn = cursor.getColumnIndex("value");
                int typeColumn = cursor.getColumnIndex("type");
                do {
                    tagValueList.add(new TagValue(cursor.getInt(idColumn),
                            cursor.getInt(serverIdColumn), cursor.getInt(typeColumn), cursor.getString(valueColumn)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage());
        } finally {
            IOUtils.safeCursorClose(cursor);
        }
        return tagValueList;
    }

    /**
     * Sets _sync_date to syncDate on every LEAD row in one transaction, whatever each row held
     * before.
     */
    public synchronized void updateAllLeads(long syncDate) {
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues mdate = new ContentValues();
            mdate.put("_sync_date", syncDate);
            dBase.update("LEAD", mdate, null, null);
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
    }

    /**
     * Stamps only the rows whose _sync_date is 0, the same rows that selectUnsyncedLeads returns.
     */
    public synchronized void updateUnsynchedLeads(long syncDate) {
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues mdate = new ContentValues();
            mdate.put("_sync_date", syncDate);
            dBase.update("LEAD", mdate, "_sync_date" + " = 0 ",
                    null);
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
    }

    /**
     * Writes a lead and all its tag links in one transaction. The old LEAD_HAS_TAG rows for the
     * scan code are deleted first and rebuilt from the lead's qualifiers, surveys and documents,
     * so the stored links follow the object. The LEAD row is inserted when no row has this scan
     * code and updated otherwise. Returns the new row id after an insert, the number of changed
     * rows after an update, and -1 on failure.
     */
    public synchronized long saveLead(Lead lead) {
        LoggerFactory.obtainLogger(TAG).d("saveLead# lead = " + lead);
        long result = -1;
        try {
            openDataBase();
            dBase.beginTransaction();
            // For a new lead this deletes nothing; for an existing one it clears every link before
            // saveLeadQualifiers, saveLeadSurveys and saveLeadDocuments write them again.
            int deleteCount = dBase.delete("LEAD_HAS_TAG",
                    "lead_scan_code" + "=?",
                    new String[]{lead.getScanCode()});
            LoggerFactory.obtainLogger(TAG).d("saveLead# tags for lead = " + lead + " have been deleted, count = " + deleteCount);
            Cursor cursor = dBase.query("LEAD", null,
                    "_scan_code" + "=?", new String[]{lead.getScanCode()},
                    null, null, null);
            int oldLeadCount = 0;
            if (cursor != null) {
                oldLeadCount = cursor.getCount();
                cursor.close();
            }
            LoggerFactory.obtainLogger(TAG).d("saveLead# old lead count = " + oldLeadCount);
            ContentValues mVal = new ContentValues();
            mVal.put("_scan_code", lead.getScanCode());

            // _scan_timestamp is written only on insert, so an update keeps the original scan
            // time.
            if (oldLeadCount == 0) {
                mVal.put("_scan_timestamp", lead.getScanTimeStamp());
            }
            if (Crypto.LEADS_ENCRYPTION == 1) {
                mVal.put("_note", Crypto.encrypt(lead.getNote(), dbKey));
            } else {
                mVal.put("_note", lead.getNote());
            }
            if (Crypto.LEADS_ENCRYPTION == 1) {
                mVal.put("_tote_bag", Crypto.encrypt(lead.getToteBagsForDb(), dbKey));
            } else {
                mVal.put("_tote_bag", lead.getToteBagsForDb());
            }

            // A last-modified value of -1 means unset and is replaced with the current time in
            // milliseconds.
            long lastModified = lead.getLastModified() == -1 ? Calendar.getInstance().getTimeInMillis() : lead.getLastModified();

            mVal.put("_last_modified", lastModified);
            mVal.put("_sync_date", lead.getSyncDate());
            Iterator<Entry<String, String>> iter = lead.getFields()
                    .entrySet().iterator();
            String fieldName, fieldValue;
            Entry<String, String> pairs;
            while (iter.hasNext()) {
                pairs = iter.next();
                // Only fields named in COMMON_VIEW_FIELD_NAMES are written; other entries in the
                // lead's map are dropped.
                if (COMMON_VIEW_FIELD_NAMES.contains(pairs.getKey())) {
                    fieldName = pairs.getKey();
                    fieldValue = pairs.getValue();
                    // A leading space keeps "+digits" values (phone numbers) stored as text
                    if (fieldValue != null && fieldValue.length() > 1 && fieldValue.startsWith("+")) {
                        // Example: "+4917" passes the digit check and is stored as " +4917", while
                        // "+49-17" and a lone "+" are left unchanged.
                        char[] tmpChar = fieldValue.substring(1).toCharArray();
                        boolean isNumber = true;
                        for (int i = 0; i < tmpChar.length; i++) {
                            if (!Character.isDigit(tmpChar[i])) {
                                isNumber = false;
                                break;
                            }
                        }
                        if (isNumber) {
                            fieldValue = " " + fieldValue;
                        }
                    }
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        // Column names are wrapped in double quotes so SQLite reads them as
                        // identifiers even when they hold spaces or SQL keywords.
                        mVal.put("\"" + fieldName + "\"", Crypto.encrypt(fieldValue, dbKey));
                    } else {
                        mVal.put("\"" + fieldName + "\"", fieldValue);
                    }
                }
            }
            if (oldLeadCount == 0) {
                result = dBase.insert("LEAD", null, mVal);
            } else {
                result = dBase.update("LEAD", mVal, "_scan_code" + "=?",
                        new String[]{lead.getScanCode()});
            }
            LoggerFactory.obtainLogger(TAG).d("saveLead# scanCode = " + lead.getScanCode() + ", lastModified = " + lastModified);
            // The three link writers use this open transaction, so an exception in any of them
            // skips setTransactionSuccessful and rolls back the lead row and the link deletion
            // too.
            saveLeadQualifiers(lead);
            saveLeadSurveys(lead);
            saveLeadDocuments(lead);
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            // Ends the transaction whether or not the save failed after beginTransaction.
            if (dBase.inTransaction()) {
                dBase.endTransaction();
            }
            dBase.close();
        }
        return result;
    }

    /**
     * Adds one LEAD_HAS_TAG row per document, with tag_value_id -1 and an empty value. It runs
     * inside saveLead's transaction on that open connection.
     */
    private synchronized void saveLeadDocuments(Lead lead) {
        for (Tag document : lead.getDocuments()) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadDocuments# document = " + document);
            ContentValues value = new ContentValues();
            value.put("lead_scan_code", lead.getScanCode());
            value.put("tag_id", document.getId());
            value.put("tag_value_id", -1);
            value.put("value", "");
            long result = dBase.insert("LEAD_HAS_TAG", null, value);
            LoggerFactory.obtainLogger(TAG).d("saveLeadDocuments# result = " + result);
        }
    }

    /**
     * Writes the same row shape as saveLeadDocuments, one row per qualifier, inside saveLead's
     * transaction.
     */
    private synchronized void saveLeadQualifiers(Lead lead) {
        for (Tag qualifier : lead.getQualifiers()) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadQualifiers# qualifier = " + qualifier);
            ContentValues value = new ContentValues();
            value.put("lead_scan_code", lead.getScanCode());
            value.put("tag_id", qualifier.getId());
            value.put("tag_value_id", -1);
            value.put("value", "");
            long result = dBase.insert("LEAD_HAS_TAG", null, value);
            LoggerFactory.obtainLogger(TAG).d("saveLeadQualifiers# result = " + result);
        }
    }

    /**
     * Writes one row per selected value of each survey, carrying the value's id and its comment;
     * unselected values write nothing, so a survey with no selection leaves no link. Example: a
     * multi survey with values 7 and 9 selected gives two rows.
     */
    private synchronized void saveLeadSurveys(Lead lead) {
        for (Tag survey : lead.getSurveys()) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# survey = " + survey);
            for (TagValue tagValue : survey.getValues()) {
                LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# *** value = " + tagValue);
                if (tagValue.isSelected()) {
                    LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# *** value.isSelected = " + tagValue.isSelected());
                    ContentValues value = new ContentValues();
                    value.put("lead_scan_code", lead.getScanCode());
                    value.put("tag_id", survey.getId());
                    value.put("tag_value_id", tagValue.getId());
                    value.put("value", tagValue.getComment());
                    long result = dBase.insert("LEAD_HAS_TAG", null, value);
                    LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# result = " + result);
                }
            }
        }
    }

    /**
     * Looks up a tag id among the non-hidden survey, qualifier and document tags, in that order,
     * reloading each list from the database on every call. Hidden tags are not searched, so a link
     * to a hidden tag returns null. Each call returns a freshly built Tag object.
     */
    private synchronized Tag findTag(int tagId) {
        for (Tag tag : getTagsByType(TagType.SURVEY_SINGLE, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.SURVEY_MULTI, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.QUALIFIER, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.DOCUMENT, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Reloads a lead's links from LEAD_HAS_TAG. Qualifiers and surveys are cleared first but
     * documents are not, so documents are added to whatever the lead already holds. Each row's tag
     * comes from findTag, so rows that point at hidden or absent tags are skipped, and a survey
     * row marks its stored value as selected, with its comment, before the tag is added to the
     * lead.
     */
    private synchronized void fillLeadWithTag(Lead lead) {
        lead.removeAllQualifiers();
        lead.removeAllSurveys();
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("LEAD_HAS_TAG", null, "lead_scan_code" + "=?",
                    new String[]{lead.getScanCode()}, null, null, null);
            if (cursor.moveToFirst()) {
                int tagIdColumnIndex = cursor.getColumnIndex("tag_id");
                int tagValueIdColumnIndex = cursor.getColumnIndex("tag_value_id");
                int valueColumnIndex = cursor.getColumnIndex("value");
                do {
                    Tag tag = findTag(cursor.getInt(tagIdColumnIndex));
                    if (tag != null) {
                        if (tag.getTagType().equals(TagType.QUALIFIER)) {
                            lead.addQualifier(tag);
                        }
                        if (tag.getTagType().equals(TagType.SURVEY_SINGLE) || tag.getTagType().equals(TagType.SURVEY_MULTI)) {
                            LoggerFactory.obtainLogger(TAG).d("fillLeadWithTag# tag_value_id = " + cursor.getInt(tagValueIdColumnIndex) + ", value = " + cursor.getString(valueColumnIndex));
                            tag.selectTagValue(cursor.getInt(tagValueIdColumnIndex), cursor.getString(valueColumnIndex));
                            lead.addSurvey(tag);
                        }
                        if (tag.getTagType().equals(TagType.DOCUMENT)) {
                            lead.addDocument(tag);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage());
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
    }

    /**
     * Inserts one PICTURE row linking pic to a lead scan code; the outcome is only logged, not
     * returned.
     */
    public synchronized void savePicture(Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("savePicture# started, picture = " + picture);
        long insertStatus = -1;
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("lead_scan_code", picture.getScanCode());
            value.put("server_id", picture.getServerId());
            value.put("pic", picture.getPic());
            insertStatus = dBase.insert("PICTURE", null, value);
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("savePicture# finished" + (insertStatus != -1 ? " successfully" : " with failure"));
    }

    /**
     * Changes server_id and pic of the picture row whose id matches; other rows are untouched.
     */
    public synchronized void updatePicture(Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("updatePicture# started, picture = " + picture);
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("server_id", picture.getServerId());
            value.put("pic", picture.getPic());
            dBase.update("PICTURE", value, "id" + "=?",
                    new String[]{String.valueOf(picture.getId())});
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("updatePicture# finished");
    }

    /**
     * Deletes by the pic value rather than the id, so every row holding the same pic is removed.
     */
    public synchronized void deletePicture(Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("deletePicture# started, picture = " + picture);
        try {
            openDataBase();
            dBase.beginTransaction();
            dBase.delete("PICTURE", "pic" + "=?",
                    new String[]{picture.getPic()});
            dBase.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("deletePicture# finished");
    }

    /**
     * Returns the picture rows whose server_id is -1, the same marker getUnsyncedTags uses for
     * tags. Returns null, not an empty list, when there are none or the query fails.
     */
    public synchronized List<Picture> getNotSynchronizePictureList() {
        LoggerFactory.obtainLogger(TAG).d("getNotSynchronizePictureList# started");
        List<Picture> pictureList = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("PICTURE", new String[]{"id", "lead_scan_code", "server_id",
                    "pic"}, "server_id" + "=?", new String[]{String.valueOf(-1)}, null, null, null);
            if (cursor.moveToFirst()) {
                pictureList = new ArrayList<>(cursor.getCount());
                int idColumn = cursor.getColumnIndex("id");
                int scanCodeColumn = cursor.getColumnIndex("lead_scan_code");
                int serverIdColumn = cursor.getColumnIndex("server_id");
                int pictureColumn = cursor.getColumnIndex("pic");
                do {
                    Picture picture = new Picture(cursor.getInt(idColumn), cursor.getString(scanCodeColumn),
                            cursor.getInt(serverIdColumn),
                            cursor.getString(pictureColumn));
                    pictureList.add(picture);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNotSynchronizePictureList# finished");
        return pictureList;
    }

    /**
     * Uses the same server_id -1 filter as getNotSynchronizePictureList with a LIMIT of 1; returns
     * null when there are none.
     */
    public synchronized Picture getNonSynchronizedPicture() {
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicture# started");
        Picture picture = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("PICTURE", new String[]{"id", "lead_scan_code", "server_id",
                            "pic"}, "server_id" + "=?", new String[]{String.valueOf(-1)}, null, null,
                    null, "1");
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("id");
                int scanCodeColumn = cursor.getColumnIndex("lead_scan_code");
                int serverIdColumn = cursor.getColumnIndex("server_id");
                int pictureColumn = cursor.getColumnIndex("pic");
                picture = new Picture(cursor.getInt(idColumn), cursor.getString(scanCodeColumn),
                        cursor.getInt(serverIdColumn),
                        cursor.getString(pictureColumn));
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicture# finished");
        return picture;
    }

    /**
     * Counts the picture rows with server_id -1; the result is 0 when there are none or the query
     * fails.
     */
    public synchronized int getNonSynchronizedPicturesCount() {
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicturesCount# started");
        int count = 0;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("PICTURE", new String[]{"id", "lead_scan_code", "server_id",
                    "pic"}, "server_id" + "=?", new String[]{String.valueOf(-1)}, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicturesCount# finished");
        return count;
    }

    /**
     * leadId is matched against lead_scan_code. Returns that lead's pictures with the highest id
     * first, or null when it has none.
     */
    public synchronized List<Picture> getLeadPictureList(String leadId) {
        LoggerFactory.obtainLogger(TAG).d("getLeadPictureList# started, leadId = " + leadId);
        List<Picture> pictureList = null;
        Cursor cursor = null;
        try {
            openDataBase();
            cursor = dBase.query("PICTURE", new String[]{"id", "lead_scan_code", "server_id",
                    "pic"}, "lead_scan_code" + "=?", new String[]{leadId}, null, null,
                    "id" + " DESC");
            if (cursor.moveToFirst()) {
                pictureList = new ArrayList<>(cursor.getCount());
                int idColumn = cursor.getColumnIndex("id");
                int scanCodeColumn = cursor.getColumnIndex("lead_scan_code");
                int serverIdColumn = cursor.getColumnIndex("server_id");
                int pictureColumn = cursor.getColumnIndex("pic");
                do {
                    Picture picture = new Picture(cursor.getInt(idColumn), cursor.getString(scanCodeColumn),
                            cursor.getInt(serverIdColumn),
                            cursor.getString(pictureColumn));
                    pictureList.add(picture);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadPictureList# finished");
        return pictureList;
    }

    /**
     * Sets is_hidden to 1, which drops the tag from the non-hidden lists and therefore from
     * findTag.
     */
    public synchronized void hideTag(Tag tag) {
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues mVal = new ContentValues();
            mVal.put("is_hidden", "1");
            dBase.update("TAG", mVal, "id" + "=?", new String[]{String.valueOf(tag.getId())});
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
        }
    }

    /**
     * Sets is_hidden back to 0, so the tag appears again in the non-hidden lists and in findTag.
     */
    public synchronized void unhideTag(Tag tag) {
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues mVal = new ContentValues();
            mVal.put("is_hidden", "0");
            dBase.update("TAG", mVal, "id" + "=?", new String[]{String.valueOf(tag.getId())});
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
        }
    }

    /**
     * Updates each tag's row by its local id in one transaction and always resets is_hidden to 0,
     * so updating a hidden tag also unhides it. Of its values, only server_id changes, through
     * updateTagValueList.
     */
    public synchronized void updateTagList(List<Tag> tagList) {
        LoggerFactory.obtainLogger(TAG).d("updateTagList# tags = " + tagList);
        try {
            openDataBase();
            dBase.beginTransaction();
            for (Tag tag : tagList) {
                ContentValues mVal = new ContentValues();
                mVal.put("name", tag.getName());
                mVal.put("server_id", tag.getServerId());
                mVal.put("type", tag.getType());
                mVal.put("report_type", tag.getReportType());
                mVal.put("is_hidden", "0");
                dBase.update("TAG", mVal, "id" + "=?", new String[]{String.valueOf(tag.getId())});
                updateTagValueList(tag.getValues());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
        }
    }

    /**
     * Matches values by local id and changes only server_id. It must run while the caller holds
     * the database open.
     */
    private synchronized void updateTagValueList(List<TagValue> tagValueList) {
        for (TagValue tagValue : tagValueList) {
            ContentValues mTagVal = new ContentValues();
            mTagVal.put("server_id", tagValue.getServerId());
            dBase.update("TAG_VALUE", mTagVal, "id" + "=?", new String[]{String.valueOf(tagValue.getId())});
        }
    }

    /**
     * Inserts a new visible tag and then its values in one transaction, and returns the new TAG
     * row id. The values get that id as tag_id, which is why they are written after the tag. If
     * the tag insert fails, insert returns -1, and both the values' tag_id and the result are -1.
     */
    public synchronized long saveTag(Tag tag) {
        LoggerFactory.obtainLogger(TAG).d("saveTag# started, tag = " + tag);
        long result = -1;
        try {
            openDataBase();
            dBase.beginTransaction();
            ContentValues mVal = new ContentValues();
            mVal.put("name", tag.getName());
            mVal.put("server_id", tag.getServerId());
            mVal.put("type", tag.getType());
            mVal.put("report_type", tag.getReportType());
            mVal.put("is_hidden", "0");
            result = dBase.insert("TAG", null, mVal);
            LoggerFactory.obtainLogger(TAG).d("saveTag# tagId = " + result);
            saveTagValueList(tag.getValues(), result);
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("saveTag# finished");
        return result;
    }

    /**
     * Inserts one TAG_VALUE row per value under tagId, inside the caller's open transaction.
     */
    private synchronized void saveTagValueList(List<TagValue> tagValueList, long tagId) {
        for (TagValue tagValue : tagValueList) {
            ContentValues mTagVal = new ContentValues();
            mTagVal.put("tag_id", tagId);
            mTagVal.put("value", tagValue.getValue());
            mTagVal.put("server_id", tagValue.getServerId());
            mTagVal.put("type", tagValue.getType());
            dBase.insert("TAG_VALUE", null, mTagVal);
        }
    }

    /**
     * Returns visible tags whose server_id is -1, together with all their values. The values are
     * read with a nested cursor on the same connection, and that cursor is closed in its own
     * finally before the next tag row is read.
     */
    public synchronized List<Tag> getUnsyncedTags() {
        List<Tag> tagList = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDataBase();
            dBase.beginTransaction();
            cursor = dBase.query("TAG", null, "is_hidden" + "=0 AND " + "server_id" + "=-1", null, null, null, null);
            if (cursor.moveToFirst()) {
                int tagIdColumnIndex = cursor.getColumnIndex("id");
                int tagServerIdColumnIndex = cursor.getColumnIndex("server_id");
                int tagTypeColumnIndex = cursor.getColumnIndex("type");
                int tagNameColumnIndex = cursor.getColumnIndex("name");
                int tagReportTypeColumnIndex = cursor.getColumnIndex("report_type");
                int tagIsHiddenColumnIndex = cursor.getColumnIndex("is_hidden");
                do {
                    Tag tag = new Tag(cursor.getInt(tagIdColumnIndex),
                            cursor.getInt(tagServerIdColumnIndex),
                            cursor.getInt(tagTypeColumnIndex),
                            cursor.getString(tagNameColumnIndex),
                            cursor.getInt(tagReportTypeColumnIndex),
                            cursor.getInt(tagIsHiddenColumnIndex));

                    Cursor tagValuesCursor = null;
                    try {
                        tagValuesCursor = dBase.query("TAG_VALUE", null, "tag_id" + "=?",
                                new String[]{cursor.getString(tagIdColumnIndex)}, null, null, null);

                        if (tagValuesCursor.moveToFirst()) {
                            int tagValueIdColumnIndex = tagValuesCursor.getColumnIndex("id");
                            int tagValueServerIdColumnIndex = tagValuesCursor.getColumnIndex("server_id");
                            int tagValueTypeColumnIndex = tagValuesCursor.getColumnIndex("type");
                            int tagValueValueColumnIndex = tagValuesCursor.getColumnIndex("value");
                            do {
                                TagValue tagValue = new TagValue(tagValuesCursor.getInt(tagValueIdColumnIndex),
                                        tagValuesCursor.getInt(tagValueServerIdColumnIndex),
                                        tagValuesCursor.getInt(tagValueTypeColumnIndex),
                                        tagValuesCursor.getString(tagValueValueColumnIndex));
                                tag.addValue(tagValue);
                            } while (tagValuesCursor.moveToNext());
                        }
                    } finally {
                        IOUtils.safeCursorClose(tagValuesCursor);
                    }
                    tagList.add(tag);
                } while (cursor.moveToNext());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getUnsyncedTags# tags = " + tagList);
        return tagList;
    }

    /**
     * Looks up id as a _scan_code in ATTENDEE; every value there is decrypted, and no tags are
     * attached.
     */
    public synchronized Lead getAttendeeById(String id) {
        Lead lead = selectLeadFromTable("ATTENDEE", id);
        LoggerFactory.obtainLogger(TAG).d("getAttendeeById# lead from the ATTENDEE_TABLE = " + lead);
        return lead;
    }

    public synchronized List<Lead> getLeadsByIdPattern(String pattern) {
        return selectLeadsFromTable(pattern);
    }

    /**
     * Loads the LEAD row and then its tags through fillLeadWithTag; getLeadFromLeadTable returns
     * the same lead without tags.
     */
    public synchronized Lead getLeadById(String id) {
        Lead lead = selectLeadFromTable("LEAD", id);
        LoggerFactory.obtainLogger(TAG).d("getLeadById# lead from the LEAD_TABLE = " + lead);
        if (lead != null) {
            fillLeadWithTag(lead);
        }
        return lead;
    }

    public synchronized Lead getLeadFromLeadTable(String id) {
        return selectLeadFromTable("LEAD", id);
    }

    public synchronized List<Tag> getQualifiers(boolean isHidden) {
        return getTagsByType(TagType.QUALIFIER, isHidden);
    }

    /**
     * Single-choice surveys come first, then multi-choice surveys, each in the order the TAG query
     * returns them.
     */
    public synchronized List<Tag> getSurveys(boolean isHidden) {
        List<Tag> surveys = new ArrayList<>();
        List<Tag> surveySingle = getTagsByType(TagType.SURVEY_SINGLE, isHidden);
        List<Tag> surveyMulti = getTagsByType(TagType.SURVEY_MULTI, isHidden);
        for (Tag tag : surveySingle) {
            surveys.add(tag);
        }
        for (Tag tag : surveyMulti) {
            surveys.add(tag);
        }
        return surveys;
    }

    public synchronized List<Tag> getDocuments(boolean isHidden) {
        return getTagsByType(TagType.DOCUMENT, isHidden);
    }

    /**
     * Must run before any other method: it sets the key used with Crypto, creates the helper that
     * openDataBase depends on, and fills the field lists through getMetaData. The helper gets an
     * absolute path, so Android opens that exact file rather than a name in the app's database
     * folder.
     */
    public synchronized void attach(Context context, File dbFile, String dbKey) {
        this.dbKey = dbKey;
        dHelper = new DBHelper(context, dbFile.getAbsolutePath(), null, 1);
        getMetaData();
    }

    /**
     * A call nested in one that already opened the database takes one more reference on it, so
     * the nested close does not close it under the caller's open cursor.
     */
    private void openDataBase() {
        if (dBase != null && dBase.isOpen()) {
            dBase.acquireReference();
        } else {
            // getWritableDatabase returns the helper's database, reopening it if an earlier close
            // released the last reference.
            dBase = dHelper.getWritableDatabase();
        }
    }

    private void openReadableDataBase() {
        dBase = dHelper.getReadableDatabase();
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes what every later
     * Lead receives.
     */
    public synchronized List<Field> getBaseViewFields() {
        return BASE_VIEW_FIELDS;
    }

    public synchronized List<Field> getExtendedViewFields() {
        return EXTENDED_VIEW_FIELDS;
    }

    /**
     * Returns the live list; changing it changes which columns getNewLead reads and which fields
     * saveLead writes.
     */
    public synchronized List<String> getCommonViewFieldNames() {
        return COMMON_VIEW_FIELD_NAMES;
    }

    /**
     * Returns the live list of every meta field.
     */
    public synchronized List<Field> getAllFields() {
        return ALL_FIELDS;
    }

    public synchronized String getDbKey() {
        return dbKey;
    }

    /**
     * These are the four LEAD columns that a Lead holds outside its field map. _id, _last_modified
     * and _sync_date are not in this set because they never appear in COMMON_VIEW_FIELD_NAMES
     * lookups here.
     */
    private boolean isSystemField(String fieldName) {
        return "_scan_code".equals(fieldName) ||
                "_scan_timestamp".equals(fieldName) ||
                "_note".equals(fieldName) ||
                "_tote_bag".equals(fieldName);
    }

    @Override
    public String toString() {
        return "DataBaseManager{" +
                "dbKey='" + dbKey + '\'' +
                '}';
    }
}
