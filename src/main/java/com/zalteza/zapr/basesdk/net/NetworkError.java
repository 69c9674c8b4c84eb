/*
 * Text of a failed request: either an HTTP status line or an exception's text from
 * NetworkRequestWorker.
 */
package com.zalteza.zapr.basesdk.net;

public class NetworkError {

    private String errorDetails;

    public NetworkError(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
