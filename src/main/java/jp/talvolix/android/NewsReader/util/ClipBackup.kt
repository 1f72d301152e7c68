/*
 * Backs up all stored clips to a Google Drive app-data file as gzip-compressed JSON, and restores
 * them from it. A backup first creates an empty file, then uploads the compressed content into it.
 * findMetadataInfo has to run first: it stores the found file in targetFile, which retrieveBackup
 * and removeBackup read. Restoring downloads and unzips the file, then ImportTask inserts only
 * clips that are not already stored. Each Drive call runs on its own single-thread executor, and
 * results go to the BackupListener set through setListener.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.InputStreamContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.provider.ClipHelper

class ClipBackup {
    interface BackupListener {
        fun onBackupCompleted(success: Boolean)
        fun onBackupRemoved(success: Boolean)
        fun onBackupRetrieved(success: Boolean, originalCount: Int, importedCount: Int)
        fun onBackupNotFound()
    }

    interface ClipMetadataListener {
        fun onMetadataResult(found: Boolean, file: File?)
    }

    /**
     * Parses a JSON array of clips off the main thread and returns how many were newly inserted,
     * or -1 when no argument is given or the JSON is malformed.
     */
    class ImportTask(context: Context?, callback: ImportListener?) : AsyncTask<String?, Void, Int>() {
        interface ImportListener {
            fun onImported(success: Boolean, count: Int)
        }

        /**
         * Held weakly so the task does not keep the context alive; if it is collected mid-loop,
         * the remaining clips are skipped and not counted.
         */
        val contextRef = WeakReference(context)
        val importListener = callback
        override fun doInBackground(vararg params: String?): Int {
            if (params.isEmpty()) {
                return -1
            }

            val json = params[0]
            val gson = Gson()
            return try {
                val listType = object : TypeToken<ArrayList<Clip?>?>() {}.type
                val clips: ArrayList<Clip> = gson.fromJson<ArrayList<Clip>>(json, listType)
                var count = 0
                for (clip in clips) {
                    contextRef.get()?.let {
                        if (ClipHelper.insertIfNotExists(it, clip)) {
                            ++count
                        }
                    }
                }
                count
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                -1
            }
        }

        override fun onPostExecute(result: Int) {
            // Maps -1 to a failure with count 0; for example, a result of 3 becomes
            // onImported(true, 3).
            importListener?.onImported(result >= 0, if (result < 0) 0 else result)
        }
    }

    enum class BackupEvent {
        IDLE, BACKUP, RESTORE, REMOVE_BACKUP
    }

    /**
     * Always throws, so every instance needs a Context and a Drive client.
     */
    constructor() {
        throw IllegalArgumentException("Must construct with Context and GoogleDriveClient")
    }

    constructor(context: Context, client: Drive) {
        this.context = context
        drive = client
    }

    fun setListener(listener: BackupListener?) {
        this.listener = listener
    }

    fun createBackup() {
        // Without an active network, fails at once with onBackupCompleted(false) and makes no
        // Drive call.
        if (!DeviceEthernet.networkOk(context!!)) {
            listener?.onBackupCompleted(false)
            return
        }

        clips = arrayListOf()
        addBackupData()
    }

    fun retrieveBackup(removeFileIfSucceeded: Boolean) {
        // targetFile is only set by an earlier findMetadataInfo, so without that call this reports
        // onBackupNotFound.
        if (targetFile == null) {
            listener?.onBackupNotFound()
        } else {
            targetFile?.let {
                retrieveContents(it, removeFileIfSucceeded)
            }
        }
    }

    fun removeBackup() {
        if (targetFile == null) {
            // With no known backup file there is nothing to delete, so removal is reported as
            // successful.
            listener?.onBackupRemoved(true)
        } else {
            targetFile?.let {
                removeBackup(it, true)
            }
        }
    }

    /**
     * Lists the app-data folder and reports the first file named BACKUP_FILE_NAME; with a null
     * listener the loop keeps going, so targetFile ends up as the last match. A failed query
     * reports not found but leaves targetFile as it was.
     */
    fun findMetadataInfo(listener: ClipMetadataListener?) {
        queryFiles()
            .addOnSuccessListener {
                for (file in it.files) {
                    if (BACKUP_FILE_NAME == file.name) {
                        targetFile = file
                        if (listener != null) {
                            listener.onMetadataResult(true, file)
                            return@addOnSuccessListener
                        }
                    }
                }
                listener?.onMetadataResult(false, null)
            }
            .addOnFailureListener {
                listener?.onMetadataResult(false, null)
            }
    }

    fun clearFile() {
        targetFile = null
    }

    private fun addBackupData() {
        clips = ClipHelper.findClip(context)
        val json = Gson().toJson(clips)
        createFile(json)
    }

    private fun createFile(json: String) {
        // Creating with metadata only yields an empty file; its id goes to saveFile, which uploads
        // the content.
        Tasks.call(Executors.newSingleThreadExecutor(), {
            val metadata = File()
                .setParents(listOf("appDataFolder"))
                .setMimeType("application/gzip")
                .setName(BACKUP_FILE_NAME)

            val file = drive!!.files().create(metadata).execute()
            if (file == null) {
                listener?.onBackupCompleted(false)
            }
            file!!.id
        })
            .addOnSuccessListener {
                saveFile(it, json)
            }
            .addOnFailureListener {
                listener?.onBackupCompleted(false)
            }
    }

    private fun queryFiles(): Task<FileList> {
        return Tasks.call(Executors.newSingleThreadExecutor(), {
            // The "files" field selector returns full file entries, so name and modifiedTime are
            // available to findMetadataInfo and dateMessageFromFile.
            drive!!.files().list().setSpaces("appDataFolder").setFields("files").execute()
        })
    }

    /**
     * Downloads and gunzips the backup into importJson as UTF-8 text, then imports it; for
     * example, 10 existing clips and 4 new ones give onBackupRetrieved(true, 10, 4).
     */
    private fun retrieveContents(file: File, removeFileIfSucceeded: Boolean) {
        val task = ImportTask(context, object : ImportTask.ImportListener {
            override fun onImported(success: Boolean, count: Int) {
                listener?.onBackupRetrieved(success, originalClipNum, count)
                clearFile()
                // Deletes the backup only after a successful import and when asked to, passing
                // false so no onBackupRemoved callback follows.
                if (removeFileIfSucceeded && success) {
                    removeBackup(file, false)
                }
            }

        })
        Tasks.call(Executors.newSingleThreadExecutor(), {
            val BUFFER_SIZE = 1024
            val outputStream = ByteArrayOutputStream()

            val inputStream: InputStream = drive!!.files().get(file.id).executeMediaAsInputStream()
            importJson = GZIPInputStream(inputStream).use { gzip ->
                val buffer = ByteArray(BUFFER_SIZE)
                var length: Int
                // Copies 1024-byte chunks until read returns -1 at the end of the stream.
                while (gzip.read(buffer).also { length = it } != -1) {
                    outputStream.write(buffer, 0, length)
                }
                outputStream.toByteArray().toString(Charsets.UTF_8)
            }
            outputStream.close()
            importJson
        })
            .addOnSuccessListener {
                // Counted before the import starts, so the listener gets the count from before the
                // restore.
                originalClipNum = ClipHelper.findClip(context).size

                task.execute(importJson)
            }
            .addOnFailureListener {
                // A failed download reports zero imported and forgets the target file.
                listener?.onBackupRetrieved(false, originalClipNum, 0)
                clearFile()
            }
    }

    /**
     * Queries again after a delete: each further match is deleted in turn, and once none remain,
     * success is reported if doCallback is set and the target is cleared.
     */
    private fun removeBackup(doCallback: Boolean) {
        findMetadataInfo(object : ClipMetadataListener {
            override fun onMetadataResult(found: Boolean, file: File?) {
                if (found) {
                    file?.let {
                        removeBackup(it, doCallback)
                    }
                } else {
                    if (doCallback) {
                        listener?.onBackupRemoved(true)
                    }
                    clearFile()
                }
            }
        })
    }

    private fun removeBackup(file: File, doCallback: Boolean) {
        Tasks.call(Executors.newSingleThreadExecutor(), {
            drive!!.files().delete(file.id).execute()
        })
            .addOnSuccessListener {
                // Query again to remove any further backup files
                removeBackup(doCallback)
            }
            .addOnFailureListener {
                // A failed delete is reported even when doCallback is false.
                listener?.onBackupRemoved(false)
            }
    }

    /**
     * Compresses the JSON in memory and uploads it as the media content of the file created
     * earlier; the metadata only repeats the name.
     */
    private fun saveFile(fileId: String, json: String) {
        Tasks.call(Executors.newSingleThreadExecutor(), {
            val file = File()
                .setName(BACKUP_FILE_NAME)

            // json.length is only the starting capacity; the buffer grows as the compressed bytes
            // need.
            val outputStream = ByteArrayOutputStream(json.length)
            val gzipOutputStream = GZIPOutputStream(outputStream)
            // Kotlin's toByteArray defaults to UTF-8, which matches the decoding in
            // retrieveContents.
            gzipOutputStream.write(json.toByteArray())
            gzipOutputStream.close()
            val gzip = outputStream.toByteArray()
            outputStream.close()

            val mediaContent = InputStreamContent(
                "application/gzip",
                ByteArrayInputStream(gzip)
            )
            drive!!.files().update(fileId, file, mediaContent).execute()
            file
        })
            .addOnSuccessListener {
                listener?.onBackupCompleted(true)
            }
            .addOnFailureListener {
                listener?.onBackupCompleted(false)
            }
    }

    private var context: Context? = null
    private var drive: Drive? = null
    private var listener: BackupListener? = null

    companion object {
        private const val Tag = "talvolix_backup"

        private const val BACKUP_FILE_NAME = "bak_clip_talvolix.json"

        @JvmStatic
        fun dateMessageFromFile(context: Context?, file: File?): String {
            // Returns an empty string when either argument is null.
            if (context == null || file == null) {
                return ""
            }

            // Formats modifiedTime, in epoch milliseconds, with a pattern from resources in the
            // Japanese locale, then inserts the result into another resource format string.
            val dateFormat = SimpleDateFormat(
                context.getString(R.string.clip_last_save_date_format),
                Locale.JAPANESE
            )
            return String.format(
                context.getString(R.string.clip_last_save_format),
                dateFormat.format(file.modifiedTime.value)
            )
        }
    }

    /**
     * importJson holds the last downloaded JSON, originalClipNum the clip count before the last
     * import, and targetFile the file from findMetadataInfo, cleared after retrieval or removal.
     */
    private var importJson: String? = null
    private var originalClipNum = 0
    private var targetFile: File? = null
    private var clips: ArrayList<Clip>? = null
}
