/*
 * Checks that Classifier reports each image's top label, its classification and a percentage, and
 * that it delivers every result to onResult on the main thread. Results are collected in order and
 * consumed one at a time by next(). File paths and HTTP links are checked against the result for
 * the same bitmap, using a local JDK HttpServer on a free port. Links that fail to load only write
 * an "onLoadFailed() <link>" log line and deliver no result. The test also checks the text format
 * of the report.
 */
package xyz.velravia.android.ai.classification.nsfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClassifierTest {

    private final List<Classifier.Result> results = new CopyOnWriteArrayList<>();
    private final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a new test instance per test, so each test starts with its own classifier and
     * empty lists.
     */
    private final Classifier classifier = new Classifier(RuntimeEnvironment.getApplication())
            .onResult(result -> {
                onMainThread.add(Looper.getMainLooper().isCurrentThread());
                results.add(result);
                return null;
            });

    @After
    public void tearDown() {
        // Resets Glide's singleton so loads and caches from one test don't carry into the next.
        Glide.tearDown();
    }

    /**
     * Index of the next result that next() has not yet returned.
     */
    private int taken = 0;

    /** Results arrive in the order of the calls, maybe before this is called. */
    private Classifier.Result next() throws InterruptedException {
        // Waits for a result beyond those already taken, then checks that this one arrived on the
        // main thread.
        Images.waitUntil(() -> results.size() > taken);
        // onResult may update views, so it must run on the main thread.
        assertEquals(true, onMainThread.get(taken));
        return results.get(taken++);
    }

    @Test
    public void bitmapGetsTopLabelInPercent() throws Exception {
        classifier.classify(Images.solid(Color.RED));
        Classifier.Result red = next();
        assertEquals("porn", red.label());
        assertEquals(Classifier.Classification.PORN, red.classification());
        // The probability is a percentage (70.28, not 0.7028), checked within 0.01.
        assertEquals(70.28f, red.probability(), 0.01f);

        // All five scores tie at 20 percent; the earliest label wins.
        classifier.classify(Images.solid(Color.BLACK));
        Classifier.Result black = next();
        assertEquals(Classifier.Classification.DRAWING, black.classification());
        assertEquals(20f, black.probability(), 0.01f);
    }

    @Test
    public void fileAndHttpLinksGiveTheBitmapsResult() throws Exception {
        File red = Images.png(Color.RED);
        byte[] png = Files.readAllBytes(red.toPath());
        // Port 0 lets the system choose a free port. A backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/red.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // The bitmap's own result serves as the reference, and each assertion carries the link
            // as its message so a failure names the link.
            classifier.classify(Images.solid(Color.RED));
            Classifier.Result expected = next();
            for (String link : List.of(red.getPath(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png")) {
                classifier.classify(link);
                Classifier.Result result = next();
                assertEquals(link, expected.label(), result.label());
                assertEquals(link, expected.probability(), result.probability(), 0.01f);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linkThatFailsToLoadOnlyLogs() throws Exception {
        // No context is registered on this server, so any request for /missing.png is not found.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            for (String link : List.of("/no/such/image.png",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png")) {
                classifier.classify(link);
                // A failed load delivers no result, so the wait is for the matching log line
                // instead.
                Images.waitUntil(() -> ShadowLog.getLogs().stream()
                        .anyMatch(log -> log.msg.equals("onLoadFailed() " + link)));
            }
        } finally {
            server.stop(0);
        }
        assertTrue(results.isEmpty());
    }

    @Test
    public void reportShowsLabelPercentAndTime() {
        // The expected format is the label, the probability with two decimals and a percent sign,
        // then the duration in milliseconds.
        assertEquals("Image classification [porn 70.28%] took 12 ms",
                Classifier.resultReport(new Classifier.Result("porn", Classifier.Classification.PORN, 70.28f, 12)));
    }
}
