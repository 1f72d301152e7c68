package lifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.tracker.TrackingRecord;

/**
 * Reads back the records RetryQueue.persist writes: one JSON object per record holding its params
 * plus "x-pn" (provider name), "x-sts" (time in whole seconds), "x-sof" ("1" when offline) and
 * "accessPointName".
 */
public class RecordParser {

    /** Layout version of the persisted records; 1 is the layout described above. */
    public final int version;

    public RecordParser(int version) {
        this.version = version;
    }

    public List<TrackingRecord> parse(JSONArray records) throws JSONException {
        List<TrackingRecord> result = new ArrayList<TrackingRecord>(records.length());
        for (int i = 0; i < records.length(); i++) {
            JSONObject object = records.getJSONObject(i);
            Map<String, Object> params = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                // A null param was written as JSON null.
                params.put(key, value == JSONObject.NULL ? null : value);
            }
            String providerName = (String) params.remove("x-pn");
            Object seconds = params.remove("x-sts");
            Date time = new Date(TimeUnit.SECONDS.toMillis(
                    seconds == null ? 0L : Long.parseLong(String.valueOf(seconds))));
            boolean offline = "1".equals(params.remove("x-sof"));
            String accessPointName = (String) params.remove("accessPointName");
            result.add(new TrackingRecord(time, providerName, params, offline, accessPointName));
        }
        return result;
    }
}
