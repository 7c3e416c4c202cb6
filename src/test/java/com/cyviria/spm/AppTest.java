/*
 * Base for the app's Robolectric tests. Before each test a feed server starts over a fresh
 * temporary folder, and serve writes named bodies into that folder for the app to fetch. Tests
 * launch MainActivity and read the shown fragment's list through items. They drive the main looper
 * with idle and waitFor, which also sleep so that background downloads get real time. feed and spm
 * build the JSON bodies the app parses.
 */
package com.cyviria.spm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import feeds.FeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Serves each test's own feeds with the feed stand-in and launches the app as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();
    private HttpsServer server;

    @Before
    public void serve() throws Exception {
        // The TemporaryFolder rule has already made its folder, because rules wrap the @Before
        // methods.
        server = FeedServer.start(feeds.getRoot());
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    void serve(String name, String body) throws IOException {
        // Overwrites any existing file, so a test can change a feed before a refresh.
        Files.write(new File(feeds.getRoot(), name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** A Blogger feed: title, content and thumbnail address ("" for none) of each entry. */
    static String feed(String... entries) throws JSONException {
        JSONArray list = new JSONArray();
        // Entries come in threes, and a count that is not a multiple of three runs past the array.
        // For example, feed("SP", body, "") yields one entry with a title and content and no
        // media$thumbnail key.
        for (int i = 0; i < entries.length; i += 3) {
            JSONObject entry = new JSONObject()
                    .put("title", new JSONObject().put("$t", entries[i]))
                    .put("content", new JSONObject().put("$t", entries[i + 1]));
            if (!entries[i + 2].isEmpty()) {
                entry.put("media$thumbnail", new JSONObject().put("url", entries[i + 2]));
            }
            list.put(entry);
        }
        return new JSONObject().put("feed", new JSONObject().put("entry", list)).toString();
    }

    /** The content of an "SP" entry: name, img, thum, fbid and ctype of each photo. */
    static String spm(String... photos) throws JSONException {
        JSONArray list = new JSONArray();
        // Every five values become one object under the spm key; a count that is not a multiple of
        // five runs past the array.
        for (int i = 0; i < photos.length; i += 5) {
            list.put(new JSONObject().put("name", photos[i]).put("img", photos[i + 1])
                    .put("thum", photos[i + 2]).put("fbid", photos[i + 3]).put("ctype", photos[i + 4]));
        }
        return new JSONObject().put("spm", list).toString();
    }

    MainActivity activity;

    void launch() {
        // setup takes the activity through create, start and resume and makes it visible; each
        // call replaces activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Waits for the shown tab's list to be loaded and laid out, and gives the texts of its items. */
    List<String> items() throws InterruptedException {
        waitFor(() -> {
            RecyclerView rv = list();
            // Equal counts mean every adapter item has a laid-out child, so the loop below sees
            // all of them. An empty list passes with both counts at zero.
            return !((SwipeRefreshLayout) shown().getView()).isRefreshing()
                    && rv.getAdapter() != null && rv.getChildCount() == rv.getAdapter().getItemCount();
        });
        List<String> texts = new ArrayList<>();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvItemText)).getText().toString());
        }
        return texts;
    }

    RecyclerView list() {
        return shown().getView().findViewById(R.id.recyclerview);
    }

    static void installFacebook() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
    }

    /** Lets a second pass on the main thread: animations end, posted work runs. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main thread and the app's background work run until done, at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms of looper time make the 10 s limit, and the 20 ms real sleep lets
        // background threads make progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
        idle();
    }
}
