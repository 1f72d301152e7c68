/*
 * Holds tracker settings with built-in defaults that the tracker overwrites from the bundled JSON
 * asset. loadConfig reads that asset as UTF-8 and replaces every occurrence of the base tracker
 * address with the value of a system property, when that property is set, before parsing. The
 * constructor sets a default flagUrl, so flags are fetched unless the config replaces it.
 */
package app.tracker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerConfig {

    public String adPath = "";
    public String appShortId = "";
    public int serverTimeout = 15;
    public int batchLimit = 100;
    public boolean debugLog = true;
    public int refrainSeconds = 60;
    public String userAgent = "TargaforAndroidWebViewer/1.0";
    public URL flagUrl = null;
    public boolean enabled = true;

    public Map<String, AccessPoint> accessPoints = new HashMap<>();

    /**
     * The literal text that loadConfig searches for inside the raw config.
     */
    private static final String TRACKER_BASE = "https://dlv.tracker.example";

    public TrackerConfig() {
        try {
            flagUrl = new URL("https://dlv.tracker.example/adsv/v1");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject loadConfig(Context context) throws IOException, JSONException {
        // Throws IOException when the asset is missing. The tracker's constructor catches it and
        // keeps the defaults.
        InputStream istream = context.getResources().getAssets().open("ITMAppTracker.json");
        try {
            Charset encoding = Charset.forName("UTF-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream, encoding));

            char[] buffer = new char[1024];
            int length;
            StringBuilder sb = new StringBuilder();
            while ((length = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }

            // Closing the reader also closes istream. The second close in finally covers the case
            // where reading throws first.
            reader.close();

            // The setting newsreader.tracker.base points the tracker's host at another server.
            return new JSONObject(sb.toString().replace(TRACKER_BASE, System.getProperty("newsreader.tracker.base", TRACKER_BASE)));
        } finally {
            try {
                istream.close();
            } catch (IOException e) {

            }
        }
    }
}
