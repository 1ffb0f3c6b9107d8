package com.ixritro.pipeffects;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Run as execute(tag, message). Both params[0] and params[1] are read, so both must be passed.
 */
public final class ErrorReporter extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Builds a form-urlencoded body of key=value pairs joined by '&'. Each part is encoded
            // so '&' or '=' inside a message cannot split fields. A null message, such as a null
            // getLocalizedMessage(), is sent as "null".
            String param0 = URLEncoder.encode("appname", "UTF-8") + "=" +
                URLEncoder.encode("PIP Effects (" + AppState.accessors.getVersionName() + ")", "UTF-8");

            String param1 = param0 + "&" + URLEncoder.encode("classname", "UTF-8") + "=" +
                URLEncoder.encode(params[0], "UTF-8");

            String param2 = param1 + "&" + URLEncoder.encode("error", "UTF-8") + "=" +
                URLEncoder.encode(String.valueOf(params[1]), "UTF-8");

            String param3 = param2 + "&" + URLEncoder.encode("brand", "UTF-8") + "=" +
                URLEncoder.encode(Build.BRAND, "UTF-8");

            String postData = param3 + "&" + URLEncoder.encode("model", "UTF-8") + "=" +
                URLEncoder.encode(Build.MODEL, "UTF-8");

            URLConnection conn = new URL("http://errors.example/reports/error2019.php").openConnection();
            // 25-second connect timeout. No read timeout is set here.
            conn.setConnectTimeout(25000);

            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {

                wr.write(postData);
                wr.flush();
            }

            // Opening the response stream completes the request, and closing it frees the connection
            new BufferedReader(new InputStreamReader(conn.getInputStream())).close();

            return true;
        } catch (Exception exception) {
            // Any failure just yields false. Nothing retries or logs it.
            return false;
        }
    }
}
