/*
 * IOException that carries an HTTP status and a server error code; the message-only form records
 * status 409 with an empty code.
 */
package com.garratec.android;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int statusCode;
    public final String errorCode;

    public ApiException(String message) {
        this(409, "", message);
    }

    public ApiException(int statusCode, String errorCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}
