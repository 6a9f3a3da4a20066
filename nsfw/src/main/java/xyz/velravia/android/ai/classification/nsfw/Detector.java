/*
 * Turns each Classifier result into a yes/no decision passed to the onDetermination callback. Both
 * constructors install callbacks with the same rules: the answer is true only when the top label
 * is hentai or porn, or also sexy in strict mode, with a score of at least 50 percent. The strict
 * flag is read when each result arrives, not when evaluate is called, so useStrictDetection also
 * affects images already in flight. onDetermination must be set before a result arrives, otherwise
 * the callback throws on the main thread. The evaluate methods only forward to the classifier and
 * return at once.
 */
package xyz.velravia.android.ai.classification.nsfw;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.function.Function;

public class Detector {

    private static final String TAG = Detector.class.getSimpleName();

    private final Classifier classifier;
    private Function<Boolean, Void> onDetermination;
    /**
     * Read inside the result callback each time, so changing it later changes how pending and
     * future results are judged.
     */
    private boolean strict = false;

    public Detector(Context context) {
        classifier = new Classifier(context);
        // Examples: non-strict, porn at 72.5 gives true, while sexy at 90 gives false. Strict,
        // sexy at 90 gives true. In either mode, porn at 49.99 gives false. The labels compared
        // here are the lowercase entries of Classifier.labels.
        classifier.onResult(result -> {
            if (strict) {
                if (result.label().equalsIgnoreCase("sexy") || result.label().equalsIgnoreCase("hentai") || result.label().equalsIgnoreCase("porn")) {
                    if (result.probability() >= 50.0f) {
                        // This throw runs on the main thread inside the classifier's stream, not in
                        // the caller of evaluate.
                        if (onDetermination == null)
                            throw new RuntimeException("No Function to handle determination");
                        onDetermination.apply(true);
                        return null;
                    } else {
                        if (onDetermination == null)
                            throw new RuntimeException("No Function to handle determination");
                        onDetermination.apply(false);
                        return null;
                    }
                } else {
                    if (onDetermination == null)
                        throw new RuntimeException("No Function to handle determination");
                    onDetermination.apply(false);
                }
            } else {
                if (result.label().equalsIgnoreCase("hentai") || result.label().equalsIgnoreCase("porn")) {
                    if (result.probability() >= 50.0f) {
                        if (onDetermination == null)
                            throw new RuntimeException("No Function to handle determination");
                        onDetermination.apply(true);
                        return null;
                    } else {
                        if (onDetermination == null)
                            throw new RuntimeException("No Function to handle determination");
                        onDetermination.apply(false);
                    }
                } else {
                    if (onDetermination == null)
                        throw new RuntimeException("No Function to handle determination");
                    onDetermination.apply(false);
                }
            }
            return null;
        });
    }

    /**
     * Sets strict before the callback is installed. The callback applies the same rules as the
     * one-argument constructor and only arranges its null checks differently, so both constructors
     * decide identically.
     */
    public Detector(final Context context, final boolean strictMode) {
        this.strict = strictMode;

        classifier = new Classifier(context);

        classifier.onResult((r) -> {
            if (strict) {
                if (r.label().equalsIgnoreCase("sexy") || r.label().equalsIgnoreCase("hentai") || r.label().equalsIgnoreCase("porn")) {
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
            return null;
        });
    }

    /**
     * Returns this for chaining. A replacement takes effect for every result delivered after it is
     * set.
     */
    public Detector onDetermination(Function<Boolean, Void> onDetermination) {
        this.onDetermination = onDetermination;
        return this;
    }

    /**
     * Returns this for chaining. The flag takes effect whenever the next result is judged.
     */
    public Detector useStrictDetection(boolean strict) {
        this.strict = strict;
        return this;
    }

    /**
     * Runs asynchronously and returns before any decision. If Glide fails to load the link,
     * onDetermination is never called for it.
     */
    public void evaluate(String link) {
        this.classifier.classify(link);
    }

    /**
     * The bitmap is scaled and packed on the calling thread, then inference continues in the
     * background, and the decision arrives later on the main thread.
     */
    public void evaluate(Bitmap bitmap) {
        this.classifier.classify(bitmap);
    }
}
