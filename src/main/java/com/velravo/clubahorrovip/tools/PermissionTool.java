/*
 * Checks and requests Android runtime permissions for groups given as maps from permission name to
 * display label. permissionAskFor does nothing below API 23 or when all permissions are granted.
 * Otherwise it gathers the missing permissions and their labels without repeats and passes them,
 * with the request code, to a NotificationDialogTool dialog. When the system answers,
 * checkAskPermissionsResult turns the name and result arrays into one PermissionResult, and
 * permissionIsPermissionInList tells whether a given permission was part of the answer.
 */
package com.velravo.clubahorrovip.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionTool {
    /**
     * Distinct request codes let the result callback tell which request is being answered.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ASK_CAMERA_AND_EXTERNAL_STORAGE = 99;
    public static final int PERMISSIONS_REQUEST_CODE_ASK_LOCATION = 92;
    public static final int PERMISSIONS_REQUEST_CODE_ASK_STORAGE = 97;

    public static final String ANDROID_PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    public static final String ANDROID_PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String ANDROID_PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Both location permissions share one label, so permissionAdd lists Location once in the
     * dialog even when both are missing.
     */
    public final static Map<String, String> PERMISSION_LOCATION = new HashMap<>();
    static {
        PERMISSION_LOCATION.put(ANDROID_PERMISSION_ACCESS_COARSE_LOCATION, "Location");
        PERMISSION_LOCATION.put(ANDROID_PERMISSION_ACCESS_FINE_LOCATION, "Location");
    }

    public final static Map<String, String> PERMISSION_STORAGE = new HashMap<>();
    static {
        // Read and write share the Storage label in the same way.
        PERMISSION_STORAGE.put(ANDROID_PERMISSION_READ_EXTERNAL_STORAGE, "Storage");
        PERMISSION_STORAGE.put(ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE , "Storage");
    }

    public enum PermissionResult{
        DENIED,
        DENIED_NEVER_ASK_AGAIN,
        GRANTED
    }

    /**
     * Stops at the first missing permission; an empty set counts as granted.
     */
    public static boolean permissionAreGranted(Activity activity, Set<String> permissionsList) {
        boolean result = true;
        for (String permission : permissionsList) {
            if (!permissionIsGranted(activity,permission)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean permissionIsGranted(Activity activity, String permission) {
        // Before API 23 permissions are granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Pre-Marshmallow
            return true;
        } else {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void permissionAskFor(final Activity activity,
                                        final Map<String, String> permissions,
                                        final int permissionRequestCode,
                                        String dialogTitle,
                                        String acceptButtonText,
                                        String cancelButtonText,
                                        String dialogMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionAreGranted(activity,permissions.keySet())) {
                return;
            }

            List<String> permissionToAskList = new ArrayList<>();
            ArrayList<String> permissionNameToAskList = new ArrayList<>();
            for (String permission : permissions.keySet()) {
                permissionAdd(activity,permissionToAskList,permissionNameToAskList,permission,permissions.get(permission));
            }

            if (permissionToAskList.size() > 0) {
                // This is a reference comparison: only the PERMISSION_LOCATION map itself gets the
                // location dialog, and any other map, even one with the same entries, gets the
                // descriptive dialog.
                if (permissions == PERMISSION_LOCATION) {
                    NotificationDialogTool.showPermissionLocationDialog(activity,
                            permissionToAskList,
                            permissionNameToAskList,
                            permissionRequestCode,
                            dialogTitle,
                            acceptButtonText,
                            cancelButtonText,
                            dialogMessage);
                } else {
                    NotificationDialogTool.showDescriptivePermissionsDialog(activity,
                            permissionToAskList,
                            permissionNameToAskList,
                            permissionRequestCode,
                            dialogTitle,
                            acceptButtonText,
                            cancelButtonText,
                            dialogMessage);
                }
            }
        }
    }

    private static void permissionAdd(Activity activity, List<String> permissionList, List<String> permissionDescriptionList, String permission, String permissionDescription) {
        // Adds a permission only if it is still missing and not yet listed, and adds its label
        // only once, so the two lists can differ in length.
        if (ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED && !permissionList.contains(permission)) {

            permissionList.add(permission);

            if (!permissionDescriptionList.contains(permissionDescription)) {
                permissionDescriptionList.add(permissionDescription);
            }
        }
    }

    /**
     * grantResults is read by position, so it must be at least as long as permissions, and a
     * repeated name keeps its last result. The first denied entry decides the outcome, and HashMap
     * order, not array order, sets which entry comes first. GRANTED requires every entry to be
     * granted; empty arrays give DENIED.
     */
    public static PermissionResult checkAskPermissionsResult(Activity activity, String permissions[], int[] grantResults) {
        PermissionResult result = PermissionResult.DENIED;

        Map<String,Integer> permissionsResult = new HashMap<>();
        int count = 0;
        for (String permission : permissions) {
            permissionsResult.put(permission,grantResults[count++]);
        }

        for (String permission : permissionsResult.keySet()) {
            if (permissionsResult.get(permission) != PackageManager.PERMISSION_GRANTED) {

                // After a denial, a false answer here is read as the user having chosen never to
                // be asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
                    result = PermissionResult.DENIED_NEVER_ASK_AGAIN;
                } else {
                    result = PermissionResult.DENIED;
                }
                break;
            } else {
                result = PermissionResult.GRANTED;
            }
        }
        return result;
    }

    public static boolean permissionIsPermissionInList(String[] permissionsResultList, String permission) {

        for (String permissionResult : permissionsResultList) {
            // Exact string match; returns true at the first equal entry.
            if (permissionResult.equals(permission)) {
                return true;
            }
        }
        return false;
    }
}
