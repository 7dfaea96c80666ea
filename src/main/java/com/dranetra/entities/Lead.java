/*
 * Holds one scanned lead on top of the attendee data from Attendee, adding a note, tote bags,
 * qualifier, document and survey tags, and timestamps. The note also serves as an in/out record:
 * setInOutStats writes it as pipe-separated status, room and session, and getInOutStat reads one
 * part back by position. Tote bags are kept as a trimmed list and rendered as a caret-separated
 * string for storage or a comma-separated one for display, with setToteBags parsing the stored
 * form back. Tag lists are searched by id, and surveys are merged by id so that repeated adds
 * collect answers on one stored copy.
 */
package com.dranetra.entities;

import com.dranetra.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Lead extends Attendee implements Cloneable {

    private final static String TAG = "Lead";

    // if lead is modified
    private boolean modified;

    /**
     * Stays at -1 until setScanTimeStamp is called.
     */
    private long scanTimeStamp = -1L;

    // in and out status
    public static final String IN_OUT_STATUS_IN = "IN";

    public static final String IN_OUT_STATUS_OUT = "OUT";

    /**
     * Indices into the pipe-separated note (0 status, 1 room, 2 session); getInOutStat compares
     * its argument against these values.
     */
    public static int SCAN_STAT_POS_IN_OUT_STATUS = 0;

    public static int SCAN_STAT_POS_ROOM_NAME = 1;

    public static int SCAN_STAT_POS_SESSION_NAME = 2;


    // attendee extra info
    private long syncDate = 0L;

    /**
     * Trimmed, non-blank bag names in insertion order; duplicates can occur because addToteBag
     * does not check for them.
     */
    private List<String> toteBags = new ArrayList<String>();

    /**
     * Never null: it starts empty, setNote ignores null and setInOutStats always assigns a built
     * string, so getInOutStat and isContainPattern call methods on it directly.
     */
    private String note = "";

    /**
     * The setters below replace these lists with the caller's list, so later adds and removes act
     * on that list.
     */
    private List<Tag> qualifiers = new ArrayList<Tag>();

    private List<Tag> surveys = new ArrayList<Tag>();

    private List<Tag> documents = new ArrayList<Tag>();

    // last modified date
    private long lastModified = -1L;

    // Count
    private int count = -1;

    public Lead(String scanCode, List<Field> fields, List<Field> extendedFields) {
        super(scanCode, fields, extendedFields);
    }

    public Lead(String scanCode, Map<String,String> mStatuses, List<Field> fields, List<Field> extendedFields) {
        super(scanCode, mStatuses, fields, extendedFields);
    }

    public long getScanTimeStamp() {
        return scanTimeStamp;
    }

    public void setScanTimeStamp(long scanTimeStamp) {
        this.scanTimeStamp = scanTimeStamp;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        if (null != note) {
            this.note = note;
        }
    }

    /**
     * Get InOut status data by the choose position.
     *
     * @param pos - position of string
     * @return - InOut status data
     */
    public String getInOutStat(int pos) {
        // Builds the regex \| so the pipe is matched literally rather than as alternation; split
        // also drops trailing empty parts, so a note of "IN|" yields one part and the room reads
        // as "".
        String separator = String.format("\\%c", '|');

        String[] inOutStat = note.split(separator);

        // Any position other than 0, 1 or 2, or one past the parts present, falls through to "".
        // Example: note "OUT|Hall" with pos 2 splits into two parts, so "" is returned.
        if (pos == SCAN_STAT_POS_IN_OUT_STATUS) {
            if (inOutStat.length > SCAN_STAT_POS_IN_OUT_STATUS) {
                return inOutStat[SCAN_STAT_POS_IN_OUT_STATUS];
            }
        } else if (pos == SCAN_STAT_POS_ROOM_NAME) {
            if (inOutStat.length > SCAN_STAT_POS_ROOM_NAME) {
                return inOutStat[SCAN_STAT_POS_ROOM_NAME];
            }
        } else if (pos == SCAN_STAT_POS_SESSION_NAME) {
            if (inOutStat.length > SCAN_STAT_POS_SESSION_NAME) {
                return inOutStat[SCAN_STAT_POS_SESSION_NAME];
            }
        }

        return "";
    }

    /**
     * Set InOut Status data
     *
     * @param stat         - status IN or OUT
     * @param startingRoom - name of starting room
     * @param startingSess - name of starting session
     */
    public void setInOutStats(String stat, String startingRoom, String startingSess) {

        StringBuilder sb = new StringBuilder();

        sb.append(stat);
        sb.append("|");

        sb.append(startingRoom);
        // The session and its separator are added only when the session is non-empty; startingSess
        // must be non-null because isEmpty is called on it. Example: ("IN", "Hall", "") gives
        // "IN|Hall".
        if (!startingSess.isEmpty()) {
            sb.append("|");
            sb.append(startingSess);
        }

        // Overwrites any free-text note held before.
        note = sb.toString();
    }

    /**
     * Get lead tote bags for the DB
     *
     * @return - tote bags
     */
    public String getToteBagsForDb() {
        // Every bag is followed by a caret, the last one included: [a, b] gives "a^b^".
        // setToteBags can read this back because StringTokenizer skips the empty token after the
        // final caret.
        StringBuilder toteBagsACC = new StringBuilder();
        for (final String bag : toteBags) {
            toteBagsACC.append(bag);
            toteBagsACC.append("^");
        }
        return toteBagsACC.toString();
    }

    /**
     * Get lead tote bags for the UI
     *
     * @return - tote bags
     */
    public String getToteBagsForUi() {
        StringBuilder toteBagsACC = new StringBuilder();
        for (final String bag : toteBags) {
            toteBagsACC.append(bag);
            toteBagsACC.append(", ");
        }
        // Cuts the final ", " separator: [a, b] builds "a, b, " and returns "a, b", while an empty
        // list returns "".
        return toteBagsACC.length() > 2 ? toteBagsACC.substring(0, toteBagsACC.length() - 2) : "";
    }

    /**
     * Add tote bag to the list.
     *
     * @param toteBag unparsed tote bag
     */
    public void addToteBag(final String toteBag) {
        // Null and blank input are dropped; other values are stored trimmed.
        if (null != toteBag) {
            if (!"".equals(toteBag.trim())) {
                toteBags.add(toteBag.trim());
            }
        }
    }

    /**
     * Set lead tote bags
     *
     * @param uiBags - unparsed tote bags
     */
    public void setToteBags(final String uiBags) {
        // Appends to the current bags rather than replacing them; uiBags must be non-null, since
        // StringTokenizer reads its length.
        StringTokenizer st = new StringTokenizer(uiBags, "^");
        while (st.hasMoreTokens()) {
            addToteBag(st.nextToken().replace("^", ""));
        }
    }

    /**
     * Set Qualifiers list
     *
     * @param qualifiers - list of qualifiers
     */
    public void setQualifiers(List<Tag> qualifiers) {
        this.qualifiers = qualifiers;
    }

    public List<Tag> getQualifiers() {
        return qualifiers;
    }

    /**
     * Returns a new list of the qualifiers whose server id is -1; the stored list is not changed.
     */
    public List<Tag> getNotExportedQualifiers() {
        List<Tag> quals = new ArrayList<Tag>();
        for (Tag qual : qualifiers) {
            if (qual.getServerId() == -1) {
                quals.add(qual);
            }
        }
        return quals;
    }

    /**
     * Add qualifier to the lead's qualifiers list
     *
     * @param qual - qualifier
     */
    public void addQualifier(Tag qual) {
        // Only QUALIFIER tags are accepted, and a tag already in the list by equals is not added
        // again.
        if (qual.getTagType().equals(TagType.QUALIFIER)) {
            if (!qualifiers.contains(qual)) {
                qualifiers.add(qual);
            }
        }
    }

    /**
     * Get the state of the qualifier
     *
     * @param qualId - qualifier identifier
     * @return - checked status
     */
    public boolean isQualifierChecked(long qualId) {
        if (null != getQualifierFromLeadById(qualId)) {
            return true;
        }
        return false;
    }

    /**
     * Remove the qualifier from the lead
     *
     * @param qualId - qualifier id
     */
    public void removeQualifier(long qualId) {
        // Only the first qualifier with this id is removed, even if more share it.
        Tag tag = getQualifierFromLeadById(qualId);
        qualifiers.remove(tag);
    }

    /**
     * Remove all qualifiers from the lead's list
     */
    public void removeAllQualifiers() {
        // Assigns a new empty list instead of clearing, so a list passed earlier to setQualifiers
        // keeps its contents.
        qualifiers = new ArrayList<Tag>();
    }

    /**
     * Get qualifier by id from the lead's list
     *
     * @param id - qualifier id
     * @return - qualifier
     */
    private Tag getQualifierFromLeadById(long id) {
        // A null list, which setQualifiers(null) can leave, is treated like no match and returns
        // null.
        if (null != qualifiers) {
            for (Tag qual : qualifiers) {
                if (qual.getId() == id) {
                    return qual;
                }
            }
        }
        return null;
    }

    public void setDocuments(List<Tag> documents) {
        this.documents = documents;
    }

    public List<Tag> getDocuments() {
        return documents;
    }

    /**
     * Add document to the lead's document list
     *
     * @param doc - document
     */
    public void addDocument(Tag doc) {
        // Same rule as addQualifier, applied to DOCUMENT tags.
        if (doc.getTagType().equals(TagType.DOCUMENT)) {
            if (!documents.contains(doc)) {
                documents.add(doc);
            }
        }
    }

    /**
     * Get the state of the documents
     *
     * @param docId - document id
     * @return - checked status
     */
    public boolean isDocumentChecked(long docId) {
        if (null != getDocumentFromLeadById(docId)) {
            return true;
        }
        return false;
    }

    /**
     * Remove the document from the lead
     *
     * @param docId - document id
     */
    public void removeDocument(long docId) {
        Tag tag = getDocumentFromLeadById(docId);
        documents.remove(tag);
    }

    /**
     * Get document by id from the lead's list
     *
     * @param id - document id
     * @return - document
     */
    private Tag getDocumentFromLeadById(long id) {
        if (null != documents) {
            for (Tag doc : documents) {
                if (doc.getId() == id) {
                    return doc;
                }
            }
        }
        return null;
    }

    public void setSurveys(List<Tag> surveys) {
        this.surveys = surveys;
    }

    public List<Tag> getSurveys() {
        return surveys;
    }

    public List<Tag> getNotExportedSurveys() {
        List<Tag> exportSurveys = new ArrayList<>();
        for (Tag survey : surveys) {
            if (survey.getServerId() == -1) {
                exportSurveys.add(survey);
            }
        }
        return exportSurveys;
    }

    public void addSurvey(Tag survey) {
        // Only single- and multi-choice survey tags are handled; other types are ignored.
        if (survey.getTagType().equals(TagType.SURVEY_SINGLE) || survey.getTagType().equals(TagType.SURVEY_MULTI)) {
            boolean isFound = false;

            // Every stored survey with the same id receives the incoming selections with their
            // comments; values unselected in the incoming tag leave stored selections as they are,
            // so answers only accumulate here.
            for (Tag s : surveys) {
                if (s.getId() == survey.getId()) {
                    isFound = true;

                    for (TagValue value : survey.getValues()) {
                        if (value.isSelected()) {
                            s.selectTagValue(value.getId(), value.getComment());
                        }
                    }
                }
            }

            if (!isFound) {
                // A copy made by Tag.clone is stored rather than the caller's tag.
                surveys.add(Tag.clone(survey));
            }
        }
    }

    public boolean modifySurvey(Tag updated) {
        boolean isUpdated = false;

        // Unlike addSurvey, this can also unselect: for each stored survey with the same id, every
        // value whose selection differs is selected (with its comment) or unselected. Returns true
        // if any value changed or a new survey was added.
        if (updated.getTagType().equals(TagType.SURVEY_SINGLE) || updated.getTagType().equals(TagType.SURVEY_MULTI)) {
            boolean isFound = false;

            for (Tag s : surveys) {
                if (s.getId() == updated.getId()) {
                    isFound = true;

                    for (TagValue updatedValue : updated.getValues()) {
                        TagValue value = null;

                        // No break, so the last stored value with a matching id is used; updated
                        // values with no stored match are skipped.
                        for (TagValue tagValue : s.getValues()) {
                            if (updatedValue.getId() == tagValue.getId()) {
                                value = tagValue;
                            }
                        }

                        // Values whose selection already matches are left alone, so a changed
                        // comment alone neither updates the stored value nor makes the result
                        // true.
                        if ((null != value) && (value.isSelected() != updatedValue.isSelected())) {
                            if (updatedValue.isSelected()) {
                                s.selectTagValue(updatedValue.getId(), updatedValue.getComment());
                            } else {
                                s.unselectTagValue(updatedValue.getId());
                            }

                            // Puts the same object back at its own index; the change was already
                            // made on s.
                            surveys.set(surveys.indexOf(s), s);
                            isUpdated = true;
                        }
                    }
                }
            }

            // An unknown survey is added as a clone only when at least one value is selected, so
            // an unanswered tag leaves the list unchanged and returns false.
            if (!isFound) {
                for (TagValue val : updated.getValues()) {
                    if ((null != val) && val.isSelected()) {
                        isUpdated = true;
                        break;
                    }
                }

                if (isUpdated) {
                    surveys.add(Tag.clone(updated));
                }
            }
        }

        return isUpdated;
    }

    /**
     * Matches survey and answer by equals; only the first equal survey is searched, and a missing
     * survey or answer gives false.
     */
    public boolean isSurveyChecked(Tag survey, TagValue answer) {
        for (Tag tag : surveys) {
            if (survey.equals(tag)) {
                for (TagValue value : tag.getValues()) {
                    if (answer.equals(value)) {
                        return value.isSelected();
                    }
                }
                break;
            }
        }

        return false;
    }

    /**
     * Same lookup as isSurveyChecked, returning the stored comment, or "" when no survey or answer
     * matches.
     */
    public String getSurveyComment(Tag survey, TagValue answer) {
        for (Tag tag : surveys) {
            if (survey.equals(tag)) {
                for (TagValue value : tag.getValues()) {
                    if (answer.equals(value)) {
                        return value.getComment();
                    }
                }
                break;
            }
        }

        return "";
    }

    /**
     * Remove all surveys from the lead's list
     */
    public void removeAllSurveys() {
        surveys = new ArrayList<>();
    }

    /**
     * Get survey by id from the lead's list
     *
     * @param id - survey id
     * @return - survey
     */
    private Tag getSurveyFromLeadById(long id) {
        if (null != getSurveys()) {
            for (Tag survey : getSurveys()) {
                if (survey.getId() == id) {
                    return survey;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first extended view field whose column name equals badgeName ignoring case and
     * reads that column's value; no match or a null value gives "".
     */
    public String getBadgeField(String badgeName) {
        String result = null;

        // first matching extended view field
        for (Field f : getExtendedViewFields()) {
            if (f.getColumnName().equalsIgnoreCase(badgeName)) {
                result = getField(f.getColumnName());
                break;
            }
        }

        if (null == result) {
            result = "";
        }

        return result;
    }

    /**
     * Joins non-blank base view field values with ", "; with isBadge only badge id, first name and
     * last name fields take part. When nothing qualifies, the empty argument is returned, or "" if
     * that is null.
     */
    public String getStringBaseViewFields(String empty, boolean isBadge) {
        StringBuilder result = new StringBuilder();

        // base fields of lead
        for (Field bf : getBaseViewFields()) {
            String val = getField(bf.getColumnName());
            if ((null != val) && !"".equals(val.trim())) {
                if (isBadge) {
                    if (bf.isBadgeIdField() || bf.isFirstNameField() || bf.isLastNameField()) {
                        result.append(getField(bf.getColumnName()));
                        result.append(", ");
                    }
                } else {
                    result.append(getField(bf.getColumnName()));
                    result.append(", ");
                }
            }
        }

        String res;

        if (result.length() > 0) {
            // Cuts at the last comma, which is always the trailing separator: values A and B build
            // "A, B, " and yield "A, B".
            res = result.substring(0, result.lastIndexOf(","));
        } else {
            res = empty;
        }
        return null != res ? res : "";
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Case-insensitive substring search over the note first, then each extended view field value;
     * pattern must be non-null, and an empty pattern matches at once because every string contains
     * "".
     */
    public boolean isContainPattern(String pattern) {
        LoggerFactory.obtainLogger(TAG).d("isContainPattern# started pattern = " + pattern);

        // check note value
        if (note.toLowerCase().contains(pattern.toLowerCase())) {
            LoggerFactory.obtainLogger(TAG).d("isContainPattern# {note = " + note + "}");
            return true;
        }

        // check field values
        for (Field field : getExtendedViewFields()) {
            String value = getField(field.getColumnName());
            if (value != null) {
                value = value.toLowerCase();
                LoggerFactory.obtainLogger(TAG).d("isContainPattern# {field = " + field + ", value = " + value + "}");
                if (value.contains(pattern.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Lead{");
        sb.append("scanCode='").append(getScanCode()).append("'");
        sb.append("; id='").append(getId()).append("'");
        sb.append("; modified='").append(modified).append("'");
        sb.append("; syncDate='").append(syncDate).append("'");
        sb.append("; lastModified=").append(lastModified);
        sb.append("; fields=").append(getFields());
        sb.append("; notes=").append(getNote());
        sb.append("; qualifiers=").append(qualifiers);
        sb.append("; surveys=").append(surveys);
        sb.append("; documents=").append(documents);
        sb.append("}");
        return sb.toString();
    }
}
