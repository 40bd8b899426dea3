/*
 * Tests SmglUsb inside SmglApp with supportedHardwareTypes at 1. Three shadows stand in for the
 * system: one takes device ids from the digits of the device name, one is a permission dialog that
 * keeps each request for the test to answer, and one is a connection whose file descriptor the
 * test sets. Engine commands are longs packed by command and queued in ShadowSmglJni.usbCommands.
 * The app's polling takes them, and the test reads the messages sent back.
 */
package com.zallanex.smgl;

import static com.zallanex.smgl.ShadowSmglJni.sent;
import static com.zallanex.smgl.SmglExActivityTest.idleFor;
import static com.zallanex.smgl.SmglExActivityTest.startSmglApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.zallanex.smgl.SmglExActivityTest.SmglApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SmglUsbTest.UsbDeviceIds.class, SmglUsbTest.PermissionDialog.class, SmglUsbTest.Connection.class})
public class SmglUsbTest {
    /** The device id as the system gives it: bus * 1000 + device number, from the device's name. */
    @Implements(UsbDevice.class)
    public static class UsbDeviceIds {
        @Implementation
        protected static int getDeviceId(String name) {
            // Drops every non-digit, so "/dev/bus/usb/001/002" becomes "001002", which parses as
            // 1002. A name with no digits throws NumberFormatException.
            return Integer.parseInt(name.replaceAll("\\D", ""));
        }
    }

    /** The system's permission dialog: keeps each request for the test to answer. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        static final List<UsbDevice> requests = new ArrayList<>();
        /**
         * Only the latest PendingIntent is held, so answer always replies to the most recent
         * request.
         */
        static PendingIntent answer;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            requests.add(device);
            answer = pendingIntent;
        }
    }

    /** A connection whose file descriptor the test sets; -1 is a device that can't be opened. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * setUp sets it back to 42 before each test.
         */
        static int fd;

        @Implementation
        protected int getFileDescriptor() {
            return fd;
        }
    }

    private ActivityController<SmglApp> app;
    private ShadowUsbManager usb;

    @Before
    public void setUp() {
        ShadowSmglJni.reset();
        ShadowSmglJni.supportedHardwareTypes = 1;
        PermissionDialog.requests.clear();
        Connection.fd = 42;
        app = startSmglApp();
        usb = shadowOf((UsbManager) app.get().getSystemService(Context.USB_SERVICE));
    }

    static UsbDevice device(String name) {
        // One interface with two endpoints, 0x81 and 0x02. The configuration's max power of 50 is
        // reported as 100 in the configuration message.
        UsbInterface usbInterface = new UsbInterface(0, 0, "midi", 1, 3, 0);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Maker", "Keys", "1.0",
                new UsbConfiguration[] {configuration}, "S1", false, false, true, false, false).build(
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
    }

    // Puts specific at bit 48, number at bit 32 and the device id in the low 32 bits, so
    // command(1, 0, 1002) is 0x1000003EA. deviceId must not be negative, since a negative int
    // would sign-extend over the upper fields.
    static long command(int number, int specific, int deviceId) {
        return ((long) specific << 48) | ((long) number << 32) | deviceId;
    }

    // Replies as the system would, through the held PendingIntent with the device and grant
    // extras; idleFor(0) then lets the app's receiver run.
    void answer(UsbDevice device, boolean granted) throws Exception {
        PermissionDialog.answer.send(app.get(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idleFor(0);
    }

    @Test
    public void aDeviceIsDescribedPermittedOpenedAndClosed() throws Exception {
        UsbDevice keys = device("/dev/bus/usb/001/002");
        usb.addOrUpdateUsbDevice(keys, false);
        idleFor(1);
        // A single check describes the device, its configuration, its interface and each endpoint.
        // Vendor 0x1234 and product 0x5678 appear as 4660 and 22136, and endpoint 0x81 appears as
        // 129.
        assertEquals(List.of("sendUsbDeviceInformation 1002 /dev/bus/usb/001/002 0 0 0 4660 22136 Maker Keys 1",
                "sendUsbConfigurationInformation 1002 1 config 100 1",
                "sendUsbInterfaceInformation 1002 1 0 midi 1 3 0 2",
                "sendUsbEnpointInformation 1002 1 0 129 1 128 2 2 64 0",
                "sendUsbEnpointInformation 1002 1 0 2 2 0 2 2 64 0",
                "finishSendUsbDeviceInformation 1002 1 1"),
                ShadowSmglJni.calls().stream().filter(c -> c.matches("(sendUsb|finishSend).*")).toList());
        assertTrue(sent("logName").get(0).startsWith("android-usb: devices:\nUsbDevice[mName=/dev/bus/usb/001/002"));

        // Command 1 opens the permission dialog, and a grant is reported as "2" followed by "4".
        ShadowSmglJni.usbCommands.add(command(1, 0, 1002));
        idleFor(1);
        assertEquals(List.of(keys), PermissionDialog.requests);
        answer(keys, true);
        assertEquals(List.of("1002 2", "1002 4"), sent("sendUsbDevicePermissionStatus"));

        // Command 2 opens the device and reports the file descriptor 42 set in setUp.
        ShadowSmglJni.usbCommands.add(command(2, 0x0000, 1002));
        idleFor(1);
        assertEquals(List.of("1002 2"), sent("sendUsbDeviceOpenMode"));
        assertEquals(List.of("1002 4 42"), sent("sendUsbDeviceOpenModeWithFd"));

        // Removing an open device sends closed, then disconnected.
        usb.removeUsbDevice(keys);
        idleFor(1);
        assertEquals(List.of("sendClosedUsbDevice 1002", "sendDisconnectedUsbDevice 1002"),
                ShadowSmglJni.calls().stream().filter(c -> c.contains("edUsbDevice")).toList());
    }

    @Test
    public void permissionRequestsGoOneAtATimeAndBadCommandsAreSkipped() throws Exception {
        UsbDevice keys = device("/dev/bus/usb/001/002");
        UsbDevice pads = device("/dev/bus/usb/001/003");
        usb.addOrUpdateUsbDevice(keys, false);
        usb.addOrUpdateUsbDevice(pads, false);
        // The unknown device id and the unsupported command are logged and skipped. Both real
        // requests are reported as "2", but only keys reaches the dialog while its request is
        // open.
        ShadowSmglJni.usbCommands.addAll(List.of(command(1, 0, 9999), command(3, 0, 1002), command(1, 0, 1002),
                command(1, 0, 1003)));
        idleFor(2);
        assertTrue(ShadowSmglJni.usbCommands.isEmpty());
        assertEquals(List.of("1002 2", "1003 2"), sent("sendUsbDevicePermissionStatus"));
        assertEquals(List.of(keys), PermissionDialog.requests);
        assertTrue(SmglExActivityTest.engineLog("SmglUsb").containsAll(List.of(
                "Can't handle command REQUEST_PERMISSION(1), for device with dev id 9999. Device not found",
                "Can't handle command UNKNOWN(3), for device with dev id 1002. Command not supported")));

        // The removed device's grant still ends its request, and no status is sent for it; pads is
        // then shown the dialog, and denying it is reported as "3".
        usb.removeUsbDevice(keys);
        idleFor(1);
        answer(keys, true);
        idleFor(1);
        assertEquals(List.of(keys, pads), PermissionDialog.requests);
        answer(pads, false);
        assertEquals(List.of("1002 2", "1003 2", "1003 3"), sent("sendUsbDevicePermissionStatus"));
    }

    @Test
    public void openIsTriedFiveTimesAndUnregisterClosesOpenDevices() throws Exception {
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002"), false);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003"), false);
        // With an fd of -1 the open fails and is retried. After four seconds only "2" has been
        // sent; after three more, "3" follows, with five failures logged.
        Connection.fd = -1;
        ShadowSmglJni.usbCommands.add(command(2, 0, 1002));
        idleFor(4);
        assertEquals(List.of("1002 2"), sent("sendUsbDeviceOpenMode"));
        idleFor(3);
        assertEquals(List.of("1002 2", "1002 3"), sent("sendUsbDeviceOpenMode"));
        assertEquals(5, SmglExActivityTest.engineLog("SmglUsb").stream()
                .filter(l -> l.startsWith("Get native USB device file descriptor failed")).count());

        Connection.fd = 42;
        ShadowSmglJni.usbCommands.add(command(2, 0, 1003));
        idleFor(1);
        assertEquals(List.of("1003 4 42"), sent("sendUsbDeviceOpenModeWithFd"));
        // An attach intent that reaches the running activity is logged.
        app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(SmglExActivityTest.engineLog("SmglExActivity").contains("usb device is attached"));
        // Destroy closes only the device that was opened and unregisters the USB permission
        // receiver.
        app.pause().stop().destroy();
        assertEquals(List.of("1003"), sent("sendClosedUsbDevice"));
        assertFalse(shadowOf(app.get().getApplication()).hasReceiverForIntent(new Intent("com.zallanex.smgl.USB_PERMISSION")));
    }
}
