/*
 * Downloads an XML list of apps for this package and stores each entry in one of two database
 * lists, then posts a view record with app, install and device details. As an AsyncTask,
 * onPreExecute sets the preferences and opens the DBManager on the UI thread. doInBackground
 * checks connectivity and then runs parseAppsXml followed by sendViewRecord. onPostExecute hands
 * off to handleResult, which reorganises the tables, reloads both lists and closes the database.
 * Every catch block in the class sends the error to ErrorReporter instead of rethrowing it.
 */
package com.ixritro.pipeffects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("StaticFieldLeak")
public final class AppsXmlDataParser extends AsyncTask<String, Integer, Boolean> {
    private String currentTag = "";
    private String rootTag = "";
    private String itemTag = "";
    private String nameTag = "";
    private String iconTag = "";
    private String urlTag = "";
    public DBManager dbManager;
    /**
     * Set when the root end tag is seen, which stops the parse loop even if more events follow.
     */
    private boolean finished;
    private int eventType;
    /**
     * Reset by the root start tag and raised by each item start tag, so the first item is 1; it
     * decides which list an item is inserted into.
     */
    private int appCount;
    /**
     * These hold the latest text seen for each child tag and are not cleared between items, so an
     * item that lacks a child tag is stored with the previous item's value.
     */
    private String appName = "";
    private String appUrl = "";
    private String iconUrl = "";
    public XmlPullParserFactory parserFactory;
    public XmlPullParser xmlPullParser;
    public InputStreamReader inputStreamReader;
    public URL dataUrl;

    protected Boolean doInBackground(String... params) {
        return fetchAppsInBackground(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The preferences must be set here, before the background work, because sendViewRecord
        // throws when they are null.
        AppState.accessors.setPrefs(WelcomeActivity.companion.getInstance().getSharedPreferences(AppState.accessors.getPackageName(), Context.MODE_PRIVATE));
        // The database opened here stays open through the background work and is closed only in
        // handleResult.
        dbManager = new DBManager(WelcomeActivity.companion.getInstance());
        dbManager.open();
        dbManager.getApps1List();
        dbManager.getApps2List();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    private Boolean fetchAppsInBackground(String[] params) {
        try {
            // Without a connection nothing is fetched and the task still returns true;
            // parseAppsXml and sendViewRecord report their own errors, so false comes only from an
            // exception outside them.
            if (new AppState().isNetworkConnected(WelcomeActivity.companion.getInstance())) {
                // The app list is requested for this package name
                parseAppsXml("http://apps-host.example/rkr/apps.php?p=" + AppState.accessors.getPackageName());
                sendViewRecord();
            }
        } catch (Exception e) {
            new ErrorReporter().execute(new String[]{"AppsXmlDataParser - doinbackground", e.getLocalizedMessage()});
            return false;
        }
        return true;

    }

    public void sendViewRecord() {
        try {
            if (AppState.accessors.getPrefs() == null) {
                throw new NullPointerException();
            } else if (AppState.accessors.getPrefs().getString("installdate", "").length() == 0) {
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                AppState.accessors.getPrefs().edit().putString("installdate", sdf.format(date)).apply();

            }
            // The body is form-encoded key=value pairs joined by &, with the app name and version
            // combined as "name (version)" before encoding.
            String data = URLEncoder.encode("appname", "UTF-8") + "=" + URLEncoder.encode(AppState.accessors.getAppName() + " (" + AppState.accessors.getVersionName() + ")", "UTF-8");
            data = data + "&" + URLEncoder.encode("packagename", "UTF-8") + "=" + URLEncoder.encode(AppState.accessors.getPackageName(), "UTF-8");
            data = data + "&" + URLEncoder.encode("installdate", "UTF-8") + "=" + URLEncoder.encode(AppState.accessors.getPrefs().getString("installdate", ""), "UTF-8");
            data = data + "&" + URLEncoder.encode("brand", "UTF-8") + "=" + URLEncoder.encode(Build.BRAND, "UTF-8");
            data = data + "&" + URLEncoder.encode("model", "UTF-8") + "=" + URLEncoder.encode(Build.MODEL, "UTF-8");


            // Send data to website view counter
            URL url = new URL("http://apps-host.example/rkr/view.php");
            final URLConnection conn = url.openConnection();
            conn.setConnectTimeout(8000);
            // Enabling output makes the connection send the body, which for HTTP turns the request
            // into a POST.
            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(data);
                wr.flush();
            }

            // Opening the response stream completes the request, and closing it frees the connection
            new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
        } catch (Exception e) {
            new ErrorReporter().execute(new String[]{"AppsXmlDataParser - SendView", e.getLocalizedMessage()});
        }
    }


    /**
     * Runs on the UI thread after the background work and relies on dbManager having been opened
     * in onPreExecute.
     */
    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
        dbManager.manageTables();
        dbManager.getApps1List();
        dbManager.getApps2List();
        dbManager.close();


    }

    @SuppressWarnings("ConstantConditions")
    public void parseAppsXml(String dataUrl) {
        try {
            finished = false;
            rootTag = "apps";
            itemTag = "app";
            iconTag = "iconurl";
            nameTag = "appname";
            urlTag = "appurl";
            parserFactory = XmlPullParserFactory.newInstance();
            // A new factory and parser are built on each call, so no parser state carries over
            // between calls.
            parserFactory.setNamespaceAware(true);
            xmlPullParser = parserFactory.newPullParser();

            this.dataUrl = new URL(dataUrl);
            URLConnection conn = this.dataUrl.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(25000);

            // The reader is kept in a field so that the finally block can close it however the
            // parse ends.
            inputStreamReader = new InputStreamReader(conn.getInputStream());
            xmlPullParser.setInput(inputStreamReader);

            eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParser.getName();
                        if (currentTag.equals(rootTag)) {
                            appCount = 0;
                        } else if (currentTag.equals(itemTag)) {
                            appCount++;
                        } else if (currentTag.equals(nameTag)) {
                            // nextText reads the element's text and leaves the parser on that
                            // child's end tag, so the switch never sees the END_TAG events of
                            // name, url or icon tags.
                            appName = xmlPullParser.nextText();
                        } else if (currentTag.equals(urlTag)) {
                            appUrl = xmlPullParser.nextText();
                        } else if (currentTag.equals(iconTag)) {
                            iconUrl = xmlPullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // If the end tag reports no name, the start tag's name stays in currentTag
                        // and decides what happens.
                        if (xmlPullParser.getName() != null) {
                            currentTag = xmlPullParser.getName();
                        }
                        if (currentTag.equals(itemTag)) {
                            // The first ten apps go to the first list, the rest to the second
                            if (appCount <= 10) {
                                dbManager.insertApps1(appName, appUrl, iconUrl);
                            } else {
                                dbManager.insertApps2(appName, appUrl, iconUrl);
                            }
                        } else if (currentTag.equals(rootTag)) {
                            // The root's end tag ends the loop here instead of waiting for
                            // END_DOCUMENT.
                            finished = true;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e) {
            new ErrorReporter().execute(new String[]{"AppsXmlDataParser - parseXmlData1", e.getLocalizedMessage()});
        } finally {
            try {
                // Closing errors are ignored so that they do not hide a parse error that was
                // already reported.
                if (inputStreamReader != null) inputStreamReader.close();
            } catch (Exception ignored) {
            }
        }
    }
}
