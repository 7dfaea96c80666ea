package com.dranetra.exceptions;

/**
 * Thrown when the AsyncTask doing a transfer was cancelled, to stop the transfer.
 */
public class CancelAsyncTaskException extends Exception {

    private static final long serialVersionUID = 6713562408129377346L;

    public CancelAsyncTaskException() {
        super();
    }
}
