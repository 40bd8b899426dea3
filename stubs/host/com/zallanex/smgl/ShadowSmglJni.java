package com.zallanex.smgl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native SMGL engine (libsmgl-main and the libraries it needs), which can't be
 * had here: a Robolectric shadow of SmglJni's natives. It answers what the Java side asks from the
 * values that the engine's side sets below, and keeps, per kind, and prints what it is sent.
 */
@Implements(SmglJni.class)
public class ShadowSmglJni {
    // The engine's side: a clean start with the window up.
    public static int windowState = 1;
    public static long lastOnDestroy = -1;
    public static int supportedHardwareTypes = 0;
    public static int sensorRequestedFlags = 0;
    public static final Deque<Long> usbCommands = new ArrayDeque<>();
    public static final Deque<Integer> btIdsForRegister = new ArrayDeque<>();
    public static final Deque<Integer> btIdsForUnregister = new ArrayDeque<>();

    // What the Java side sent, in order: each call's kind and arguments.
    private static final List<String> calls = new ArrayList<>();
    public static final List<Thread> threads = new ArrayList<>();
    public static Object context = null;
    public static SmglBluetooth bluetooth = null;

    public static synchronized void reset() {
        windowState = 1;
        lastOnDestroy = -1;
        supportedHardwareTypes = 0;
        sensorRequestedFlags = 0;
        usbCommands.clear();
        btIdsForRegister.clear();
        btIdsForUnregister.clear();
        calls.clear();
        threads.clear();
        context = null;
        bluetooth = null;
    }

    /** Each call of this kind, its arguments joined by spaces. */
    public static synchronized List<String> sent(String kind) {
        List<String> sent = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(kind + " ")) {
                sent.add(call.substring(kind.length() + 1));
            }
        }
        return sent;
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    static synchronized void record(String kind, Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(sb.length() > 0 ? " " : "").append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
        }
        calls.add(kind + " " + sb);
        System.out.println("engine <- " + kind + " " + sb);
    }

    @Implementation
    protected static int getSmglWindowState() { return windowState; }

    @Implementation
    protected static void setSmglLastOnDestroy(long time) {
        lastOnDestroy = time;
        record("setSmglLastOnDestroy", time);
    }

    @Implementation
    protected static long getSmglLastOnDestroy() { return lastOnDestroy; }

    @Implementation
    protected static void resetSmglWindowState() {
        windowState = 0;
        record("resetSmglWindowState");
    }

    @Implementation
    protected static void setSmglExActivityStatus(int newStatus) { record("setSmglExActivityStatus", newStatus); }

    @Implementation
    protected static void forceCreationOfAndroidDevicesObject() { record("forceCreationOfAndroidDevicesObject"); }

    @Implementation
    protected static void setForceExitForNativeActivity(boolean force) { record("setForceExitForNativeActivity", force); }

    @Implementation
    protected static int getSupportedHardwareTypes() { return supportedHardwareTypes; }

    @Implementation
    protected static void sendUsbDevicePermissionStatus(int deviceId, int status) {
        record("sendUsbDevicePermissionStatus", deviceId, status);
    }

    @Implementation
    protected static void sendDisconnectedUsbDevice(int deviceId) { record("sendDisconnectedUsbDevice", deviceId); }

    @Implementation
    protected static void sendClosedUsbDevice(int deviceId) { record("sendClosedUsbDevice", deviceId); }

    @Implementation
    protected static void sendUsbDeviceOpenMode(int deviceId, int mode) { record("sendUsbDeviceOpenMode", deviceId, mode); }

    @Implementation
    protected static synchronized long getNextUsbDeviceCommand() {
        return usbCommands.isEmpty() ? -1 : usbCommands.poll();
    }

    @Implementation
    protected static void sendUsbDeviceOpenModeWithFd(int deviceId, int mode, int fd) {
        record("sendUsbDeviceOpenModeWithFd", deviceId, mode, fd);
    }

    @Implementation
    protected static void sendUsbDeviceInformation(int deviceId, String deviceName, int vendorId, int productId,
            int deviceClass, int deviceSubclass, int deviceProtocol, String manufacturerName, String serialNumber,
            int deviceVersion) {
        record("sendUsbDeviceInformation", deviceId, deviceName, vendorId, productId, deviceClass, deviceSubclass,
                deviceProtocol, manufacturerName, serialNumber, deviceVersion);
    }

    @Implementation
    protected static void sendUsbConfigurationInformation(int deviceId, int configIndex, String configName,
            int attributes, int maxPower) {
        record("sendUsbConfigurationInformation", deviceId, configIndex, configName, attributes, maxPower);
    }

    @Implementation
    protected static void sendUsbInterfaceInformation(int deviceId, int configIndex, int interfaceIndex,
            String interfaceName, int interfaceClass, int interfaceSubclass, int interfaceProtocol, int endpointCount) {
        record("sendUsbInterfaceInformation", deviceId, configIndex, interfaceIndex, interfaceName, interfaceClass,
                interfaceSubclass, interfaceProtocol, endpointCount);
    }

    @Implementation
    protected static void sendUsbEnpointInformation(int deviceId, int configIndex, int interfaceIndex,
            int endpointIndex, int address, int attributes, int maxPacketSize, int interval, int endpointType,
            int direction) {
        record("sendUsbEnpointInformation", deviceId, configIndex, interfaceIndex, endpointIndex, address,
                attributes, maxPacketSize, interval, endpointType, direction);
    }

    @Implementation
    protected static void finishSendUsbDeviceInformation(int permissionId, int fd, int dupFd) {
        record("finishSendUsbDeviceInformation", permissionId, fd, dupFd);
    }

    @Implementation
    protected static void sendMidiInputBytes(int deviceId, byte[] byteBuffer) {
        record("sendMidiInputBytes", deviceId, byteBuffer);
    }

    @Implementation
    protected static synchronized int getBtIdForRegister() {
        return btIdsForRegister.isEmpty() ? -1 : btIdsForRegister.peek();
    }

    @Implementation
    protected static synchronized int getBtIdForUnregister() {
        return btIdsForUnregister.isEmpty() ? -1 : btIdsForUnregister.peek();
    }

    @Implementation
    protected static void setSmglBluetoothForCallback(SmglBluetooth smglBluetooth, int type) {
        bluetooth = smglBluetooth;
        record("setSmglBluetoothForCallback", type);
    }

    @Implementation
    protected static synchronized boolean popBtIdRegistered(int id) {
        if (btIdsForRegister.isEmpty() || btIdsForRegister.peek() != id) {
            return false;
        }
        btIdsForRegister.poll();
        return true;
    }

    @Implementation
    protected static synchronized boolean popBtIdUnregistered(int id) {
        if (btIdsForUnregister.isEmpty() || btIdsForUnregister.peek() != id) {
            return false;
        }
        btIdsForUnregister.poll();
        return true;
    }

    @Implementation
    protected static void setLoadAdStatus(int status) { record("setLoadAdStatus", status); }

    @Implementation
    protected static void setLoadAdStatusWithErrorMsg(int status, int errorCode, String errorMessage,
            String errorDomain) {
        record("setLoadAdStatusWithErrorMsg", status, errorCode, errorMessage, errorDomain);
    }

    @Implementation
    protected static void setAdMobInitStatus(int status) { record("setAdMobInitStatus", status); }

    @Implementation
    protected static void onRequestPermissionsResult(int requestCode, String permission, int permissionResult) {
        record("onRequestPermissionsResult", requestCode, permission, permissionResult);
    }

    @Implementation
    protected static void sendAccelerometerEvent(long timestamp, float x, float y, float z) {
        record("sendAccelerometerEvent", timestamp, x, y, z);
    }

    @Implementation
    protected static void sendLinearAccelerationEvent(long timestamp, float x, float y, float z) {
        record("sendLinearAccelerationEvent", timestamp, x, y, z);
    }

    @Implementation
    protected static void sendGravityEvent(long timestamp, float x, float y, float z) {
        record("sendGravityEvent", timestamp, x, y, z);
    }

    @Implementation
    protected static void sendGyroscopeEvent(long timestamp, float x, float y, float z) {
        record("sendGyroscopeEvent", timestamp, x, y, z);
    }

    @Implementation
    protected static int getSensorRequestedFlags() { return sensorRequestedFlags; }

    @Implementation
    protected static void sendRotationVectorEvent(long timestamp, float x, float y, float z, float scalar,
            float headingAccuracy, int accuracy) {
        record("sendRotationVectorEvent", timestamp, x, y, z, scalar, headingAccuracy, accuracy);
    }

    @Implementation
    protected static void logName(String name, String message) { record("logName", name + ": " + message); }

    @Implementation
    protected static void logNameAdd(String name, String message) { record("logNameAdd", name + ": " + message); }

    @Implementation
    protected static void log(int level, String tag, String text) {
        record("log", "VDIWEF".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + ": " + text);
    }

    @Implementation
    protected static synchronized int registerExistingThread(String threadName, String initialTaskName) {
        threads.add(Thread.currentThread());
        record("registerExistingThread", threadName, initialTaskName);
        return 1;
    }

    @Implementation
    protected static synchronized boolean unregisterExistingThread() {
        record("unregisterExistingThread", Thread.currentThread().getName());
        return threads.remove(Thread.currentThread());
    }

    @Implementation
    protected static void updateActiveCountOfExistingThread() {
        record("updateActiveCountOfExistingThread");
    }
}
