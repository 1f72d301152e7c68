/*
 * Refreshes the reader's content in the background: it may first download and swap in a new
 * channel list (OPML), then fetches each channel's article feed, ranking feed and ad messages in
 * parallel and stores them through the helper singletons. execute drives a run on the AsyncTask
 * worker thread. checkOpml, which calls adjustOpml, runs first. Callable tasks then run on a
 * four-thread pool, and fetched ads are written per channel last. The tasks share the volatile
 * mIsThreadEnd stop flag, the mMessagePlus map and the listener, which is also asked through
 * onCancel whether to stop.
 */
package jp.talvolix.android.NewsReader.background

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.regex.Pattern
import jp.talvolix.android.NewsReader.NetworkCheck
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.ad.MessagePlusUtil
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.RankingHelper
import jp.talvolix.android.NewsReader.rss.RssParser
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.DeviceEthernet
import jp.talvolix.android.NewsReader.util.FileUtil
import jp.talvolix.android.NewsReader.util.OpmlValue

/**
 * Each instance runs one refresh. The listener must be set with setTaskListener before the task is
 * executed, because execute and the ad task dereference it with !!.
 */
class UpdateTask
constructor(context: Context) : AsyncTask<Void, Void, Boolean>() {
    private val RSS_USER_AGENT: String
    private val MESSAGEPLUS_USER_AGENT: String
    private val mClient: OkHttpClient
    private val mContextRef: WeakReference<Context>
    // Shared stop flag between execute, onError and the pool threads. Once it is true, each task
    // that has not started yet returns false at once.
    @Volatile
    private var mIsThreadEnd: Boolean = false
    //region フィールド
    private var mTaskListener: TaskListener? = null
    // Ad URL to parsed result. Keying by URL means a URL shared by several channels is fetched
    // once. Entries start as DUMMY and are overwritten by MessageHttpGetTask from pool threads,
    // hence the concurrent map.
    private val mMessagePlus = ConcurrentHashMap<String, MessagePlus>()
    // Titles of channels that only the newly downloaded channel list has. They are passed to
    // onFinish.
    private val mAddChannels = ArrayList<String>()
    private var isWidget: Boolean = false
    // Written by ranking tasks on pool threads. The value reported to onFinish is whatever the
    // last ranking task to finish stored.
    private var shouldShowTutorial: Boolean = false
    //endregion

    constructor(context: Context, isWidget: Boolean) : this(context) {
        // This runs after the init block, so the init block's isWidget = false does not undo a
        // true passed here.
        this.isWidget = isWidget
    }

    init {
        // Throws if the shared client holder or its client is null, so the singleton must be ready
        // before the task is built.
        mClient = OkHttpSingleton.getInstance()?.okHttpClient!!
        // A weak reference lets the task outlive a destroyed screen. execute returns false when
        // the context is already gone.
        mContextRef = WeakReference(context)
        RSS_USER_AGENT = context.getString(R.string.user_agent_rss_reader)
        MESSAGEPLUS_USER_AGENT = context.getString(R.string.user_agent_messageplus_request)
        isWidget = false
        shouldShowTutorial = false
    }

    // A channel counts as unchanged only if both id and xmlUrl match. For example, old {id 2, url
    // b} and new {id 2, url c} makes the new channel's title "added" and also clears the stored
    // articles of group 2. When either list is null, nothing is recorded or cleared.
    private fun adjustOpml(newOpmlList: ArrayList<Channel>?, oldOpmlList: ArrayList<Channel>?) {
        if (newOpmlList == null || oldOpmlList == null) {
            return
        }
        var newOpmlChannel: Channel
        var oldOpmlChannel: Channel
        var isFinding: Boolean
        // 新しいOPMLにだけあるチャンネル(IDとURLが一致しないもの)を追加チャンネルとして記録
        for (i in newOpmlList.indices) {
            newOpmlChannel = newOpmlList[i]
            isFinding = false
            for (o in oldOpmlList.indices) {
                oldOpmlChannel = oldOpmlList[o]
                if (oldOpmlChannel.id == newOpmlChannel.id && oldOpmlChannel.xmlUrl == newOpmlChannel.xmlUrl) {
                    isFinding = true
                    break
                }
            }

            if (!isFinding) {
                mAddChannels.add(newOpmlChannel.title)
            }
        }

        for (i in oldOpmlList.indices) {
            oldOpmlChannel = oldOpmlList[i]
            isFinding = false
            for (o in newOpmlList.indices) {
                newOpmlChannel = newOpmlList[o]
                if (oldOpmlChannel.id == newOpmlChannel.id && oldOpmlChannel.xmlUrl == newOpmlChannel.xmlUrl) {
                    isFinding = true
                    break
                }
            }

            // Old-only channels lose their stored articles here, before any fetching starts.
            if (!isFinding) {
                // DB上の記事を削除
                ArticleHelper.instance.clearGroup(mContextRef.get(), oldOpmlChannel.id.toString())
            }
        }
    }

    // Returns true only when the downloaded list differed from the stored one, even if the new
    // list was rejected and the old one restored. It returns false when no check is due, there is
    // no network, the download is empty, or the text is unchanged.
    private fun checkOpml(): Boolean {
        val context = mContextRef.get()
        val opmlUtil = OpmlUtil(context!!)
        val oldOpmlList = opmlUtil.channels
        var isLocalOpmlInvalid = false
        if (oldOpmlList == null || oldOpmlList.size <= 1) { // the clip channel is always appended
            isLocalOpmlInvalid = true
            Log.w("UpdateTask", "The local opml is not available!")
        }

        //OPMLチェックをするか
        //- "ローカルのOPMLが不正な状態"
        val preferences = AppPreferences(context)
        // A broken local list forces a download even when the periodic-check preference is off.
        if (isLocalOpmlInvalid || preferences.isOpmlCheck) {
            //  ネットワークが有効でない場合はこれ以降の処理を行わない
            if (!DeviceEthernet.networkOk(mContextRef.get()!!)) {
                return false
            }

            //OPMLを取得
            val opmlText = HttpTask().setUserAgent(mContextRef.get()!!.getString(R.string.user_agent_rss_reader))
                .doExecuteSync(System.getProperty("newsreader.opml.url", OpmlValue.URL))
            // An empty body counts as a failed download, and the stored list is kept.
            if (opmlText.length == 0) {
                return false
            }
            // 比較用に改行を除去したもの
            val trimmed = Pattern.compile("\n").matcher(opmlText).replaceAll("")

            //更新が必要？
            val backup = opmlUtil.opml
            // The stored text is compared against the download with its newlines stripped, so a
            // change in line breaks alone does not count as an update.
            if (backup != trimmed) {
                opmlUtil.saveChannelList(opmlText)

                var opmlList = opmlUtil.channels
                // A list with only one channel is treated as invalid, like the local check above,
                // so the previous text is saved back.
                if (opmlList != null && opmlList.size > 1) {
                    //成功
                    preferences.updateTime = System.currentTimeMillis()
                } else {
                    //元に戻す
                    opmlUtil.saveChannelList(backup)
                    // With the old list on both sides, adjustOpml finds nothing added or removed.
                    opmlList = oldOpmlList
                }

                adjustOpml(opmlList, oldOpmlList)
            } else {
                return false
            }

            //Cxenseの情報を更新する
            val head = opmlUtil.channelHead
            if (head != null) {
                //Altetra
                preferences.isAltetraEnabled = head.isAltetraEnabled

                // The beacon and KTB URLs are fetched in that order. Each response body is saved
                // to a file named after its URL, and a null name or null result is skipped.
                val urlList = ArrayList<String>(2)
                //MessagePlus(ビーコン, KTB)
                urlList.add(head.adPlusBeaconUrl)
                urlList.add(head.adPlusKTBUrl)

                HttpTask().setUserAgent(mContextRef.get()!!.getString(R.string.user_agent_rss_reader))
                    .setTaskListener(object : HttpTask.TaskListener {
                        override fun onBackground() {
                        }

                        override fun onFinish(url: String?, result: String?) {
                            if (result != null && url != null) {
                                val path = FileUtil.getFileName(url)
                                if (path != null) {
                                    FileUtil.saveFileData(mContextRef.get()!!, path, result)
                                }
                            }
                        }
                    })
                    .doExecuteSync(urlList)
            } else {
                // When the list has no head section, the update time is still recorded.
                preferences.updateTime = System.currentTimeMillis()
            }

            return true
        }

        // opmlチェックなし
        return false
    }

    // Returns false on a missing context, no network, or a task that ended false. Otherwise it
    // returns checkOpml's result, which becomes onFinish's isLoad flag.
    private fun execute(): Boolean {
        if (mContextRef.get() == null) {
            return false
        }

        //ネットワーク有効チェック
        if (!NetworkCheck.isNetworkActive(mContextRef.get())) {
            // Here onCancel's return value is ignored and it is used only as a notification that
            // the run stopped.
            if (mTaskListener != null) {
                mTaskListener!!.onCancel()
            }
            return false
        }

        val pool = Executors.newFixedThreadPool(4)
        // Stays false if checkOpml throws, so a caught exception finishes the run with false.
        var isOpmlCheck = false

        try {
            //OPMLのチェック
            isOpmlCheck = checkOpml()

            //OPMLからXMLのURLと名前のセットを取得
            val channelList = OpmlUtil(mContextRef.get()!!).channels
            if (mTaskListener != null) {
                mTaskListener!!.onStart(channelList)
            }

            //Taskリストの作成
            val taskList = ArrayList<Callable<Boolean>>()
            mIsThreadEnd = false
            // Widget mode fetches only the top category's articles and no rankings or ads. It
            // stops at the first channel with that id.
            if (isWidget) {
                for (channel in channelList!!) {
                    if (channel.id == AppValue.CATEGORY_TOP_ID) {
                        val request = ChannelRequest(channel.xmlUrl, channel)
                        taskList.add(ArticleFetchTask(request))
                        break
                    }
                }
            } else {
                for (channel in channelList!!) {
                    if (channel.id == AppValue.CATEGORY_CLIP_ID) {
                        continue//このIDのRSSは取得しない
                    }

                    // 記事をフェッチ
                    var request = ChannelRequest(channel.xmlUrl, channel)
                    taskList.add(ArticleFetchTask(request))

                    // ランキングをフェッチ
                    if (!channel.pr) {
                        // The ranking feed URL is derived from the article feed URL, for example
                        // news.xml becomes news_ranking.xml. Every ".xml" in the URL is replaced.
                        val url = channel.xmlUrl.replace(".xml", "_ranking.xml")
                        request = ChannelRequest(url, channel)
                        taskList.add(RankingFetchTask(request))
                    }

                    //メッセージプラス(3種類まで)
                    if (channel.message_plus_url.startsWith("http")) {
                        // Only values starting with "http" are collected, so empty or relative ad
                        // slots never create a task.
                        mMessagePlus.put(channel.message_plus_url, DUMMY)
                    }
                    if (channel.message_plus_url2.startsWith("http")) {
                        mMessagePlus.put(channel.message_plus_url2, DUMMY)
                    }
                    if (channel.message_plus_url3.startsWith("http")) {
                        mMessagePlus.put(channel.message_plus_url3, DUMMY)
                    }
                }
            }

            // Ad tasks are added after every article and ranking task, so the count given to
            // onStartTask covers all three kinds.
            var i = 0
            for (key in mMessagePlus.keys) {
                taskList.add(MessageHttpGetTask(MessageHolder(key, i++)))
            }
            mTaskListener!!.onStartTask(taskList.size)

            // invokeAll blocks until every task has finished, and the futures are then checked in
            // submission order. The first false ends the run with false, and the finally block
            // still shuts the pool down.
            for (future in pool.invokeAll(taskList)) {
                try {
                    if (!future.get()) {
                        mIsThreadEnd = true
                        taskList.clear()
                        return false
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // A task that threw reports the error through the once-only onError. The loop
                    // then goes on to the next future.
                    onError()
                }

            }

            // Slots 1 to 3 match message_plus_url, message_plus_url2 and message_plus_url3. A URL
            // whose fetch failed still maps to DUMMY and is applied like any other result.
            for (i in channelList.indices) {
                val channel = channelList[i]

                val mp = mMessagePlus[channel.message_plus_url]
                if (mp != null) {
                    //プライマリ
                    setMessagePlus(channel, mp, 1)
                }

                val mp2 = mMessagePlus[channel.message_plus_url2]
                if (mp2 != null) {
                    //セカンダリ
                    setMessagePlus(channel, mp2, 2)
                }

                val mp3 = mMessagePlus[channel.message_plus_url3]
                if (mp3 != null) {
                    //サード
                    setMessagePlus(channel, mp3, 3)
                }
            }

            // Marks the run as ended so a late onError call no longer reaches the listener.
            mIsThreadEnd = true
            taskList.clear()
        } catch (e: InterruptedException) {
            Log.e("UpdateTask", e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: NullPointerException) {
            // A missing channel list ends as a plain finish: the first run's screen then offers
            // its retry dialog.
            Log.e("UpdateTask", e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            pool.shutdown()
        }

        mMessagePlus.clear()
        return isOpmlCheck
    }

    // Synchronized so that several failing tasks produce at most one onError callback per run.
    // Setting mIsThreadEnd also makes tasks not yet started skip their work.
    @Synchronized
    private fun onError() {
        if (mTaskListener != null && !mIsThreadEnd) {
            mIsThreadEnd = true
            mTaskListener!!.onError()
        }
    }

    // Returns null for a non-http URL, a transport failure, a missing body or a failed read. use()
    // closes the body in every case.
    private fun getRss(url: String, userAgent: String): String? {
        if (!url.startsWith("http")) {
            return null
        }
        val builder = Request.Builder()
            .addHeader("User-Agent", userAgent)
            .url(url)
            .method("GET", null)
        val request = builder.build()

        val body: ResponseBody
        try {
            val response = mClient.newCall(request).execute()
            body = response.body ?: return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        var result: String? = null
        try {
            body.use { body -> result = body.string() }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    // Slot index selects which of the channel's three ad rows is written. When the result carries
    // no ad, that row is deleted instead.
    private fun setMessagePlus(channel: Channel, mp: MessagePlus, index: Int) {
        val article = Article()
        val pr = article.setMessagePlus(mp, channel.id.toString(), index)
        if (mp.isMessagePlus) {
            ArticleHelper.instance.updatePr(mContextRef.get(), pr)
        } else {
            ArticleHelper.instance.deletePr(mContextRef.get(), channel.id.toString(), index.toString())
        }
    }

    override fun doInBackground(vararg params: Void): Boolean? {
        return execute()
    }

    // Runs on the main thread with execute's result, the last tutorial flag and the titles
    // collected by adjustOpml.
    override fun onPostExecute(result: Boolean) {
        if (mTaskListener != null) {
            mTaskListener!!.onFinish(result, shouldShowTutorial, mAddChannels)
        }
    }

    fun setTaskListener(listener: TaskListener?): UpdateTask {
        mTaskListener = listener
        return this
    }

    inner class MessageHolder(var url: String, var position: Int)

    inner class ChannelRequest(var url: String, var channel: Channel)

    // Parses one channel's article feed and inserts the items under the channel id. A null
    // download with a listener present reports an error and ends the task false.
    inner class ArticleFetchTask(private val request: ChannelRequest) : Callable<Boolean> {

        override fun call(): Boolean? {
            if (mIsThreadEnd) {
                return false
            }
            val raw = getRss(request.url, RSS_USER_AGENT)
            if (mTaskListener != null && raw != null) {
                val parser = RssParser(0)
                val items = parser.parseRss(raw)
                val articleHelper = ArticleHelper.instance
                articleHelper.insert(mContextRef.get(), items, request.channel.id)
                mTaskListener!!.onProgress()
            } else if (mTaskListener != null) {
                onError()
                return false
            }

            // onCancel is polled after each fetch. A true answer stops every task that has not yet
            // started.
            if (mTaskListener != null && mTaskListener!!.onCancel()) {
                mIsThreadEnd = true
                return false
            }
            return true
        }
    }

    // Works like ArticleFetchTask but stores through RankingHelper and refreshes the tutorial flag
    // after each insert.
    inner class RankingFetchTask(private val request: ChannelRequest) : Callable<Boolean> {

        override fun call(): Boolean? {
            if (mIsThreadEnd) {
                return false
            }
            val raw = getRss(request.url, RSS_USER_AGENT)
            if (mTaskListener != null && raw != null) {
                val parser = RssParser(0)
                val items = parser.parseRss(raw)
                val rankingHelper = RankingHelper.instance!!
                rankingHelper.insert(mContextRef.get(), items, request.channel.id)
                shouldShowTutorial = rankingHelper.shouldShowTutorial()
                mTaskListener!!.onProgress()
            } else if (mTaskListener != null) {
                onError()
                return false
            }

            if (mTaskListener != null && mTaskListener!!.onCancel()) {
                mIsThreadEnd = true
                return false
            }
            return true
        }
    }

    inner class MessageHttpGetTask(private val holder: MessageHolder) : Callable<Boolean> {

        override fun call(): Boolean? {
            if (mIsThreadEnd) {
                return false
            }
            val raw = getRss(holder.url, MESSAGEPLUS_USER_AGENT)
            // The ad id is taken from the request URL itself, not from the response. For example,
            // a matching URL whose query is ?posall=abc&fp=1 gives id abc, because the lazy group
            // stops at the first "&fp=".
            val matcher = Pattern.compile(TARGET_URL, Pattern.DOTALL).matcher(holder.url)
            if (raw != null && matcher.find()) {
                val id = matcher.group(1)!!
                val mp = MessagePlusUtil.parser(raw, id)
                // Replaces this URL's DUMMY entry. When there is no match or no body, the
                // placeholder stays.
                mMessagePlus.put(holder.url, mp)

                mTaskListener!!.onProgress()
            }
            // A failed fetch here never calls onError. Only a cancel request makes this task return
            // false.
            return !(mTaskListener != null && mTaskListener!!.onCancel())
        }
    }

    // Callbacks from execute and the worker tasks. Every method except onFinish can be called from
    // a background thread.
    interface TaskListener {
        fun onStart(channelList: ArrayList<Channel>?)

        fun onStartTask(taskNum: Int)

        fun onProgress()

        fun onFinish(isLoad: Boolean, showTutorial: Boolean, addChannelName: ArrayList<String>)

        fun onError()

        fun onCancel(): Boolean
    }

    companion object {
        // The setting newsreader.messageplus.host points the ad server's host at another server;
        // it is read on each use, so a changed setting takes effect without a restart.
        private val TARGET_URL get() = "https?://" + Pattern.quote(System.getProperty("newsreader.messageplus.host", "ads.example")) + "/adsv/v1\\?posall=(.*?)&fp="
        /**
         * Placeholder value that marks an ad URL as queued before it is fetched, since a
         * concurrent map cannot hold null values.
         */
        private val DUMMY = MessagePlus()
    }
}
