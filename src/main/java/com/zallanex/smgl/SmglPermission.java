/*
 * Tracks one runtime permission under a fixed request code as states driven by check(). UNKNOWN
 * becomes GRANTED if the permission is already held or the API is below 23, and is queued
 * otherwise. A queued request is sent once and marked REQUEST_PERMISSION. The final GRANTED or
 * DENIED comes from SmglExActivity.onRequestPermissionsResult, after which check() does nothing.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class SmglPermission implements SmglIoInterface {
    private final static String TAG = "SmglPermission";

    private Activity mActivity = null;
    private final String mManifestPermission;
    private final int mPermissionRequestId;

    /**
     * REQUEST_PERMISSION marks an outstanding request; check() leaves that state alone until a
     * result is written.
     */
    enum Status { UNKNOWN(0), IS_QUEUED_FOR_REQUEST(1), REQUEST_PERMISSION(3), PERMISSION_DENIED(4), PERMISSION_GRANTED(5);
        private int value;

        Status(int value) {
            this.value = value;
        }
    };
    public Status mPermission = Status.UNKNOWN;

    public SmglPermission(final String permission, final int permissionRequestId) {
        mManifestPermission = permission;
        mPermissionRequestId = permissionRequestId;
    }

    @Override
    public boolean register(final Activity activity) {
        // Must be called before check(), which uses mActivity.
        mActivity = activity;
        return true;
    }

    @Override
    public void unregister(final Activity activity) {
        mActivity = null; // avoid memory leaks
    }

    @Override
    public void check() {
        if (mPermission == Status.PERMISSION_GRANTED || mPermission == Status.PERMISSION_DENIED) {
            return; // Nothing to do anyway
        }

        if (mPermission == Status.UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mActivity.checkSelfPermission(mManifestPermission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    mPermission = Status.IS_QUEUED_FOR_REQUEST;
                } else {
                    mPermission = Status.PERMISSION_GRANTED;
                }
            } else {
                mPermission = Status.PERMISSION_GRANTED;
            }
        }

        if (mPermission == Status.IS_QUEUED_FOR_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mPermission == Status.IS_QUEUED_FOR_REQUEST) {
                    // The status changes before the request is made, so a second check() does not
                    // ask again while the dialog is open.
                    mPermission = Status.REQUEST_PERMISSION; // just new value to avoid request twice
                    mActivity.requestPermissions(new String[]{mManifestPermission}, mPermissionRequestId);
                }
            } else {
                mPermission = Status.PERMISSION_DENIED;
            }
        }
    }

    @Override
    public String getName() {
        return "Permission";
    }
}
