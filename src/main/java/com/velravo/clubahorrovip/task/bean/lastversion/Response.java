package com.velravo.clubahorrovip.task.bean.lastversion;

/**
 * The version check answer's status; 200 when it holds a version.
 */
public class Response {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
