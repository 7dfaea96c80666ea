package com.dranetra.entities;

import java.util.Comparator;
import java.util.Date;

/**
 * An activated event (show) as stored on the device: the data the server sends on activation and
 * in the event list, plus the local state of its event database (sync and download times,
 * version), the session scanning room and the persistent qualifiers flag. The key is the event
 * database key used by Crypto on the database values.
 */
public class Event {

    private static final String TAG = "Event";

    /**
     * Where an event lies relative to today.
     */
    public enum Type {
        PAST, CURRENT, FUTURE
    }

    private String token;

    private String name;

    private Date startDate;

    private Date endDate;

    private String location;

    private String description;

    private String contactInfo;

    private String key;

    private Date dbSyncTime = new Date(0);

    private Date dbDownloadTime = new Date(0);

    private int dbVersion;

    private boolean reloadImage;

    private boolean sessionScanning;

    private String roomName = "";

    private boolean persistentQualifiers;

    private Profile profile;

    private Registration registration;

    private Type type;

    /**
     * Creates an event known only by its token; the other fields are filled through the setters.
     * The sync and download times start at the epoch and the room name is "", so the event can be
     * saved as it is. Such an event comes from the server, so its logo may be (re)loaded.
     *
     * @param token - event token
     */
    public Event(String token) {
        this.token = token;
        this.reloadImage = true;
    }

    /**
     * Creates an event from its stored row.
     *
     * @param token          - event token
     * @param name           - event name
     * @param startDate      - start date
     * @param endDate        - end date
     * @param location       - location
     * @param description    - description
     * @param contactInfo    - contact info
     * @param key            - event database key
     * @param dbSyncTime     - time of the last lead sync, in milliseconds
     * @param dbDownloadTime - time the event database was downloaded, in milliseconds
     * @param dbVersion      - version of the event database
     */
    public Event(String token, String name, Date startDate, Date endDate, String location, String description,
                 String contactInfo, String key, long dbSyncTime, long dbDownloadTime, int dbVersion) {
        this.token = token;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.description = description;
        this.contactInfo = contactInfo;
        this.key = key;
        this.dbSyncTime = new Date(dbSyncTime);
        this.dbDownloadTime = new Date(dbDownloadTime);
        this.dbVersion = dbVersion;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getDbSyncTime() {
        return dbSyncTime;
    }

    public Date getDbDownloadTime() {
        return dbDownloadTime;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public boolean isReloadImage() {
        return reloadImage;
    }

    public void setReloadImage(boolean reloadImage) {
        this.reloadImage = reloadImage;
    }

    public boolean isSessionScanning() {
        return sessionScanning;
    }

    public void setSessionScanning(boolean sessionScanning) {
        this.sessionScanning = sessionScanning;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isPersistentQualifiers() {
        return persistentQualifiers;
    }

    public void setPersistentQualifiers(boolean persistentQualifiers) {
        this.persistentQualifiers = persistentQualifiers;
    }

    /**
     * @return - the device profile sent with the event list, or null
     */
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * @return - the registration sent by the server, or null for an event read from the device
     */
    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(Registration registration) {
        this.registration = registration;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Event{" +
                "token='" + token + '\'' +
                "; name='" + name + '\'' +
                "; startDate=" + startDate +
                "; endDate=" + endDate +
                "; location='" + location + '\'' +
                "; dbSyncTime=" + dbSyncTime +
                "; dbDownloadTime=" + dbDownloadTime +
                "; dbVersion=" + dbVersion +
                "; reloadImage=" + reloadImage +
                "; sessionScanning=" + sessionScanning +
                "; roomName='" + roomName + '\'' +
                "; persistentQualifiers=" + persistentQualifiers +
                "; type=" + type +
                '}';
    }

    /**
     * Orders past events most recently ended first (end date, descending).
     */
    public static class PastComparator implements Comparator<Event> {
        @Override
        public int compare(Event lhs, Event rhs) {
            return rhs.getEndDate().compareTo(lhs.getEndDate());
        }
    }

    /**
     * Orders current events most recently started first (start date, descending).
     */
    public static class CurrentComparator implements Comparator<Event> {
        @Override
        public int compare(Event lhs, Event rhs) {
            return rhs.getStartDate().compareTo(lhs.getStartDate());
        }
    }

    /**
     * Orders future events soonest first (start date, ascending).
     */
    public static class FutureComparator implements Comparator<Event> {
        @Override
        public int compare(Event lhs, Event rhs) {
            return lhs.getStartDate().compareTo(rhs.getStartDate());
        }
    }
}
