package com.velravo.clubahorrovip.tools.notapiclient.response;

/**
 * The Notification API's answer: code 0 is OK, any other comes with its msg.
 */
public class Response {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
