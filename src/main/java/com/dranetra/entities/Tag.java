package com.dranetra.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag of the event database: a qualifier, a survey question (single or multiple choice) or a
 * document, with its values. The type code is 1 qualifier, 2 survey single, 3 survey multi,
 * 4 document. A local id of -1 means not saved yet; a server id of -1 means not exported.
 */
public class Tag {

    private static final String TAG = "Tag";

    private final long id;

    private final int serverId;

    private final int type;

    private final String name;

    private final int reportType;

    private boolean isHidden;

    private List<TagValue> values = new ArrayList<TagValue>();

    /**
     * @param id         - local id (TAG.id), -1 when not saved
     * @param serverId   - server id, -1 when not exported
     * @param type       - type code: 1 qualifier, 2 survey single, 3 survey multi, 4 document
     * @param name       - tag name (question text)
     * @param reportType - report type
     * @param isHidden   - 1 when hidden, otherwise visible
     */
    public Tag(long id, int serverId, int type, String name, int reportType, int isHidden) {
        this.id = id;
        this.serverId = serverId;
        this.type = type;
        this.name = name;
        this.reportType = reportType;
        this.isHidden = isHidden == 1;
    }

    /**
     * Copies a tag together with its values and their selection, so the copy can be selected
     * independently of the original.
     *
     * @param tag - tag to copy
     * @return - the copy
     */
    public static Tag clone(Tag tag) {
        Tag copy = new Tag(tag.id, tag.serverId, tag.type, tag.name, tag.reportType, tag.isHidden ? 1 : 0);
        for (TagValue value : tag.values) {
            TagValue valueCopy = new TagValue(value.getId(), value.getServerId(), value.getType(), value.getValue());
            if (value.isSelected()) {
                valueCopy.select(value.getComment());
            }
            copy.values.add(valueCopy);
        }
        return copy;
    }

    public long getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * @return - the raw type code, as stored in TAG.type
     */
    public int getType() {
        return type;
    }

    /**
     * @return - the tag kind of the type code, or null for an unknown code
     */
    public TagType getTagType() {
        return TagType.forTagCode(type);
    }

    public String getName() {
        return name;
    }

    public int getReportType() {
        return reportType;
    }

    public boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * @return - the live list of values, never null
     */
    public List<TagValue> getValues() {
        return values;
    }

    public void setValues(List<TagValue> values) {
        this.values = null != values ? values : new ArrayList<TagValue>();
    }

    public void addValue(TagValue value) {
        values.add(value);
    }

    /**
     * Marks the value with the given id selected and stores the comment with it. Other values keep
     * their state. An unknown id changes nothing.
     *
     * @param id      - value id
     * @param comment - comment (null is kept as "")
     */
    public void selectTagValue(int id, String comment) {
        for (TagValue value : values) {
            if (value.getId() == id) {
                value.select(comment);
            }
        }
    }

    /**
     * Clears the selection and comment of the value with the given id.
     *
     * @param id - value id
     */
    public void unselectTagValue(int id) {
        for (TagValue value : values) {
            if (value.getId() == id) {
                value.unselect();
            }
        }
    }

    /**
     * Tags are equal when their local ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        return id == ((Tag) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Tag{" +
                "id=" + id +
                "; serverId=" + serverId +
                "; type=" + type +
                "; name='" + name + '\'' +
                "; reportType=" + reportType +
                "; isHidden=" + isHidden +
                "; values=" + values +
                '}';
    }
}
