package com.dranetra.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An attendee as read from the event database: its scan code, the column to value map of its
 * fields, and the base and extended view field lists those columns come from. The id stays at -1
 * until it is set from a stored LEAD row.
 */
public class Attendee {

    private static final String TAG = "Attendee";

    private int id = -1;

    private String scanCode;

    private Map<String, String> fields;

    private List<Field> baseViewFields;

    private List<Field> extendedViewFields;

    /**
     * Creates an attendee with an empty field map.
     *
     * @param scanCode           - scan code (badge id)
     * @param baseViewFields     - fields of the base (short) view
     * @param extendedViewFields - fields of the extended (detail) view
     */
    public Attendee(String scanCode, List<Field> baseViewFields, List<Field> extendedViewFields) {
        this(scanCode, new HashMap<String, String>(), baseViewFields, extendedViewFields);
    }

    /**
     * Creates an attendee holding the given map itself, keyed by column name.
     *
     * @param scanCode           - scan code (badge id)
     * @param fields             - column name to value map
     * @param baseViewFields     - fields of the base (short) view
     * @param extendedViewFields - fields of the extended (detail) view
     */
    public Attendee(String scanCode, Map<String, String> fields, List<Field> baseViewFields, List<Field> extendedViewFields) {
        this.scanCode = scanCode;
        this.fields = fields;
        this.baseViewFields = baseViewFields;
        this.extendedViewFields = extendedViewFields;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getScanCode() {
        return scanCode;
    }

    public void setScanCode(String scanCode) {
        this.scanCode = scanCode;
    }

    /**
     * Get the value of one column.
     *
     * @param columnName - column name
     * @return - the value, or null when the attendee has no such column
     */
    public String getField(String columnName) {
        return fields.get(columnName);
    }

    /**
     * @return - the live column name to value map (not a copy)
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public List<Field> getBaseViewFields() {
        return baseViewFields;
    }

    public List<Field> getExtendedViewFields() {
        return extendedViewFields;
    }
}
