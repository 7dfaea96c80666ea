/*
 * Holds the event's badge and scanner configuration as strings, loaded from the database's
 * key/value settings and exposed through typed getters and a label-keyed summary. The constructor
 * starts every setting at a BaseActivity default and overwrites those whose key appears in
 * dbManager.getEventSettings(). The getters convert on each call: character settings are parsed as
 * hexadecimal, numeric ones as decimal, and flags are true only for "1". getEventSettingsInfo
 * builds a display map from the same fields, plus the field list from getAllFields, which it reads
 * only when a database manager was supplied.
 */
package com.dranetra.entities;

import com.dranetra.activities.BaseActivity;
import com.dranetra.db.DataBaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSettings {

    /**
     * Keys as they appear in the map returned by getEventSettings; the constructor matches each
     * one to exactly one field.
     */
    private final String DELIMITER = "delimiter";
    private final String ID_FIELD = "id_field";
    private final String ENCRYPTION_KEY = "encryption_key";
    private final String ENCRYPT_CHAR = "encrypt_char";
    private final String PADDING_CHAR = "padding_char";
    private final String START_CHAR = "start_char";
    private final String END_CHAR = "end_char";
    private final String IGNORE_CHARS = "ignore_chars";
    private final String BADGE_PRIORITY = "badge_priority";
    private final String ID_NUMERIC_ONLY = "id_numeric_only";
    private final String BADGE_ENCODING = "badge_encoding";
    private final String SYMBOLOGY_CODE39 = "symbology_code_39";
    private final String SYMBOLOGY_CODE128 = "symbology_code_128";
    private final String SYMBOLOGY_AZTEC = "symbology_aztec";
    private final String SYMBOLOGY_PDF417 = "symbology_pdf417";
    private final String SYMBOLOGY_DATAMATRIX = "symbology_datamatrix";
    private final String SYMBOLOGY_QR = "symbology_qr";
    private final String AUTOPOP = "autopop";
    private final String TIMEZONE = "event_timezone";
    private final String FIRST_NAME_ATTENDEE_META_COLUMN = "col_first_name";
    private final String LAST_NAME_ATTENDEE_META_COLUMN = "col_last_name";
    private final String COMPANY_ATTENDEE_META_COLUMN = "col_company_name";
    private final String TITLE_ATTENDEE_META_COLUMN = "col_job_title";

    /**
     * Human-readable labels used as keys of the map built by getEventSettingsInfo.
     */
    private final String DELIMITER_VERBOSE = "Delimiter";
    private final String ID_FIELD_VERBOSE = "Id Field";
    private final String ENCRYPTION_KEY_VERBOSE = "Encryption Key";
    private final String ENCRYPT_CHAR_VERBOSE = "Encrypt Char";
    private final String PADDING_CHAR_VERBOSE = "Padding Char";
    private final String START_CHAR_VERBOSE = "Start Char";
    private final String END_CHAR_VERBOSE = "End Char";
    private final String IGNORE_CHARS_VERBOSE = "Ignore Chars";
    private final String BADGE_PRIORITY_VERBOSE = "Badge Priority";
    private final String ID_NUMERIC_ONLY_VERBOSE = "Id Numeric Only";
    private final String BADGE_ENCODING_VERBOSE = "Badge Encoding";
    private final String SYMBOLOGIES_VERBOSE = "Symbologies";
    private final String SYMBOLOGY_CODE39_VERBOSE = "Code 39";
    private final String SYMBOLOGY_CODE128_VERBOSE = "Code 128";
    private final String SYMBOLOGY_AZTEC_VERBOSE = "Aztec";
    private final String SYMBOLOGY_PDF417_VERBOSE = "Pdf417";
    private final String SYMBOLOGY_DATAMATRIX_VERBOSE = "Datamatrix";
    private final String SYMBOLOGY_QR_VERBOSE = "Qr";
    private final String AUTOPOP_VERBOSE = "AutoPop Mode";
    private final String FIELD_NAMES_VERBOSE = "Field Names";
    private final String BADGE_FIELDS_VERBOSE = "Badge Fields";
    private final String TIMEZONE_VERBOSE = "Timezone";

    /**
     * Values that getBadgePriority can be compared against after badge_priority is parsed as a
     * decimal.
     */
    public static final int BADGE_PRIORITY_SERVER_FIRST = 0;
    public static final int BADGE_PRIORITY_BARCODE_ONLY = 1;
    public static final int BADGE_PRIORITY_LOCAL_ONLY = 2;
    public static final int BADGE_PRIORITY_LOCAL_FIRST = 3;
    public static final int BADGE_PRIORITY_FAVOUR_SERVER_NO_BARCODE = 4;
    public static final int BADGE_PRIORITY_FAVOUR_LOCAL_NO_BARCODE = 5;

    /**
     * Values that getBadgeEncoding can be compared against after badge_encoding is parsed in base
     * 10.
     */
    public static final int BADGE_ENCODING_WINDOWS1252 = 0;
    public static final int BADGE_ENCODING_UTF8 = 1;

    /**
     * Raw key/value pairs from the database; stays null when the constructor receives no
     * DataBaseManager.
     */
    private Map<String, String> settingsMap;

    /**
     * Each setting is kept as the stored string and starts at its BaseActivity default, so a key
     * missing from the database keeps that default.
     */
    private String delimiter = BaseActivity.DEFAULT_SETTINGS_BADGE_DELIMITER;
    private String id_field = BaseActivity.DEFAULT_SETTINGS_ID_FIELD;
    private String encryption_key = BaseActivity.DEFAULT_SETTINGS_ENCRYPTION_KEY;
    private String encrypt_char = BaseActivity.DEFAULT_SETTINGS_ENCRYPT_CHAR;
    private String padding_char = BaseActivity.DEFAULT_SETTINGS_PADDING_CHAR;
    private String start_char = BaseActivity.DEFAULT_SETTINGS_START_CHAR;
    private String end_char = BaseActivity.DEFAULT_SETTINGS_END_CHAR;
    private String ignore_chars = BaseActivity.DEFAULT_SETTINGS_IGNORE_CHARS;
    private String badge_priority = BaseActivity.DEFAULT_SETTINGS_BADGE_PRIORITY;
    private String id_numeric_only = BaseActivity.DEFAULT_SETTINGS_ID_NUMERIC_ONLY;
    private String badge_encoding = BaseActivity.DEFAULT_SETTINGS_BADGE_ENCODING;
    private String symbology_code39 = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_CODE39;
    private String symbology_code128 = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_CODE128;
    private String symbology_aztec = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_AZTEC;
    private String symbology_pdf417 = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_PDF417;
    private String symbology_datamatrix = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_DATAMATRIX;
    private String symbology_qr = BaseActivity.DEFAULT_SETTINGS_SYMBOLOGY_QR;
    private String autoPop = BaseActivity.DEFAULT_SETTINGS_AUTOPOP;
    private String timezone = BaseActivity.DEFAULT_SETTINGS_TIMEZONE;
    /**
     * The attendee column names have no BaseActivity default and stay empty unless the database
     * supplies them.
     */
    private String firstNameAttendeeMetaColumn = "";
    private String lastNameAttendeeMetaColumn = "";
    private String companyAttendeeMetaColumn = "";
    private String titleAttendeeMetaColumn = "";


    /**
     * Kept for getEventSettingsInfo, which queries the field list each time it is called; when
     * this is null, that part of the summary is skipped.
     */
    private DataBaseManager dbManager;

    public EventSettings(DataBaseManager dbManager) {
        // With a null manager, both settingsMap and dbManager stay null, so every field keeps its
        // default and getEventSettingsInfo leaves out the field lists.
        if (dbManager != null) {
            settingsMap = dbManager.getEventSettings();
            this.dbManager = dbManager;
        }

        // The dbManager check comes first so that isEmpty is never called on the null settingsMap
        // left by a null manager.
        if (dbManager != null && !settingsMap.isEmpty()) {
            // Each known key overwrites its default and other keys are ignored. Values are copied
            // as stored, so a malformed hex or decimal string only fails later, when its getter
            // parses it.
            for (String key : settingsMap.keySet()) {
                if (key.equals(DELIMITER)) {
                    delimiter = settingsMap.get(key);
                } else if (key.equals(ID_FIELD)) {
                    id_field = settingsMap.get(key);
                } else if (key.equals(ENCRYPTION_KEY)) {
                    encryption_key = settingsMap.get(key);
                } else if (key.equals(ENCRYPT_CHAR)) {
                    encrypt_char = settingsMap.get(key);
                } else if (key.equals(PADDING_CHAR)) {
                    padding_char = settingsMap.get(key);
                } else if (key.equals(START_CHAR)) {
                    start_char = settingsMap.get(key);
                } else if (key.equals(END_CHAR)) {
                    end_char = settingsMap.get(key);
                } else if (key.equals(IGNORE_CHARS)) {
                    ignore_chars = settingsMap.get(key);
                } else if (key.equals(BADGE_PRIORITY)) {
                    badge_priority = settingsMap.get(key);
                } else if (key.equals(ID_NUMERIC_ONLY)) {
                    id_numeric_only = settingsMap.get(key);
                } else if (key.equals(BADGE_ENCODING)) {
                    badge_encoding = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_CODE39)) {
                    symbology_code39 = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_CODE128)) {
                    symbology_code128 = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_AZTEC)) {
                    symbology_aztec = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_PDF417)) {
                    symbology_pdf417 = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_DATAMATRIX)) {
                    symbology_datamatrix = settingsMap.get(key);
                } else if (key.equals(SYMBOLOGY_QR)) {
                    symbology_qr = settingsMap.get(key);
                } else if (key.equals(AUTOPOP)) {
                    autoPop = settingsMap.get(key);
                } else if (key.equals(TIMEZONE)) {
                    timezone = settingsMap.get(key);
                } else if (key.equals(FIRST_NAME_ATTENDEE_META_COLUMN)) {
                    firstNameAttendeeMetaColumn = settingsMap.get(key);
                }  else if (key.equals(LAST_NAME_ATTENDEE_META_COLUMN)) {
                    lastNameAttendeeMetaColumn = settingsMap.get(key);
                } else if (key.equals(COMPANY_ATTENDEE_META_COLUMN)) {
                    companyAttendeeMetaColumn = settingsMap.get(key);
                }  else if (key.equals(TITLE_ATTENDEE_META_COLUMN)) {
                    titleAttendeeMetaColumn = settingsMap.get(key);
                }
            }
        }
    }

    /**
     * Builds a new label-to-value map on each call from the raw stored strings rather than the
     * parsed forms; the encryption key and the four attendee column names are not included.
     */
    public Map<String, String> getEventSettingsInfo() {
        Map<String, String> propertyMap = new HashMap<>();
        
        propertyMap.put(BADGE_PRIORITY_VERBOSE, badge_priority);
        propertyMap.put(DELIMITER_VERBOSE, delimiter);
        propertyMap.put(ID_FIELD_VERBOSE, id_field);
        propertyMap.put(START_CHAR_VERBOSE, start_char);
        propertyMap.put(END_CHAR_VERBOSE, end_char);
        propertyMap.put(IGNORE_CHARS_VERBOSE, ignore_chars);
        propertyMap.put(ENCRYPT_CHAR_VERBOSE, encrypt_char);
        propertyMap.put(PADDING_CHAR_VERBOSE, padding_char);
        propertyMap.put(ID_NUMERIC_ONLY_VERBOSE, id_numeric_only);
        propertyMap.put(BADGE_ENCODING_VERBOSE, badge_encoding);
        // Joins the labels of the enabled symbologies with commas; for example, with Code 39,
        // Aztec and Qr set to "1", the value is "Code 39,Aztec,Qr".
        String symbologies = "";
        if (symbology_code39.equals("1")) {
            symbologies += SYMBOLOGY_CODE39_VERBOSE;
        }
        if (symbology_code128.equals("1")) {
            symbologies += "," + SYMBOLOGY_CODE128_VERBOSE;
        }
        if (symbology_aztec.equals("1")) {
            symbologies += "," + SYMBOLOGY_AZTEC_VERBOSE;
        }
        if (symbology_pdf417.equals("1")) {
            symbologies += "," + SYMBOLOGY_PDF417_VERBOSE;
        }
        if (symbology_datamatrix.equals("1")) {
            symbologies += "," + SYMBOLOGY_DATAMATRIX_VERBOSE;
        }
        if (symbology_qr.equals("1")) {
            symbologies += "," + SYMBOLOGY_QR_VERBOSE;
        }
        propertyMap.put(SYMBOLOGIES_VERBOSE, symbologies);
        propertyMap.put(AUTOPOP_VERBOSE, autoPop);
        propertyMap.put(TIMEZONE_VERBOSE, timezone);

        if (dbManager != null) {
            List<Field> fields = dbManager.getAllFields();
            String fieldNames = "";
            String fieldNumbers = "";
            boolean isBadgeField = false;
            // Checks whether any field has a badge field number of zero or more; that one check
            // decides how every field is numbered in the next loop.
            for (int f=0;  f < fields.size(); f++) {
                if (fields.get(f).getBadgeField() >= 0) {
                    isBadgeField = true;
                    break;
                }
            }
            // Builds two parallel comma-and-space lists in the order getAllFields returns the
            // fields, so the n-th name lines up with the n-th number.
            for (int f=0;  f < fields.size(); f++) {
                if (f > 0) {
                    fieldNames += ", ";
                    fieldNumbers += ", ";
                }
                fieldNames += fields.get(f).getColumnName();
                // When any badge number is set, each field's own badgeField is listed, negatives
                // included; otherwise fields are numbered by position from 1, so three fields all
                // at -1 give "1, 2, 3".
                if (isBadgeField) {
                    fieldNumbers += fields.get(f).getBadgeField();
                } else {
                    fieldNumbers += String.valueOf(f+1);
                }
            }

            propertyMap.put(FIELD_NAMES_VERBOSE, fieldNames);
            propertyMap.put(BADGE_FIELDS_VERBOSE, fieldNumbers);
        }

        return propertyMap;
    }

    /**
     * Stored as a hexadecimal code, so "7C" parses to 124 and returns '|'; a non-hex string throws
     * NumberFormatException. The start, end, encrypt and padding getters work the same way.
     */
    public char getDelimiter() {
        return (char)Integer.parseInt(delimiter, 16);
    }

    /**
     * Parsed in base 10, unlike the hex character settings; non-numeric text throws
     * NumberFormatException.
     */
    public int getIdField() {
        return Integer.parseInt(id_field, 10);
    }

    public char getStartChar() {
        return (char)Integer.parseInt(start_char, 16);
    }

    public char getEndChar() {
        return (char)Integer.parseInt(end_char, 16);
    }

    public char[] getIgnoreChars() {
        char[] igChars = new char[6];
        for (int i = 0; i < 6; i++) {
            // Pair i covers string positions 2i and 2i+1; for example, i = 2 reads positions 4 and
            // 5.
            int sub_s = i * 2;
            int sub_e = sub_s + 2;
            // this conditional prevents a crash if ignore_chars was saved with fewer than 6 chars
            // or an odd number of hex digits; a lone last digit is skipped
            if (sub_e <= ignore_chars.length()) {
                igChars[i] = (char) Integer.parseInt(ignore_chars.substring(sub_s, sub_e), 16);
            }
        }
        return igChars;
    }

    public char getEncryptChar() {
        return (char)Integer.parseInt(encrypt_char, 16);
    }

    public char getPaddingChar() {
        return (char)Integer.parseInt(padding_char, 16);
    }

    /**
     * Returned unparsed, unlike the hex character settings.
     */
    public String getEncryptionKey() {
        return encryption_key;
    }

    /**
     * Any decimal value is returned, including values outside the BADGE_PRIORITY_ constants 0 to
     * 5.
     */
    public int getBadgePriority() {
        return Integer.parseInt(badge_priority, 10);
    }

    /**
     * True only for the exact string "1"; "true", "01" or "1 " all give false. The symbology
     * getters and getAutoPop use the same test.
     */
    public boolean getIdNumericOnly() {
        if (id_numeric_only.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The parsed number is returned unchecked, so values other than BADGE_ENCODING_WINDOWS1252 and
     * BADGE_ENCODING_UTF8 pass through.
     */
    public int getBadgeEncoding() {
        return Integer.parseInt(badge_encoding, 10);
    }

    public boolean getSymbologyCode39Enabled() {
        if (symbology_code39.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getSymbologyCode128Enabled() {
        if (symbology_code128.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getSymbologyAztecEnabled() {
        if (symbology_aztec.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getSymbologyPDF417Enabled() {
        if (symbology_pdf417.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getSymbologyDatamatrixEnabled() {
        if (symbology_datamatrix.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getSymbologyQREnabled() {
        if (symbology_qr.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getAutoPop() {
        if (autoPop.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returned as the stored string, with no parsing.
     */
    public String getTimezone() {
        return timezone;
    }

    public String getFirstNameAttendeeMetaColumn(){
        return firstNameAttendeeMetaColumn;
    }

    public String getLastNameAttendeeMetaColumn(){
        return lastNameAttendeeMetaColumn;
    }

    public String getCompanyAttendeeMetaColumn(){
        return companyAttendeeMetaColumn;
    }

    public String getTitleAttendeeMetaColumn(){
        return titleAttendeeMetaColumn;
    }
    
    /**
     * Lists the raw stored strings, including the encryption key, but not the four attendee column
     * names.
     */
    public String toString() {
        return "Settings{" +
                "delimiter=" + delimiter +
                "; id field=" + id_field +
                "; encryption key=" + encryption_key +
                "; encrypt char=" + encrypt_char +
                "; padding char=" + padding_char +
                "; start char=" + start_char +
                "; end char=" + end_char +
                "; ignore chars=" + ignore_chars +
                "; badge priority=" + badge_priority +
                "; id numeric only=" + id_numeric_only +
                "; badge encoding=" + badge_encoding +
                "; symbology code 39=" + symbology_code39 +
                "; symbology code 128=" + symbology_code128 +
                "; symbology aztec=" + symbology_aztec +
                "; symbology pdf417=" + symbology_pdf417 +
                "; symbology datamatrix=" + symbology_datamatrix +
                "; symbology qr=" + symbology_qr +
                "; autoPop=" + autoPop +
                "; timezone=" + timezone +
                "}";
    }
}
