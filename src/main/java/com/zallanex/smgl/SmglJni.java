package com.zallanex.smgl;

public class SmglJni {


    static final int LOG_VERBOSE = 2;
    static final int LOG_DEBUG = 3;
    static final int LOG_INFO = 4;
    static final int LOG_WARN = 5;
    static final int LOG_ERROR = 6;
    static final int LOG_FATAL = 7;

    static void logD(String tag, String text) { log(LOG_DEBUG, tag, text); }
    static void logI(String tag, String text) { log(LOG_INFO, tag, text); }
    static void logW(String tag, String text) { log(LOG_WARN, tag, text); }
    static void logE(String tag, String text) { log(LOG_ERROR, tag, text); }

    static native int getSmglWindowState();

    static native void setSmglLastOnDestroy(long time);
    static native long getSmglLastOnDestroy();
    static native void resetSmglWindowState();

    static native void setSmglExActivityStatus(int newStatus);

    static native void forceCreationOfAndroidDevicesObject();
    static native void setForceExitForNativeActivity(boolean force);

    /** Get supported hardware types (flags like USB, Bluetooth, Sensor) */
    static native int getSupportedHardwareTypes();

    /** USB permission status of a device */
    static native void sendUsbDevicePermissionStatus(int deviceId, int status);

    /** USB notify that a device is disconnected */
    static native void sendDisconnectedUsbDevice(int deviceId);

    /** USB notify that a device is closed */
    static native void sendClosedUsbDevice(int deviceId);

    /** USB notify the open mode of a device */
    static native void sendUsbDeviceOpenMode(int deviceId, int mode);

    static native long getNextUsbDeviceCommand();

    /** USB notify the open mode of a device with its file descriptor */
    static native void sendUsbDeviceOpenModeWithFd(int deviceId, int mode, int fd);

    /** USB generic device information */
    static native void sendUsbDeviceInformation(int deviceId, String deviceName, int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol, String manufacturerName, String serialNumber, int deviceVersion);

    /** USB configuration information */
    static native void sendUsbConfigurationInformation(int deviceId, int configIndex, String configName, int attributes, int maxPower);

    /** USB interface information */
    static native void sendUsbInterfaceInformation(int deviceId, int configIndex, int interfaceIndex, String interfaceName, int interfaceClass, int interfaceSubclass, int interfaceProtocol, int endpointCount);

    /** USB endpoint information */
    static native void sendUsbEnpointInformation(int deviceId, int configIndex, int interfaceIndex, int endpointIndex, int address, int attributes, int maxPacketSize, int interval, int endpointType, int direction);

    /** notify that USB information was sent */
    static native void finishSendUsbDeviceInformation(int permissionId, int fd, int dupFd);

    /** MIDI input bytes for C++ */
    static native void sendMidiInputBytes(int deviceId, byte[] byteBuffer);

    /** get bluetooth id that should register for callbacks */
    static native int getBtIdForRegister();

    /** get bluetooth id that should unregister from callbacks */
    static native int getBtIdForUnregister();

    static native void setSmglBluetoothForCallback(final SmglBluetooth smglBluetooth, final int type);

    static native boolean popBtIdRegistered(int id);

    static native boolean popBtIdUnregistered(int id);

    /** send ad load status */
    static native void setLoadAdStatus(final int status);

    static native void setLoadAdStatusWithErrorMsg(final int status, final int errorCode, final String errorMessage, final String errorDomain);

    /** send AdMob init status */
    static native void setAdMobInitStatus(final int status);

    static native void onRequestPermissionsResult(int requestCode, final String permission, final int permissionResult);

    /** send accelerometer event */
    static native void sendAccelerometerEvent(final long timestamp, final float x, final float y, final float z);
    static native void sendLinearAccelerationEvent(final long timestamp, final float x, final float y, final float z);
    static native void sendGravityEvent(final long timestamp, final float x, final float y, final float z);

    static native void sendGyroscopeEvent(final long timestamp, final float x, final float y, final float z);

    static native int getSensorRequestedFlags();

    /**
     * Send a rotation vector event.
     *
     * @param timestamp time of the event
     * @param x, y, z are the values of the sensor
     * @param scalar is the scalar value of the sensor
     * @param heading_accuracy is the heading accuracy
     * @param accuracy is the accuracy of the sensor
     */
    static native void sendRotationVectorEvent(final long timestamp, final float x, final float y, final float z, final float scalar, final float heading_accuracy, final int accuracy);

    /**
     * Log the message with the given name.
     *
     * @param name Name of the log
     * @param message Message that will be written
     */
    static native void logName(final String name, final String message);

    /**
     * Log the message with the given name, adding to existing logs.
     *
     * @param name Name of the log
     * @param message Message that will be written
     */
    static native void logNameAdd(final String name, final String message);

    /**
     * Android Log-support for Cpp.
     * @param level log level
     * @param tag log tag
     * @param text log message
     */
    static native void log(int level, String tag, String text);

    /**
     * To move a thread that exists already from Java to the Cpp process manager.
     *
     * @param threadName name of the thread
     * @param initialTaskName name of the first task
     */
    static native int registerExistingThread(final String threadName, final String initialTaskName);

    /**
     * Give the Cpp process manager a command to unregister the current thread.
     */
    static native boolean unregisterExistingThread();

    /**
     * Update the life state of the Cpp process manager.
     */
    static native void updateActiveCountOfExistingThread();

}
