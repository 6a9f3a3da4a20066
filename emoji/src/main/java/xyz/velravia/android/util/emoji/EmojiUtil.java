/*
 * Loads the emoji list from the emoji.json asset once, at construction, and filters it in memory.
 * The constructor reads the asset text with loadFile and parses it with Jackson into originalList,
 * which nothing here changes afterwards. search runs the simple or deep filter on the io
 * scheduler, stores the matches in currentEmojiList and hands them to the callback on the Android
 * main thread. getEmojis reads that stored result and falls back to the full list when it is
 * empty.
 */
package xyz.velravia.android.util.emoji;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;

public class EmojiUtil {
    private Context context;
    private static final String EMOJI_FILE_NAME = "emoji.json";
    /**
     * Holds the last search result and is volatile so that a write made by search on an io thread
     * is seen by getEmojis on the main thread; it starts empty, so getEmojis returns originalList
     * until a search finds matches.
     */
    private volatile List <Emoji> currentEmojiList = new ArrayList<>();
    private List <Emoji> originalList = new ArrayList <>();

    public EmojiUtil(Context context) {
        this.context = context;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // If parsing throws JsonProcessingException, the error is printed and originalList
            // keeps its empty initial list, so searches then return nothing.
            originalList = mapper.readValue(loadFile(context),
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, Emoji.class));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    // search emojis, optionally also matching their aliases and tags
    public void search(String query, boolean deepSearch, Function1<List <Emoji>, Void> onResult) {
        // The filter runs on the io scheduler; observeOn hands its result to onResult on the main
        // thread.
        Observable.fromCallable(() -> {
            if (query.isBlank() || query.isEmpty()) {
                // A blank query restores the full list by storing the originalList object itself
                // rather than a copy.
                this.currentEmojiList = this.originalList;
            } else {
                if (deepSearch) {
                    this.currentEmojiList = deepSearchEmojis(query);
                } else
                    this.currentEmojiList = simpleSearchEmojis(query);
            }
            return this.currentEmojiList;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult::invoke);
    }

    // simple search just based on category and description
    private List <Emoji> simpleSearchEmojis(String query) {
        // Matching ignores case: the query "Face" is lowered to "face" and keeps an emoji whose
        // description contains "face", such as one described as "grinning face".
        return this.originalList.stream().filter(it ->
                        it.category().toLowerCase().contains(query.toLowerCase()) ||
                                it.description().toLowerCase().contains(query.toLowerCase()) ||
                                it.category().equalsIgnoreCase(query) ||
                                it.description().equalsIgnoreCase(query))
                .collect(Collectors.toList());
    }

    // deep search additionally matches an exact alias or tag
    private List <Emoji> deepSearchEmojis(String query) {
        // Either test may pass. For example, the query "smile" matches "smile" within the category
        // or description, or an alias or tag equal to "smile", ignoring case.
        return this.originalList.stream().filter(it ->
                        it.category().toLowerCase().contains(query.toLowerCase()) ||
                                it.description().toLowerCase().contains(query.toLowerCase()) ||
                                it.category().equalsIgnoreCase(query) ||
                                it.description().equalsIgnoreCase(query) ||
                        it.aliases().stream().anyMatch(alias ->
                                alias.equalsIgnoreCase(query)) ||
                                it.tags().stream().anyMatch(tag ->
                                        tag.equalsIgnoreCase(query))
                ).collect(Collectors.toList());
    }

    public List <Emoji> getEmojis() {
        // An empty result falls back to everything, so a search with zero matches sends an empty
        // list to onResult, yet getEmojis afterwards returns originalList.
        return currentEmojiList.isEmpty() ? originalList : currentEmojiList;
    }

    public List <Emoji> getAllEmojis() {
        return originalList;
    }

    private void sortBy() {


    }

    private String loadFile(Context context) {
        String emojiData;
        InputStream is = null;
        try {
            //Create InputStream object to open the file in assets
            is = context.getAssets().open(EMOJI_FILE_NAME);
            //find size of total bytes
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            // The bytes are decoded with the platform default charset; on any exception the catch
            // below logs it and returns null instead.
            emojiData = new String(buffer);
        } catch (Exception e) {
            Log.i("File", "load exception: " + e);
            return null;
        } finally {
            closeStream(is);
        }
        return emojiData;
    }

    private static void closeStream(final Closeable stream) {
        // stream is still null when opening the asset threw before assignment, and a failure while
        // closing is ignored.
        if (null != stream) {
            try {
                stream.close();
            } catch (final IOException e) {
            }
        }
    }


}
