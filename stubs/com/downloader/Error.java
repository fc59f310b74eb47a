// Stand-in for com.mindorks.android:prdownloader Error (not served).
package com.downloader;

/**
 * Why a download failed: the server answered with an error status, or the connection or the file
 * failed.
 */
public class Error {
    private final boolean isServerError;
    private final int responseCode;
    private final Throwable connectionException;

    /**
     * A server error: the response code was not 2xx.
     */
    public Error(int responseCode) {
        this.isServerError = true;
        this.responseCode = responseCode;
        this.connectionException = null;
    }

    /**
     * A connection or file error.
     */
    public Error(Throwable connectionException) {
        this.isServerError = false;
        this.responseCode = 0;
        this.connectionException = connectionException;
    }

    public boolean isServerError() {
        return isServerError;
    }

    public boolean isConnectionError() {
        return !isServerError;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Throwable getConnectionException() {
        return connectionException;
    }

    @Override
    public String toString() {
        if (isServerError) {
            return "server error: HTTP " + responseCode;
        }
        return "connection error: " + connectionException;
    }
}
