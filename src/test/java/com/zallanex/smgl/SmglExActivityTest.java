/*
 * Tests SmglExActivity's lifecycle hooks, polling, hardware registration, sensors and permission
 * requests through SmglApp. It also holds helpers the Bluetooth and USB tests share: startSmglApp
 * builds and sets up the app, idleFor advances the main looper's clock, and engineLog picks out
 * one tag's messages from the engine log.
 */
package com.zallanex.smgl;

import static android.os.Looper.getMainLooper;
import static com.zallanex.smgl.ShadowSmglJni.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.zallanex.flyingpuzzle.FlyingPuzzleActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SmglExActivityTest {
    /** An SMGL app that turns SmglExActivity and its polling on, as such apps do. */
    public static class SmglApp extends FlyingPuzzleActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so that both switches are in place while the activity is
            // created.
            mUseExAct = true;
            mUseHandler = true;
            super.onCreate(savedInstanceState);
        }
    }

    @Before
    public void setUp() {
        ShadowSmglJni.reset();
    }

    static ActivityController<SmglApp> startSmglApp() {
        return Robolectric.buildActivity(SmglApp.class).setup();
    }

    /**
     * Runs every task posted to the main looper that falls due within the given time; idleFor(0)
     * runs only tasks already due.
     */
    static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Entries look like "I/SmglExActivity: onExStart()". The tag is therefore matched from index
     * 2, after the level letter and slash, and cutting the tag length plus 4 characters leaves
     * "onExStart()".
     */
    static List<String> engineLog(String tag) {
        return sent("log").stream().filter(l -> l.startsWith(tag, 2)).map(l -> l.substring(tag.length() + 4)).toList();
    }

    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<SmglApp> app = startSmglApp();
        // Startup sends statuses "2" and "3", and the devices object is forced into being once;
        // destroy adds "1".
        assertEquals(List.of("2", "3"), sent("setSmglExActivityStatus"));
        assertEquals(1, sent("forceCreationOfAndroidDevicesObject").size());
        app.pause().stop().destroy();
        assertEquals(List.of("2", "3", "1"), sent("setSmglExActivityStatus"));
        assertEquals(List.of("onExStart()", "onExResume()", "onExPause()", "onExStop()", "onExDestroy()"),
                engineLog("SmglExActivity").stream().filter(l -> l.startsWith("onEx") && !l.startsWith("onExCreate")).toList());
    }

    @Test
    public void createAfterAnUncleanEndResetsOrReturnsEarly() {
        // Advances the clock by a second first, so that now minus 500 ms is still a positive time.
        idleFor(1);
        // A window state of -1 with the last destroy 500 ms ago makes create return early, leaving
        // the state and the devices object untouched. At 501 ms the state is reset to 0 and the
        // devices object is created.
        ShadowSmglJni.windowState = -1;
        ShadowSmglJni.lastOnDestroy = SystemClock.elapsedRealtime() - 500;
        startSmglApp();
        assertEquals(0, sent("forceCreationOfAndroidDevicesObject").size());
        assertEquals(-1, ShadowSmglJni.windowState);

        ShadowSmglJni.lastOnDestroy = SystemClock.elapsedRealtime() - 501;
        startSmglApp();
        assertEquals(1, sent("resetSmglWindowState").size());
        assertEquals(0, ShadowSmglJni.windowState);
        assertEquals(1, sent("forceCreationOfAndroidDevicesObject").size());
    }

    @Test
    public void pollingChecksEachSecondWhileTheWindowIsUp() {
        ShadowSmglJni.supportedHardwareTypes = 1; // USB logs its devices on every check
        ActivityController<SmglApp> app = startSmglApp();
        idleFor(3);
        // Three seconds give three checks. With window state 0 no checks run, and setting it back
        // to 1 lets an immediate check run at once.
        assertEquals(3, sent("logName").size());
        ShadowSmglJni.windowState = 0;
        idleFor(2);
        assertEquals(3, sent("logName").size());
        ShadowSmglJni.windowState = 1;
        SmglExActivity.getInstance().checkImmediatelyIfHandlerRunning();
        assertEquals(4, sent("logName").size());
        // After pause the polling stops, and an immediate check does nothing either.
        app.pause();
        idleFor(3);
        SmglExActivity.getInstance().checkImmediatelyIfHandlerRunning();
        assertEquals(4, sent("logName").size());
    }

    @Test
    public void hardwareIsRegisteredOnceWhenTheFlagsChange() {
        ShadowSmglJni.supportedHardwareTypes = 1 | 2 | 4;
        startSmglApp();
        idleFor(2);
        // Flags 0x7 turn on all three kinds once, with a single log of the change. Bluetooth
        // registration fails here because this test gives no LE feature.
        assertEquals(List.of("USB support is activated!", "Bluetooth support is activated!", "Failed to register Bluetooth",
                "Sensor support is activated!", "supported hardware types flags changed from 0x0 to 0x7"),
                engineLog("SmglExActivity").stream().filter(l -> l.contains("activated") || l.contains("changed")
                        || l.contains("register")).toList());
    }

    @Test
    public void sensorsFollowTheRequestedFlagsAndForwardTheirEvents() {
        ActivityController<SmglApp> app = startSmglApp();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.get().getSystemService(Context.SENSOR_SERVICE));
        List<Sensor> all = new ArrayList<>();
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR}) {
            all.add(ShadowSensor.newInstance(type));
            sensors.addSensor(all.get(all.size() - 1));
        }
        // The sensors are added first; the flags set here take effect on the next check.
        ShadowSmglJni.supportedHardwareTypes = 4;
        // 63 brings in all six sensors; setting 1 later keeps only the first, the accelerometer.
        ShadowSmglJni.sensorRequestedFlags = 63;
        idleFor(1);
        SensorEventListener listener = sensors.getListeners().get(0);
        for (Sensor sensor : all) {
            assertTrue(sensors.hasListener(listener, sensor));
            float[] values = sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ? new float[] {1, 2, 3, 4, 5} : new float[] {1, 2, 3};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(7).build());
        }
        // Rotation vector events send their five values and 0. Game rotation vector events have
        // three values, are padded with 0.0 to five, and end with 1.
        assertEquals(List.of("sendAccelerometerEvent 7 1.0 2.0 3.0", "sendGyroscopeEvent 7 1.0 2.0 3.0",
                "sendGravityEvent 7 1.0 2.0 3.0", "sendLinearAccelerationEvent 7 1.0 2.0 3.0",
                "sendRotationVectorEvent 7 1.0 2.0 3.0 4.0 5.0 0", "sendRotationVectorEvent 7 1.0 2.0 3.0 0.0 0.0 1"),
                ShadowSmglJni.calls().stream().filter(c -> c.startsWith("send")).toList());

        ShadowSmglJni.sensorRequestedFlags = 1;
        idleFor(1);
        assertTrue(sensors.hasListener(listener, all.get(0)));
        assertFalse(sensors.hasListener(listener, all.get(1)));
        app.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void permissionAnswersReachTheEngineOrAreDropped() {
        SmglApp app = startSmglApp().get();
        // The static counter is set so the codes are predictable; each request returns the current
        // code and then increments it.
        SmglExActivity.nextRequestCode = 1001;
        assertEquals(1001, SmglExActivity.getInstance().requestPermission(Manifest.permission.CAMERA));
        assertEquals(1002, SmglExActivity.getInstance().requestPermission(Manifest.permission.RECORD_AUDIO));
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));

        // Only the answer whose request code matches and which carries a grant result is
        // forwarded, as code, permission and result. An empty answer and an unknown code are only
        // logged.
        app.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        app.onRequestPermissionsResult(1002, new String[0], new int[0]);
        app.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertEquals(List.of("1001 android.permission.CAMERA 0"), sent("onRequestPermissionsResult"));
        assertTrue(engineLog("SmglExActivity").containsAll(
                List.of("grantResults are zero!", "Can't find permission for request code 100")));
    }
}
