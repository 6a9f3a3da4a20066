/*
 * Loads a bundled TensorFlow Lite model and sorts an image into one of five labels, reporting the
 * top label, its score as a percentage and the time taken. An image comes in either as a link,
 * which Glide decodes to a 224x224 bitmap, or directly as a bitmap. Both paths end in
 * classify(Bitmap), which packs the pixels into a float buffer, runs the shared interpreter on an
 * io thread and passes a Result to the onResult callback on the main thread. The model is copied
 * from assets and memory-mapped once, in the constructor, and onResult must be set before any
 * result arrives.
 */
package xyz.velravia.android.ai.classification.nsfw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.function.Function;

import org.tensorflow.lite.Interpreter;

public class Classifier {

    private static final String TAG = Classifier.class.getSimpleName();

    private final Interpreter tflite;
    private final Context context;
    private final String filename = "saved_model.tflite";
    private final int IMAGE_SIZE = 224;
    /**
     * The model's output is indexed by position into this list, so the order pairs each of the
     * five output slots with its label and with getClassification.
     */
    public final static List<String> labels = List.of("drawings", "hentai", "neutral", "porn", "sexy");
    /**
     * classify(Bitmap) applies this without a null check, so it has to be set through onResult
     * before the first classification completes.
     */
    private Function<Result, Void> onResult;

    public Classifier(Context context) {
        this.context = context;
        // Each construction copies the model asset into a new cache file and maps it, so building
        // many instances repeats that file work.
        this.tflite = new Interpreter(loadModelFile(context));
    }

    public Classifier onResult(Function<Result, Void> onResult) {
        this.onResult = onResult;
        return this;
    }

    /**
     * Asks Glide for a bitmap sized to 224x224 and hands it to classify(Bitmap). If the load
     * fails, it only logs, so no result callback fires for that link.
     */
    public void classify(String link) {
        Glide.with(context)
                .asBitmap()
                .load(link)
                .into(new CustomTarget<Bitmap>(IMAGE_SIZE, IMAGE_SIZE) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        classify(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Log.e("Error", "onLoadFailed() " + link);
                    }
                });
    }

    private String getErrorStream(URL url) {
        try {
            HttpURLConnection connection;
            connection = (HttpURLConnection) url.openConnection();

            InputStream errorStream = connection.getErrorStream();

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < errorStream.available(); i++) {
                builder.append((char) errorStream.read());
            }
            return builder.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only status 200 counts as reachable; any other code, including a redirect, gives false, and
     * an I/O failure is rethrown unchecked.
     */
    private boolean isUrlReachable(final URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Check the response code
            int responseCode = connection.getResponseCode();
            if (responseCode != 200)
                return false;
            else
                return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void classify(Bitmap inputBitmap) {
        // Preprocessing runs on the caller's thread before startTime is taken, so the reported
        // elapsed time leaves out scaling and pixel packing.
        ByteBuffer inputBuffer = Classifier.preprocessImage(inputBitmap, IMAGE_SIZE);
        long startTime = System.currentTimeMillis();

        // doOnNext sits downstream of observeOn, so onResult runs on the main thread. The elapsed
        // time covers queueing, inference and the hand-over to the main thread.
        Observable.fromCallable(() -> run(inputBuffer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(detectionResults -> {
                    var maxIndex = maxIndex(detectionResults);
                    String label = labels.get(maxIndex);
                    // The score is scaled to a percentage, so a raw output of 0.8734 is reported
                    // as 87.34.
                    var result = new Result(label, getClassification(label), detectionResults[maxIndex] * 100.0f, System.currentTimeMillis() - startTime);
                    Log.d("Image Classified", resultReport(result));
                    onResult.apply(result);
                })
                .subscribe();
    }

    /**
     * The comparison is strict, so on a tie the earliest index wins: [0.1, 0.4, 0.4, 0.05, 0.05]
     * gives 1. An empty array gives 0.
     */
    private int maxIndex(float[] arr) {
        int index = 0;
        for (int i = 1; i < arr.length; i++)
            if (arr[i] > arr[index])
                index = i;
        return index;
    }

    // Copies the model asset into a cache file so it can be memory-mapped
    private MappedByteBuffer loadModelFile(Context context) {
        try {
            InputStream is = context.getResources().getAssets().open(filename);

            // Each call writes a new temp file into the cache directory; it is deleted once mapped.
            File tempFile = File.createTempFile("model", ".tflite", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            is.close();

            FileInputStream fis = new FileInputStream(tempFile);
            FileChannel fileChannel = fis.getChannel();

            MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, tempFile.length());
            // The mapping stays valid after the stream is closed and the file deleted.
            fis.close();
            tempFile.delete();
            return model;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // One interpreter is shared by every call, and it must not run on two threads at once.
    public synchronized float[] run(ByteBuffer byteBuffer) {
        // The output has the shape of a batch of one with five scores, one for each entry in
        // labels.
        float[][] result = new float[1][5];
        tflite.run(byteBuffer, result);
        return result[0];
    }

    /**
     * Scales the bitmap to size x size and writes three 4-byte floats per pixel in native byte
     * order. For size 224 that needs 4*224*224*3 = 602,112 bytes. Alpha is dropped and each
     * channel is divided by 255, so the pixel 0xFF336699 becomes 0.2, 0.4 and 0.6.
     */
    public static ByteBuffer preprocessImage(Bitmap bitmap, int size) {
        ByteBuffer byteBuffer;

        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

        byteBuffer = ByteBuffer.allocateDirect(4 * size * size * 3);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[size * size];
        // getPixels returns packed ARGB ints row by row. The array holds size*size entries, which
        // matches the scaled bitmap's width times height.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixelValue : intValues) {
            byteBuffer.putFloat(((pixelValue >> 16) & 0xFF) / 255.0f); // Red
            byteBuffer.putFloat(((pixelValue >> 8) & 0xFF) / 255.0f);  // Green
            byteBuffer.putFloat((pixelValue & 0xFF) / 255.0f);         // Blue
        }

        return byteBuffer;
    }

    /**
     * Every entry in labels has a case here, so the default is reached only for a string outside
     * that list.
     */
    private static Classification getClassification(String label) {
        return switch (label) {
            case "drawings" -> Classification.DRAWING;
            case "hentai" -> Classification.HENTAI;
            case "neutral" -> Classification.NEUTRAL;
            case "porn" -> Classification.PORN;
            case "sexy" -> Classification.SEXY;
            default -> throw new IllegalStateException("Unexpected value: " + label);
        };
    }

    public static String resultReport(Result result) {
        // For example, this produces "Image classification [porn 87.34%] took 152 ms".
        return String.format("Image classification [%s %.2f%%] took %d ms", result.label(), result.probability(), result.elapsed());
    }

    /**
     * probability is a percentage from 0 to 100, and elapsed is milliseconds from after
     * preprocessing until the main-thread callback.
     */
    public record Result(String label, Classification classification, float probability, long elapsed) {}

    public enum Classification {
        DRAWING, HENTAI, NEUTRAL, PORN, SEXY
    }
}
