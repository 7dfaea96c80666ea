package com.dranetra.entities;

/**
 * The device profile sent with an event: the nickname as first and last name, and the optional
 * phone, booth and aisle (null when not given).
 */
public class Profile {

    private static final String TAG = "Profile";

    private final String firstName;

    private final String lastName;

    private final String phone;

    private final String booth;

    private final String aisle;

    /**
     * Booth comes before aisle.
     *
     * @param firstName - first name
     * @param lastName  - last name
     * @param phone     - phone, or null
     * @param booth     - booth, or null
     * @param aisle     - aisle, or null
     */
    public Profile(String firstName, String lastName, String phone, String booth, String aisle) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.booth = booth;
        this.aisle = aisle;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
