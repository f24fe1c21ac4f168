// Stand-in for the phone's camera (a device): Robolectric's camera, with a picture in front of it.
// `camera <image file>` puts the picture before every camera (`camera none` takes it away). While a
// camera previews, it hands a preview frame of the picture (NV21 at the preview size, the picture
// fitted in the middle on white) to the preview callback every 100 ms; a one-shot callback gets one.
// Registered as Camera's shadow in robolectric.properties; tests put pictures up with show().
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class CameraFeed extends ShadowCamera {
    static volatile Bitmap picture;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Bitmap shown = picture;
            Camera.PreviewCallback target;
            synchronized (CameraFeed.this) {
                // With no picture shown, no frame is handed over and a one-shot callback stays
                // set, whereas a previewing Android camera keeps delivering frames.
                target = shown == null ? null : callback;
                if (target != null && oneShot) {
                    callback = null;
                }
            }
            if (target != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                target.onPreviewFrame(nv21(shown, size.width, size.height), camera);
            }
            if (isPreviewing()) {
                // Frames come every 100 ms on the main looper, whatever preview frame rate the
                // parameters ask for, and are built from the picture rather than from a sensor.
                main.postDelayed(this, 100);
            }
        }
    };

    public static void register() {
        Console.register("camera", args -> {
            byte[] file = args.equals("none") ? new byte[0] : Files.readAllBytes(Paths.get(args));
            Bitmap loaded = BitmapFactory.decodeByteArray(file, 0, file.length);
            if (loaded == null && !args.equals("none")) {
                throw new IllegalArgumentException("not a picture: " + args);
            }
            show(loaded);
            Console.out.println("<> camera sees " + args);
        });
    }

    public static void show(Bitmap shown) {
        picture = shown;
    }

    @Override
    @Implementation
    protected synchronized void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        oneShot = false;
    }

    @Override
    @Implementation
    protected synchronized void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        callback = cb;
        oneShot = true;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        main.removeCallbacks(frame);
        main.postDelayed(frame, 100);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        main.removeCallbacks(frame);
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        main.removeCallbacks(frame);
    }

    static byte[] nv21(Bitmap shown, int width, int height) {
        int w = shown.getWidth();
        int h = shown.getHeight();
        int[] pixels = new int[w * h];
        shown.getPixels(pixels, 0, w, 0, 0, w, h);
        double scale = Math.min((double) width / w, (double) height / h);
        int left = (int) ((width - w * scale) / 2);
        int top = (int) ((height - h * scale) / 2);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = (int) ((x - left) / scale);
                int sy = (int) ((y - top) / scale);
                int c = x < left || y < top || sx >= w || sy >= h ? 0xFFFFFFFF : pixels[sy * w + sx];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (((x | y) & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
