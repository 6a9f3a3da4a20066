/*
 * Checks EmojiUtil against a catalogue of twelve entries: loading, simple search by category or
 * description, deep search that also matches aliases or tags, and blank or unmatched queries. The
 * search helper turns the callback-based search into a blocking call by running the main looper
 * until the callback fires, then reduces each result to its description so that order is checked
 * too.
 */
package xyz.velravia.android.util.emoji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiUtilTest {

    private final EmojiUtil emojiUtil = new EmojiUtil(RuntimeEnvironment.getApplication());

    /**
     * Polls at most 1000 times with 10 ms sleeps, about ten seconds. On a timeout, onMainThread is
     * still null, so the assertion fails before found.get() is dereferenced.
     */
    private List<String> search(String query, boolean deepSearch) throws InterruptedException {
        AtomicReference<List<Emoji>> found = new AtomicReference<>();
        AtomicReference<Boolean> onMainThread = new AtomicReference<>();
        // The callback is a Function returning Void, so it can only return null.
        emojiUtil.search(query, deepSearch, emojis -> {
            onMainThread.set(Looper.getMainLooper().isCurrentThread());
            found.set(emojis);
            return null;
        });
        for (int i = 0; i < 1000 && found.get() == null; i++) {
            // Idling runs the tasks queued on the main looper, which is where the callback has to
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The callback may update views, so it must run on the main thread.
        assertEquals(true, onMainThread.get());
        return found.get().stream().map(Emoji::description).toList();
    }

    @Test
    public void catalogueLoadsFromTheAsset() {
        // Index 5 is the sixth catalogue entry, compared field by field through Emoji's equality.
        assertEquals(12, emojiUtil.getAllEmojis().size());
        assertEquals(new Emoji("👍", "thumbs up", "People & Body", List.of("+1", "thumbsup"),
                        List.of("approve", "ok"), "6.0", "6.0", true),
                emojiUtil.getAllEmojis().get(5));
        // Before any search, the current list equals the full catalogue.
        assertEquals(emojiUtil.getAllEmojis(), emojiUtil.getEmojis());
    }

    @Test
    public void simpleSearchMatchesCategoryOrDescription() throws Exception {
        // Cactus matches "animals" through its category alone. "Heart" matching lower-case
        // descriptions shows that simple search ignores case.
        assertEquals(List.of("dog face", "cat face", "cactus"), search("animals", false));
        assertEquals(List.of("smiling face with heart-eyes", "red heart", "broken heart"), search("Heart", false));
    }

    @Test
    public void deepSearchAlsoMatchesAnEqualAliasOrTag() throws Exception {
        assertEquals(List.of("smiling face with heart-eyes", "red heart", "broken heart"), search("heart", true));
        // "pet" is a tag of the dog and the cat, but neither category nor description holds it.
        assertEquals(List.of("dog face", "cat face"), search("pet", true));
    }

    @Test
    public void blankOrUnmatchedQueryLeavesTheWholeList() throws Exception {
        // A blank query gives all twelve entries. An unmatched query gives an empty result, yet
        // the current list still holds the full catalogue.
        assertEquals(12, search(" ", false).size());
        assertEquals(List.of(), search("zebra", false));
        assertEquals(emojiUtil.getAllEmojis(), emojiUtil.getEmojis());
    }
}
