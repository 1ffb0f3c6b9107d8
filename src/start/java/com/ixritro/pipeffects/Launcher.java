/*
 * Starts a local server from a TSV file, points plain-HTTP traffic at it as a proxy, then launches
 * the app's launcher activity. After letting that activity's timed and background work run, it
 * takes the activity it started next, launches that one the same way, and writes a PNG of its
 * window under target/. The server is stopped only at the end, once the screenshot is written.
 */
package com.ixritro.pipeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import makerserver.MakerServer;

/**
 * The start: runs the app in Robolectric, its host here, with the maker's server stand-in
 * (stubs/server) answering the app's URLs. Not part of the test run; the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The port is read back from the server below rather than fixed here.
        MakerServer server = new MakerServer(0, Paths.get("stubs/server/apps.tsv"));
        // These standard JVM properties route plain-HTTP connections made in this process through
        // the server; HTTPS requests are not affected by them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the start activity is not
        // named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start, resume and becoming visible.
        Activity launched = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        settle(2000);
        // Advances the paused main looper's clock by almost a second, so posts delayed by up to
        // that long run before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));

        // Returns null if the first activity started nothing, and activityClass would then throw.
        Intent next = shadowOf(launched).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
        settle(3000);

        System.out.println("Shown: " + shown.getClass().getName());
        View window = shown.getWindow().getDecorView();
        // The window must have been laid out with a non-zero size; createBitmap rejects a zero
        // width or height.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // FileOutputStream does not create folders, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + shown.getClass().getSimpleName() + ".png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + shown.getClass().getSimpleName() + ".png");
        server.stop();
    }

    /**
     * The intent must name an explicit component; getComponent() is null for an implicit intent.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Lets background work (the apps list, icons, the ads stand-in) reach the main looper. */
    private static void settle(long millis) throws InterruptedException {
        // Runs on the wall clock rather than the looper's fake clock, idling every 20 ms so
        // results posted by background threads get handled as they arrive.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
