/*
 * Robolectric tests for three behaviors. The first is how DBManager trims its two app tables. The
 * second is that ErrorReporter posts each field URL-encoded to a local MakerServer. The third is
 * that AppState.isNetworkConnected follows the shadowed ConnectivityManager. Results are read from
 * the shared AppState.accessors rather than from return values.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import makerserver.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tablesKeepNewestRowsAndDropStoredUrls() {
        DBManager db = new DBManager(context).open();
        for (int i = 1; i <= 12; i++) {
            db.insertApps1("one" + i, "url1-" + i, "icon");
        }
        for (int i = 1; i <= 25; i++) {
            db.insertApps2("two" + i, "url2-" + i, "icon");
        }
        // This row reuses the stored URL "url1-12", and the assertions expect it to be absent:
        // were it kept, the eight newest would run one6 through "again", not one5 through one12.
        db.insertApps1("again", "url1-12", "icon");
        // After trimming, apps1 keeps 8 of its 12 rows and apps2 keeps 22 of its 25, so two1 to
        // two3 go and the list starts at two4.
        db.manageTables();
        // The returned lists are ignored; the assertions below read AppState.accessors, which
        // these calls are expected to fill.
        db.getApps1List();
        db.getApps2List();
        db.close();

        assertEquals(8, AppState.accessors.getApps1List().size());
        assertEquals("one5", AppState.accessors.getApps1List().get(0).getName());
        assertEquals("one12", AppState.accessors.getApps1List().get(7).getName());
        assertEquals(22, AppState.accessors.getApps2List().size());
        assertEquals("two4", AppState.accessors.getApps2List().get(0).getName());
    }

    @Test
    public void errorReportEncodesEachField() throws Exception {
        // An empty apps file is enough here, since only the recorded post matters.
        MakerServer server = TestSupport.serve("");
        // The expected appname field, "PIP Effects (1.0)", takes its version from this value.
        AppState.accessors.setVersionName("1.0");
        // Both arguments contain '&' and '='. The server splits the body on them before decoding,
        // so the fields come back intact only if each was encoded.
        new ErrorReporter().execute("Main & co", "a=b&c=d");
        // The report is sent off the main thread, so the test waits until the server has recorded
        // the post.
        TestSupport.idleUntil(() -> server.posts.stream().anyMatch(p -> p.startsWith("POST /reports/error2019.php")));
        server.stop();
        // The match stops at "brand=" because the device fields after it vary.
        assertTrue(server.posts.toString(), server.posts.stream().anyMatch(p -> p.startsWith(
                "POST /reports/error2019.php {appname=PIP Effects (1.0), classname=Main & co, error=a=b&c=d, brand=")));
    }

    @Test
    public void noNetworkMeansNotConnected() {
        // Robolectric starts with an active network; clearing it must turn the result to false.
        assertTrue(new AppState().isNetworkConnected(context));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(new AppState().isNetworkConnected(context));
    }
}
