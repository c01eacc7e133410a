// Stand-in for Google Play services' ApiException (a failed Google API call).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }
}
