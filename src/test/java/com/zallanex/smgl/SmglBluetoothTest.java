/*
 * Runs SmglBluetooth inside SmglApp, whose periodic check takes the device ids the engine queues
 * in ShadowSmglJni.btIdsForRegister and btIdsForUnregister. Each test queues ids and advances the
 * main looper with idleFor. It then checks the permission request, the LE scan, the GATT
 * connection and what is sent to the engine. setUp starts the app with supportedHardwareTypes at
 * 2, then gives it the LE feature and an enabled adapter, both of which register needs.
 */
package com.zallanex.smgl;

import static com.zallanex.smgl.ShadowSmglJni.sent;
import static com.zallanex.smgl.SmglExActivityTest.idleFor;
import static com.zallanex.smgl.SmglExActivityTest.startSmglApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zallanex.smgl.SmglExActivityTest.SmglApp;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmglBluetoothTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private ActivityController<SmglApp> app;
    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUp() {
        ShadowSmglJni.reset();
        ShadowSmglJni.supportedHardwareTypes = 2;
        app = startSmglApp();
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = shadowOf(((BluetoothManager) app.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        adapter.setEnabled(true);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Builds a primary service with a notifying input characteristic, added first and carrying a
     * writable descriptor, and a writable output characteristic. Tests reach the input by index 0,
     * so the order in which they are added matters.
     */
    static BluetoothGattService nordicUart() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        input.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(input);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Test
    public void aMidiDeviceIsFoundConnectedAndTalkedTo() throws Exception {
        // The queued id stays queued while permission is only requested. After two seconds the app
        // has asked for coarse location with request code 1, and it takes the id only once the
        // grant arrives.
        ShadowSmglJni.btIdsForRegister.add(7);
        idleFor(2);
        assertEquals(1, shadowOf(app.get()).getLastRequestedPermission().requestCode);
        assertEquals(List.of(COARSE), List.of(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions));
        assertEquals(List.of(7), List.copyOf(ShadowSmglJni.btIdsForRegister));
        app.get().onRequestPermissionsResult(1, new String[] {COARSE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(1);
        assertTrue(ShadowSmglJni.btIdsForRegister.isEmpty());

        BluetoothAdapter.LeScanCallback scan = adapter.getSingleLeScanCallback();
        BluetoothDevice speaker = device("00:11:22:33:44:55", "Speaker");
        BluetoothDevice midi = device("00:11:22:33:44:66", "MD-BT01");
        // The speaker is ignored. The second device gets a single GATT connection although it is
        // seen twice, and the scan is stopped after that first match.
        scan.onLeScan(speaker, -40, new byte[0]);
        scan.onLeScan(midi, -40, new byte[0]);
        scan.onLeScan(midi, -40, new byte[0]);
        assertTrue(shadowOf(speaker).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(midi).getBluetoothGatts().size());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        BluetoothGatt gatt = shadowOf(midi).getBluetoothGatts().get(0);
        BluetoothGattService service = nordicUart();
        shadowOf(gatt).addDiscoverableService(service);
        // The connection leads to service discovery, then notifications switched on through the
        // input's descriptor, and then the id handed to the engine for callbacks.
        shadowOf(gatt).notifyConnection(midi.getAddress());
        BluetoothGattCharacteristic input = service.getCharacteristics().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, input.getDescriptors().get(0).getValue());
        assertEquals(List.of("7"), sent("setSmglBluetoothForCallback"));

        // Bytes reach the engine as signed Java bytes with the device id first, so 0x80 shows as
        // -128 and 0x90 as -112.
        byte[] noteOn = {(byte) 0x80, (byte) 0x80, (byte) 0x90, 60, 100};
        input.setValue(noteOn);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, input, noteOn);
        assertEquals(List.of("7 [-128, -128, -112, 60, 100]"), sent("sendMidiInputBytes"));
        // A write returns the number of bytes written, here 5, and the bytes reach the GATT
        // unchanged.
        assertEquals(5, ShadowSmglJni.bluetooth.writeToDevice(7, noteOn));
        assertArrayEquals(noteOn, shadowOf(gatt).getLatestWrittenBytes());

        // An unregister and a register are queued for the same check. The old id is let go first,
        // so the new one is accepted, a new scan starts and the same device is connected again
        // through a second GATT.
        ShadowSmglJni.btIdsForUnregister.add(7);
        ShadowSmglJni.btIdsForRegister.add(8);
        idleFor(1);
        adapter.getSingleLeScanCallback().onLeScan(midi, -40, new byte[0]);
        assertEquals(2, shadowOf(midi).getBluetoothGatts().size());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void registerNeedsLeAndAnEnabledAdapter() {
        SmglApp activity = app.get();
        adapter.setEnabled(false);
        // Each missing piece makes register return false: a disabled adapter, no LE feature or no
        // Bluetooth support. The static support switch is put back at once.
        assertFalse(new SmglBluetooth().register(activity));
        adapter.setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new SmglBluetooth().register(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new SmglBluetooth().register(activity));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // With everything present, register succeeds, and mPermission tells whether the coarse
        // permission still has to be requested or is already granted.
        SmglBluetooth queued = new SmglBluetooth();
        assertTrue(queued.register(activity));
        assertEquals(SmglBluetooth.Status.IS_QUEUED_FOR_REQUEST, queued.mPermission);
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        SmglBluetooth granted = new SmglBluetooth();
        assertTrue(granted.register(activity));
        assertEquals(SmglBluetooth.Status.PERMISSION_GRANTED, granted.mPermission);
    }

    @Test
    public void aDeniedPermissionHandlesNoIds() {
        ShadowSmglJni.btIdsForRegister.add(7);
        idleFor(2);
        // After a denial, the id is left in the queue and no scan is started.
        app.get().onRequestPermissionsResult(1, new String[] {COARSE}, new int[] {PackageManager.PERMISSION_DENIED});
        idleFor(2);
        assertEquals(List.of(7), List.copyOf(ShadowSmglJni.btIdsForRegister));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void oneIdIsHeldAtATimeAndUnregisterStopsTheScan() {
        // Granted up front, so registration does not wait on a permission dialog.
        shadowOf(app.get().getApplication()).grantPermissions(COARSE);
        ShadowSmglJni.btIdsForRegister.addAll(List.of(7, 8));
        ShadowSmglJni.btIdsForUnregister.add(9);
        // In each check, the unregister queue is handled before the register queue. 9 is refused
        // because no id is held, 7 is taken, and 8 is refused because only one id is held at a
        // time. The refused 8 still leaves the queue, as the later log shows 8 only once more.
        idleFor(3);
        ShadowSmglJni.btIdsForUnregister.add(7);
        ShadowSmglJni.btIdsForRegister.add(8);
        idleFor(1);
        assertTrue(ShadowSmglJni.btIdsForRegister.isEmpty() && ShadowSmglJni.btIdsForUnregister.isEmpty());
        assertEquals(List.of("bluetooth dev id unregistered with 9 failed (currently only a single dev id supported)",
                "bluetooth dev id registered with 7",
                "bluetooth dev id registered with 8 failed (currently only a single dev id supported)",
                "bluetooth dev id unregistered with 7", "bluetooth dev id registered with 8"),
                ShadowLog.getLogsForTag("SmglBluetooth").stream().map(l -> l.msg).filter(m -> m.startsWith("bluetooth dev id")).toList());
        // A single scan runs for 8, and destroying the activity stops it.
        assertEquals(1, adapter.getLeScanCallbacks().size());
        app.pause().stop().destroy();
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
