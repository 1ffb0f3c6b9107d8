/*
 * Tests the main screen's buttons and dialogs. setUp starts a server, seeds the two app lists in
 * AppState, opens MainActivity and waits until the ads flow has closed the loading dialog. The
 * start and my-work buttons first request read and then write storage permission, which the tests
 * answer through the result-based permission flow. A picked image goes on to CropActivity; other
 * buttons open store, rating and share intents; back shows an exit dialog; and tapping a promoted
 * app also posts a click to the server.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import makerserver.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A server per test, stopped in tearDown so no port or proxy setting outlives the test.
     */
    private MakerServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve("");
        // Seeds one promoted app and two others, which fixes the child counts the tests wait for
        // below.
        AppState.accessors.setApps1List(new ArrayList<>(Arrays.asList(new AppInfo("Promoted", "https://play.example/promoted", ""))));
        AppState.accessors.setApps2List(new ArrayList<>(Arrays.asList(new AppInfo("Other 1", "u1", ""), new AppInfo("Other 2", "u2", ""))));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ads stand-in loads, shows and closes the interstitial, which dismisses the loading dialog.
        TestSupport.idleUntil(() -> !activity.loadingDialog.isShowing());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers the permission request the activity made, through the system's permission dialog. */
    private void answerPermission(String permission, int requestCode, int result) {
        // The permission request arrives as an activity started for a result, carrying the
        // requested names; feeding a result back through receiveResult delivers it to the activity
        // as a permission callback.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(requestCode, request.requestCode);
        // Each request must ask for exactly one permission.
        assertArrayEquals(new String[]{permission}, names);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private void grantStorage() {
        // Started intents are taken in order, so the activity must ask for read (code 2) before
        // write (code 1).
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2, PackageManager.PERMISSION_GRANTED);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void mainScreenButtons() throws Exception {
        // A leftover file in the crop folder, which pressing start must remove.
        File stale = new File(Environment.getExternalStorageDirectory(), "EXAMPLESOFT/PIPEffects/.simplecropview/old.jpg");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        activity.findViewById(R.id.start).performClick();
        // The folder is cleared on the click itself, before any permission is answered.
        assertFalse(stale.exists());
        grantStorage();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picked content Uri must reach CropActivity unchanged, as a string extra.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("content://picked/1", crop.getStringExtra("SELECTED_IMG_URI"));
        assertTrue(crop.getBooleanExtra("FROM_MAINACTIVITY", false));

        activity.findViewById(R.id.mywork).performClick();
        grantStorage();
        // My work also goes through both permission requests before opening the creations screen.
        assertEquals(CreationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.moreApps).performClick();
        Intent moreApps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", moreApps.getPackage());
        assertTrue(moreApps.getDataString().contains("/store/apps/developer?id="));

        activity.findViewById(R.id.rateUs).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ixritro.pipeffects",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ixritro.pipeffects"));

        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        RecyclerView others = exit.findViewById(R.id.apps2Recyclerview);
        // The exit dialog's other-apps list binds over later looper turns; two children match the
        // seeded second list.
        TestSupport.idleUntil(() -> others.getChildCount() == 2);
        ((Button) exit.findViewById(R.id.no)).performClick();
        // No closes the dialog and keeps the activity running.
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.yes)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appClickOpensStoreAndRecordsClick() throws Exception {
        RecyclerView apps = activity.findViewById(R.id.apps1Recyclerview);
        // One child matches the single seeded promoted app.
        TestSupport.idleUntil(() -> apps.getChildCount() == 1);
        apps.getChildAt(0).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.example/promoted", store.getDataString());
        // The click is reported to the server off the main thread, so the test waits for the
        // recorded post rather than checking once.
        TestSupport.idleUntil(() -> server.posts.contains("POST /click.php {appname=Promoted}"));
    }

    /** Clicks as on an API 23 device, the first with run-time storage permission. */
    private void clickOnApiLevel23(int button) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection; the finally block
        // restores it even if the click throws, keeping later tests unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            activity.findViewById(button).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void apiLevel23AsksForStorageFirst() {
        // Even with SDK_INT reporting 23, both buttons must make the same two requests in the same
        // order.
        clickOnApiLevel23(R.id.start);
        grantStorage();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        clickOnApiLevel23(R.id.mywork);
        grantStorage();
        assertEquals(CreationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionOrCancelledPickOpensNothing() throws Exception {
        activity.findViewById(R.id.start).performClick();
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2, PackageManager.PERMISSION_DENIED);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, PackageManager.PERMISSION_DENIED);
        // When both requests are denied, a toast appears and no picker is started.
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        activity.findViewById(R.id.start).performClick();
        grantStorage();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Clears the queue so the null check below sees only what the cancelled result starts.
        shadowOf(activity).clearNextStartedActivities();
        // A cancelled pick with null data must be handled without starting CropActivity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
