/*
 * Feeds one picture, named by the vin.picture system property, through both routes of the scanner
 * screen and prints what comes back for each. The camera route builds a preview frame in which the
 * picture sits where the screen crops and is upright once turned. The gallery route hands the file
 * itself to the screen's picker result. The shared NativePageActivityTest helpers start the screen
 * with crops saved under target/vin-crops, bring up the surface and set a 1920x1080 preview. They
 * also supply the movement and the stillness needed before a frame is used.
 */
package cn.tallario.ikiw_vinocr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import shadows.ShadowPlatformToast;
import shadows.ShadowYuvImage;

/**
 * Not a test: opens the scanner screen as its caller does, plays the device's part, and prints what
 * the screen answers, first for a camera frame made from the picture, then for the picture picked
 * from the gallery. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = {ShadowPlatformToast.class, ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample {

    @Test
    public void scanThenPick() throws Exception {
        File picture = new File(System.getProperty("vin.picture"));
        // Both permissions are granted, so the gallery click opens the picker straight away
        // instead of asking for storage.
        NativePageActivity activity = NativePageActivityTest.start(new File("target/vin-crops").getAbsolutePath(),
                1, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NativePageActivityTest.createSurface(activity);
        Camera camera = NativePageActivityTest.previewAt1920x1080(activity);
        // A movement, then 1000 ms of stillness and a successful focus: the same sequence the scan
        // test needs before a frame is sent.
        NativePageActivityTest.move(0, 3);
        NativePageActivityTest.move(1000, 0);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        activity.findViewById(R.id.scan).performClick();
        shadowOf(camera).invokePreviewCallback(frame(picture));
        print("camera", activity, null);

        // The camera route's result intent is kept so that print can tell, by identity, whether
        // the gallery route set a new one.
        Intent before = shadowOf(activity).getResultIntent();
        activity.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        print("gallery", activity, before);
    }

    private static void print(String route, NativePageActivity activity, Intent before) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        // Waits until either a different result intent or a further toast appears, whichever comes
        // first.
        NativePageActivityTest.await(() -> shadowOf(activity).getResultIntent() != before
                || ShadowToast.shownToastCount() > toasts);
        Intent result = shadowOf(activity).getResultIntent();
        // respond prints as null when no new result intent was set, and the toast part is added
        // only when a new toast appeared.
        System.out.println(route + ": result code " + shadowOf(activity).getResultCode() + ", respond "
                + (result == before ? null : result.getStringExtra("respond"))
                + (ShadowToast.shownToastCount() > toasts ? ", toast " + ShadowToast.getTextOfLatestToast() : ""));
    }

    /** A 1920x1080 NV21 frame holding the picture where the screen crops it, upright once turned. */
    private static byte[] frame(File picture) throws IOException {
        // The portrait canvas matches the screen's upright view of a 1920x1080 frame. Its white
        // background fills everything outside the picture.
        Bitmap upright = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        canvas.drawColor(Color.WHITE);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // At 1080x2340 and 1920x1080 the screen crops 899x205 pixels from (90, 610).
        float scale = Math.min(899f / source.getWidth(), 205f / source.getHeight());
        float left = 90 + (899 - source.getWidth() * scale) / 2;
        float top = 610 + (205 - source.getHeight() * scale) / 2;
        canvas.drawBitmap(source, null, new RectF(left, top, left + source.getWidth() * scale,
                top + source.getHeight() * scale), null);
        Matrix turn = new Matrix();
        // Turning by -90 gives a 1920x1080 landscape bitmap. The screen's display orientation of
        // 90 turns it back upright.
        turn.postRotate(-90);
        Bitmap frame = Bitmap.createBitmap(upright, 0, 0, 1080, 1920, turn, true);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Converts ARGB to NV21. Each pixel gets a BT.601 luminance byte. The top-left pixel of
        // each 2x2 block supplies one V, U pair to the chroma plane that starts after width *
        // height bytes. For even x, row y / 2 of that plane holds V at x and U at x + 1.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = Color.red(argb[y * width + x]);
                int g = Color.green(argb[y * width + x]);
                int b = Color.blue(argb[y * width + x]);
                // Values from 128 to 255 become negative bytes, but the bit pattern is the same
                // unsigned 0 to 255 that NV21 expects.
                nv21[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    // Adding 128 centres both chroma values, so grey maps to 128 and the results
                    // stay within 0 to 255.
                    nv21[chroma] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
                    nv21[chroma + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }
}
