package com.dranetra.entities;

/**
 * One answer of a tag (a survey question's choice or comment field). Whether it is selected, and
 * the comment typed with it, are the per lead state; they change only through
 * Tag.selectTagValue and Tag.unselectTagValue.
 */
public class TagValue {

    private static final String TAG = "TagValue";

    private final int id;

    private final int serverId;

    private final int type;

    private final String value;

    private boolean selected;

    private String comment = "";

    /**
     * @param id       - local id (TAG_VALUE.id)
     * @param serverId - server id, -1 when not exported
     * @param type     - value type code: 1 check box, 2 open comment
     * @param value    - answer text
     */
    public TagValue(int id, int serverId, int type, String value) {
        this.id = id;
        this.serverId = serverId;
        this.type = type;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * @return - the raw type code, as stored in TAG_VALUE.type
     */
    public int getType() {
        return type;
    }

    /**
     * @return - TagType.CHECK_BOX for type 1, TagType.OPEN_COMMENT for type 2, null otherwise
     */
    public TagType getValueType() {
        return TagType.forValueCode(type);
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * @return - the comment stored with the selection, "" when there is none
     */
    public String getComment() {
        return comment;
    }

    /**
     * Marks this value selected with the given comment (null is kept as "").
     */
    void select(String comment) {
        this.selected = true;
        this.comment = null != comment ? comment : "";
    }

    /**
     * Clears the selection and its comment.
     */
    void unselect() {
        this.selected = false;
        this.comment = "";
    }

    /**
     * Values are equal when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagValue)) {
            return false;
        }
        return id == ((TagValue) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "TagValue{" +
                "id=" + id +
                "; serverId=" + serverId +
                "; type=" + type +
                "; value='" + value + '\'' +
                "; selected=" + selected +
                "; comment='" + comment + '\'' +
                '}';
    }
}
