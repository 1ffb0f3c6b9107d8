/*
 * Shows a splash screen that records app details in AppState and starts an AppsXmlDataParser task.
 * After 999 ms it opens MainActivity and finishes. The static instance gives other code this
 * activity through getInstance or the companion.
 */
package com.ixritro.pipeffects;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public final class WelcomeActivity extends AppCompatActivity {

    public static WelcomeActivity instance;
    public static final WelcomeActivity.WelcomeCompanion companion = new WelcomeActivity.WelcomeCompanion();
    private final Handler handler = new Handler();

    public static final WelcomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_welcome);
            // Set on each creation, so getInstance returns the screen created most recently.
            instance = this;
            AppState.accessors.setPackageName(this.getPackageName());
            AppState.accessors.setAppName(this.getResources().getString(R.string.app_name));
            // getPackageInfo can throw when the package is not found. The catch below then reports
            // the error, and the steps after it do not run, including the delayed start.
            AppState.accessors.setVersionName(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            AppState.accessors.setPrefs(this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE));
            // A screen recreated by a configuration change keeps the first one's fetch.
            if (savedInstanceState == null) (new AppsXmlDataParser()).execute(new String[]{""});
            handler.postDelayed(new Runnable() {
                public final void run() {
                    WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    WelcomeActivity.this.finish();
                }
            }, 999L);
        } catch (Exception e) {
            // The tag and message are passed to ErrorReporter as its two arguments.
            new ErrorReporter().execute(new String[]{"WelcomeActivity-onCreate", e.getLocalizedMessage()});
        }
    }

    @Override
    protected void onDestroy() {
        // The delayed start belongs to this screen; a recreated screen posts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static final class WelcomeCompanion {
        public final WelcomeActivity getInstance() {
            return WelcomeActivity.getInstance();
        }

        /**
         * The private constructor makes the static companion the only instance.
         */
        private WelcomeCompanion() {
        }
    }

}
