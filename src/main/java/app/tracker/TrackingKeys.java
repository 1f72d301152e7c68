/*
 * Holds the fixed, read-only order in which known parameter keys are written into a tracking query
 * string; TrackingRecord.toQueryString places these keys first and any other keys after them.
 */
package app.tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * トラッキングサーバー送信用キー一覧。
 * 
 */
public final class TrackingKeys {
    /** 送信キーの並び順。ここに含まれないキーは末尾に追加される */
    public static final List<String> keyOrder;
    
    static {
        List<String> trackingKeys = new ArrayList<String>();
        // A key listed here is emitted only when a record has it, and a key missing from this list
        // is still sent, but after all listed keys.
        trackingKeys.add("posall");
        trackingKeys.add("rnd");
        trackingKeys.add("fp");
        trackingKeys.add("t");
        trackingKeys.add("x-pn");
        trackingKeys.add("x-dp");
        trackingKeys.add("x-ch");
        trackingKeys.add("x-sch");
        trackingKeys.add("x-vid");
        trackingKeys.add("x-e");
        trackingKeys.add("x-sav");
        trackingKeys.add("x-said");
        trackingKeys.add("x-ssc");
        trackingKeys.add("x-sdn");
        trackingKeys.add("x-sov");
        trackingKeys.add("x-sts");
        trackingKeys.add("x-sof");
        
        keyOrder = Collections.unmodifiableList(trackingKeys);
    }
}
