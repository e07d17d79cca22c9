package com.velravo.clubahorrovip.tools.notapiclient.thread.callback;

import com.velravo.clubahorrovip.tools.notapiclient.response.Response;

/**
 * Told when a Notification API operation ends: success is false when the call or its answer failed.
 */
public interface ResponseCallback {
    void operationDone(boolean success, Response response);
}
