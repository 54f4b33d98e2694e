// Stand-in for Google Play services' ConnectionResult: why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int _errorCode;
    private final String _errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
