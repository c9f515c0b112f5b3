/*
 * Drives the VIN scanner screen under Robolectric at 1080x2340 pixels, which is 360x780 dp at the
 * xxhdpi density of 3. Each test starts the screen with a chosen number of fake cameras and a
 * chosen set of granted permissions. It then plays the device's part through surface callbacks,
 * accelerometer readings, autofocus callbacks and preview frames. The tests check view placement,
 * camera setup, the permission dialogs, the timing of autofocus, and the results of OCR requests
 * answered by a local server that replays queued bodies. The static helpers are shared with
 * ScanExample.
 */
package cn.tallario.ikiw_vinocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shadows.ShadowPlatformToast;
import shadows.ShadowYuvImage;

/**
 * Native graphics mode makes bitmap decoding, drawing and JPEG compression do real work, which the
 * gallery and frame tests rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = {ShadowPlatformToast.class, ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativePageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /** The OCR answers that the test's own server gives, in order, and the requests it took. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    // Each entry is the request's query string, a space, then its body.
    private final Queue<String> requests = new ConcurrentLinkedQueue<>();
    private HttpServer server;

    // Each request takes the next queued answer in order, so a test queues exactly one body per
    // request it expects. vin.ocr.url is the property that HttpUtil.post reads in place of its
    // address. The context "/" matches every path, so the "/ocr" suffix is not checked.
    private void serve(String... bodies) throws IOException {
        answers.addAll(Arrays.asList(bodies));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // remove() throws when the queue is empty, so a request beyond the queued answers gets
            // no reply.
            byte[] body = answers.remove().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("vin.ocr.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ocr");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Clearing the property keeps this server's address from leaking into later tests in the
        // same JVM.
        System.clearProperty("vin.ocr.url");
    }

    /** Starts the screen as its caller does, on a device with the given cameras and permissions. */
    private NativePageActivity start(int cameras, String... granted) {
        return start(folder.getRoot().getPath(), cameras, granted);
    }

    // The shadow cameras and the accelerometer must exist before launch. setup() takes the
    // activity through create, start and resume before returning, so the tests can inspect the
    // camera, toasts and permission requests right away.
    static NativePageActivity start(String path, int cameras, String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Camera ids run from 0 to cameras - 1. A count of 0 gives a device with no camera, which
        // withoutCameraSaysSo relies on.
        for (int id = 0; id < cameras; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(granted);
        // The tests show the token being sent as the access_token query value and the saved crop
        // landing in the directory given as "path".
        Intent intent = new Intent(app, NativePageActivity.class)
                .putExtra("access_token", "token")
                .putExtra("path", path);
        return Robolectric.buildActivity(NativePageActivity.class, intent).setup().get();
    }

    /** The device's part: the preview surface comes up. */
    static void createSurface(NativePageActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        // The holder hands out a Surface backed by a fresh SurfaceTexture instead of the fake
        // holder's own surface.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(false));
            }
        };
        // Each registered callback hears surfaceCreated, as it would when the system brings the
        // surface up.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static Camera camera(NativePageActivity activity) {
        // Reads the screen's private camera field by reflection. It is null wherever the tests
        // expect no camera to be open.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** The device's part: an accelerometer reading, millis after the last (the screen reads the wall clock). */
    static void move(long millis, float x) throws InterruptedException {
        Thread.sleep(millis);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the first axis carries x, and the others are 0. A reading of 3 followed by one of 0
        // is therefore a change of 3 along a single axis.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
    }

    /** Waits for a worker's outcome, then runs what it posted to the main thread. */
    static void await(BooleanSupplier outcome) throws InterruptedException {
        // Polls at most 300 times, 50 ms apart, which is about 15 seconds. It then drains the main
        // looper so that work the worker posted runs before the final check.
        for (int i = 0; i < 300 && !outcome.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(outcome.getAsBoolean());
    }

    /** The preview size that the screen's comments assume. */
    static Camera previewAt1920x1080(NativePageActivity activity) {
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Setting this size on the shadow camera makes the screen handle every frame as 1920x1080.
        parameters.setPreviewSize(1920, 1080);
        camera.setParameters(parameters);
        return camera;
    }

    private static void assertVin(NativePageActivity activity, String vin) {
        // A VIN result finishes the screen with result code 1000 and puts the VIN under "value" in
        // the JSON of the "respond" extra.
        assertTrue(activity.isFinishing());
        assertEquals(VinModule.REQUEST_CODE, shadowOf(activity).getResultCode());
        JSONObject respond = JSONObject.parseObject(shadowOf(activity).getResultIntent().getStringExtra("respond"));
        assertEquals(vin, respond.getString("value"));
    }

    @Test
    public void opensWithControlsPlacedAndCameraPreviewing() {
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);

        View scanFrame = activity.findViewById(R.id.scanFrame);
        assertNotNull(activity.findViewById(R.id.scan));
        // In pixels at density 3, the scan frame is expected at x 435 and y 1890, which is 2340 -
        // 450. The text and back button are at 60, and the thumbnail frame is at 880, which is
        // 1080 - 200.
        assertEquals(435f, scanFrame.getX(), 0f);
        assertEquals(2340 - 450, scanFrame.getY(), 0f);
        assertEquals(60f, activity.findViewById(R.id.scanText).getX(), 0f);
        assertEquals(60f, activity.findViewById(R.id.back).getX(), 0f);
        assertEquals(1080 - 200, activity.findViewById(R.id.thumbFrame).getX(), 0f);
        assertNotNull(activity.findViewById(R.id.gallery));
        assertNotNull(activity.findViewById(R.id.thumbText));

        Camera camera = camera(activity);
        // A display orientation of 90 turns the landscape camera image upright on the portrait
        // screen.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals("auto", camera.getParameters().getFocusMode());
        // The activity itself receives the preview frames.
        assertEquals(activity, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));

        createSurface(activity);
        assertSame(camera, camera(activity)); // the camera opened at start, not a second one
        // Once the surface is up, the preview runs and the accelerometer listener is registered.
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void withoutCameraSaysSo() {
        NativePageActivity activity = start(0, Manifest.permission.CAMERA);

        // With no camera, the screen shows this toast and never sets the camera field.
        assertEquals("您的手机不支持相机", ShadowToast.getTextOfLatestToast());
        assertNull(camera(activity));
    }

    @Test
    public void cameraPermissionIsAskedForThenStartsThePreviewOrAsksAgain() {
        // No permissions are granted, so the screen toasts and asks for the camera permission with
        // request code 100.
        NativePageActivity activity = start(1);
        assertEquals("相机未授权", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(camera(activity));

        String[] camera = {Manifest.permission.CAMERA};
        // After a denial, when the system says a rationale should be shown, the dialog's positive
        // button asks for the permission again with code 100.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        activity.onRequestPermissionsResult(100, camera, new int[] {PackageManager.PERMISSION_DENIED});
        clickPositive();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Without a rationale, the positive button instead opens the app's detail page in system
        // settings, addressed by a package: URI.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], false);
        activity.onRequestPermissionsResult(100, camera, new int[] {PackageManager.PERMISSION_DENIED});
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:cn.tallario.ikiw_vinocr"), settings.getData());

        shadowOf(app).grantPermissions(camera);
        // A grant starts the preview and the sensor listener here, without another surfaceCreated
        // call.
        activity.onRequestPermissionsResult(100, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread before the test looks at its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stillReadingHalfASecondToOneAndAHalfAfterAMovementFocuses() throws Exception {
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);
        createSurface(activity);
        ShadowCamera camera = shadowOf(camera(activity));

        // Each pair is a reading of 3 or -3 followed by 0 after the given wait. Only the pair 1000
        // ms apart is expected to request autofocus. The 200 ms and 1700 ms pairs fall outside the
        // still window and are not.
        move(0, 3);
        move(200, 0);
        assertFalse(camera.hasRequestedAutoFocus());
        move(0, -3);
        move(1700, 0);
        assertFalse(camera.hasRequestedAutoFocus());
        move(0, 3);
        move(1000, 0);
        assertTrue(camera.hasRequestedAutoFocus());
    }

    @Test
    public void scanSendsTheNextFocusedFrameAndReturnsA17CharacterVin() throws Exception {
        // Three answers for three scans. The first holds 13 characters and yields the plain
        // failure toast. The second is an error body, which the toast repeats after a colon. Only
        // the third has the 17 characters that end the scan with a result.
        serve("{\"words_result\":[{\"words\":\"LSVAM4187C218\"}]}", "{\"error_code\":110}",
                "{\"words_result\":[{\"words\":\"LSVAM4187C2184847\"}],\"words_result_num\":1}");
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);
        createSurface(activity);
        Camera camera = previewAt1920x1080(activity);
        // NV21 uses 12 bits per pixel: a full luminance plane plus a quarter-size interleaved
        // chroma plane. That gives 1920 * 1080 * 3 / 2 = 3,110,400 bytes.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];

        activity.findViewById(R.id.scan).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(camera).invokePreviewCallback(frame); // not focused: the frame is not used
        move(0, 3);
        move(1000, 0);
        // A successful focus makes the next preview frame the one that is sent.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The frame goes out as the form field "image", with the token in the query string.
        assertTrue(requests.peek().startsWith("access_token=token image="));

        activity.findViewById(R.id.scan).performClick();
        // No new movement or focus comes before this frame, yet a request still follows. The
        // earlier focus therefore carries over to later scans.
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("识别失败:{\"error_code\":110}", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.scan).performClick();
        shadowOf(camera).invokePreviewCallback(frame);
        await(activity::isFinishing);
        assertVin(activity, "LSVAM4187C2184847");
        // One request per scan, with nothing sent for the unfocused frame.
        assertEquals(3, requests.size());
        String image = JSONObject.parseObject(shadowOf(activity).getResultIntent().getStringExtra("respond")).getString("image");
        // The reply names the saved crop file, which must sit in the "path" directory and be
        // non-empty.
        assertEquals(folder.getRoot(), new File(image).getParentFile());
        assertTrue(new File(image).length() > 0);
    }

    @Test
    public void galleryAsksForStorageThenSendsThePickedImage() throws Exception {
        serve("{\"words_result\":[]}", "{\"words_result\":[{\"words\":\"LSVAM4187C2184847\"}],\"words_result_num\":1}");
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);
        activity.findViewById(R.id.gallery).performClick();
        // Without storage permission, the first click asks for it with code 101 instead of opening
        // the picker.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // gone.jpg is never created. The failure toast appears after a plain idle and uses up no
        // queued answer, so the empty answer still goes to the next pick.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "gone.jpg"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File picture = folder.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real JPEG is written so that decoding the picked file succeeds.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent picked = new Intent().setData(Uri.fromFile(picture));

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The progress dialog stays up while the request is in flight.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The same picture again, this time answered by the queued VIN.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        await(activity::isFinishing);
        assertVin(activity, "LSVAM4187C2184847");
    }

    @Test
    public void backFinishes() {
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyedSurfaceReleasesCameraAndSensor() {
        NativePageActivity activity = start(1, Manifest.permission.CAMERA);
        createSurface(activity);
        Camera camera = camera(activity);
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        // Destroying the surface should release the camera and unregister the sensor listener. A
        // later surfaceCreated opens a new camera.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
        }
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(sensors).hasListener(activity));

        createSurface(activity); // back again: a new camera previews
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }
}
