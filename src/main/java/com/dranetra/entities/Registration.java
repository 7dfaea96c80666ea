/*
 * Gathers the exhibitor's registration settings: a code, a rental type and yes/no flags kept as
 * strings. One constructor starts from the defaults in BaseActivity and overrides them with
 * entries from the database's registration map; the other builds the values directly from its
 * arguments. Each flag getter returns true only for the exact string "1".
 */
package com.dranetra.entities;

import com.dranetra.activities.BaseActivity;
import com.dranetra.db.DataBaseManager;

import java.util.Map;

/**
 * Registration class, used to obtain registration info and manage this info.
 */
public class Registration {

    /**
     * Rental type values; the database constructor never reads a rental type from the map, so
     * there it always stays STANDARD.
     */
    public static final int RENTAL_TYPE_STANDARD = 1;

    public static final int RENTAL_TYPE_SESSION_TRACKING = 4;

    /**
     * Keys looked up in the registration map, compared ignoring case.
     */
    private final String REG_CODE_NAME = "reg_code";

    private final String TEST_EXHIBITOR_NAME = "test_exhibitor";

    private final String CONSIGNMENT_EXHIBITOR_NAME = "consignment_exhibitor";

    private final String CUSTOM_QUALIFIERS = "custom_qualifiers";

    private final String CUSTOM_SURVEYS = "custom_surveys";

    private final String ALLOW_DUPLICATES = "allow_duplicate_scans";

    private final String LANGUAGE = "language_of_preference";

    private String regCode;

    private String testExhibitor;

    private String consignmentExhibitor;

    private String customQualifiers;

    private String customSurveys;

    private int rentalType;

    private String allowDuplicates;

    /**
     * Set only by the database constructor; otherwise it stays null.
     */
    private Map<String, String> registrationMap;

    /*
     * Registration object constructor from the database
     */
    public Registration(final DataBaseManager db_app) {
        regCode = BaseActivity.DEFAULT_SETTINGS_REG_CODE;
        testExhibitor = BaseActivity.DEFAULT_SETTINGS_TEST_EXHIBITOR;
        consignmentExhibitor = BaseActivity.DEFAULT_SETTINGS_CONSIGNMENT_EXHIBITOR;
        customQualifiers = BaseActivity.DEFAULT_SETTINGS_CUSTOM_QUALIFIERS;
        customSurveys = BaseActivity.DEFAULT_SETTINGS_CUSTOM_SURVEYS;
        rentalType = RENTAL_TYPE_STANDARD;
        allowDuplicates = BaseActivity.DEFAULT_SETTINGS_ALLOW_DUPLICATES;

        // With a null manager the defaults assigned above are kept.
        if (null != db_app) {
            registrationMap = db_app.getRegistrationInfo();
        }

        if ((null != db_app) && (false == registrationMap.isEmpty())) {
            // Unknown keys are skipped; if two keys differ only in case, whichever is iterated
            // last wins. A present key with a null value leaves that setting null.
            for (String key : registrationMap.keySet()) {
                if (key.equalsIgnoreCase(REG_CODE_NAME)) {
                    regCode = registrationMap.get(key);
                } else if (key.equalsIgnoreCase(TEST_EXHIBITOR_NAME)) {
                    testExhibitor = registrationMap.get(key);
                } else if (key.equalsIgnoreCase(CONSIGNMENT_EXHIBITOR_NAME)) {
                    consignmentExhibitor = registrationMap.get(key);
                } else if (key.equalsIgnoreCase(CUSTOM_QUALIFIERS)) {
                    customQualifiers = registrationMap.get(key);
                } else if (key.equalsIgnoreCase(CUSTOM_SURVEYS)) {
                    customSurveys = registrationMap.get(key);
                } else if (key.equalsIgnoreCase(ALLOW_DUPLICATES)) {
                    allowDuplicates = registrationMap.get(key);
                }
            }
        }
    }

    /*
     * Registration object constructor from given values
     */
    public Registration(final String regCode, final int rentalType, final boolean testExhibitor,
                        final boolean consignment, final boolean isCustomQualifiers, final boolean isCustomSurveys) {
        this.regCode = regCode;
        this.rentalType = rentalType;
        // Booleans are stored as "1" or "0" to match the string form read from the database.
        this.testExhibitor = testExhibitor ? "1" : "0";
        this.consignmentExhibitor = consignment ? "1" : "0";
        this.customQualifiers = isCustomQualifiers ? "1" : "0";
        this.customSurveys = isCustomSurveys ? "1" : "0";
        this.allowDuplicates = BaseActivity.DEFAULT_SETTINGS_ALLOW_DUPLICATES;
    }

    public String getRegCode() {
        return regCode;
    }

    public boolean isTestExhibitor() {
        // Any value but exactly "1", such as "true", counts as false; the setting must be non-null
        // because equals is called on it, and the same holds for the flag getters below.
        if (testExhibitor.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean isConsignmentExhibitor() {
        if (consignmentExhibitor.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getCustomQualifiers() {
        if (customQualifiers.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getCustomSurveys() {
        if (customSurveys.equals("1")) {
            return true;
        }
        return false;
    }

    public int getRentalType() {
        return rentalType;
    }

    public boolean getAllowDuplicates() {
        if (allowDuplicates.equals("1")) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Registration{"
                + "reg code=" + regCode + "; "
                + "test exibitor=" + testExhibitor + "; "
                + "consignment exhibitor=" + consignmentExhibitor + "; "
                + "custom qualifiers=" + customQualifiers + "; "
                + "custom surveys=" + customSurveys + "; "
                + "rental type=" + String.valueOf(rentalType) + "; "
                + "allow duplicates=" + allowDuplicates + "}";
    }
}
