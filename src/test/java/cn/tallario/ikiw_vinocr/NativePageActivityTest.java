package cn.tallario.ikiw_vinocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shadows.ShadowPlatformToast;
import shadows.ShadowYuvImage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = {ShadowPlatformToast.class, ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativePageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /** Starts the screen as its caller does, on a device with the given cameras and permissions. */
    private NativePageActivity start(int cameras, String... granted) {
        for (int id = 0; id < cameras; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(granted);
        Intent intent = new Intent(app, NativePageActivity.class)
                .putExtra("access_token", "token")
                .putExtra("path", folder.getRoot().getPath());
        return Robolectric.buildActivity(NativePageActivity.class, intent).setup().get();
    }

    /** The device's part: the preview surface comes up. */
    private static void createSurface(NativePageActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(false));
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static Camera camera(NativePageActivity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void opensWithControlsPlacedAndCameraPreviewing() {
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);

        View scanFrame = activity.findViewById(R.id.scanFrame);
        assertNotNull(activity.findViewById(R.id.scan));
        assertEquals(435f, scanFrame.getX(), 0f);
        assertEquals(2340 - 450, scanFrame.getY(), 0f);
        assertEquals(60f, activity.findViewById(R.id.scanText).getX(), 0f);
        assertEquals(60f, activity.findViewById(R.id.back).getX(), 0f);
        assertEquals(1080 - 200, activity.findViewById(R.id.thumbFrame).getX(), 0f);
        assertNotNull(activity.findViewById(R.id.gallery));
        assertNotNull(activity.findViewById(R.id.thumbText));

        Camera camera = camera(activity);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals("auto", camera.getParameters().getFocusMode());
        assertEquals(activity, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));

        createSurface(activity);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void withoutCameraSaysSo() {
        NativePageActivity activity = start(0, Manifest.permission.CAMERA);

        assertEquals("您的手机不支持相机", ShadowToast.getTextOfLatestToast());
        assertNull(camera(activity));
    }
}
