/*
 * Checks a remote endpoint for the newest version code of the app on a background thread and, back
 * on the UI thread, shows an update dialog when that code is higher than the running one.
 * doInBackground fetches the response body and checks its error code with Gson. It then parses the
 * same text through ApplicationInfo to fill lastVersionCode and forceUpdate, which onPostExecute
 * reads afterwards. When forceUpdate is 1, declining the update also closes the activity, so the
 * user cannot keep using the old version.
 */
package com.velravo.clubahorrovip.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.task.bean.lastversion.ApplicationInfo;
import com.velravo.clubahorrovip.task.bean.lastversion.Response;
import com.velravo.clubahorrovip.tools.Tools;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckForLastVersionOperationTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Both button handlers cast this to Activity before calling finish(), so the task expects an
     * Activity as its context.
     */
    private Context context;
    private String url;
    private int currentVersionCode;
    /**
     * This stays 0 if the fetch fails or the error code is not 200, so with a non-negative current
     * version no dialog appears.
     */
    private int lastVersionCode;
    /**
     * A value of 1 marks the update as forced; any other value makes it optional.
     */
    private int forceUpdate = 0;

    public CheckForLastVersionOperationTask(Context context, String url, int currentVersionCode){
        super();
        this.context = context;
        this.url = url;
        this.currentVersionCode = currentVersionCode;
    }

    /**
     * The URL comes from the constructor, not from the execute arguments. The method returns true
     * whenever fetching and parsing raise no exception, even when the error code was not 200, and
     * returns false on any exception.
     */
    @Override
    protected Boolean doInBackground(String... arg0) {
        Gson g = new Gson();

        try {

            // Wrapping the connection with FirebasePerfUrlConnection.instrument lets Firebase
            // Performance record the request; the cast assumes an http or https URL.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String tempResponse = Tools.readStream(in);
                // Gson reads only the response envelope here; the 200 it checks is a field in the
                // body, not the HTTP status.
                Response r = g.fromJson(tempResponse, Response.class);
                if ( r.getErrorCode() == 200) {
                    // The full parse reuses the same string; if the data object is malformed,
                    // ApplicationInfo throws, and the catch below makes the task return false.
                    ApplicationInfo app = new ApplicationInfo(tempResponse);
                    lastVersionCode = app.getVersion();
                    forceUpdate = app.getForce();
                }
            }
            finally {
                // Disconnecting in finally releases the connection even when reading or parsing
                // throws.
                urlConnection.disconnect();
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The success flag is not consulted; a failed check leaves lastVersionCode at 0. For
        // example, current 12 and last 14 shows the dialog, while current 12 and last 0 shows
        // nothing.
        if (AppConfig.enableAutoUpdate) {
            if ( currentVersionCode < lastVersionCode) {
                // Preparando la construcción de la alerta
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);

                if (forceUpdate == 1) {
                    builder.setMessage(R.string.update_dialog_forced);
                } else {
                    builder.setMessage(R.string.update_dialog);
                }
                // A non-cancelable dialog cannot be dismissed with back or an outside tap, so the
                // user must choose a button.
                builder.setCancelable(false)
                        .setPositiveButton(R.string.update_process_update_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The store page opens first, and then the activity is
                                        // closed.
                                        Tools.application_openStorePage(context);
                                        ((Activity) context).finish(); // Cerrando la aplicación
                                    }
                                })
                        .setNegativeButton(R.string.update_process_update_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // For a forced update, declining also closes the activity;
                                        // otherwise only the dialog goes away.
                                        if (forceUpdate == 1) {
                                            ((Activity) context).finish(); // Cerrando la aplicación
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                // Create and show the AlertDialog
                builder.create().show();
            }
        }
    }
}
