/*
 * Describes one data column by its order, name, editability and badge field number, all fixed at
 * construction; the name tests classify a column as a first or last name by substring matching.
 */
package com.dranetra.entities;

public class Field {

    private static final String TAG = "Field";
    private final int order;
    private final String columnName;
    private final boolean isEditable;
    private final int badgeField;

    public Field(int order, String columnName, int isEditable, int badgeField) {
        this.order = order;
        this.columnName = columnName;
        // Any non-zero int counts as editable, so both 1 and -1 give true.
        this.isEditable = isEditable != 0;
        this.badgeField = badgeField;
    }

    public int getOrder() {
        return order;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * A column that is not editable counts as the badge ID field.
     */
    public boolean isBadgeIdField() {
        return !isEditable;
    }

    public boolean isFirstNameField() {
        // Matching is a case-sensitive substring search, so "First Name" fails while "first_name"
        // and "fname" pass; the longer terms are already covered by "first". isLastNameField works
        // the same way.
        return (columnName.contains("first") || columnName.contains("firstname") || columnName.contains("fname") || columnName.contains("first_name") || columnName.contains("first name"));
    }

    public boolean isLastNameField() {
        return (columnName.contains("last") || columnName.contains("lastname") || columnName.contains("lname") || columnName.contains("last_name") || columnName.contains("last name"));
    }

    public boolean isEditable() {
        return isEditable;
    }

    public int getBadgeField() {
        return badgeField;
    }

    public String toString() {
        return "Field{" +
                "order=" + order +
                "; columnName='" + columnName + '\'' +
                "; isEditable=" + isEditable +
                "; badgeField=" + badgeField +
                '}';
    }
}
