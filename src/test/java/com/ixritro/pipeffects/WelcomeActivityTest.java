/*
 * Launches WelcomeActivity against a local MakerServer, which the JVM proxy settings route the
 * app's URLs to. The first test checks the package, name and version stored in AppState, one view
 * post, and the hand-off to MainActivity. The second serves twelve promoted apps and checks how
 * they split between AppState's two lists. It also checks that exactly one view post carries the
 * stored install date, and that MainActivity's list shows them with loaded icons.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import makerserver.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private MakerServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void launchStoresAppInfoAndOpensMainActivity() throws Exception {
        server = TestSupport.serve("");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals("com.ixritro.pipeffects", AppState.accessors.getPackageName());
        assertEquals("PIP Effects", AppState.accessors.getAppName());
        assertEquals("1.0", AppState.accessors.getVersionName());
        // The data parser it started posts the view record.
        TestSupport.idleUntil(() -> server.posts.size() == 1);

        // Advances the main looper's clock by 999 ms so the splash's delayed work runs. That work
        // must start MainActivity and finish the welcome screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void launchLoadsPromotedAppsAndPostsOneView() throws Exception {
        StringBuilder apps = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // The icon index i % 5 + 1 cycles through icon2 to icon5 and then icon1, so App 1 gets
            // icon2.png and App 5 gets icon1.png. These apps-host.example URLs reach the server
            // through the proxy, which serves them from its icons folder.
            apps.append("App ").append(i).append("\thttps://play.example/app").append(i)
                    .append("\thttp://apps-host.example/rkr/icons/icon").append(i % 5 + 1).append(".png\n");
        }
        server = TestSupport.serve(apps.toString());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Parsing runs in the background, and apps2 is filled from the last items, so its size
        // reaching 2 marks the end of loading.
        TestSupport.idleUntil(() -> AppState.accessors.getApps2List().size() == 2);
        // The first 10 went to apps1, trimmed to its 8 newest; the other 2 to apps2.
        assertEquals(8, AppState.accessors.getApps1List().size());
        assertEquals("App 11", AppState.accessors.getApps2List().get(0).getName());
        assertEquals("https://play.example/app12", AppState.accessors.getApps2List().get(1).getUrl());

        TestSupport.idleUntil(() -> server.posts.stream().anyMatch(p -> p.contains("/rkr/view.php")));
        // The stored install date must look like yyyy-MM-dd. The count below requires exactly one
        // view post that carries both the package name and that same date.
        String installDate = AppState.accessors.getPrefs().getString("installdate", "");
        assertTrue(installDate.matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(1, server.posts.stream().filter(p -> p.contains("/rkr/view.php")
                && p.contains("packagename=com.ixritro.pipeffects") && p.contains("installdate=" + installDate)).count());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // MainActivity is built from the very intent WelcomeActivity started, so it receives
        // whatever extras were put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        RecyclerView list = main.findViewById(R.id.apps1Recyclerview);
        // The icons load off the main thread through the server, so the test waits until the first
        // row's icon has a drawable.
        TestSupport.idleUntil(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);
        // Trimming App 1 through App 10 to the eight newest leaves App 3 through App 10, so App 3
        // comes first.
        assertEquals("App 3", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
