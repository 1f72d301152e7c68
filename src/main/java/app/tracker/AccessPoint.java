/*
 * Builds an immutable description of one tracking destination from a JSON object, reading its URL,
 * name, flag index and version; a missing key or an invalid URL stops construction with a
 * JSONException.
 */
package app.tracker;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * トラッキング通信先情報。
 *
 */
public class AccessPoint {
    /** トラッキング情報送信先URL */
    public final URL accessUrl;
    /** アクセスポイント識別名 */
    public final String name;
    /** フラグインデックス番号 */
    public final int flagIndex;
    /** バージョン */
    public final int version;
    
    /**
     * コンストラクタ。
     * @param source トラッキング通信先情報JSON
     * @throws JSONException
     */
    public AccessPoint(JSONObject source) throws JSONException {
        String accessUrlString = source.getString("accessURL");
        try {
            accessUrl = new URL(accessUrlString);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as a JSONException with the original exception as its
            // cause, so callers handle one exception type for every kind of bad input.
            JSONException err = new JSONException("accessURL is not valid URL.");
            err.initCause(e);
            throw err;
        }
        name = source.getString("name");
        flagIndex = source.getInt("flagIndex");
        version = source.getInt("version");
    }
}
