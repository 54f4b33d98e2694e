// Stand-in for Google Play services' Status: a status code (0 for success) and its message.
package com.google.android.gms.common.api;

public class Status {
    private final int _statusCode;
    private final String _statusMessage;

    public Status(int statusCode, String statusMessage) {
        _statusCode = statusCode;
        _statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
