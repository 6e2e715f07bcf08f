/*
 * Stands in for the Grant permission library's PermissionsManager (com.anthonycr.grant), which no
 * registry serves; notifyPermissionsChange is fed from the activity's onRequestPermissionsResult.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PermissionsManager {
    private static PermissionsManager instance;
    // Each waiting callback with the permissions it still waits for.
    private final Map<PermissionsResultAction, Set<String>> pending = new HashMap<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Requests every permission of the manifest's uses-permission list that is not granted yet;
     * normal permissions are granted at install, so only the dangerous ones are asked for.
     */
    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        String[] requested = null;
        try {
            requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found.
        }
        Set<String> missing = new LinkedHashSet<>();
        if (requested != null) {
            for (String permission : requested) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.put(action, missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
    }

    /**
     * Reports each denied permission to the callbacks waiting for it, and onGranted() to those whose
     * permissions are now all granted.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<Map.Entry<PermissionsResultAction, Set<String>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PermissionsResultAction, Set<String>> entry = it.next();
            boolean denied = false;
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (entry.getValue().remove(permissions[i]) && results[i] != PackageManager.PERMISSION_GRANTED) {
                    entry.getKey().onDenied(permissions[i]);
                    denied = true;
                }
            }
            if (denied) {
                it.remove();
            } else if (entry.getValue().isEmpty()) {
                it.remove();
                entry.getKey().onGranted();
            }
        }
    }
}
