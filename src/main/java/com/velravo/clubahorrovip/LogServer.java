/*
 * Sends analytics log lines to a remote HTTP endpoint by filling a URL template with the app name,
 * platform, encoded user token, version code, a millisecond timestamp and event data, then issuing
 * one GET on an AsyncTask. Generic events go through notifyToServerEvent, which starts a new
 * Thread that builds the URL and executes LogInRemoteEventTask. Proximity alerts go through
 * notifyToServerLocAlert, which builds the URL on the caller's thread and returns early when there
 * is no user token. Each task counts a response as success only if its body contains
 * "errorCode":200, and reports the outcome in onPostExecute.
 */
package com.velravo.clubahorrovip;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.velravo.clubahorrovip.tools.Tools;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class LogServer {

    /**
     * Each constant's name() is sent verbatim as the log type, so renaming a constant changes the
     * value the server receives.
     */
    public enum LogType {
        GF_GET_SUCCESS,
        GF_GET_FAIL,
        GF_UNLOAD,
        GF_UNLOAD_ERROR,
        GF_LOAD,
        GF_RELOAD,
        GF_IN,
        GF_TAPPED,
        GF_JOB_RUN,
        DR_SHOW,
        DR_ANSWER_YES,
        DR_ANSWER_NO
    }


    /**
     * Returns at once: the preference lookup, URL build and task launch all run on a new Thread,
     * not the caller's. A null eventlabel is sent as the text "null".
     */
    public static void notifyToServerEvent(
            final Context context,
            final LogType eventType,
            final String eventlabel,
            final boolean addExtUserId){

        new Thread(new Runnable() {
            @Override
            public void run() {
                launchLogInRemoteEvent(context, eventType.name(), eventlabel, addExtUserId);
            }
        }).start();

    }


    private static void launchLogInRemoteEvent(Context context,
                                              String log_type,
                                              String log_label,
                                               boolean addExtUserId){

        // No web info, or a null or non-numeric id, gives the suffix " (null)".
        if (addExtUserId) {
            WebInfo webInfo = PreferenceTool.getWebInfo(context);
            Integer idUser = null;
            if (webInfo != null && webInfo.getIdUser() != null) {
                try {
                    idUser = Integer.parseInt(webInfo.getIdUser());
                } catch (NumberFormatException e) {
                    // left null
                }
            }
            // With label "promo" and a stored id "42", the label sent is "promo (42)".
            log_label += " (" + idUser + ")";
        }

        // replaceAll reads each replacement as a regex replacement string, where '$' and '\' are
        // special. URLEncoder output never contains either, so the encoded parts are inserted as
        // given. The timestamp is epoch milliseconds, for example "1700000000000".
        String mapgapi_tpl_url = "https://api.example/v1/app/log/<app_name>/<app_platform>/<u_token>/vapp/<app_version>/<log_type>/<a_time>/<log_label>/YOUR_API_KEY";
        String mapgapi_url = mapgapi_tpl_url
                .replaceAll("<app_name>", AppConfig.getApplicationName(context))
                .replaceAll("<app_platform>", AppConfig.getApplicationPlatform())
                .replaceAll("<u_token>", URLEncoder.encode(AppConfig.getUserToken(context)))
                .replaceAll("<a_time>", String.valueOf((new Date().getTime())))
                .replaceAll("<app_version>", String.valueOf(Tools.application_getVersionCode(context)))
                .replaceAll("<log_type>", URLEncoder.encode(String.valueOf(log_type)))
                .replaceAll("<log_label>", URLEncoder.encode(String.valueOf(log_label)));

        // execute runs doInBackground on AsyncTask's executor. onPreExecute runs first, on the
        // thread that calls execute, which here is the new Thread.
        LogInRemoteEventTask sendDeviceInfoTask = new LogInRemoteEventTask(mapgapi_url, context);
        sendDeviceInfoTask.execute();

    }


    /**
     * Performs one GET of a prepared URL and reduces the reply to a Boolean for onPostExecute.
     */
    static class LogInRemoteEventTask extends AsyncTask<Void, Void, Boolean> {


        private Context context;
        private String url;


        public LogInRemoteEventTask(String url, Context context) {
            this.url = url;
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            if (AppConfig.debugMode) {
                Log.i("voyalgrupo", "Logging event ...");
            }
        }


        /**
         * Returns true when the body contains the success marker, false for any other body
         * including an empty one, and null when opening or reading the connection throws.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean r;
            try {

                URL mappgapi_url = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(mappgapi_url.openConnection());
                try {

                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    String jsonContent = Tools.readStream(is);

                    if (AppConfig.debugMode) {
                        Log.i("voyalgrupo", "Logging event JSON [" + jsonContent + "]");
                    }

                    // A plain substring test, not JSON parsing, so a reply written as "errorCode":
                    // 200 with a space counts as a failure.
                    if ( jsonContent != null && jsonContent.length() > 0 && jsonContent.contains("\"errorCode\":200") ) {
                        r = true;
                    } else {
                        Log.w("voyalgrupo", "Could not complete event log operation.");
                        r = false;
                    }



                } finally {
                    // Runs even when reading throws. That exception then reaches the outer catch
                    // after the connection is released.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                // The exception is dropped without logging here. Only onPostExecute's generic
                // error line shows that the call failed.
                r = null;
            }

            return r;

        }

        @Override
        protected void onPostExecute(Boolean r) {

            // The null test must come first, because "! r" unboxes r and would throw on the null
            // result.
            if ( r==null || ! r) {
                Log.e("voyalgrupo", "Logging event returned error.");
            } else {
                if (AppConfig.debugMode) {
                    Log.i("voyalgrupo", "Logging event done.");
                }
            }

        }


    }




    /**
     * Unlike notifyToServerEvent, this builds the URL synchronously on the calling thread. Only
     * the network call moves to the AsyncTask.
     */
    public static void notifyToServerLocAlert(
            final Context context,
            final int numOffers,
            final double lat,
            final double lng){

        launchLogInRemoteLocAlert(context, numOffers, lat, lng);

    }


    private static void launchLogInRemoteLocAlert(
            Context context,
            int numOffers,
            double lat,
            double lng
    ) {

        // A null or empty token returns before any request is built or sent.
        if ( AppConfig.getUserToken(context) == null || AppConfig.getUserToken(context).length() <= 0) {
            if (AppConfig.debugMode) {
                Log.w("voyalgrupo", "Could not log proximity alert, no userToken.");
            }
            return;
        }


        // The type is fixed to GF_IN and the label to "proximity". Coordinates pass through
        // String.valueOf, so lat -3.7038 is sent as "-3.7038": URLEncoder leaves '-' and '.'
        // unchanged. numOffers is inserted as plain digits.
        String log_server_tpl_url = "https://api.example/v1/app/log/<app_name>/<app_platform>/<u_token>/vapp/<app_version>/lat/<a_lat>/lng/<a_lng>/GF_IN/<a_time>/proximity/<n_offers>/YOUR_API_KEY";
        String log_server_url = log_server_tpl_url
                .replaceAll("<n_offers>", ""+numOffers)

                .replaceAll("<app_name>", AppConfig.getApplicationName(context))
                .replaceAll("<app_platform>", AppConfig.getApplicationPlatform())
                .replaceAll("<u_token>", URLEncoder.encode(AppConfig.getUserToken(context)))
                .replaceAll("<a_time>", String.valueOf((new Date().getTime())))
                .replaceAll("<app_version>", String.valueOf(Tools.application_getVersionCode(context)))

                .replaceAll("<a_lat>", URLEncoder.encode(String.valueOf(lat)))
                .replaceAll("<a_lng>", URLEncoder.encode(String.valueOf(lng)))

        ;

        LogInRemoteLocAlertTask sendDeviceInfoTask = new LogInRemoteLocAlertTask(log_server_url, context);
        sendDeviceInfoTask.execute();

    }



    /**
     * Same request and check as LogInRemoteEventTask, but its failure handling never yields null.
     */
    static class LogInRemoteLocAlertTask extends AsyncTask<Void, Void, Boolean> {


        private Context context;
        private String url;


        public LogInRemoteLocAlertTask(String url, Context context) {
            this.url = url;
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            if (AppConfig.debugMode) {
                Log.i("voyalgrupo", "Logging proximity alert...");
            }
        }


        /**
         * Every path assigns true or false, so this task never returns null. A thrown exception is
         * logged with its stack trace and becomes false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean r;
            try {

                URL mappgapi_url = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(mappgapi_url.openConnection());
                try {

                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    String jsonContent = Tools.readStream(is);

                    if (AppConfig.debugMode) {
                        Log.i("voyalgrupo", "Logging proximity alert JSON [" + jsonContent + "]");
                    }

                    // The same substring test as the event task: spacing or formatting that
                    // differs from the literal marker is treated as failure.
                    if ( jsonContent != null && jsonContent.length() > 0 && jsonContent.contains("\"errorCode\":200") ) {
                        r = true;
                    } else {
                        Log.w("voyalgrupo", "Could not complete proximity alert log operation.");
                        r = false;
                    }



                } finally {
                    // Releases the connection before any read exception reaches the catch below.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                r = false;

                Log.e("voyalgrupo", "Error doing proximity alert log call to MAPGAPI [" + e.getMessage() + "]", e);

            }

            return r;

        }

        @Override
        protected void onPostExecute(Boolean r) {

            // An error is logged for a false result, which covers both a non-matching body and a
            // thrown exception.
            if ( r==null || ! r) {
                Log.e("voyalgrupo", "Logging proximity alert returned error.");
            } else {
                if (AppConfig.debugMode) {
                    Log.i("voyalgrupo", "Logging proximity alert done.");
                }
            }

        }


    }

}
