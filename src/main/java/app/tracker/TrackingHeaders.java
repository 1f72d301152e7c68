/*
 * Builds the fixed parameters shared by every tracking request and exposes them as a read-only
 * map. They are a constant type value, the browser and visitor IDs, the package name, the device
 * model, the OS release and an app version string.
 */
package app.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * トラッキング共通パラメータ。
 * 
 */
public class TrackingHeaders {
    /** 固定パラメータ */
    public final Map<String, Object> headers;
    
    /** 乱数生成器 */
    public final Random random = new Random();
    
    /**
     * コンストラクタ。
     * @param context アプリケーションコンテキスト
     * @param browserId ブラウザーID
     * @param appName アプリケーション名
     * @param visitorId ビジターID
     */
    public TrackingHeaders(Context context, String browserId, String appName, String visitorId) {
        // These keys are sent in the order set by TrackingKeys.keyOrder, like any record
        // parameter.
        Map<String, Object> headerMap = new HashMap<String, Object>();
        
        headerMap.put("t", "js");
        headerMap.put("fp", browserId);
        headerMap.put("x-said", context.getPackageName());
        headerMap.put("x-sdn", Build.MODEL);
        headerMap.put("x-sov", "android " + Build.VERSION.RELEASE);
        headerMap.put("x-vid", visitorId);
        String versionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 asks the package manager for basic package info only.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version is empty, so app name "Reader" gives
            // "Reader_android_".
            versionName = "";
            e.printStackTrace();
        }
        headerMap.put("x-sav", appName + "_android_" + versionName);
        
        // Wrapping the map as unmodifiable means the shared headers cannot be changed after
        // construction.
        headers = Collections.unmodifiableMap(headerMap);
    }
    
}
