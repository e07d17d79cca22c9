/*
 * Checked exception that carries a message and a cause, which may be null.
 */
package com.velravo.clubahorrovip.tools.notapiclient.response.exception;

public class ResponseParseException extends Exception {
    public ResponseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
