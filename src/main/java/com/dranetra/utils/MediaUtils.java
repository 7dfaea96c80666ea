package com.dranetra.utils;

/**
 * Names of media files.
 */
public class MediaUtils {

    private static final String TAG = "MediaUtils";

    private static final String PICTURE_EXTENSION = ".jpg";

    /**
     * @param id - server id of a lead picture
     * @return - the file name the picture is stored under, id + ".jpg"
     */
    public static String getName(String id) {
        return id + PICTURE_EXTENSION;
    }
}
