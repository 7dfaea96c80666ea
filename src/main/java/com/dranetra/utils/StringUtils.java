package com.dranetra.utils;

public class StringUtils {

    private final static String EMAIL_PATTERN = "([\\.\\w\\-\\+]+)@([\\.\\w\\-\\_]+)\\.([\\.\\w]+)";

    /**
     * Check if string according to email pattern
     */
    public static boolean checkEmailFormat(String email) {
        // Whole string must match; a null email throws NullPointerException.
        return email.matches(EMAIL_PATTERN);
    }


}
