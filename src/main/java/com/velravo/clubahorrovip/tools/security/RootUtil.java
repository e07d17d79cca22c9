/*
 * Reports rooted if either of two checks hits: the build tags containing test-keys, or a
 * file-existence probe over a fixed list of su locations that stops at the first path found. A
 * null Build.TAGS counts as no test keys.
 */
package com.velravo.clubahorrovip.tools.security;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or an su binary.
 */
public class RootUtil {
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        return buildWithTestKeys() || suBinaryExists();
    }

    private static boolean buildWithTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean suBinaryExists() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
