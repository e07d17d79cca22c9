// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (served only as an AAR):
// it measures nothing and gives back the connection it is handed.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
