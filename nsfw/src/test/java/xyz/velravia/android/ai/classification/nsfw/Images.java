/*
 * Shared helpers for the nsfw tests: solid colour bitmaps of 224 by 224 pixels, the same bitmaps
 * written as temporary PNG files so they can be classified as links, and a polling wait that fails
 * the test on timeout.
 */
package xyz.velravia.android.ai.classification.nsfw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Solid test images, and a wait that runs the main looper, where Glide delivers. */
final class Images {

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File png(int color) throws IOException {
        File file = File.createTempFile("solid", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. The final assertion reports "timed out"
        // if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
