/*
 * Turns accelerometer readings into one of four ways of holding the device and reports each change
 * to one listener. The constructor looks up the default accelerometer. enable registers this
 * object with the sensor manager at the given delay and disable unregisters it, so calls to the
 * two must be paired to stop updates. onSensorChanged keeps the last orientation in a field that
 * starts at PORTRAIT, and getRotation turns any orientation into the angle that puts drawn content
 * upright.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows how the device is held, from the accelerometer, while the screen itself stays in portrait.
 * The listener hears only real changes, with the new and the previous orientation.
 */
public class OrientationSensor implements SensorEventListener {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSED_LANDSCAPE,
        REVERSED_PORTRAIT
    }

    public interface OrientationListener {
        void onOrientationChanged(Orientation newOrientation, Orientation lastOrientation);
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final int sensorDelay;
    private final OrientationListener listener;
    private Orientation orientation = Orientation.PORTRAIT;

    public OrientationSensor(Context context, int sensorDelay, OrientationListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor gives null on a device without an accelerometer; enable then registers
        // nothing and the listener is never called.
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorDelay = sensorDelay;
        this.listener = listener;
    }

    public void enable() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, sensorDelay);
        }
    }

    public void disable() {
        sensorManager.unregisterListener(this);
    }

    /**
     * The clockwise angle, in degrees, that turns the portrait screen's content upright for the
     * user holding the device in the given orientation: 0, 90 (top to the left), 180, 270 (top to
     * the right).
     */
    public float getRotation(Orientation o) {
        // A null orientation makes this switch throw NullPointerException. PORTRAIT falls to the
        // default branch and gives 0.
        switch (o) {
            case LANDSCAPE:
                return 90.0f;
            case REVERSED_PORTRAIT:
                return 180.0f;
            case REVERSED_LANDSCAPE:
                return 270.0f;
            default:
                return 0.0f;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Lying (nearly) flat, gravity tells nothing about the way the device is held: keep the
        // last orientation.
        if (x * x + y * y < z * z) {
            // Example: x = 1, y = 1, z = 9.5 gives 2 < 90.25, so the reading is dropped and the
            // stored orientation stays.
            return;
        }

        // 0 when the top points up, 90 when it points left, 180 when down, -90 when right. A
        // 30 degree band around each boundary keeps the current orientation, so it does not flicker.
        double angle = Math.toDegrees(Math.atan2(x, y));
        Orientation newOrientation;
        // Worked cases: x = 0, y = 9.8 gives atan2 = 0, so PORTRAIT; x = 9.8, y = 0 gives 90, so
        // LANDSCAPE; x = -9.8, y = 0 gives -90, so REVERSED_LANDSCAPE; x = 5, y = 5 gives 45,
        // which lies in no band and returns below without a change.
        if (angle > -30 && angle < 30) {
            newOrientation = Orientation.PORTRAIT;
        } else if (angle > 60 && angle < 120) {
            newOrientation = Orientation.LANDSCAPE;
        } else if (angle > 150 || angle < -150) {
            newOrientation = Orientation.REVERSED_PORTRAIT;
        } else if (angle > -120 && angle < -60) {
            newOrientation = Orientation.REVERSED_LANDSCAPE;
        } else {
            return;
        }

        // The previous value is saved before the field is overwritten, so the callback gets both.
        // A reading that maps to the stored value calls nothing.
        if (newOrientation != orientation) {
            Orientation lastOrientation = orientation;
            orientation = newOrientation;
            listener.onOrientationChanged(newOrientation, lastOrientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The accuracy does not change how the orientation is read.
    }
}
