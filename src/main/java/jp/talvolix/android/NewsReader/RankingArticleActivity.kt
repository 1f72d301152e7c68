package jp.talvolix.android.NewsReader

import android.os.AsyncTask
import jp.talvolix.android.NewsReader.provider.db.SelectRanking

/**
 * ランキング記事を表示するActivity
 */
class RankingArticleActivity : ArticleActivity() {

	override fun setDbData(page: Int) {
		// Without a channel, nothing is queried.
		if (mChannel == null) {
			return
		}
		// page is a page count at 20 rows per page, so page 2 fetches 40 rows. The channel id is
		// passed as a string argument.
		SelectRanking(this)
			.setTaskListener(mSelectTaskListener)
			.setLimit(page * 20)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString())
	}

	override fun loadAdditionalData() {
		// ランキングでは追加読み込みを行わない。
	}
}
