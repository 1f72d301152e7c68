/*
 * Keeps a bounded queue of tracking records waiting to be resent and mirrors it to a JSON file in
 * the cache directory. The constructor reloads that file. enqueue appends an offline-marked copy
 * of a record, trims the oldest entries beyond capacity and calls persist, which rewrites the
 * whole file from the current queue. enqueue and persist synchronize on the instance, but the
 * constructor and the public fields do not.
 */
package app.tracker;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lifecycle.RecordParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetryQueue {
    /** 再送対象一覧。 */
    public Deque<TrackingRecord> pending;
    /** 再送キュー最大数 */
    public int capacity = 10;
    /** キャッシュファイル格納ディレクトリ */
    public File cacheDir;

    public RetryQueue(int capacityArg, File cacheDirArg) {
        capacity = capacityArg;
        cacheDir = cacheDirArg;
        pending = new ArrayDeque<TrackingRecord>();
        // The file name is fixed, so persist must build the same path; if no file exists, the
        // queue starts empty.
        File cacheFile = new File(cacheDir, "ITMAppTracker_retry.json"); 
        if (cacheFile.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(cacheFile);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, Charset.forName("UTF-8"))
                );
                char[] buffer = new char[1024];
                StringBuilder contentBuilder = new StringBuilder();
                int readLength;
                // Reads the whole file in chunks of 1024 chars, and only the first readLength
                // chars of each chunk are valid.
                while ((readLength = reader.read(buffer)) != -1) {
                    contentBuilder.append(buffer, 0, readLength);
                }
                reader.close();
                JSONArray records = new JSONArray(contentBuilder.toString());
                List<TrackingRecord> parsedRecords = new RecordParser(1).parse(records);
                // Parsing happens before these lines, so a read or parse failure skips them and
                // the queue stays empty rather than partly filled.
                pending.clear();
                pending.addAll(parsedRecords);
            } catch (IOException e) {
                Log.e("d", "Exception on writing cache file to " + cacheFile.getAbsolutePath(), e);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e("d", "Exception on closing file stream.", e);
                    }
            }
        }
    }

    /**
     * レコードファイル更新。
     */
    public synchronized void persist() {
        File cacheFile = new File(cacheDir, "ITMAppTracker_retry.json"); 
        FileOutputStream stream = null;
        try {
            // Opening the output stream truncates the file, so each call replaces the earlier
            // contents instead of appending to them.
            stream = new FileOutputStream(cacheFile);
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(stream, Charset.forName("UTF-8"))
            );
            // The loop runs over a separate list built from the deque, so changes to the deque
            // during serialization do not affect it.
            List<TrackingRecord> copiedList = new ArrayList<TrackingRecord>(pending);
            JSONArray cacheData = new JSONArray();
            for (TrackingRecord record : copiedList) {
                Objects.requireNonNull(record);
                Map<String, Object> params = new HashMap<String, Object>(record.toParams());
                // toParams omits accessPointName, so it is stored under its own key alongside the
                // record's parameters.
                params.put("accessPointName", record.accessPointName);
                cacheData.put(new JSONObject(params));
            }
            writer.write(cacheData.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e("d", "Exception on writing cache file to " + cacheFile.getAbsolutePath(), e);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("d", "Exception on closing file stream.", e);
                }
        }
    }

    /**
     * 再送キュー追加
     * @param record トラッキングレコード
     */
    public synchronized void enqueue(TrackingRecord record) {
        // Stores a new record marked offline instead of the given one, so its x-sof parameter is
        // written as "1".
        pending.add(new TrackingRecord(record.time, record.providerName, record.params, true, record.accessPointName));
        // Removes entries from the head, where the oldest are. For example, with capacity 10 and
        // 10 queued, adding one makes 11 and removes one. A capacity of 0 or less empties the
        // queue.
        while (pending.size() > capacity) {
            pending.removeFirst();
        }
        this.persist();
    }
}
