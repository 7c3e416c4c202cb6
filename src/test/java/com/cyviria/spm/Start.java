/*
 * Runs the app once and reports what it shows as console text and a PNG. The feed server is
 * stopped in finally, so it goes down even when launching, printing or saving fails. Texts come
 * from a depth-first walk of the view tree, so they print in layout order.
 */
package com.cyviria.spm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import feeds.FeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start. Robolectric hosts the app: this does the host's part and no more. It serves
 * the feeds of the folder -Dfeeds (stubs/feeds unless told) with the feed stand-in, launches
 * MainActivity, lets the Feed tab load, prints the texts that the screen shows (then those of the
 * first-launch dialog over it) and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpsServer server = FeedServer.start(new File(System.getProperty("feeds")));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 40 rounds of 100 ms of looper time plus a 50 ms real sleep give 4 s on the looper
            // and 2 s of wall time for the feed to load.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            print(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                print(dialog.getWindow().getDecorView());
            }
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved as target/screen.png");
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view) {
        // Only shown TextViews with some text are printed, so hidden or empty labels stay out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
