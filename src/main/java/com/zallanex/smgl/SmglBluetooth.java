/*
 * Connects a native MIDI layer to one Bluetooth LE device. register() checks LE support and builds
 * a scan callback, and check() is polled afterwards: it first requests the location permission,
 * then takes pending register or unregister ids from SmglJni, starting a scan or closing the
 * connection. When the scan sees the expected device name it connects, and the inner GATT callback
 * picks a known service, turns on notifications for its input characteristic, forwards incoming
 * bytes to SmglJni and hands this object over once an output characteristic exists. writeToDevice
 * writes to that output and waits briefly for the write callback to signal a shared condition, so
 * register() must succeed before check() or writes are used.
 */
package com.zallanex.smgl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmglBluetooth implements SmglIoInterface
{
    private final static String TAG = "SmglBluetooth";

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Built once in register(); the same instance must be passed to stopLeScan, either by
     * unregister() or from inside the callback itself.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    /**
     * Set when check() starts a scan and cleared when a matching device is found or unregister()
     * stops the scan; unregister() reads it to decide whether a scan is running.
     */
    private boolean mScanning = false;

    private Activity        mContext = null;
    /**
     * Non-null while a connection exists or is being made; onLeScan skips further matches while it
     * is set, and check() clears it on unregister so the next registered id can connect again.
     */
    private SmglGattCallback mGattCallback = null;
    private BluetoothGatt   mBluetoothGatt = null;

    // currently we can only handle one device
    private int mDevId = -1;

    private BluetoothGattCharacteristic mInput = null;
    /**
     * Set by onServicesDiscovered; writeToDevice writes to mOutput, which stays null until a known
     * output characteristic has been found.
     */
    private BluetoothGattCharacteristic mOutput = null;

    /**
     * Count calls of writeToDevice and of onCharacteristicWrite respectively.
     */
    private int mCntWrite = 0;
    private int mCntOnWrite = 0;

    /**
     * The lock and its condition pair the writing thread with the GATT callback thread: the writer
     * waits on mIsWritten while holding mLock, and onCharacteristicWrite signals under the same
     * lock.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mIsWritten = mLock.newCondition();

    /**
     * Tracks the runtime location permission: register() sets IS_QUEUED_FOR_REQUEST or
     * PERMISSION_GRANTED, and check() moves IS_QUEUED_FOR_REQUEST to REQUEST_PERMISSION when it
     * asks.
     */
    enum Status {
        UNKNOWN(0), IS_QUEUED_FOR_REQUEST(1), REQUEST_PERMISSION(3),
        PERMISSION_DENIED(4), PERMISSION_GRANTED(5);
        private int value;

        Status(int value) {
            this.value = value;
        }
    }

    /**
     * Only PERMISSION_GRANTED lets check() reach the device id handling; the field is public, so
     * code outside this class can change it.
     */
    public Status mPermission = Status.UNKNOWN;

    SmglBluetooth() {}

    /**
     * Returns false without storing the activity when LE is unsupported, there is no manager or
     * adapter, or the adapter is disabled. On success it records the permission state and prepares
     * the scan callback, but does not start scanning.
     */
    public boolean register(final Activity activity)
    {
        PackageManager pm = activity.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "Bluetooth LE not supported on this device.");
            return false;
        }

        mBluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Log.i(TAG, "Bluetooth is not available (no bluetooth manager).");
            return false;
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.i(TAG, "Bluetooth is not available (no bluetooth adapter).");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Bluetooth is disabled.");
            return false;
        }

        mContext = activity;
        // Below Android M, permissions are granted at install time, so the state is set to granted
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // ACCESS_COARSE_LOCATION is a runtime permission; if it is missing,
            // it gets requested from check()
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermission = Status.IS_QUEUED_FOR_REQUEST;
            } else {
                mPermission = Status.PERMISSION_GRANTED;
            }
        } else {
            mPermission = Status.PERMISSION_GRANTED;
        }

        // Called for each advertisement while scanning; a device is accepted only by an exact name
        // match.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                // getName() can return null for devices that advertise no name, hence the check
                // before equals.
                if (name != null) {
                    if (name.equals("MD-BT01")) { // TODO hw
                        Log.i(TAG, "found MB-BT01");
                        // Guards against a second connectGatt if the scan reports the device again
                        // before stopLeScan takes effect.
                        if (mGattCallback != null) {
                            Log.i(TAG, "already connected");
                            return;
                        }
                        /* TODO care for more than one device */
                        mGattCallback = new SmglGattCallback();
                        // autoConnect false makes a direct connection attempt; the returned client
                        // is stored because the GATT callback and writeToDevice use
                        // mBluetoothGatt.
                        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(this);

                        return;
                    }
                }
            }
        };

        return true;
    }

    /**
     * Stops a running scan and closes the connection; mDevId, mGattCallback and mBluetoothGatt
     * keep their values.
     */
    public void unregister(Activity activity)
    {
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        Log.i(TAG, "TODO unregister bluetooth");
    }

    /**
     * Polled repeatedly. Unregister is handled before register, so swapping ids in one poll works:
     * with mDevId 2, unregister 2 and register 5 pending, the first block resets mDevId to -1 and
     * the second takes 5 and starts a scan.
     */
    public void check()
    {
        // before checking our jni things, we check the permission
        // if we are not permitted we will not handle the smgl jni check
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (mPermission == Status.IS_QUEUED_FOR_REQUEST) {
                mPermission = Status.REQUEST_PERMISSION;
                // Asked only once, because the state leaves IS_QUEUED_FOR_REQUEST here; the result
                // comes back to the activity under this request code.
                mContext.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        SmglExActivity.PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        if (mPermission != Status.PERMISSION_GRANTED) { // we did not get the permission
            return;
        }
        // pending register/unregister notifications from the native side are
        // polled cyclically (from the UI thread)
        int btDevId;
        // A negative id means nothing is pending.
        if ((btDevId = SmglJni.getBtIdForUnregister()) >= 0) {
            if (mDevId == btDevId) {
                mDevId = -1;
                // Frees the connection, so that the next registered id scans and connects again.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                // Clearing this lets onLeScan accept and connect the device again after the next
                // scan starts.
                mGattCallback = null;
                Log.i(TAG, "bluetooth dev id unregistered with " + btDevId);
            } else {
                Log.e(TAG, "bluetooth dev id unregistered with " + btDevId + " failed (currently only a single dev id supported)");
            }
            // Popped in both branches, whether the id was accepted or rejected.
            SmglJni.popBtIdUnregistered(btDevId);
        }
        if ((btDevId = SmglJni.getBtIdForRegister()) >= 0) {
            // Only one device at a time; a register while another id is active is logged and
            // dropped.
            if (mDevId < 0) {
                mDevId = btDevId;
                Log.i(TAG, "bluetooth dev id registered with " + btDevId);

                mScanning = true;
                // The scan runs until onLeScan finds the named device or unregister() stops it.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                Log.e(TAG, "bluetooth dev id registered with " + btDevId + " failed (currently only a single dev id supported)");
            }
            SmglJni.popBtIdRegistered(btDevId);
        }
    }


    /**
     * Non-static inner class, so the callbacks reach the outer fields such as mBluetoothGatt,
     * mOutput, mDevId and the write lock.
     */
    class SmglGattCallback extends BluetoothGattCallback
    {
        /**
         * Keys must be lowercase UUID strings, because they are matched against UUID.toString(),
         * which prints lowercase hex; the values are only labels for the logs.
         */
        private final Map<String, String> mUuidListForService = new HashMap  <String, String>();
        private final Map<String, String> mUuidListForInputCharacteristic = new HashMap <String, String>();
        private final Map<String, String> mUuidListForOutputCharacteristic = new HashMap<String, String>();

        SmglGattCallback()
        {
            super();
            mUuidListForService.put("713d0000-503e-4c75-ba94-3148f18d941e", "RedBearLab Biscuit");
            mUuidListForService.put("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "Nordic Semiconductor nRF-UART-App");
            mUuidListForService.put("15c3d473-ab76-483f-a874-d08849b8f5c7", "QUICCO mi.1");
            mUuidListForService.put("03b80e5a-ede8-4b33-a751-6ce34ec4c700", "Apple BLE MIDI");


            mUuidListForInputCharacteristic.put("713d0002-503e-4c75-ba94-3148f18d941e", "RedBearLab Biscuit RX");
            mUuidListForInputCharacteristic.put("6e400003-b5a3-f393-e0a9-e50e24dcca9e", "Nordic Semiconductor RX");
            mUuidListForInputCharacteristic.put("c26b5a53-04e0-4706-9928-25b035924bc2", "QUICCO mi.1");
            mUuidListForInputCharacteristic.put("7772e5db-3868-4112-a1a9-f2669d106bf3", "Apple BLE MIDI");

            mUuidListForOutputCharacteristic.put("713d0003-503e-4c75-ba94-3148f18d941e", "RedBearLab Biscuit TX");
            mUuidListForOutputCharacteristic.put("6e400002-b5a3-f393-e0a9-e50e24dcca9e", "Nordic Semiconductor TX");
            // For these two entries, the input and output maps hold the same UUID, so one
            // characteristic serves both directions.
            mUuidListForOutputCharacteristic.put("c26b5a53-04e0-4706-9928-25b035924bc2", "QUICCO mi.1");
            mUuidListForOutputCharacteristic.put("7772e5db-3868-4112-a1a9-f2669d106bf3", "Apple BLE MIDI");
        }

        /**
         * Returns the first service, in discovery order, whose UUID is in the service map, or null
         * if none matches.
         */
        BluetoothGattService getMidiService(final BluetoothGatt gatt)
        {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService s : services) {
                String found = mUuidListForService.get(s.getUuid().toString());
                if (found != null) {
                    Log.i(TAG, "found service " + found + " with uuid " + s.getUuid());
                    return s;
                }
            }
            return null;
        }


        /**
         * Returns the first characteristic of the service found in the input map, or null; the
         * output lookup below works the same way with its own map.
         */
        BluetoothGattCharacteristic getMidiInputCharacteristic(final BluetoothGattService s)
        {
            List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
            for (BluetoothGattCharacteristic c : chars) {
                String found = mUuidListForInputCharacteristic.get(c.getUuid().toString());
                if (found != null) {
                    Log.i(TAG, "found input characteristic " + found + " with uuid " + c.getUuid());
                    return c;
                }
            }
            return null;
        }

        BluetoothGattCharacteristic getMidiOutputCharacteristic(final BluetoothGattService s)
        {
            List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
            for (BluetoothGattCharacteristic c : chars) {
                String found = mUuidListForOutputCharacteristic.get(c.getUuid().toString());
                if (found != null) {
                    Log.i(TAG, "found output characteristic " + found + " with uuid " + c.getUuid());
                    return c;
                }
            }
            return null;
        }



        // Implements callback methods for GATT events that the app cares about.  For example,
        // connection change and services discovered.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange, stat " + status + ", new stat " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Uses the outer mBluetoothGatt, which is the client returned by connectGatt for
                // this single connection.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing on disconnect releases the client; no reconnect is attempted from here.
                gatt.close();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            List<BluetoothGattService> services = mBluetoothGatt.getServices();
            for (BluetoothGattService s : services) {
                Log.i(TAG, "uuid " + s.getUuid());
            }

            BluetoothGattService midiService = getMidiService(gatt);
            if (midiService == null) {
                Log.i(TAG, "Can't find midi service");
                return;
            }
            BluetoothGattCharacteristic inputCharacteristic = getMidiInputCharacteristic(midiService);
            BluetoothGattCharacteristic outputCharacteristic = getMidiOutputCharacteristic(midiService);
            if (inputCharacteristic != null) {
                mInput = inputCharacteristic; // not needed
                Log.i(TAG, "Found midi input");
                // This only enables local delivery of notifications; the device starts sending
                // them once the Client Characteristic Configuration descriptor (0x2902) has been
                // written below with ENABLE_NOTIFICATION_VALUE.
                gatt.setCharacteristicNotification(inputCharacteristic, true);
                List<BluetoothGattDescriptor> descriptors = inputCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descr : descriptors) {
                    Log.i(TAG, "descriptor " + descr.getUuid());
                    if (descr.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
                        Log.i(TAG, "Set ENABLE_NOTIFICATION_VALUE");
                        descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descr);
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // 23 is the default ATT MTU; both calls exist from Lollipop on, hence the
                    // version check.
                    gatt.requestMtu(23);
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }

                // The read result is only logged in onCharacteristicRead.
                gatt.readCharacteristic(inputCharacteristic);
            }
            if (outputCharacteristic != null) {
                mOutput = outputCharacteristic;
                Log.i(TAG, "Found midi output");

                // at this point we let the output function of Smgl know:
                SmglJni.setSmglBluetoothForCallback(SmglBluetooth.this, mDevId);
            }
        }

        // Result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            Log.i(TAG, "onCharacteristicRead");
        }

        public void onCharacteristicWrite (BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status)
        {
            mCntOnWrite++;

            // wake up the writer waiting in writeToDevice
            mLock.lock();
            // Wakes the writer blocked in writeToDevice; if that writer has already timed out, the
            // signal has no waiter and is lost, so it does not carry over to the next write.
            mIsWritten.signal();
            mLock.unlock();
        }

        // Notification of a characteristic changing value
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {

            // The notified bytes are forwarded together with the single registered device id.
            final byte[] data = characteristic.getValue();

            SmglJni.sendMidiInputBytes(mDevId, data);
        }

        public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                int status)
        {
            Log.i(TAG, "onDescriptorRead");
        }

        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                int status)
        {
            Log.i(TAG, "onDescriptorWrite");
        }

        public void onReliableWriteCompleted (BluetoothGatt gatt, int status)
        {
            Log.i(TAG, "onReliableWriteCompleted");
        }

        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
        {
            Log.i(TAG, "onReadRemoteRssi");
        }

        public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
        {
            Log.i(TAG, "onMtuChanged");
        }

    }; // gatt callback completed

    /**
     * synchronized lets only one writer wait at a time. The method writes to the current output
     * characteristic, waits up to 40 ms for confirmation and always returns bytes.length: for 3
     * bytes it returns 3 even if the write fails, times out or mOutput is still null.
     */
    public synchronized int writeToDevice(int dev, byte[] bytes)
    {
        mCntWrite++;
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic c = mOutput;
        // The lock is taken before writeCharacteristic, so a fast onCharacteristicWrite blocks on
        // mLock until awaitNanos releases it, and the signal cannot arrive before the wait begins.
        mLock.lock();
        try {
            c.setValue(bytes);

            boolean stat = gatt.writeCharacteristic(c); // TODO check callback
            if (!stat) {
                Log.i(TAG, "write failed !!!!!!!!!!!!!!!!!");
            }
            // awaitNanos returns the nanoseconds left; a confirmation after 10 ms leaves about
            // 30,000,000, while zero or less means the 40 ms passed without a signal.
            long ret = mIsWritten.awaitNanos(40000000); // 40 milliseconds
            if (ret <= 0) {
                Log.i(TAG, "wait failed!!!!!!!!!!");
            }
        } catch (Throwable e) {
            // any failure is ignored, the bytes are reported as written
        } finally {
            mLock.unlock();
        }
        return bytes.length;
    }

    /**
     * Label for this I/O path.
     */
    public String getName() {
        return "Bluetooth";
    }


} // SmglBluetooth
