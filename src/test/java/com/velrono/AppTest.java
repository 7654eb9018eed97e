/*
 * Base for the Robolectric tests. Before each test it starts a local HTTP book server once per JVM
 * on a free port, points util.HOST_DOMAIN at it and fetches the default shared preferences. Its
 * helpers drive the main looper: waitFor polls a condition while idling, and occupy with release
 * holds a screen's executor so that loads queued meanwhile finish together. Tests that need a dead
 * server overwrite the host with closedHost after this setup.
 */
package com.velrono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookserver.BookServer;

/** Starts the stand-in book server of stubs/server once and points util.HOST_DOMAIN at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer server;
    SharedPreferences prefs;

    @Before
    public void pointAtServer() throws Exception {
        // Port 0 lets the system pick a free port. The static field keeps one server for every
        // test, while HOST_DOMAIN is set again each time because a test may have pointed it at a
        // closed port.
        if (server == null) server = BookServer.start(0, Paths.get("stubs/server/books.txt"));
        util.HOST_DOMAIN = "127.0.0.1:" + server.getAddress().getPort();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A port of this machine on which nothing listens. */
    static String closedHost() throws Exception {
        // The socket binds a free port and is closed again at once, so connections to that port
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    static mBook book(String id, String name, String author) {
        mBook book = new mBook();
        book.book_id = id;
        book.name = name;
        book.author = author;
        return book;
    }

    /** Clicks a button of the latest dialog and runs what the click posts. */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work (jsoup calls) has brought the wanted state. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms give the background work about ten seconds. The final
        // assertion fails the test if the state never arrives.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Keeps the screen's five worker threads busy until the latch opens, so that the loads queued meanwhile run side by side. */
    static CountDownLatch occupy(ExecutorService pool) {
        CountDownLatch busy = new CountDownLatch(1);
        // Each task blocks on the latch, so anything submitted afterwards waits in the pool's
        // queue.
        for (int i = 0; i < 5; i++) pool.submit(() -> { busy.await(); return null; });
        return busy;
    }

    /** Opens the latch, waits until the queued loads are done and runs what they posted. */
    static void release(ExecutorService pool, CountDownLatch busy) throws InterruptedException {
        busy.countDown();
        // shutdown still runs the queued tasks but accepts no new ones. awaitTermination proves
        // they all ended within 30 seconds before the looper runs what they posted.
        pool.shutdown();
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
