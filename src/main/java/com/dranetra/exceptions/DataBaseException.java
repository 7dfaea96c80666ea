package com.dranetra.exceptions;

/**
 * Checked exception raised when an event database cannot be opened; its type tells why.
 */
public class DataBaseException extends Exception {

    private static final long serialVersionUID = -4185393406384757710L;

    /**
     * Why the database could not be opened.
     */
    public enum Type {
        /**
         * The database file does not exist.
         */
        FILE_NOT_FOUND,
        /**
         * The file exists but is not a usable event database.
         */
        INVALID_DATABASE
    }

    private final Type type;

    public DataBaseException(Type type, String detailMessage) {
        super(detailMessage);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "DataBaseException{" +
                "type=" + type +
                "; message=" + getMessage() +
                '}';
    }
}
