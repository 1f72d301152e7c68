/*
 * Sends tracking events as HTTP GET requests to each configured access point, and keeps events
 * that cannot be sent yet for later retry. The constructor reads the asset config into a
 * TrackerConfig, builds the retry queue and a persistent visitor id, and stores these in fields
 * that later calls read. trackEvent runs on the shared single-thread executor and passes one
 * record per access point to dispatch. On its first call, dispatch loads the remote enable flags,
 * then either sends the record or queues it. Each successful send schedules a delayed retry of the
 * oldest queued record, so the queue drains one record at a time.
 */
package app.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTracker {

    // Singleton Instance

    public static AppTracker instance;
    /**
     * A single background thread runs new events, retries and their network calls one after
     * another, in the order they were scheduled.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // Instance

    public final Context context;
    /**
     * Holds records that could not be sent. Its pending list is read and changed only while
     * holding the queue's lock.
     */
    public final RetryQueue queue;

    public TrackerConfig config;
    public final TrackingHeaders params;

    public boolean enabled = true;
    /**
     * Set when a send fails with a network error or a 5xx response, and cleared on any 2xx
     * response. For refrainSeconds after it is set, isNetworkAvailable returns false, so new
     * records are queued and not sent.
     */
    public Date lastErrorTime = null;
    /**
     * Stays null until the first dispatch while enabled. After that it holds one enable bit per
     * flag index.
     */
    public boolean[] flags = null;

    // Constructors

    public AppTracker(Context context) {
        // The application context is kept because it lives as long as the process, and it is used
        // later from the executor thread.
        this.context = context.getApplicationContext();

        // The defaults stay in force for any key the file lacks. If an exception occurs part-way
        // through, the fields already copied keep their new values and the rest keep their
        // defaults.
        TrackerConfig trackerConfig = new TrackerConfig();
        try {
            JSONObject configDict = TrackerConfig.loadConfig(this.context);
            trackerConfig.adPath = configDict.optString("adPath", trackerConfig.adPath);
            trackerConfig.appShortId = configDict.optString("appShortId", trackerConfig.appShortId);

            trackerConfig.serverTimeout = configDict.optInt("serverTimeout", trackerConfig.serverTimeout);
            trackerConfig.batchLimit = configDict.optInt("batchLimit", trackerConfig.batchLimit);
            trackerConfig.debugLog = configDict.optBoolean("debugLog", trackerConfig.debugLog);
            trackerConfig.refrainSeconds = configDict.optInt("refrainSecondsAfterNetworkError", trackerConfig.refrainSeconds);
            trackerConfig.userAgent = configDict.optString("httpUserAgent", trackerConfig.userAgent);
            trackerConfig.enabled = configDict.optBoolean("enabled", trackerConfig.enabled);

            // getJSONArray throws when accessPoints is missing. In that case no access point is
            // registered, and every track call then does nothing.
            JSONArray accessPointArray = configDict.getJSONArray("accessPoints");
            for (int i = 0; i < accessPointArray.length(); i++) {
                JSONObject accessPointConfig = accessPointArray.getJSONObject(i);
                String name = accessPointConfig.getString("name");
                AccessPoint accessPoint = new AccessPoint(accessPointConfig);
                trackerConfig.accessPoints.put(name, accessPoint);
            }

            String flagUrlString = configDict.optString("enableFlagURL");
            if (flagUrlString != null) {
                trackerConfig.flagUrl = new URL(flagUrlString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.config = trackerConfig;

        // Created only after config is final, so a batchLimit from the file takes effect.
        this.queue = new RetryQueue(this.config.batchLimit, this.context.getCacheDir());

        // Reuse the stored visitor id, or create and store a new one
        String visitorId = getPreferences().getString("visitorID", null);
        if (visitorId == null) {
            // Locale.US keeps the upper-casing the same on every device, whatever the user's
            // language.
            visitorId = UUID.randomUUID().toString().toUpperCase(Locale.US);
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("visitorID", visitorId);
            editor.apply();
        }
        this.params = new TrackingHeaders(
                this.context,
                this.config.adPath,
                this.config.appShortId,
                visitorId
        );
        // A false value here stops dispatch from ever fetching flags. The enabled check
        // short-circuits before flags, which is still null, is indexed.
        this.enabled = this.config.enabled;
    }

    // Tracker

    public static void trackEvent(final String action, final Map<String, ?> params) {
        if (instance == null) {
            // Thrown on the caller's thread, before any work is scheduled.
            throw new IllegalStateException("Tracker is not initialized. Please call `setContext()` before.");
        }
        // The time is taken when trackEvent is called, not when the executor gets to the task, so
        // queued delays do not shift the timestamp.
        final Date time = new Date();
        Runnable runnable = new Runnable() {
            public void run() {
                // The shared headers are copied so that per-event keys never leak into later
                // events.
                Map<String, Object> headers = new HashMap<String, Object>(instance.params.headers);
                headers.put("rnd", String.valueOf(instance.params.random.nextInt(Integer.MAX_VALUE)));
                headers.put("posall", "SN");

                // Caller params go in last, so they can override rnd and posall.
                headers.putAll(params);

                for (AccessPoint accessPoint : instance.config.accessPoints.values()) {
                    TrackingRecord trackedEvent = new TrackingRecord(time, action, headers, accessPoint.name);

                    dispatch(instance, trackedEvent);
                }
            }
        };
        // Handing the work to the executor keeps network I/O off the caller's thread.
        executor.execute(new LoggingRunnable(runnable));
    }

    public static void dispatch(AppTracker instance, TrackingRecord trackedEvent) {
        // Locks the tracker because flags and enabled are initialised lazily here, and both new
        // events and retries reach this code.
        synchronized (instance) {
            AccessPoint accessPoint = instance.config.accessPoints.get(trackedEvent.accessPointName);
            if (accessPoint == null) {
                if (instance.config.debugLog) {
                    String message = String.format("Unavailable access point: %s", trackedEvent.accessPointName);
                }
                return;
            }

            // Flags are fetched only once per tracker. A later change to the flag file is not seen
            // until a new tracker is created.
            if (instance.enabled && instance.flags == null) {
                if (instance.config.flagUrl != null) {
                    instance.flags = instance.fetchFlags();

                    // The tracker stays enabled if any flag is true. For example, flags
                    // [false,true] enable it, and flags [false] or an empty array disable it.
                    instance.enabled = false;
                    for (boolean enabled : instance.flags) {
                        instance.enabled |= enabled;
                    }
                    if (!instance.enabled && instance.config.debugLog) {
                        String message = String.format("Disabled by flag file: %s", instance.config.flagUrl);
                    }
                } else {
                    instance.flags = new boolean[]{true};
                }
            }

            // The flag index is clamped to the last flag. With flags from "10" and flagIndex 4,
            // Math.min(4,1) reads flags[1], which is false, so the record is skipped.
            if (instance.enabled && instance.flags[Math.min(accessPoint.flagIndex, instance.flags.length - 1)]) {
                if (instance.isNetworkAvailable(accessPoint)) {
                    if (instance.config.debugLog) {
                        String message = String.format("Track: %s", trackedEvent);
                    }
                    instance.sendRequest(trackedEvent);
                } else {
                    if (instance.config.debugLog) {
                        String message = String.format("Queued: %s", trackedEvent);
                    }
                    // With no usable network, or within the refrain window after an error, the
                    // record is queued and not dropped.
                    instance.queue.enqueue(trackedEvent);
                }
            } else {
                if (instance.config.debugLog) {
                    String message = String.format("Track (Disabled for development): %s", trackedEvent);
                }
            }
        }
    }

    /**
     * Both the visitor id and the cached flag data live in this one private preferences file.
     */
    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("ITMAPPTRACKER_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Maps each character to one flag, with '0' meaning false and anything else true. For example,
     * "1a0" gives [true,true,false], and an empty string gives an empty array.
     */
    public final boolean[] parseFlags(String flagsString) {
        boolean[] flags = new boolean[flagsString.length()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = flagsString.charAt(i) != '0';
        }
        return flags;
    }

    /**
     * Starts from the flags cached by the last successful fetch. If none are cached, it uses a
     * single flag from the stored status key, which defaults to true. Only a 2xx response replaces
     * them, so any failure returns the cached or default value.
     */
    public final boolean[] fetchFlags() {
        HttpURLConnection connection = null;
        boolean[] flags = null;
        URL url = this.config.flagUrl;
        String flagFileString = getPreferences().getString("ITMAPPTRACKER_PREVIOUS_FLAG_URL_RESPONSE", null);

        flags = flagFileString == null ? null : parseFlags(flagFileString);
        if (flags == null) {
            flags = new boolean[] { getPreferences().getBoolean("ITMAPPTRACKER_PREVIOUS_FLAG_URL_STATUS", true) };
        }

        try {
            if (config.debugLog) {
                String logMessage = String.format("GET: %s", url.toString());
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Cache-Control", "no-cache");
            // serverTimeout is in seconds. The default of 15 gives 15000 ms each for connect and
            // read.
            connection.setConnectTimeout(1000 * this.config.serverTimeout);
            connection.setReadTimeout(1000 * this.config.serverTimeout);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                String response = readStream(connection.getInputStream());
                // Only the first five characters count, so at most five flags exist. For example,
                // "110101" becomes "11010".
                if (response.length() > 5) {
                    response = response.substring(0, 5);
                }

                boolean[] enableFlags = new boolean[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    enableFlags[i] = response.charAt(i) != '0'; // '0' disables, any other character enables
                }

                flags = parseFlags(response);

                if (config.debugLog) {
                    String logMessage = String.format("responose: %s, enabled: %s", response, Arrays.toString(enableFlags));
                }

                // The raw response is cached so that a later tracker can start from these flags if
                // its fetch fails.
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putString("ITMAPPTRACKER_PREVIOUS_FLAG_URL_RESPONSE", response);
                editor.apply();
            } else {
                String message = String.format("Failed. Server response was '%d %s'.", responseCode, connection.getResponseMessage());
                Log.e("g", message);
                String body = readStream(connection.getErrorStream());
                String errorMessage = String.format("Response body was '%s'.", body);
                Log.e("g", errorMessage);
            }
        } catch (IOException e) {
            Log.e("g", "NetworkError on GET request to " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return flags;
    }

    /**
     * Returns null for a null stream, which happens for example when there is no error body.
     * Otherwise it returns the whole text and always closes the reader.
     */
    public final String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }

        BufferedReader reader = null;
        try {
            // No charset is given, so the platform default charset decodes the bytes.
            reader = new BufferedReader(new InputStreamReader(stream));

            char[] buffer = new char[1024];
            int length;
            StringBuilder sb = new StringBuilder();
            while ((length = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }
            return sb.toString();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("g", "IOException on closing stream", e);
                }
            }
        }
    }

    /**
     * Sends one record to its access point. It needs that access point to exist in config, which
     * dispatch checks first.
     */
    public final void sendRequest(TrackingRecord trackedEvent) {
        AccessPoint accessPoint = this.config.accessPoints.get(trackedEvent.accessPointName);

        URL url = null;
        try {
            URL accessUrl = accessPoint.accessUrl;
            String query = trackedEvent.toQueryString(accessPoint);
            // Only the protocol, host, port and path of accessUrl are kept. Any query already on
            // it is replaced by the record's query.
            url = new URL(accessUrl.getProtocol(), accessUrl.getHost(), accessUrl.getPort(),
                    accessUrl.getPath() + "?" + query);
        } catch (MalformedURLException e) {
            // Turns a bad URL into an unchecked Error, so it bypasses the IOException handling
            // below.
            throw new Error(e);
        }

        HttpURLConnection connection = null;
        try {
            if (config.debugLog) {
                String logMessage = String.format("GET: %s", url.toString());
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", config.userAgent);
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.setConnectTimeout(1000 * this.config.serverTimeout);
            connection.setReadTimeout(1000 * this.config.serverTimeout);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                this.lastErrorTime = null;
                String successLogMessage = String.format("Success. %s", trackedEvent.providerName);

                // The body is read and discarded, which completes the exchange.
                readStream(connection.getInputStream());

                // Each success starts draining the queue by one record.
                scheduleRetry();
            } else {
                String message = String.format("Failed. Server response was '%d %s'.", responseCode, connection.getResponseMessage());
                Log.e("g", message);
                // Only 5xx responses are queued for retry. 4xx responses, and other codes that are
                // not 2xx, are logged and the record is dropped.
                if (responseCode >= 500) {
                    this.lastErrorTime = new Date();
                    this.queue.enqueue(trackedEvent);
                    if (config.debugLog) {
                        String logMessage = String.format("Queued to retry: %s", trackedEvent);
                    }
                }

                // getInputStream throws for 4xx/5xx; their body is read from getErrorStream only.
                String body = responseCode < 400 ? readStream(connection.getInputStream()) : null;
                String errorBody = readStream(connection.getErrorStream());
                if (this.config.debugLog) {
                    String logMessage = String.format("Responose: %s, Error Body: %s", body, errorBody);
                }
            }
        } catch (IOException e) {
            // Network failures set the refrain window and keep the record for a later retry.
            this.lastErrorTime = new Date();
            this.queue.enqueue(trackedEvent);
            Log.e("g", "NetworkError on GET request to " + url, e);
            e.printStackTrace();
            if (config.debugLog) {
                String logMessage = String.format("Queued to retry: %s", trackedEvent);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns at once if nothing is pending. Otherwise, one second later, it removes the oldest
     * record, persists the queue and dispatches that record. A successful send calls this method
     * again, so records go out about one per second while sends succeed.
     */
    public final void scheduleRetry() {
        synchronized (queue) {
            if (queue.pending.size() == 0) {
                return;
            }
        }

        AppTracker.executor.schedule(new Runnable() {
            @Override
            public void run() {
                TrackingRecord trackingRecord;
                synchronized (queue) {
                    // The record is removed and the change persisted under the same lock, so the
                    // stored queue matches memory before the send is tried.
                    trackingRecord = queue.pending.pollFirst();
                    queue.persist();
                }
                if (trackingRecord == null) {
                    return;
                }
                dispatch(AppTracker.this, trackingRecord);
            }
        }, 1, TimeUnit.SECONDS);
    }

    public final boolean isNetworkAvailable(AccessPoint accessPoint) {
        // For example, with refrainSeconds 60 and an error 30 seconds ago, 30000 < 60000, so this
        // returns false.
        if (lastErrorTime != null && (System.currentTimeMillis() - lastErrorTime.getTime()) < this.config.refrainSeconds * 1000) {
            return false;
        }

        try {
            if (this.context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {
                        return info.isConnected();
                    }
                }
                // No connectivity service or no active network counts as offline.
                return false;
            }
        } catch (SecurityException e) {
            Log.e("g", "SecurityException", e);
        } catch (Exception e) {
            Log.e("g", "Unexpected Exception on checking network connectivity", e);
        }
        // If context is null or the check throws, the network is taken to be available, and the
        // send itself decides.
        return true;
    }
}
