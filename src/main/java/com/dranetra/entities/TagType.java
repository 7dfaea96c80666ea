package com.dranetra.entities;

/**
 * Kinds of tags and of tag values. The tag kinds are stored in TAG.type as 1 QUALIFIER,
 * 2 SURVEY_SINGLE, 3 SURVEY_MULTI and 4 DOCUMENT; the value kinds in TAG_VALUE.type as
 * 1 CHECK_BOX and 2 OPEN_COMMENT.
 */
public enum TagType {
    QUALIFIER,
    SURVEY_SINGLE,
    SURVEY_MULTI,
    DOCUMENT,
    CHECK_BOX,
    OPEN_COMMENT;

    /**
     * Maps a TAG.type code to its tag kind.
     *
     * @param code - 1 to 4
     * @return - the tag kind, or null for any other code
     */
    public static TagType forTagCode(int code) {
        switch (code) {
            case 1:
                return QUALIFIER;
            case 2:
                return SURVEY_SINGLE;
            case 3:
                return SURVEY_MULTI;
            case 4:
                return DOCUMENT;
            default:
                return null;
        }
    }

    /**
     * Maps a TAG_VALUE.type code to its value kind.
     *
     * @param code - 1 or 2
     * @return - the value kind, or null for any other code
     */
    public static TagType forValueCode(int code) {
        switch (code) {
            case 1:
                return CHECK_BOX;
            case 2:
                return OPEN_COMMENT;
            default:
                return null;
        }
    }
}
