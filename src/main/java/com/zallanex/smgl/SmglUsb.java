/*
 * Tracks the USB devices attached to Android and bridges them to native code through SmglJni. Each
 * call to check polls UsbManager's device list, describes newly seen devices to native code,
 * reports and drops devices that vanished, retries pending opens, and then drains the commands
 * that native code queued (permission or open requests). System permission dialogs go out one at a
 * time: mNextRequestIsAllowed is cleared when a request is issued and set again by the receiver
 * that register installs. A successful open claims the requested interface and passes the
 * connection's file descriptor to native code. register must run before check, because check reads
 * mUsbManager.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmglUsb implements SmglIoInterface {
    private static final String TAG = "SmglUsb";

    private static final String ACTION_USB_PERMISSION = "com.zallanex.smgl.USB_PERMISSION";

    /**
     * Failed open attempts allowed before handleOpenError gives up; until then the device stays
     * TRY_TO_OPEN and each check call retries it.
     */
    private static final int MAX_FAILED_OPEN_COUNT = 5;

    private UsbManager mUsbManager = null;
    private PendingIntent mPermissionIntent = null;
    /**
     * Keeps at most one permission dialog pending: check clears it when it calls
     * requestPermission, and mUsbReceiver sets it again once a result broadcast arrives.
     */
    private boolean mNextRequestIsAllowed = true;

    /**
     * Per-device state kept across check calls; stored in mDevices under the device id.
     */
    class UsbDeviceStatus {
        public UsbDeviceStatus(UsbDevice usbDevice) {
            this.mUsbDevice = usbDevice;
            this.mDeviceId = usbDevice.getDeviceId();
        }

        public UsbDevice mUsbDevice;

        public int mDeviceId;

        public Status mStatus = Status.AVAILABLE;
        public Permission mPermission = Permission.PERMISSION_MUST_BE_REQUESTED;
        public OpenMode mOpenMode = OpenMode.OPEN_MUST_BE_REQUESTED;

        /**
         * Stays -1 until a REQUEST_OPEN command sets it; closeDevice puts it back to -1.
         */
        public int mUsbConfigurationIndex = -1;
        public int mUsbInterfaceIndex = -1;

        /**
         * Mark flag for check: cleared on every entry, then set for each device still listed, so
         * an entry left false has been unplugged.
         */
        public boolean mConnected = false;
        public int mOpenFailedCount = 0;

        /**
         * Set by openDevice and owned by this entry while open; closeDevice closes it and sets it
         * to null.
         */
        public UsbDeviceConnection mConnection = null;
    }

    /**
     * Lifecycle that check acts on: TRY_TO_OPEN causes open retries, IS_QUEUED_FOR_REQUEST a
     * permission request, and OPEN_SUCCESSFUL lets closeDevice run; unlike Permission and OpenMode
     * it is not sent to native code.
     */
    enum Status {
        AVAILABLE(0),
        EXCLUDED(1),
        IS_QUEUED_FOR_REQUEST(2),
        REQUEST_PERMISSION(3),
        PERMISSION_DENIED(4),
        PERMISSION_GRANTED(5),
        TRY_TO_OPEN(6),
        OPEN_FAILED(7),
        OPEN_SUCCESSFUL(8),
        CLOSED(9),
        DISCONNECTED(10);

        private final int value;

        Status(final int newValue) {
            value = newValue;
        }
    }

    /**
     * Native code receives the ordinal of these constants, so reordering them changes the values
     * native code sees.
     */
    enum Permission {
        PERMISSION_UNKNOWN,
        PERMISSION_MUST_BE_REQUESTED,
        PERMISSION_REQUEST_WAITING,
        PERMISSION_DENIED,
        PERMISSION_GRANTED
    }

    /**
     * Sent to native code by ordinal, like Permission, so the constant order is part of the
     * contract.
     */
    enum OpenMode {
        OPEN_UNKNOWN,
        OPEN_MUST_BE_REQUESTED,
        OPEN_REQUEST_TRYING,
        OPEN_REQUEST_FAILED,
        OPEN_REQUEST_SUCCESSFUL_NOW_DIRECT,
        OPEN_DIRECT
    }

    /**
     * Keyed by UsbDevice.getDeviceId(); native code uses the same ids in the commands it queues.
     */
    private Map<Integer, UsbDeviceStatus> mDevices = new HashMap<>();

    SmglUsb() {

    }

    @Override
    public boolean register(Activity context) {
        // The PendingIntent broadcasts ACTION_USB_PERMISSION when the user answers a
        // requestPermission dialog, and the receiver registered below listens only for that
        // action.
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        return true;
    }

    @Override
    public void unregister(Activity context) {
        // The receiver goes first, then each device that is still open releases its interface, is
        // closed, and is reported closed to native code.
        context.unregisterReceiver(mUsbReceiver);
        closeAllDevices();
    }

    /**
     * One line per tracked device, "id STATUS", with the file descriptor appended when the device
     * is open, for example "1002 OPEN_SUCCESSFUL 57".
     */
    String getDevInfos() {
        String devInfos = "";
        for (UsbDeviceStatus status : mDevices.values()) {
            String info = status.mDeviceId + " " + status.mStatus.toString();
            if (status.mStatus == Status.OPEN_SUCCESSFUL) {
                info += " " + status.mConnection.getFileDescriptor();
            }
            devInfos += info + "\n";
        }

        return devInfos;
    }

    @Override
    public void check() {
        // Mark phase: devices still present set the flag again in the loop below.
        for (UsbDeviceStatus status : mDevices.values()) {
            status.mConnected = false;
        }

        StringBuilder sb = new StringBuilder("devices:\n");
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {

            UsbDevice device = deviceIterator.next();
            UsbDeviceStatus status = mDevices.get(device.getDeviceId());
            // First sighting: the full descriptor goes to native code with permission
            // PERMISSION_MUST_BE_REQUESTED and open mode OPEN_MUST_BE_REQUESTED.
            if (status == null) {
                status = new UsbDeviceStatus(device);
                mDevices.put(device.getDeviceId(), status);
                SmglJni.logI(SmglUsb.TAG, "new connected: " + status.mUsbDevice.toString());
                sendUsbDeviceStatus(status);
            }
            status.mConnected = true;

            sb.append(device.toString() + "-" + status.toString());
        }
        SmglJni.logName("android-usb", sb.toString());

        // An explicit iterator is needed so entries can be removed while iterating, which a
        // for-each loop over values() would not allow.
        Iterator<UsbDeviceStatus> removedIterator = mDevices.values().iterator();
        while (removedIterator.hasNext()) {
            UsbDeviceStatus status = removedIterator.next();
            if (!status.mConnected) {
                SmglJni.logI(SmglUsb.TAG, "disconnected: " + status.mUsbDevice.toString());

                // An open device is closed first, so native code gets the closed notice before the
                // disconnected notice.
                if (status.mStatus == Status.OPEN_SUCCESSFUL) {
                    closeDevice(status);
                }

                SmglJni.sendDisconnectedUsbDevice(status.mDeviceId);
                status.mStatus = Status.DISCONNECTED;
                removedIterator.remove();
            }
        }

        // Retries devices whose last open attempt failed but has not yet reached
        // MAX_FAILED_OPEN_COUNT.
        for (UsbDeviceStatus status : mDevices.values()) {
            if (status.mStatus == Status.TRY_TO_OPEN) {
                openDevice(status);
            } else if (status.mStatus == Status.AVAILABLE) {

            }
        }

        int cmdCounter = 0;
        long command;
        // each command packs: bits 48-63 command specific data, bits 32-47 command number, bits 0-31 device id
        while ((command = SmglJni.getNextUsbDeviceCommand()) >= 0) {
            cmdCounter++;
            long specific = (command >> 48) & 0xFFFF;
            long commandNr = (command >> 32) & 0xFFFF;
            long devId = command & 0xFFFFFFFFL;

            UsbDevToAndroidCommand cmd = UsbDevToAndroidCommand.valueOfNr((int) commandNr);
            UsbDeviceStatus status = mDevices.get((int) devId);
            if (status == null) {
                SmglJni.logE(TAG, "Can't handle command " + cmd + "(" + commandNr + "), for device with dev id "
                        + devId + ". Device not found");
                continue;
            }

            SmglJni.logI(TAG, "cmd " + commandNr + " " + cmd + ", cmd specific " + specific + ", dev id " + devId);

            switch (cmd) {

            case UNKNOWN:
                SmglJni.logE(TAG, "Can't handle command " + cmd + "(" + commandNr + "), for device with dev id "
                        + devId + ". Command not supported");
                break;

            case REQUEST_PERMISSION:
                SmglJni.logI(TAG, "TODO: cmd " + commandNr + " " + cmd + ", dev id " + devId);

                // The system request is not made here; the device is only queued, and the loop at
                // the end of check issues it once the gate is open.
                status.mStatus = Status.IS_QUEUED_FOR_REQUEST;
                status.mPermission = Permission.PERMISSION_REQUEST_WAITING;
                SmglJni.sendUsbDevicePermissionStatus(status.mDeviceId, status.mPermission.ordinal());

                break;

            case REQUEST_OPEN:
                long configIndex = (specific >> 8) & 0xFF;
                long interfaceIndex = specific & 0xFF;

                SmglJni.logI(TAG, "TODO: cmd " + commandNr + " " + cmd + ", a " + configIndex + " b " + interfaceIndex + ", dev id " + devId);

                // The failure count is reset so each new request gets the full number of attempts;
                // if this first openDevice call fails, the TRY_TO_OPEN status makes later check
                // calls retry. After openDevice, control falls into default, which only breaks.
                status.mStatus = Status.TRY_TO_OPEN;
                status.mOpenFailedCount = 0;
                status.mOpenMode = OpenMode.OPEN_REQUEST_TRYING;
                status.mUsbConfigurationIndex = (int) configIndex;
                status.mUsbInterfaceIndex = (int) interfaceIndex;
                SmglJni.sendUsbDeviceOpenMode(status.mDeviceId, status.mOpenMode.ordinal());

                openDevice(status);

            default:
                break;
            }
        }
        if (cmdCounter > 0) {
            SmglJni.logI(TAG, "received " + cmdCounter + " commands");
        }

        // Only the first queued device found is requested on each pass, in HashMap order; the
        // others wait for later check calls after the receiver reopens the gate.
        if (mNextRequestIsAllowed) {
            for (UsbDeviceStatus status : mDevices.values()) {
                if (status.mStatus == Status.IS_QUEUED_FOR_REQUEST) {
                    status.mStatus = Status.REQUEST_PERMISSION;
                    mNextRequestIsAllowed = false;
                    mUsbManager.requestPermission(status.mUsbDevice, mPermissionIntent);
                    break;
                }
            }
        }

    }

    /**
     * Each failure after the connection is obtained closes it before counting the failure. On
     * success the connection stays open in status, and native code is given its file descriptor.
     */
    private void openDevice(UsbDeviceStatus status) {
        status.mConnection = mUsbManager.openDevice(status.mUsbDevice);
        if (status.mConnection == null) {
            handleOpenError(status, "Open USB device failed");
            return;
        }

        int fd = status.mConnection.getFileDescriptor();
        if (fd == -1) {
            status.mConnection.close();
            handleOpenError(status, "Get native USB device file descriptor failed");
            return;
        }

        // configure=true selects the configuration and alternate setting before the claim;
        // failures in those steps are only logged.
        UsbInterface usbInterface = getUsbInterface(status, status.mUsbConfigurationIndex, status.mUsbInterfaceIndex,
                true);
        if (usbInterface == null) {
            status.mConnection.close();
            handleOpenError(status, "Get interface with index " + status.mUsbInterfaceIndex + " failed");
            return;
        }
        // force=true asks Android to detach any kernel driver bound to the interface so the claim
        // can succeed.
        if (!status.mConnection.claimInterface(usbInterface, true)) {
            status.mConnection.close();
            handleOpenError(status, "Can't claim interface with id " + usbInterface.getId() + " failed");
            return;
        }

        status.mStatus = Status.OPEN_SUCCESSFUL;
        status.mOpenMode = OpenMode.OPEN_REQUEST_SUCCESSFUL_NOW_DIRECT;
        SmglJni.sendUsbDeviceOpenModeWithFd(status.mDeviceId, status.mOpenMode.ordinal(), fd);
    }

    /**
     * On API 21 and later, looks up the configuration by index and then the interface within it.
     * Older versions expose only the device's interface list, so any configIndex other than 0 is
     * rejected with null. With configure set, setConfiguration and setInterface are applied to the
     * open connection.
     */
    private UsbInterface getUsbInterface(UsbDeviceStatus status, int configIndex, int interfaceIndex, boolean configure) {
        UsbInterface usbInterface = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsbConfiguration usbConfiguration = status.mUsbDevice.getConfiguration(configIndex);
            if (usbConfiguration == null) {
                SmglJni.logE(TAG, "Get configuration with index " + configIndex + " failed");
                return null;
            }
            usbInterface = usbConfiguration.getInterface(interfaceIndex);

            if (configure) {
                if (!status.mConnection.setConfiguration(usbConfiguration)) {
                    SmglJni.logW(TAG, "Set usb configuration failed");
                }
                // The null check keeps setInterface from being called without an interface; the
                // caller still sees the null and fails the open.
                if (usbInterface == null || !status.mConnection.setInterface(usbInterface)) {
                    SmglJni.logW(TAG, "Set usb interface failed");
                }
            }
        } else {
            if (configIndex != 0) {
                SmglJni.logE(TAG, "Can't open config with index " + configIndex
                        + ". Android version doesn't support multiple usb configurations.");
                return null;
            }
            usbInterface = status.mUsbDevice.getInterface(interfaceIndex);
        }
        return usbInterface;
    }

    /**
     * For example, the third failure logs "(3/5)"; the fifth sets OPEN_FAILED, which stops the
     * retries in check, and reports OPEN_REQUEST_FAILED.
     */
    private void handleOpenError(UsbDeviceStatus status, String errorMsg) {
        status.mOpenFailedCount++;
        SmglJni.logE(TAG, errorMsg + " (" + status.mOpenFailedCount + "/" + MAX_FAILED_OPEN_COUNT + ")");
        if (status.mOpenFailedCount >= MAX_FAILED_OPEN_COUNT) {
            status.mStatus = Status.OPEN_FAILED;
            status.mOpenMode = OpenMode.OPEN_REQUEST_FAILED;
            SmglJni.sendUsbDeviceOpenMode(status.mDeviceId, status.mOpenMode.ordinal());
        }
    }

    /**
     * Does nothing unless the device is OPEN_SUCCESSFUL, so closeAllDevices can pass every entry.
     * The interface is looked up with configure=false so that releasing it does not reselect the
     * configuration.
     */
    private void closeDevice(UsbDeviceStatus status) {
        if (status.mStatus != Status.OPEN_SUCCESSFUL) {
            return;
        }

        {
            UsbInterface usbInterface = getUsbInterface(status, status.mUsbConfigurationIndex,
                    status.mUsbInterfaceIndex, false);
            if (usbInterface != null) {
                if (!status.mConnection.releaseInterface(usbInterface)) {
                    SmglJni.logW(TAG, "Release interface with id " + usbInterface.getId() + " failed");
                }
            } else {
                SmglJni.logE(TAG, "Can't get interface for releasing.");
            }
        }

        // The status goes back to AVAILABLE and the indices are cleared, so reopening needs a new
        // REQUEST_OPEN command; the permission state is kept.
        status.mStatus = Status.AVAILABLE;
        status.mConnection.close();
        status.mConnection = null;
        status.mUsbConfigurationIndex = -1;
        status.mUsbInterfaceIndex = -1;
        SmglJni.sendClosedUsbDevice(status.mDeviceId);
    }

    private void closeAllDevices() {
        for (UsbDeviceStatus status : mDevices.values()) {
            closeDevice(status);
        }
    }

    /**
     * Handles the permission result for the device that check requested; each branch ends by
     * reopening the gate, including when the device has already gone, so later queued requests can
     * proceed.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbDeviceStatus status = device != null ? mDevices.get(device.getDeviceId()) : null;

                    if (device == null || status == null) {
                        SmglJni.logD(TAG, "device no longer exist for permission");
                        mNextRequestIsAllowed = true;
                    } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Only the permission is recorded here; opening waits for a REQUEST_OPEN
                        // command from native code.
                        status.mStatus = Status.PERMISSION_GRANTED;
                        status.mPermission = Permission.PERMISSION_GRANTED;
                        SmglJni.logD(TAG, "permission granted for device " + device);
                        SmglJni.sendUsbDevicePermissionStatus(status.mDeviceId, status.mPermission.ordinal());
                    } else {
                        status.mStatus = Status.PERMISSION_DENIED;
                        SmglJni.logD(TAG, "permission denied for device " + device);
                        status.mPermission = Permission.PERMISSION_DENIED;
                        SmglJni.sendUsbDevicePermissionStatus(status.mDeviceId, status.mPermission.ordinal());
                    }
                    mNextRequestIsAllowed = true;
                }

            }
        }
    };

    /**
     * Sends the device, then each configuration, each of its interfaces and each of their
     * endpoints, and ends with the current permission and open mode ordinals. Below API 21 it
     * reports a single configuration with id 1, an empty name, max power -1, the device's
     * interface list, and interface names of "(not supported)".
     */
    private static void sendUsbDeviceStatus(UsbDeviceStatus status) {

        UsbDevice device = status.mUsbDevice;

        String manufacture_string = "";
        String product_string = "";
        int configCount = 1; // TODO: is one correct?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manufacture_string = device.getManufacturerName();
            product_string = device.getProductName();
            configCount = device.getConfigurationCount();
        }

        int device_id = device.getDeviceId();
        SmglJni.sendUsbDeviceInformation(device_id, device.getDeviceName(), device.getDeviceClass(),
                device.getDeviceSubclass(), device.getDeviceProtocol(), device.getVendorId(), device.getProductId(),
                manufacture_string, product_string, configCount);

        UsbConfiguration config;
        int configuration_id = 1; // TODO: is this correct?
        String configuration_name = "";
        int configuration_max_power = -1;
        // This count is used as is below API 21; on newer versions each configuration's own count
        // replaces it.
        int interface_count = device.getInterfaceCount();
        for (int usb_configuration_index = 0; usb_configuration_index < configCount; usb_configuration_index++) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                config = device.getConfiguration(usb_configuration_index);
                configuration_id = config.getId();
                configuration_max_power = config.getMaxPower();
                configuration_name = config.getName();
                interface_count = config.getInterfaceCount();
            }
            SmglJni.sendUsbConfigurationInformation(device_id, configuration_id, configuration_name,
                    configuration_max_power, interface_count);

            for (int usb_interface_index = 0; usb_interface_index < interface_count; usb_interface_index++) {
                UsbInterface usbInterface;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    usbInterface = device.getConfiguration(usb_configuration_index)
                            .getInterface(usb_interface_index);
                } else {
                    usbInterface = device.getInterface(usb_interface_index);
                }
                String name = "(not supported)";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    name = usbInterface.getName();
                }
                SmglJni.sendUsbInterfaceInformation(device_id, configuration_id, usbInterface.getId(), name,
                        usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                        usbInterface.getInterfaceProtocol(), usbInterface.getEndpointCount());

                // Endpoints are tagged with the device id, the configuration id and the interface
                // id, not with the loop indices.
                int interface_device_id = usbInterface.getId();
                int endpoint_count = usbInterface.getEndpointCount();
                for (int i = 0; i < endpoint_count; i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    SmglJni.sendUsbEnpointInformation(device_id, configuration_id, interface_device_id,
                            endpoint.getAddress(), endpoint.getEndpointNumber(), endpoint.getDirection(),
                            endpoint.getAttributes(), endpoint.getType(), endpoint.getMaxPacketSize(),
                            endpoint.getInterval());
                }
            }
        }
        SmglJni.finishSendUsbDeviceInformation(device_id, status.mPermission.ordinal(), status.mOpenMode.ordinal());
    }

    @Override
    public String getName() {
        return "Usb";
    }

    /**
     * The command number decoded in check maps to a constant by ordinal: 1 is REQUEST_PERMISSION
     * and 2 is REQUEST_OPEN. Numbers outside the array, such as 3 or -1, map to UNKNOWN, and 0 is
     * UNKNOWN itself.
     */
    enum UsbDevToAndroidCommand {
        UNKNOWN, REQUEST_PERMISSION, REQUEST_OPEN;

        public static UsbDevToAndroidCommand valueOfNr(int nr) {
            UsbDevToAndroidCommand[] values = UsbDevToAndroidCommand.values();
            if (nr < 0 || nr >= values.length) {
                return UsbDevToAndroidCommand.UNKNOWN;
            }
            return values[nr];
        }
    }
}
