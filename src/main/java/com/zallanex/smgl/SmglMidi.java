/*
 * Reports MIDI devices. register() fails unless the device has the MIDI system feature, and on API
 * 23+ it keeps the activity's MidiManager. Each check() logs the feature flag and, on API 23+,
 * writes the device count and each device's description to the native "android-midi" log.
 * unregister() only logs.
 */
package com.zallanex.smgl;

import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;

public class SmglMidi implements SmglIoInterface {
    private static final String TAG = "SmglMidi";

    private MidiManager midiManager;
    private Activity activity;

    SmglMidi() {
    }

    @Override
    public boolean register(final Activity activity) {
        SmglJni.logI(TAG, "TODO register midi");

        // Returning false keeps registerIo from adding this object, so check() never runs without
        // activity set.
        if (!activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_MIDI)) {
            SmglJni.logI(TAG, "No FEATURE_MIDI :-( You have the API version " + Build.VERSION.SDK_INT);
            return false; // Device does not support MIDI
        }

        SmglJni.logI(TAG, "midi feature exist!!!!");

        this.activity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            midiManager = (MidiManager)activity.getSystemService(Context.MIDI_SERVICE);
        }

        return true;
    }

    @Override
    public void unregister(final Activity activity) {
        SmglJni.logI(TAG, "TODO unregister midi");
    }

    @Override
    public void check() {
        SmglJni.logI(TAG, "TODO check midi devices "
                + activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_MIDI));

        // midiManager is only assigned on API 23+, which matches this guard, so getDevices is not
        // called with a null manager on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StringBuilder sb = new StringBuilder("devices: ");
            MidiDeviceInfo[] devices = midiManager.getDevices();
            sb.append(devices.length);
            sb.append('\n');
            for (MidiDeviceInfo midiDeviceInfo : devices) {
                sb.append(midiDeviceInfo.toString());
                sb.append('\n');
            }
            SmglJni.logName("android-midi", sb.toString());
        }
    }

    @Override
    public String getName() { return "Midi"; }
}
