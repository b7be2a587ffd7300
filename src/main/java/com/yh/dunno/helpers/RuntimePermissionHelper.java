/*
 * Collects which of the camera and storage permissions the stored activity lacks, then either
 * reports that none are missing or asks the system for exactly those. getInstance builds the one
 * instance with the first activity it gets. Later screens must call setActivity before checking,
 * because every check and request uses the stored activity.
 */
package com.yh.dunno.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for the camera and storage permissions. One instance serves the process; it
 * asks through the activity it was last given.
 */
public class RuntimePermissionHelper {

    /**
     * The activity's onRequestPermissionsResult receives this value back as the request code.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Requests keep this order, so with both denied the system is asked for CAMERA first and
     * WRITE_EXTERNAL_STORAGE second.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static RuntimePermissionHelper instance;

    private Activity activity;

    private RuntimePermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The argument counts only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static synchronized RuntimePermissionHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new RuntimePermissionHelper(activity);
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isAllPermissionAvailable() {
        return getDeniedPermissions().isEmpty();
    }

    /**
     * When every permission is already granted, nothing is requested and no result callback
     * follows.
     */
    public void requestPermissionsIfDenied() {
        List<String> denied = getDeniedPermissions();
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private List<String> getDeniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
