/*
 * Checks that Detector turns a solid colour's classification into a single true or false answer.
 * The answer is true only for hentai or porn at 50 percent or more, and strict mode adds sexy. The
 * tests turn on strict mode both through the constructor and through useStrictDetection. They also
 * check a file path given as a link.
 */
package xyz.velravia.android.ai.classification.nsfw;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    /**
     * Shared across the detectors of one test, so answers from both detectors in the strict test
     * add up in this one list.
     */
    private final List<Boolean> answers = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private Detector listen(Detector detector) {
        return detector.onDetermination(answer -> {
            answers.add(answer);
            return null;
        });
    }

    /** Evaluates each colour in turn and returns one answer per colour. */
    private List<Boolean> evaluate(Detector detector, int... colors) throws InterruptedException {
        for (int color : colors) {
            // Snapshots the count so each colour waits for its own answer, which keeps the answers
            // in the same order as the colours.
            int seen = answers.size();
            detector.evaluate(Images.solid(color));
            Images.waitUntil(() -> answers.size() > seen);
        }
        // Returns the whole shared list, including answers from earlier calls in the same test.
        return answers;
    }

    @Test
    public void normalModeFlagsOnlyHentaiOrPornFromFiftyPercent() throws Exception {
        // Grey gives false because its 46 percent hentai score is below the inclusive 50 percent
        // threshold.
        Detector detector = listen(new Detector(RuntimeEnvironment.getApplication()));
        // red: porn 70 %; green: sexy 70 %; grey: hentai 46 %; blue: neutral 93 %
        assertEquals(List.of(true, false, false, false),
                evaluate(detector, Color.RED, Color.GREEN, Color.rgb(128, 128, 128), Color.BLUE));
    }

    @Test
    public void strictModeAlsoFlagsSexyHoweverItIsSet() throws Exception {
        evaluate(listen(new Detector(RuntimeEnvironment.getApplication(), true)), Color.GREEN);
        // Green is sexy at 70 percent, so both detectors answer true.
        evaluate(listen(new Detector(RuntimeEnvironment.getApplication())).useStrictDetection(true), Color.GREEN);
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void linkIsEvaluated() throws Exception {
        listen(new Detector(RuntimeEnvironment.getApplication())).evaluate(Images.png(Color.RED).getPath());
        Images.waitUntil(() -> !answers.isEmpty());
        assertEquals(List.of(true), answers);
    }
}
