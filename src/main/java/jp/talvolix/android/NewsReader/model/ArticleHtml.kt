/*
 * Turns an Article's encoded HTML body into an ArticleHtml, a set of plain string values for an
 * article WebView page. Builder collects the article, context, text size and two colors; build()
 * reads image URLs and captions from the untouched body, rewrites the body through a fixed chain
 * of regex passes, then fills the style, metadata, provider and button fields. item and context
 * must be set before build(), because nearly every step dereferences them with !!. borderColor
 * must also be set, and backColor too for non-PR articles.
 */
package jp.talvolix.android.NewsReader.model

import android.content.Context
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.regex.Pattern
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.DeviceEthernet
import org.json.JSONObject

class ArticleHtml {
    var bodyPadding = ""
    var articlePadding = ""
    /**
     * titleFontSize, contentSize and dateSize are derived from Builder.textSize. For textSize 18
     * they hold "18", "16" and "14".
     */
    var titleFontSize = ""
    var titleBoderColor = ""
    var dateSize = ""
    /**
     * Holds a CSS display value: "block" when the body contains the members marker, otherwise
     * "none".
     */
    var visible = ""
    var contentSize = ""
    var buttonBackColor = ""
    var buttonTextColor = ""
    var subtitle = ""
    var title = ""
    var members = ""
    var dateTime = ""
    var author = ""
    var article = ""
    var link = ""

    var buttonHtml = ""
    var provider = ""
    var articleProviderUrl = ""
    /**
     * lateinit, and assigned only in formatArticleData, so reading urls or captions on an
     * ArticleHtml not made by Builder throws UninitializedPropertyAccessException.
     */
    lateinit var urls: ArrayList<String>
    lateinit var captions: HashMap<String, String>

    class Builder {
        private var item: Article? = null
        private var context: Context? = null
        // Left at 0, the three derived sizes become "0", "-2" and "-4".
        private var textSize: Int = 0
        private var borderColor: String? = null
        private var backColor: String? = null

        fun item(item: Article?): Builder {
            this.item = item
            return this
        }

        fun context(context: Context?): Builder {
            this.context = context
            return this
        }

        fun textSize(textSize: Int): Builder {
            this.textSize = textSize
            return this
        }

        fun borderColor(borderColor: String?): Builder {
            this.borderColor = borderColor
            return this
        }

        fun backColor(backColor: String?): Builder {
            this.backColor = backColor
            return this
        }

        fun build(): ArticleHtml {
            return formatArticleData()
        }


        // URLs and captions are taken from the raw encoded text before processArticleBodyHtml
        // strips images and rewrites src attributes. The URL list is then passed in so image links
        // in the body can be matched to real image sources.
        private fun formatArticleData(): ArticleHtml {
            val urls = extractImageUrls()
            val captions = retrieveCaption()
            val article = processArticleBodyHtml(urls)
            val articleHtml = ArticleHtml()
            setArticleContextValues(articleHtml, article)
            articleHtml.urls = urls
            articleHtml.captions = captions
            return articleHtml
        }

        // The lazy group stops at the first quote after src=, so <img src="a/b.jpg" /> yields
        // a/b.jpg. Sources containing any of the eight listed fragments are skipped.
        // retrieveCaption filters with the same list, so the two must change together.
        private fun extractImageUrls(): ArrayList<String> {
            val content: String? = this.item!!.encoded
            val urls = ArrayList<String>()
            val p = Pattern.compile("<img src=\"(.+?)\"")
            val m = p.matcher(content)
            while (m.find()) {
                if (m.group(1) != null && !m.group(1).contains("290x60_iOS_F.gif") && !m.group(1).contains("290x60_Android_F.gif") && !m.group(1).contains("Read.jpg") && !m.group(1).contains("Answer.jpg") && !m.group(1).contains("DL.jpg") && !m.group(1).contains("Register.jpg") && !m.group(1).contains("SignUp.jpg") && !m.group(1).contains("Submit.jpg")) {
                    val url = m.group(1)
                    urls.add(url)
                }
            }
            return urls
        }

        // Returns the inner text of the first right-aligned paragraph, or null. Without DOTALL, a
        // paragraph spanning lines does not match. processArticleBodyHtml removes this same
        // paragraph from the body.
        private fun extractAuthor(): String? {
            val pattern = Pattern.compile("<p align=\"right\">(.*?)</p>")
            val matcher = pattern.matcher(this.item!!.encoded)
            return if (matcher.find()) matcher.group(1) else null
        }

        // Reads media.json from assets on every call and treats each top-level key as a URL
        // prefix. The first key that the article link starts with gives (key, name). optString
        // gives "" when name is absent. A null context leaves jsonText null, so the result is
        // null.
        private fun extractProvider(): Pair<String, String>? {
            val articleUrl = this.item!!.link
            var jsonText: String? = null
            context?.resources?.assets?.open("media.json")
                ?.bufferedReader()?.use { jsonText = it.readText() }
            if (jsonText != null) {
                val obj = JSONObject(jsonText)
                for (key in obj.keys()) {
                    if (articleUrl.startsWith(key)) {
                        val json = obj.optJSONObject(key)
                        return (Pair(key, json.optString("name")))
                    }
                }
            }
            return null
        }

        /**
         * 記事本文を記事表示用のHTMLに変換
         */
        private fun processArticleBodyHtml(urls: ArrayList<String>): String {
            // Only the first right-aligned paragraph is removed, since extractAuthor puts its text
            // in the author field.
            var content: String = this.item!!.encoded
            val patMemberInfo = Pattern.compile("<p align=\"right\">(.*?)</p>")
            val memberInfo = patMemberInfo.matcher(content)
            content = memberInfo.replaceFirst("")

            // 記事里の関連キーワードを削除する
            var p = Pattern.compile(
                "<h.>(関連キーワード|" +
                        "テーマ別記事一覧)</h.>\\n" +
                        "<h4>.*?</h4>", Pattern.DOTALL)
            var m = p.matcher(content)
            content = m.replaceAll("")

            // 記事里の関連リンクを削除する
            p = Pattern.compile("<h.>関連リンク</h.>\\n" +
                    "<ul>.*?</ul>", Pattern.DOTALL)
            m = p.matcher(content)
            content = m.replaceAll("")

            // 表組みを横スクロール対応
            p = Pattern.compile("(<table.*?</table>)", Pattern.DOTALL)
            m = p.matcher(content)
            // The matcher scans the string as it stood before the loop, so the wrapping done
            // inside the loop does not shift the matches. <table>…</table> becomes <div
            // style="overflow: auto;"><table>…</table></div>.
            while (m.find()) {
                val group = m.group(1)
                if (group != null) {
                    content = content.replace(
                        group,
                        "<div style=\"overflow: auto;\">$group</div>"
                    )
                }
            }

            // ネットワーク未接続時は動画や画像が見れないので、削除する
            if (!DeviceEthernet.networkOk(context!!)) {
                // Every setVideo({...}); call and every img tag goes, so the src rewrite below
                // finds no images to change.
                p = Pattern.compile("setVideo\\(\\{.*?\\}\\);", Pattern.DOTALL)
                m = p.matcher(content)
                content = m.replaceAll("")
                p = Pattern.compile("<img .*?>", Pattern.DOTALL)
                m = p.matcher(content)
                content = m.replaceAll("")
            }
            if (!this.item!!.is_pr) {
                p = Pattern.compile("<img src=")
                m = p.matcher(content)
                content = m.replaceAll("<img src=\"file:///android_asset/blank.gif\" onClick=\"image_click(this);\" data-echo=")
            }
            //記事本文の直下にでてくる不要な画像（PR記事）
            if (this.item!!.is_pr) {
                // Matches only an empty-src image followed by a literal newline and <br />.
                p = Pattern.compile("<img src=\"\" />\n<br />")
                m = p.matcher(content)
                content = m.replaceAll("")
            }
            // Must run after the src rewrite, because it removes the onClick="image_click(this);"
            // inserted there from images inside ordinary links.
            content = processForImgTagInATag(content)
            content = processForExpImageLink(urls, content)
            return insertAdTag(content)
        }

        /**
         * アドテクのタグを挿入
         */
        private fun insertAdTag(content: String): String {
            // Replaces every occurrence of the ad marker string with an ad_frame div. A null
            // advertising ID gives an empty div. A non-empty ID uses the tag template with the ID
            // and the encoded package name. An empty ID uses the opt-out template with the package
            // name only. UTF-8 is always available, so the catch only keeps the raw package name.
            val adTag = context!!.getString(R.string.article_html_ad_maker_tag)
            val adId = AppPreferences(context!!).advertisingId
            var packageId = context!!.packageName
            try {
                packageId = URLEncoder.encode(packageId, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            val javascriptLine = when {
                adId == null -> ""
                adId.isNotEmpty() -> context!!.getString(R.string.article_html_article_ad_tag, adId, packageId)
                else -> context!!.getString(R.string.article_html_article_ad_tag_optout, packageId)
            }
            return content.replace(adTag, "<div class=\"ad_frame\">\n$javascriptLine\n</div>")
        }

        // Handles anchors whose href is a bare file name with no slash, ending in jpg, png or gif
        // in any case. A leading l_ is dropped before searching urls for a source containing the
        // name. The first hit supplies the onClick URL; when nothing matches, urls[0] is used;
        // with empty urls the anchor is left alone. For example, <a href="l_p1.jpg">View</a> with
        // url x/p1.jpg becomes <a onClick="window.open.onImageClick('x/p1.jpg');"
        // href="javascript:void(0);">View</a>.
        private fun processForExpImageLink(urls: List<String>, content: String): String {
            var content = content
            // 記事内の画像ファイルへのリンクを画像表示用のクリック処理に置き換える
            val pattern = Pattern.compile("<a href=\"([^/]+?)\\.(jpg|png|gif)\">(.+?)</a>", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(content)
            while (matcher.find()) {
                var target: String? = matcher.group(1) + "." + matcher.group(2)
                var anchor = matcher.group()
                var imagePath: String? = target
                if (target!!.startsWith("l_")) {
                    imagePath = imagePath!!.replaceFirst(Pattern.quote("l_").toRegex(), "")
                }
                var isFound = false
                for (url in urls) {
                    if (!url.contains(imagePath!!)) continue
                    anchor = anchor!!.replaceFirst(Pattern.quote(target).toRegex(), "javascript:void(0);")
                    anchor = anchor!!.replaceFirst(Pattern.quote("<a href").toRegex(), "<a onClick=\"window.open.onImageClick('$url');\" href")
                    target = matcher.group()
                    content = content.replaceFirst(Pattern.quote(target).toRegex(), anchor)
                    isFound = true
                    break
                }
                if (!isFound && urls.isNotEmpty()) {
                    anchor = anchor!!.replaceFirst(Pattern.quote(target).toRegex(), "javascript:void(0);")
                    anchor = anchor!!.replaceFirst(Pattern.quote("<a href").toRegex(), "<a onClick=\"window.open.onImageClick('${urls[0]}');\" href")
                    target = matcher.group()
                    content = content.replaceFirst(Pattern.quote(target).toRegex(), anchor)
                }
            }
            return content
        }

        // Looks at each single-line <a href="…</a>. If cmsThumbItem appears in its opening tag,
        // the href value becomes javascript:void(0); so the click falls to the image. Otherwise
        // the image_click handler is removed from inside the link, so the link keeps its own
        // behaviour. Each change replaces only the first identical copy in content.
        private fun processForImgTagInATag(content: String): String {
            var content = content
            // <a href で開くリンク内にあるimgを調べる
            val p = Pattern.compile("<a href=\"(.+?)</a>")
            val m = p.matcher(content)
            while (m.find()) {
                // 例：<a href="file:///android_asset/none.png" target=_blank> など
                val aTag = m.group()
                // IMGがあるかどうか
                val p1 = Pattern.compile("<a href=\"(.+?)\".+(cmsThumbItem).+?>")
                val m1 = p1.matcher(aTag)
                if (m1.find()) {
                    val href = m1.group(1)
                    if (href != null) {
                        // リンク先を無効化し、画像のクリック処理に任せる
                        val newATag = aTag.replaceFirst(Pattern.quote(href).toRegex(), "javascript:void(0);")
                        content = content.replaceFirst(Pattern.quote(m.group()).toRegex(), newATag)
                    }
                } else {
                    val newATag = aTag.replaceFirst(Pattern.quote("onClick=\"image_click(this);\"").toRegex(), "")
                    content = content.replaceFirst(Pattern.quote(m.group()).toRegex(), newATag)
                }
            }
            return content
        }

        private fun retrieveCaption(): HashMap<String, String> {
            var content: String? = this.item!!.encoded
            // Newlines are removed first so that CAP blocks spread over several lines still match
            // without DOTALL.
            content = content!!.replace("\n", "")
            val captions = HashMap<String, String>()
            val p = Pattern.compile("<!--CAP-->(.+?)<!--CAPEND-->")
            val m = p.matcher(content)
            // Within each CAP block, the text of the first <small> with all tags removed becomes
            // the caption. Every non-excluded img src in the block maps to that caption, or to ""
            // when there is no <small>. A source repeated in a later block overwrites the earlier
            // one. For example, <!--CAP--><img src="p.jpg"><small>Photo
            // <b>A</b></small><!--CAPEND--> gives captions["p.jpg"] = "Photo A".
            while (m.find()) {
                val caption = m.group(1)
                val pcap = Pattern.compile("<small>(.+?)</small>")
                val mcap = pcap.matcher(caption)
                var captionText = ""
                if (mcap.find()) {
                    captionText = mcap.group(1)
                    val p_tag = Pattern.compile("<.+?>")
                    val m_tag = p_tag.matcher(captionText)
                    while (m_tag.find()) {
                        val tag = m_tag.group()
                        captionText = captionText.replace(tag, "")
                    }
                    val p_tag2 = Pattern.compile("</.+?>")
                    val m_tag2 = p_tag2.matcher(captionText)
                    while (m_tag2.find()) {
                        val tag2 = m_tag2.group()
                        captionText = captionText.replace(tag2, "")
                    }
                }
                val pimage = Pattern.compile("<img src=\"(.+?)\"")
                val mimage = pimage.matcher(caption)
                while (mimage.find()) {
                    if (mimage.group(1) == null || mimage.group(1).contains("290x60_iOS_F.gif") || mimage.group(1).contains("290x60_Android_F.gif") || mimage.group(1).contains("Read.jpg") || mimage.group(1).contains("Answer.jpg") || mimage.group(1).contains("DL.jpg") || mimage.group(1).contains("Register.jpg") || mimage.group(1).contains("SignUp.jpg") || mimage.group(1).contains("Submit.jpg")) {
                        continue
                    }
                    captions[mimage.group(1)] = captionText
                }
            }
            return captions
        }

        private fun setArticleContextValues(articleHtml: ArticleHtml, content: String?) {
            val author = extractAuthor()
            val visible = if (isMemberOnly(this.item, context)) "block" else "none"
            val titleFontSize = textSize.toString()
            val contentSize = (textSize - 2).toString()
            val dateSize = (textSize - 4).toString()
            // getDimension returns a float in pixels, so each padding is a string such as "16.0".
            val bodyPadding = context!!.resources.getDimension(R.dimen.article_webview_body_lr).toString()
            val articlePadding = context!!.resources.getDimension(R.dimen.article_webview_contents_lr).toString()
            val providerData = extractProvider()

            articleHtml.bodyPadding = bodyPadding
            articleHtml.articlePadding = articlePadding
            articleHtml.titleFontSize = titleFontSize
            articleHtml.titleBoderColor = this.borderColor!!
            articleHtml.dateSize = dateSize
            articleHtml.visible = visible
            articleHtml.contentSize = contentSize
            articleHtml.title = this.item!!.subject
            articleHtml.subtitle = this.item!!.subtitle
            articleHtml.members = context!!.getString(R.string.fragment_channel_adapter_members_full)
            // When no author paragraph exists, author stays "".
            if (author != null) {
                articleHtml.author = author
            }
            articleHtml.article = content!!
            if (providerData != null) {
                articleHtml.provider = providerData.second
                articleHtml.articleProviderUrl = providerData.first
            }
            // PR articles show the PR label instead of a date, and leave the button colors and
            // link empty. Only non-PR articles need backColor.
            if (this.item!!.is_pr) {
                articleHtml.dateTime = context!!.getString(R.string.fragment_channel_adapter_pr)
            } else {
                articleHtml.buttonBackColor = backColor!!
                articleHtml.buttonTextColor = HTML_BUTTON_TEXT_COLOR
                articleHtml.dateTime = AppUtil.getDateFullString(this.item!!.date)
                articleHtml.link = this.item!!.link
            }
        }

        companion object {
            private const val HTML_BUTTON_TEXT_COLOR = "#ffffff"
        }

    }

    companion object {

        /**
         * 記事に広告が含まれているか（アドテクを表示すべきか）
         */
        @JvmStatic
        fun isIncludingAd(item: Article, context: Context): Boolean {
            // Checks the raw body for the same marker string that insertAdTag replaces, so true
            // means the built page contains an ad_frame div.
            val adTag = context.getString(R.string.article_html_ad_maker_tag)
            return item.encoded.contains(adTag)
        }

        @JvmStatic
        fun isMemberOnly(article: Article?, context: Context?): Boolean {
            // Member-only means the raw body contains the members check string. Both arguments are
            // dereferenced with !!, so null throws.
            val encoded: String = article!!.encoded
            return encoded.contains(context!!.getString(R.string.fragment_channel_adapter_check_members))
        }
    }
}
