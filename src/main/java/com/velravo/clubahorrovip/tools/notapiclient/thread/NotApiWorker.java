/*
 * Base for one Notification API call run on a thread of its own. run() hands over to the
 * subclass's doWork(), which can use net_httpclient_doAction to send the request and read the
 * body, parseResponse to turn that body into a Response, and operationDone to report the outcome.
 * The constructor only stores its arguments, so each instance holds one request's token, data,
 * endpoint and callback. Like any Thread, a worker can be started only once.
 */
package com.velravo.clubahorrovip.tools.notapiclient.thread;

import android.content.Context;

import com.velravo.clubahorrovip.tools.Tools;
import com.velravo.clubahorrovip.tools.json.GsonProcessor;
import com.velravo.clubahorrovip.tools.notapiclient.response.Response;
import com.velravo.clubahorrovip.tools.notapiclient.response.exception.ResponseParseException;
import com.velravo.clubahorrovip.tools.notapiclient.thread.callback.ResponseCallback;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One call to the Notification API on a thread of its own: start() runs doWork(), which the GET
 * and POST workers implement, and operationDone tells the callback how it ended.
 */
public abstract class NotApiWorker extends Thread {

    public enum NOT_API_WORKER_TYPE { GET, POST }

    public enum NOT_API_WORKER_POST_DATA_TYPE { JSON }

    public enum HTTP_METHOD { GET, POST }

    protected final Context context;
    protected final String apiToken;
    protected final Object data;
    protected final NOT_API_WORKER_POST_DATA_TYPE dataType;
    protected final String endpoint;
    protected final String opname;
    protected final boolean ignoreSSLErrors;
    protected final ResponseCallback callback;

    protected NotApiWorker(NOT_API_WORKER_TYPE type, Context context, String apiToken, String endpoint, String opname, boolean ignoreSSLErrors, ResponseCallback callback) {
        this(type, context, apiToken, null, null, endpoint, opname, ignoreSSLErrors, callback);
    }

    protected NotApiWorker(NOT_API_WORKER_TYPE type, Context context, String apiToken, Object data, NOT_API_WORKER_POST_DATA_TYPE dataType, String endpoint, String opname, boolean ignoreSSLErrors, ResponseCallback callback) {
        this.context = context;
        this.apiToken = apiToken;
        this.data = data;
        this.dataType = dataType;
        this.endpoint = endpoint;
        this.opname = opname;
        this.ignoreSSLErrors = ignoreSSLErrors;
        this.callback = callback;
    }

    public boolean isIgnoreSSLErrors() {
        return ignoreSSLErrors;
    }

    /**
     * doWork runs on the worker's own thread only when the worker is started with start(); calling
     * run() directly does the network work on the caller's thread.
     */
    @Override
    public void run() {
        doWork();
    }

    public abstract void doWork();

    /**
     * Makes the HTTP call and returns the answer's body, the error body for an HTTP error status.
     * The query parameters are added to the endpoint; the body is sent as JSON.
     */
    protected String net_httpclient_doAction(HTTP_METHOD method, String endpoint, Map<String, String> queryParams, String body, Map<String, String> headers, boolean ignoreSSLErrors) throws Exception {
        StringBuilder url = new StringBuilder(endpoint);
        if (queryParams != null) {
            // The separator starts as & when the endpoint already has a query. For example,
            // endpoint /list?a=1 with parameter b set to "x y" gives /list?a=1&b=x+y, since
            // URLEncoder writes a space as +.
            char separator = endpoint.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        // The connection is wrapped for Firebase Performance monitoring; the cast holds only for
        // http and https URLs.
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
        try {
            if (ignoreSSLErrors && connection instanceof HttpsURLConnection) trustAnyCertificate((HttpsURLConnection) connection);
            connection.setRequestMethod(method.name());
            // Caller headers are set before the body is handled, so a Content-Type among them is
            // replaced whenever a body is sent.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // setDoOutput must be true before getOutputStream, and try-with-resources closes
                // the stream before the status is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // A status of 400 or more reads the error stream so that the API's error body still
            // reaches parseResponse; that stream may be null when there is no body, which yields a
            // null result. Connection failures come out as exceptions.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in != null ? Tools.readStream(in) : null;
        } finally {
            // disconnect runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    private static void trustAnyCertificate(HttpsURLConnection connection) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) { return true; }
        });
    }

    protected Response parseResponse(String response) throws ResponseParseException {
        // Null, empty and whitespace-only bodies all count as empty, so a null from
        // net_httpclient_doAction ends here as a parse error.
        if (response == null || response.trim().length() == 0) {
            throw new ResponseParseException("Empty response from Notification API.", null);
        }
        try {
            Response parsed = GsonProcessor.getInstance().getGson(GsonProcessor.GSON_PROCESSOR_TYPE.GSONP).fromJson(response, Response.class);
            // fromJson returns null for a body that is the JSON literal null, which is reported
            // apart from malformed text; an object without code keeps 0, which Response treats as
            // OK.
            if (parsed == null) throw new ResponseParseException("No response object in [" + response + "].", null);
            return parsed;
        } catch (JsonParseException e) {
            throw new ResponseParseException("Unreadable response [" + response + "].", e);
        }
    }

    /**
     * Without a callback the outcome is dropped; when this is called from doWork, the callback
     * runs on the worker's thread, so any UI work in it has to be posted back.
     */
    protected void operationDone(boolean success, Response response) {
        if (callback != null) callback.operationDone(success, response);
    }
}
