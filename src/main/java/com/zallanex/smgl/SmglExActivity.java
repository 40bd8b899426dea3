/*
 * Connects an Android Activity to the native SMGL layer through SmglJni: the host forwards its
 * lifecycle callbacks, new intents and permission results here. When built with useHandler,
 * resuming starts a task on a Handler that repeats every second; pausing or destroying stops it.
 * Each tick asks native for the supported hardware flags, registers an I/O object for each newly
 * set flag into mIoSet, calls check() on every registered object, and reports the thread as alive.
 * Permission results are sent to SmglPermission objects, the Bluetooth object, or native,
 * depending on the request code. Destroying unregisters all I/O objects and clears the shared
 * state.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is for cross Activity tasks (registering and/or receiving events)!
 */
public class SmglExActivity {
    private final static String TAG = "SmglExActivity";

    private Activity mActivity = null;
    /**
     * True from initHandler until destroyHandler or reset; it stops a second task from starting
     * and makes the immediate check do nothing while no task runs.
     */
    private boolean mRunning = false;
    private Handler mHandler = null;
    private Runnable mRunnable = null;
    /**
     * Last flag set read from SmglJni.getSupportedHardwareTypes; each tick compares against it, so
     * registration only happens when a bit changes.
     */
    private int mSupportedHardwareTypes = 0;
    /**
     * Holds only objects whose register() returned true; each gets check() on every tick and
     * unregister() on destroy.
     */
    private final Set<SmglIoInterface> mIoSet = new HashSet<>();
    /**
     * Kept apart from mIoSet so that coarse-location permission results can set its mPermission.
     */
    private SmglBluetooth mSmglBluetooth = null;
    /**
     * Keyed by request code in PERMISSION_REQUEST_BEGIN..PERMISSION_REQUEST_END, so results come
     * back in key order.
     */
    private Map<Integer, SmglPermission> mSmglPermissions = new TreeMap<>();

    /**
     * Bit flags tested against getSupportedHardwareTypes, e.g. 0x5 means USB and sensor but not
     * Bluetooth.
     */
    private static final int HW_SUPPORT_TYPE_USB = 1;
    private static final int HW_SUPPORT_TYPE_BLUETOOTH = 2;
    private static final int HW_SUPPORT_TYPE_SENSOR = 4;

    /** Permission request code for external storage */
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 100;

    /** Permission request code for coarse location */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /** Permission request code for coarse location */
    public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 102;

    /** Permission request code for recording audio */
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 101;

    /** Start of the permissions request code range managed by SmglPermission */
    public static final int PERMISSION_REQUEST_BEGIN = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;

    /** End of the permissions request code range managed by SmglPermission */
    public static final int PERMISSION_REQUEST_END = PERMISSION_REQUEST_BEGIN + 900;

    /** Helper to generate new permission numbers */
    public static int nextRequestCode = 1001;

    /**
     * The repeating task checks hardware only when SmglJni.getSmglWindowState() is at least
     * STAT_DESTROYED; onExCreate treats any negative state as a process that was already started.
     */
    public static final int STAT_NEVER_USED = 0;

    public static final int STAT_DESTROYED = 1;

    public static final int STAT_CREATED = 2;

    public static final int STAT_INIT = 3;

    /**
     * Does the task need a handler for checking all supported stuff?
     */
    protected boolean mUseHandler;

    /**
     * Last instance constructed; each constructor call overwrites it, and it is null until one is
     * built.
     */
    private static SmglExActivity mSingleton;
    public static SmglExActivity getInstance() { return mSingleton; }

    /**
     * useHandler decides whether onExResume starts the polling task.
     */
    public SmglExActivity(final Activity activity, final boolean useHandler) {
        mActivity = activity;
        mUseHandler = useHandler;
        mSingleton = this;
    }

    protected void onExCreate() {
        // Milliseconds since boot, including deep sleep; compared with the stored last onDestroy
        // time below.
        long now = SystemClock.elapsedRealtime();

        SmglJni.logI(TAG, "onExCreate()");
        SmglJni.logI(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());

        if (SmglJni.getSmglWindowState() < 0) {
            SmglJni.logI(TAG, "onExCreate but no clean process (was already started!)");

            // A negative stored time skips this case. Example: onDestroy stored at 10000, now
            // 10300, difference 300 <= 500, so it returns early; at now 10600 the difference is
            // 600, so it resets the window state and continues.
            if (SmglJni.getSmglLastOnDestroy() >= 0L && now - SmglJni.getSmglLastOnDestroy() <= 500) {
                // onCreate() came directly after onDestroy() --> close app
                SmglJni.logI(TAG, "special case: onDestroy()/onCreate() happend --> close app");
                if (SmglJni.getSmglLastOnDestroy() >= 0L)
                    SmglJni.logI(TAG, "last onDestroy " + SmglJni.getSmglLastOnDestroy() + ", now: " + now + ", diff: " + (now - SmglJni.getSmglLastOnDestroy()));
                // Returning here skips forceCreationOfAndroidDevicesObject and
                // setForceExitForNativeActivity(false), so the force-exit flag keeps its value.
                return; // (!)
            }

            SmglJni.logI(TAG, "reset window state: last onDestroy " + SmglJni.getSmglLastOnDestroy() + ", now: " + now);
            SmglJni.resetSmglWindowState(); // not a clean start
        }

        SmglJni.forceCreationOfAndroidDevicesObject();
        SmglJni.setForceExitForNativeActivity(false);
    }

    protected void onExStart() {
        SmglJni.logI(TAG, "onExStart()");
    }

    protected void onExRestart() {
        SmglJni.logI(TAG, "onExRestart()");
    }

    protected void onExResume() {
        SmglJni.logI(TAG, "onExResume()");

        // initHandler returns at once if a task already runs, so repeated resumes do not stack
        // tasks.
        if (mUseHandler) {
            initHandler();
        }
    }

    protected void onExPause() {
        SmglJni.logI(TAG, "onExPause()");
        // No hardware checks run while paused; onExResume restarts the task.
        destroyHandler();
    }

    protected void onExStop() {
        SmglJni.logI(TAG, "onExStop()");
    }

    protected void onExDestroy() {
        SmglJni.logI(TAG, "onExDestroy()");
        // Stops the task first, then unregisters every I/O object; reset() then clears the handler
        // fields, Bluetooth object and permission map.
        destroyHandler();
        unregisterAll();
        reset();
    }

    /**
     * @param intent New intend to be analysed
     */
    protected void onNewIntent(final Intent intent) {
        SmglJni.logI(TAG, "new intent");

        final String action = intent.getAction();
        // Comparing from the constant side keeps a null action from throwing.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            SmglJni.logI(TAG, "usb device is attached");
        }
    }

    /**
     * Request permission for one feature.
     *
     * @param permission on of the Manifest.permission fields
     *
     * @return the request code that must be used for check if the permissions is granted/denied,
     * or 0 if no request was made
     */
    public synchronized int requestPermission(final String permission) {
        int requestCode = 0;

        // Below API 23 no request is made and 0 is returned. Codes start at 1001, above
        // PERMISSION_REQUEST_END (1000), so onRequestPermissionsResult forwards their results to
        // native; e.g. the first call returns 1001 and the next 1002.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCode = nextRequestCode++;

            mActivity.requestPermissions(new String[]{permission}, requestCode);
        }

        return requestCode;
    }


    /**
     * Can be called from any thread; it runs one check on the UI thread outside the one-second
     * cadence.
     */
    public void checkImmediatelyIfHandlerRunning() {
        // run on gui (UI) thread
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                checkImmediatelyIfHandlerRunningGuiThread();
            }
        });
    }

    /** Intern helper for checkImmediatelyIfHandlerRunning() */
    private synchronized void checkImmediatelyIfHandlerRunningGuiThread() {
        // ensure no null pointer exception
        if (!mRunning) {
            return;
        }

        SmglJni.logI(TAG, "extra immediately check");
        // Unlike the timed task, this path does not test the native window state before checking.
        checkAll();
        SmglJni.updateActiveCountOfExistingThread();
    }

    /**
     * Handles the result of a permission request.
     *
     * @param requestCode requestCode that was requested
     * @param permissions requested permissions
     * @param grantResults results of the request
     */
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Intern permission control
        if (PERMISSION_REQUEST_BEGIN <= requestCode && requestCode <= PERMISSION_REQUEST_END) {
            // Codes 100 to 1000 belong to SmglPermission objects; writing GRANTED or DENIED makes
            // that object's next check() return at once.
            final SmglPermission smglPermission = mSmglPermissions.get(requestCode);
            if (smglPermission == null) {
                SmglJni.logW(TAG, "Can't find permission for request code " + requestCode);
                return;
            }

            // An empty array, as delivered for an interrupted request, leaves the status at
            // whatever check() last set.
            if (grantResults.length != 1) {
                SmglJni.logW(TAG, "grantResults has not exactly one result. count: " + grantResults.length);
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                smglPermission.mPermission = SmglPermission.Status.PERMISSION_GRANTED;
            }
            else {
                smglPermission.mPermission = SmglPermission.Status.PERMISSION_DENIED;
            }
        }
        // Request codes generated by requestPermission()
        else if (requestCode > PERMISSION_REQUEST_END) {
            // Only the first permission and result are forwarded, matching the single-permission
            // requests from requestPermission.
            if (permissions.length == 0 || grantResults.length == 0) {
                SmglJni.logI(TAG, "grantResults are zero!");
                return;
            }
            SmglJni.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0]);
        }
        // Other permissions (part of SMGL)
        else if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // Code 1 is the coarse-location request; the result is dropped when no Bluetooth
            // object exists yet.
            if (grantResults.length == 0) {
                SmglJni.logI(TAG, "grantResults are zero!");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSmglBluetooth != null) {
                    mSmglBluetooth.mPermission = SmglBluetooth.Status.PERMISSION_GRANTED;
                }
            } else {
                if (mSmglBluetooth != null) {
                    mSmglBluetooth.mPermission = SmglBluetooth.Status.PERMISSION_DENIED;
                }
            }
        }
    }


    private void reset() {
        // In onExDestroy this runs after destroyHandler, so no posted task still uses the handler
        // being dropped.
        mRunning = false;
        mHandler = null;
        mRunnable = null;

        mIoSet.clear();
        mSmglBluetooth = null;
        mSmglPermissions.clear();
    }

    /**
     * Default first delay is one second.
     */
    synchronized void initHandler() {
        initHandler(1000);
    }

    /**
     * timeToWait only sets the first delay; after that the task reposts itself every 1000 ms, e.g.
     * ticks at 1 s, 2 s, 3 s after the call.
     */
    synchronized void initHandler(final long timeToWait) {
        if (mRunning)
            return;

        mRunning = true;
        mHandler = new Handler();

        // Define the task to be run here
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // With a window state of 0 or negative, hardware checks are skipped, but the
                // active count is still updated and the task still reposts.
                if (SmglJni.getSmglWindowState() >= STAT_DESTROYED) {
                    checkAll();
                }

                SmglJni.updateActiveCountOfExistingThread();
                mHandler.postDelayed(this, 1000);
            }
        };

        // Start the initial runnable task by posting through the handler
        mHandler.postDelayed(mRunnable, timeToWait);
    }

    private synchronized void destroyHandler() {
        if (!mRunning)
            return;

        SmglJni.logI(TAG, "remove callbacks");
        // Removes any pending post of this runnable; mHandler is kept until reset.
        mHandler.removeCallbacks(mRunnable);
        mRunning = false;
    }

    private void registerIo(final SmglIoInterface io) {
        // An object whose register() fails is not added, so it is never checked or unregistered.
        if (!io.register(mActivity)) {
            SmglJni.logI(TAG, "Failed to register " + io.getName());
            return;
        }

        mIoSet.add(io);
    }

    private void registerAll() {
        registerIo(new SmglUsb());

        registerIo(new SmglSensor());
    }

    private void checkAll() {
        // Registration runs first so newly enabled types are checked in the same tick.
        checkForIoRegistration();

        for (SmglIoInterface sii : mIoSet) {
            sii.check();
        }
    }

    private void checkForIoRegistration() {
        final int newSupportedHardwareTypes = SmglJni.getSupportedHardwareTypes();
        if (mSupportedHardwareTypes == newSupportedHardwareTypes) {
            return; // nothing to do
        }

        // USB
        if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_USB) != (mSupportedHardwareTypes & HW_SUPPORT_TYPE_USB)) {
            if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_USB) != 0) {
                SmglJni.logI(TAG, "USB support is activated!");
                registerIo(new SmglUsb());
            } else {
                SmglJni.logE(TAG, "TODO: USB support should be deactivated!");
            }
        }

        // BLUETOOTH
        if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_BLUETOOTH) != (mSupportedHardwareTypes & HW_SUPPORT_TYPE_BLUETOOTH)) {
            if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_BLUETOOTH) != 0) {
                SmglJni.logI(TAG, "Bluetooth support is activated!");
                // Assigned before registration, so permission results reach it even if register()
                // fails.
                mSmglBluetooth = new SmglBluetooth();
                registerIo(mSmglBluetooth);
            } else {
                SmglJni.logE(TAG, "TODO: Bluetooth support should be deactivated!");
            }
        }

        // SENSOR
        if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_SENSOR) != (mSupportedHardwareTypes & HW_SUPPORT_TYPE_SENSOR)) {
            if ((newSupportedHardwareTypes & HW_SUPPORT_TYPE_SENSOR) != 0) {
                SmglJni.logI(TAG, "Sensor support is activated!");
                registerIo(new SmglSensor());
            } else {
                SmglJni.logE(TAG, "TODO: Sensor support should be deactivated!");
            }
        }

        SmglJni.logI(TAG, String.format("supported hardware types flags changed from 0x%x to 0x%x", mSupportedHardwareTypes, newSupportedHardwareTypes));
        // Stored even when a register() failed, so that type is not tried again until its bit
        // changes again.
        mSupportedHardwareTypes = newSupportedHardwareTypes;
    }

    private void unregisterAll() {
        for (SmglIoInterface sii : mIoSet) {
            sii.unregister(mActivity);
        }
        mIoSet.clear();
    }
}
