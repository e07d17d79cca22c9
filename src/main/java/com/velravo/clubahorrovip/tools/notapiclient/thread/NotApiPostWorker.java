/*
 * Sends one authenticated POST to the notification endpoint, with this.data serialized to JSON as
 * the body, and reports the outcome through operationDone. doWork builds the Authorization header,
 * serializes the data with GsonProcessor's exposed-filter Gson, sends it through the inherited
 * net_httpclient_doAction and parses the reply with parseResponse. Every parsed reply is reported
 * with success true. Parse errors and all other exceptions, including serialization failures, are
 * reported as false with a null response.
 */
package com.velravo.clubahorrovip.tools.notapiclient.thread;

import android.content.Context;
import android.util.Log;

import com.velravo.clubahorrovip.tools.json.GsonProcessor;
import com.velravo.clubahorrovip.tools.notapiclient.response.Response;
import com.velravo.clubahorrovip.tools.notapiclient.response.exception.ResponseParseException;
import com.velravo.clubahorrovip.tools.notapiclient.thread.callback.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class NotApiPostWorker extends NotApiWorker {
    public NotApiPostWorker(Context context, String apiToken, Object data, NOT_API_WORKER_POST_DATA_TYPE dataType, String endpoint, String opname, boolean isIgnoreSSLErrors, ResponseCallback callback) {
        super(NOT_API_WORKER_TYPE.POST, context, apiToken, data, dataType, endpoint, opname, isIgnoreSSLErrors, callback);
    }

    public NotApiPostWorker(NotApiWorker worker) {
        // Turns any worker into a POST worker by copying its fields, including data and dataType.
        // The copied data is what the new worker will serialize and send.
        super(NOT_API_WORKER_TYPE.POST, worker.context, worker.apiToken, worker.data, worker.dataType, worker.endpoint, worker.opname, worker.isIgnoreSSLErrors(), worker.callback);
    }

    @Override
    public void doWork() {
        try {
            //request headers
            Map<String, String> headerProps = new HashMap<String, String>();
            headerProps.put("Authorization", "ttmSecTKN " + this.apiToken);

            // Serialization runs inside the try before any network call. If it throws, no request
            // is sent and the general handler reports failure.
            String postdata =  GsonProcessor.getInstance().getGsonWithExposedFilter().toJson(this.data);

            //launch request
            Log.i("NotApiClient",this.opname.toUpperCase() +". Request <<" + postdata + ">>. Sent to Notification API. IgnoreSSL? " + this.ignoreSSLErrors);

            // The JSON string goes in the fourth argument. The third is null here, as it is in the
            // GET worker.
            String response = this.net_httpclient_doAction(NotApiWorker.HTTP_METHOD.POST, this.endpoint, null, postdata, headerProps, this.ignoreSSLErrors);
            Log.i("NotApiClient",this.opname.toUpperCase() +". Request <<" + postdata + ">>. Sent to Notification API. Call response '" + response + "'");

            Response parsedResponse = parseResponse(response);
            // A non-zero code is only logged together with the server's message. It still reaches
            // operationDone(true, ...) below, so callers must inspect the code.
            if(parsedResponse.getCode() == 0)
                Log.i("NotApiClient", "Operation done and response from server OK.");
            else
                Log.i("NotApiClient", "Operation done but response code not OK [Code: "+parsedResponse.getCode()+"]->"+parsedResponse.getMsg());
            operationDone(true, parsedResponse);
        } catch (ResponseParseException rpe) {
            Log.e("NotApiClient","Error parsing server response for " +
                    "operation '" + this.opname.toUpperCase() + "' request to Notification API (" + rpe.getMessage()+ ")", rpe);
            operationDone(false, null);
        } catch (Exception e) {
            Log.e("NotApiClient","Error in operation " + this.opname.toUpperCase() + " request to Notification API (" + e.getMessage()+ ")", e);
            operationDone(false, null);
        }
    }
}
