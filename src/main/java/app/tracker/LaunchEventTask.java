/*
 * Builds the app-launch event and dispatches one record per configured access point with the
 * stored timestamp, running on whatever thread calls run. It needs AppTracker.instance to be set
 * first. For appShortId "news", the action is "news_android_launch" and both x-ssc and x-dp are
 * "app,news,android".
 */
package app.tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LaunchEventTask implements Runnable {

    public final Map params;
    public final Date timestamp;

    public LaunchEventTask(Map params, Date timestamp) {
        this.params = params;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        String pos = String.format("app,%s,android", AppTracker.instance.config.appShortId);

        Map<String, Object> params = new HashMap<String, Object>(AppTracker.instance.params.headers);
        params.put("rnd", String.valueOf(AppTracker.instance.params.random.nextInt(Integer.MAX_VALUE)));
        params.put("posall", "SE");

        params.put("x-ssc", pos);
        params.put("x-dp", pos);
        params.put("x-e", "event1");
        // Constructor params go in last, so they override the launch defaults set above.
        params.putAll(this.params);

        String action = String.format("%s_android_launch", AppTracker.instance.config.appShortId);

        for (AccessPoint accessPoint : AppTracker.instance.config.accessPoints.values()) {
            TrackingRecord trackedEvent = new TrackingRecord(this.timestamp, action, params, accessPoint.name);

            AppTracker.dispatch(AppTracker.instance, trackedEvent);
        }
    }
}
