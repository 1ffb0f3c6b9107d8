/*
 * Posts one click event for an app name to a tracking endpoint on a background thread and reports
 * whether the exchange completed.
 */
package com.ixritro.pipeffects;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public final class ClickTrackerTask extends AsyncTask<String, Void, Boolean> {


    /**
     * Only str[0] is sent, so "My App" becomes appname=My+App. Setting doOutput makes the HTTP
     * request a POST. Any failure, including an empty argument array, yields false.
     */
    protected Boolean sendClick(String... str) {
        try {
            String data = URLEncoder.encode("appname", "UTF-8") + "=" + URLEncoder.encode(str[0], "UTF-8");
            URL url = new URL("http://tracker.example/click.php");
            URLConnection conn = url.openConnection();
            // The wait for a connection is capped at 25 seconds.
            conn.setConnectTimeout(25000);
            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(data);
                wr.flush();
            }
            // Opening the response stream completes the request, and closing it frees the connection
            new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public Boolean doInBackground(String... objects) {
        return sendClick(objects);
    }
}
