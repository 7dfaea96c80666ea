/*
 * Checked exception for failed server access that can carry an integer error code, which the tasks
 * below log when it is the failure they report.
 */
package com.dranetra.exceptions;

public class ServerAccessException extends Exception {

	private static final long serialVersionUID = 3388217121259573069L;
	/**
     * The error code carried by this exception
     */
    private int errorCode;

    public ServerAccessException() {
        super();
    }

    public ServerAccessException(String detailMessage) {
        super(detailMessage);
    }


    public ServerAccessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerAccessException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ServerAccessException(Throwable throwable) {
        super(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Shows only the error code, under the label IssueCode; the detail message and the cause are
     * left out of this string.
     */
    @Override
    public String toString() {
        return "ServerAccessException{" +
                "IssueCode=" + errorCode +
                '}';
    }
}
