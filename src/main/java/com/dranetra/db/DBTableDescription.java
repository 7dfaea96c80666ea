package com.dranetra.db;

/**
 * Column lists of the event database tables. DataBaseManager uses the ATTENDEE_META,
 * SHOW_SETTINGS and REGISTRATION_INFO lists as query projections, so every column named there must
 * exist in the database; the other lists only describe their tables.
 */
public interface DBTableDescription {

    /**
     * ATTENDEE_META: one row per attendee column. badge_field is listed, so it is required.
     */
    String[] META_TABLE_FIELDS = {"column_name", "is_base", "is_extended", "order_base",
            "order_extended", "is_editable", "badge_field"};

    /**
     * ATTENDEE: the scan code, plus one column per base or extended meta column.
     */
    String[] ATTENDEE_TABLE_FIELDS = {"_scan_code"};

    /**
     * LEAD: the lead columns, plus one column per base or extended meta column.
     */
    String[] LEAD_TABLE_FIELDS = {"_id", "_scan_code", "_scan_timestamp", "_note", "_tote_bag",
            "_last_modified", "_sync_date"};

    String[] LEAD_HAS_TAG_TABLE_FIELDS = {"lead_scan_code", "tag_id", "tag_value_id", "value"};

    String[] PICTURE_TABLE_FIELDS = {"id", "lead_scan_code", "server_id", "pic"};

    String[] TAG_TABLE_FIELDS = {"id", "server_id", "type", "name", "report_type", "is_hidden"};

    String[] TAG_VALUE_TABLE_FIELDS = {"id", "tag_id", "server_id", "type", "value"};

    /**
     * SHOW_SETTINGS: name/value pairs read by EventSettings.
     */
    String[] SETTINGS_TABLE_FIELDS = {"name", "value"};

    /**
     * REGISTRATION_INFO: name/value pairs read by Registration.
     */
    String[] REGISTRATION_TABLE_FIELDS = {"name", "value"};
}
