/*
 * Builds a SQLite event database from seed maps and encrypts attendee values with the event key.
 * build deletes the target file, opens it through the SQLite JDBC driver with autocommit off, and
 * creates nine tables. It then fills ATTENDEE_META, ATTENDEE, SHOW_SETTINGS, REGISTRATION_INFO,
 * TAG and TAG_VALUE, committing once at the end. viewColumns picks the meta columns flagged base
 * or extended, which become the extra TEXT columns of ATTENDEE and LEAD. scanColumn picks the key
 * column and throws when no meta entry has editable 0. In ATTENDEE the scan code is stored as is,
 * while each view column goes through encrypt, with a missing value written as an empty string.
 * Column names are double-quoted, with embedded quotes doubled.
 */
package scanapp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the event database file that /db serves (the schema DataBaseManager reads) and holds the
 * app's value cipher (AES/ECB/PKCS5Padding, key = first 16 bytes of SHA-256 of the key text,
 * standard Base64 without line breaks; null and "" pass through).
 */
final class EventDb {

    private EventDb() {
    }

    /** Encrypts one value the way the app's Crypto.encrypt does. */
    static String encrypt(String plain, String key) {
        if (plain == null || plain.isEmpty()) return plain;
        try {
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Names of the ATTENDEE_META columns that are base or extended: the ATTENDEE and LEAD columns. */
    static List<String> viewColumns(Map<String, Object> event) {
        List<String> cols = new ArrayList<>();
        for (Object o : Json.list(event.get("meta"))) {
            Map<String, Object> m = Json.map(o);
            if (Json.num(m, "base", 0) == 1 || Json.num(m, "extended", 0) == 1) cols.add(Json.str(m, "column"));
        }
        return cols;
    }

    /** The column whose value is an attendee's scan code: the first non-editable meta column. */
    static String scanColumn(Map<String, Object> event) {
        for (Object o : Json.list(event.get("meta"))) {
            Map<String, Object> m = Json.map(o);
            if (Json.num(m, "editable", 1) == 0) return Json.str(m, "column");
        }
        throw new IllegalStateException("event " + Json.str(event, "token") + " has no badge id column");
    }

    /**
     * Writes a fresh database for one event and one registration: seed metadata, attendees (values
     * encrypted with the event key), settings, the registration's flags and its current tag list
     * (ids = server ids, hidden flag from the server state). LEAD, LEAD_HAS_TAG and PICTURE are empty.
     */
    static void build(File file, Map<String, Object> event, Map<String, Object> reg, List<Object> tags)
            throws SQLException {
        file.delete();
        String key = Json.str(event, "key");
        List<String> cols = viewColumns(event);
        StringBuilder colDefs = new StringBuilder();
        for (String c : cols) colDefs.append(", ").append(q(c)).append(" TEXT");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement st = db.createStatement()) {
            db.setAutoCommit(false);
            st.execute("CREATE TABLE ATTENDEE_META (column_name TEXT, is_base INTEGER, is_extended INTEGER,"
                    + " order_base INTEGER, order_extended INTEGER, is_editable INTEGER, badge_field INTEGER)");
            st.execute("CREATE TABLE ATTENDEE (_scan_code TEXT PRIMARY KEY" + colDefs + ")");
            st.execute("CREATE TABLE LEAD (_id INTEGER PRIMARY KEY, _scan_code TEXT, _scan_timestamp INTEGER,"
                    + " _note TEXT DEFAULT '', _tote_bag TEXT NOT NULL DEFAULT '', _last_modified INTEGER,"
                    + " _sync_date INTEGER DEFAULT 0" + colDefs + ")");
            st.execute("CREATE TABLE LEAD_HAS_TAG (lead_scan_code TEXT, tag_id INTEGER, tag_value_id INTEGER, value TEXT)");
            st.execute("CREATE TABLE PICTURE (id INTEGER PRIMARY KEY, lead_scan_code TEXT, server_id INTEGER, pic TEXT)");
            st.execute("CREATE TABLE TAG (id INTEGER PRIMARY KEY, server_id INTEGER, type INTEGER, name TEXT,"
                    + " report_type INTEGER, is_hidden INTEGER)");
            st.execute("CREATE TABLE TAG_VALUE (id INTEGER PRIMARY KEY, tag_id INTEGER, server_id INTEGER, type INTEGER, value TEXT)");
            st.execute("CREATE TABLE SHOW_SETTINGS (name TEXT, value TEXT)");
            st.execute("CREATE TABLE REGISTRATION_INFO (name TEXT, value TEXT)");

            try (PreparedStatement ps = db.prepareStatement("INSERT INTO ATTENDEE_META VALUES (?,?,?,?,?,?,?)")) {
                for (Object o : Json.list(event.get("meta"))) {
                    Map<String, Object> m = Json.map(o);
                    ps.setString(1, Json.str(m, "column"));
                    ps.setInt(2, Json.num(m, "base", 0));
                    ps.setInt(3, Json.num(m, "extended", 0));
                    ps.setInt(4, Json.num(m, "orderBase", 0));
                    ps.setInt(5, Json.num(m, "orderExtended", 0));
                    ps.setInt(6, Json.num(m, "editable", 1));
                    ps.setInt(7, Json.num(m, "badgeField", -1));
                    ps.executeUpdate();
                }
            }
            String marks = "?" + ",?".repeat(cols.size());
            StringBuilder names = new StringBuilder("_scan_code");
            for (String c : cols) names.append(", ").append(q(c));
            String scanColumn = scanColumn(event);
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO ATTENDEE (" + names + ") VALUES (" + marks + ")")) {
                for (Object o : Json.list(event.get("attendees"))) {
                    Map<String, Object> a = Json.map(o);
                    ps.setString(1, Json.str(a, scanColumn));
                    for (int c = 0; c < cols.size(); c++) {
                        String v = Json.str(a, cols.get(c));
                        ps.setString(c + 2, encrypt(v == null ? "" : v, key));
                    }
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO SHOW_SETTINGS VALUES (?,?)")) {
                for (Map.Entry<String, Object> e : Json.map(event.get("settings")).entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setString(2, String.valueOf(e.getValue()));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO REGISTRATION_INFO VALUES (?,?)")) {
                String[][] rows = {
                        {"reg_code", Json.str(reg, "code")},
                        {"test_exhibitor", flag(reg, "test", false)},
                        {"consignment_exhibitor", flag(reg, "consignment", false)},
                        {"custom_qualifiers", flag(reg, "customQualifiers", true)},
                        {"custom_surveys", flag(reg, "customSurveys", true)},
                        {"allow_duplicate_scans", flag(reg, "allowDuplicates", true)}};
                for (String[] r : rows) {
                    ps.setString(1, r[0]);
                    ps.setString(2, r[1]);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement pt = db.prepareStatement("INSERT INTO TAG VALUES (?,?,?,?,?,?)");
                 PreparedStatement pv = db.prepareStatement("INSERT INTO TAG_VALUE VALUES (?,?,?,?,?)")) {
                for (Object o : tags) {
                    Map<String, Object> t = Json.map(o);
                    int id = Json.num(t, "id", -1);
                    pt.setInt(1, id);
                    pt.setInt(2, id);
                    pt.setInt(3, Json.num(t, "type", 1));
                    pt.setString(4, Json.str(t, "name"));
                    pt.setInt(5, Json.num(t, "reportType", 0));
                    pt.setInt(6, Json.num(t, "hidden", 0));
                    pt.executeUpdate();
                    for (Object vo : Json.list(t.get("values"))) {
                        Map<String, Object> v = Json.map(vo);
                        pv.setInt(1, Json.num(v, "id", -1));
                        pv.setInt(2, id);
                        pv.setInt(3, Json.num(v, "id", -1));
                        pv.setInt(4, Json.num(v, "type", 1));
                        pv.setString(5, Json.str(v, "value"));
                        pv.executeUpdate();
                    }
                }
            }
            db.commit();
        }
    }

    /** "1" or "0" for a boolean registration flag of the seed. */
    static String flag(Map<String, Object> reg, String name, boolean def) {
        Object v = reg.get(name);
        return (v == null ? def : Boolean.TRUE.equals(v)) ? "1" : "0";
    }

    private static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
