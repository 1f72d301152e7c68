/*
 * Represents one tracking event, with its time, provider, free-form parameters, offline flag and
 * destination name, and turns it into a parameter map and a URL query string. toParams adds the
 * provider, the time in seconds and the offline flag to the stored parameters. toQueryString
 * orders those keys by TrackingKeys.keyOrder, renames some keys and values when the access point
 * version is above 1, and URL-encodes each pair.
 */
package app.tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * トラッキング用送信パラメータ。
 */
public class TrackingRecord {
    public static final int DEFAULT_FLAG = 0;
    /** 発生日時時刻 */
    public final Date time;
    /** 送信時プロバイダー */
    public final String providerName;
    /** トラッキングレコードパラメータ */
    public final Map<String, ?> params;
    /** オフラインフラグ */
    public final boolean offline;
    /** アクセスポイント名 */
    public final String accessPointName;
    
    /**
     * コンストラクタ。
     * @param timeArg 時刻
     * @param providerNameArg 送信時プロバイダー
     * @param paramsArg 固有パラメータ
     * @param accessPointNameArg アクセスポイント名
     */
    public TrackingRecord(Date timeArg, String providerNameArg, Map<String, ?> paramsArg, String accessPointNameArg) {
        time = timeArg;
        providerName = providerNameArg;
        // The map is stored as given, so later changes the caller makes to it show up in toParams.
        params = paramsArg;
        offline = false;
        accessPointName = accessPointNameArg;
    }
    
    /**
     * コンストラクタ(オフラインレコード用)。
     * @param timeArg 時刻
     * @param providerNameArg 送信時プロバイダー
     * @param paramsArg 固有パラメータ
     * @param offlineArg 再送・オフラインパラメータ
     * @param accessPointNameArg アクセスポイント名
     */
    public TrackingRecord(Date timeArg, String providerNameArg, Map<String, ?> paramsArg, boolean offlineArg, String accessPointNameArg) {
        time = timeArg;
        providerName = providerNameArg;
        params = paramsArg;
        offline = offlineArg;
        accessPointName = accessPointNameArg;
    }
    
    /**
     * トラッキング用パラメータ値取得。
     * @return トラッキングパラメータマップ
     */
    public final Map<String, ?> toParams() {
        // The entries put below override any same-named keys in params; for example, a params
        // value for "x-pn" is replaced by providerName.
        Map<String, Object> result = new HashMap<String, Object>(params);
        result.put("x-pn", providerName);
        // Time is truncated to whole seconds, so 1500999 ms becomes "1500".
        result.put("x-sts", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(time.getTime())));
        result.put("x-sof", offline ? "1" : "0");
        return result;
    }
    
    /**
     * トラッキングクエリ文字列取得。
     * @param accessPoint トラッキング通信先
     * @return トラッキングクエリ文字列
     */
    public String toQueryString(AccessPoint accessPoint) {
        try {
            StringBuilder queryString = new StringBuilder();
            Map<String, ?> params = toParams();
            // Listed keys come first, in keyOrder, only those present. Remaining keys
            // follow in HashSet order.
            List<String> keys = new ArrayList<String>(TrackingKeys.keyOrder);
            // retainAll keeps the listed keys that the record has, in list order, and removeAll
            // below then leaves only the keys the list does not contain.
            keys.retainAll(params.keySet());
            Set<String> unknownKeys = new HashSet<String>(params.keySet());
            unknownKeys.removeAll(keys);
            keys.addAll(unknownKeys);
            for (String key : keys) {
                if (queryString.length() != 0) queryString.append('&');
                Object value = params.get(key);
                // For version 2 and above, "x-pn" becomes "pn" and "posall" becomes "et", while
                // x-e, x-fp, x-ubid and x- followed by p and digits, such as "x-p3", keep their
                // prefix. Version 1 sends keys unchanged.
                if (accessPoint.version > 1) {
                    if (key.startsWith("x-") && !key.matches("x-(p\\d+|e|fp|ubid)")) {
                        key = key.substring(2);
                    } else if ("posall".equals(key)) {
                        key = "et";
                    }
                }
                queryString.append(URLEncoder.encode(key, "UTF-8"));
                // A null value sends the key alone, with no '=' sign.
                if (value != null) {
                    queryString.append('=');
                    String valueString = String.valueOf(value);
                    // The check uses the renamed key, so the value mapping applies to the former
                    // posall entry and to any other key that ends up as "et".
                    if (accessPoint.version > 1 && key.equals("et")) {
                        if (valueString.equals("SE")) {
                            valueString = "SEV";
                        } else if (valueString.equals("SN")) {
                            valueString = "SPV";
                        }
                    }
                    queryString.append(URLEncoder.encode(valueString, "UTF-8"));
                }
            }
            return queryString.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on a conforming JVM, so this exception is turned into an
            // Error instead of being declared.
            throw new Error("UTF-8 Encoding must be supported by JVM.", e);
        }
    }
    
    @Override
    public String toString() {
        return String.format("Record(%s, %s, %s, %s)", time, providerName, params, offline ? "OFF" : "ON");
    }
}
