/*
 * Runs NotApiPostWorker threads against the server that StandIn.server() starts and checks the
 * (success, response) pair each run hands to its ResponseCallback. post() clears both fields,
 * builds a worker, optionally with a canned body that replaces the HTTP call, then starts it and
 * joins it. The assertions therefore read what the callback wrote on the worker thread. The cases
 * cover a normal answer, an error answer, bodies that yield no Response, and a host that does not
 * resolve.
 */
package com.velravo.clubahorrovip;

import com.velravo.clubahorrovip.tools.PushNotificationModule;
import com.velravo.clubahorrovip.tools.notapiclient.response.Response;
import com.velravo.clubahorrovip.tools.notapiclient.thread.NotApiPostWorker;
import com.velravo.clubahorrovip.tools.notapiclient.thread.NotApiWorker;
import com.velravo.clubahorrovip.tools.notapiclient.thread.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Notification API client's rules: what a worker tells its callback for each kind of answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NotApiClientTest {
    /**
     * Written by the callback on the worker thread and cleared by post() before each run; a null
     * success means the callback never ran.
     */
    private Boolean success;
    private Response response;

    @Test
    public void callbackGetsTheParsedAnswerOrAFailure() throws Exception {
        StandIn.server();
        // All requests here go to the device/register endpoint built from the configured base URL,
        // apart from the unresolvable host below.
        String register = AppConfig.NOT_API_BASE_URL + "device/register";

        // With a token, the answer parses into code 0 and msg "OK", and success is true.
        post(register, PushNotificationModule.tokenData("client-test-token"), null);
        assertTrue(success);
        assertEquals(0, response.getCode());
        assertEquals("OK", response.getMsg());

        // Refused for want of a token: still an answer, with its code and msg.
        post(register, PushNotificationModule.tokenData(null), null);
        assertTrue(success);
        assertEquals(402, response.getCode());
        assertEquals("Missing token", response.getMsg());

        // An empty body and an HTML page both give success false with a null Response, the same
        // result as a network failure.
        for (String unreadable : new String[]{"", "<html>Bad gateway</html>"}) {
            post(register, PushNotificationModule.tokenData("client-test-token"), unreadable);
            assertFalse(success);
            assertNull(response);
        }

        // No answer at all (a host that does not resolve).
        post("https://nohost.example/notapi/v1/device/register", PushNotificationModule.tokenData("client-test-token"), null);
        assertFalse(success);
        assertNull(response);
    }

    /** Runs a POST worker to its end; with a canned body, that body stands for the server's answer. */
    private void post(String endpoint, Map<String, String> data, String cannedBody) throws InterruptedException {
        // Cleared first so that values left over from the previous run cannot satisfy the next
        // assertions.
        success = null;
        response = null;
        ResponseCallback callback = (ok, answer) -> {
            success = ok;
            response = answer;
        };
        // With a canned body, net_httpclient_doAction is overridden to return that string without
        // any network call, so the worker's parsing and callback logic runs on exactly that text.
        NotApiPostWorker worker = cannedBody == null
                ? new NotApiPostWorker(RuntimeEnvironment.getApplication(), AppConfig.NOT_API_TOKEN, data,
                        NotApiWorker.NOT_API_WORKER_POST_DATA_TYPE.JSON, endpoint, "test", false, callback)
                : new NotApiPostWorker(RuntimeEnvironment.getApplication(), AppConfig.NOT_API_TOKEN, data,
                        NotApiWorker.NOT_API_WORKER_POST_DATA_TYPE.JSON, endpoint, "test", false, callback) {
                    @Override
                    protected String net_httpclient_doAction(HTTP_METHOD method, String url, Map<String, String> query,
                            String body, Map<String, String> headers, boolean ignoreSSLErrors) {
                        return cannedBody;
                    }
                };
        // join waits at most 10 000 ms. If the worker is still running by then, the fields keep
        // whatever the callback has written so far.
        worker.start();
        worker.join(10000);
    }
}
