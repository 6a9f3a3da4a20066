package xyz.velravia.android.ai.classification.nsfw;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.function.Function;

/**
 * Turns each classifier result into a single yes/no determination and passes it to the
 * onDetermination function.
 */
public class Detector {

    private static final String TAG = Detector.class.getSimpleName();
    private final Classifier classifier;
    private boolean strictMode = false;
    private Function<Boolean, Void> onDetermination;

    public Detector(final Context context, final boolean strictMode) {
        this.strictMode = strictMode;

        classifier = new Classifier(context);

        // Every result leads to exactly one call, true or false. If no function is registered,
        // this callback throws a RuntimeException.
        classifier.onResult((r) -> {
            // Strict mode also flags the "sexy" label. Labels are compared ignoring case.
            if (strictMode) {
                if (r.label().equalsIgnoreCase("sexy") || r.label().equalsIgnoreCase("hentai") || r.label().equalsIgnoreCase("porn")) {
                    // The threshold is inclusive, so a probability of exactly 50.0 counts as a
                    // match.
                    if (r.probability() >= 50.0f) {
                        if (onDetermination != null) {
                            onDetermination.apply(true);
                        } else {
                            throw new RuntimeException("No Function to handle determination");
                        }
                    } else {
                        if (onDetermination != null) {
                            onDetermination.apply(false);
                        } else {
                            throw new RuntimeException("No Function to handle determination");
                        }
                    }
                } else {
                    if (onDetermination != null) {
                        onDetermination.apply(false);
                    } else {
                        throw new RuntimeException("No Function to handle determination");
                    }
                }
            } else {
                if (r.label().equalsIgnoreCase("hentai") || r.label().equalsIgnoreCase("porn")) {
                    if (r.probability() >= 50.0f) {
                        if (onDetermination != null) {
                            onDetermination.apply(true);
                        } else {
                            throw new RuntimeException("No Function to handle determination");
                        }
                    } else {
                        if (onDetermination != null) {
                            onDetermination.apply(false);
                        } else {
                            throw new RuntimeException("No Function to handle determination");
                        }
                    }
                } else {
                    if (onDetermination != null) {
                        onDetermination.apply(false);
                    } else {
                        throw new RuntimeException("No Function to handle determination");
                    }
                }
            }
            // A Function returning Void can only return null.
            return null;
        });
    }

    /**
     * Returns this for chaining. Register the handler before calling evaluate so results have
     * somewhere to go.
     */
    public Detector onDetermination(final Function<Boolean, Void> onDetermination) {
        this.onDetermination = onDetermination;
        return this;
    }

    public void evaluate(final String link) {
        classifier.classify(link);
    }

    public void evaluate(final Bitmap bitmap) {
        classifier.classify(bitmap);
    }
}
