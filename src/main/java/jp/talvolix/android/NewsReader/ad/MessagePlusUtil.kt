/*
 * Parses an ad response, a JSON envelope whose "result" object holds an HTML fragment under a
 * caller-chosen key, into a MessagePlus. parser reads that fragment with Jsoup, returns an
 * unfilled MessagePlus when it finds a no-ad marker, and otherwise fills the title, abstract,
 * thumbnail and a rewritten link. A fragment with a dp_data div makes parser download the linked
 * article synchronously and pass it through convert, which hides page parts and adjusts charsets.
 * Other fragments take their body from the ad_body element.
 */
package jp.talvolix.android.NewsReader.ad

import java.util.Locale
import java.util.regex.Pattern
import jp.talvolix.android.NewsReader.background.HttpTask
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

object MessagePlusUtil {

    /** Sample MsgPlus response data (DP) */
    private val SAMPLE_DP = """{
"version":"v1",
"status":"OK",
"result":{
"MSGPLUS":"<div id=\"dp_data\"> <div id=\"ad_summary\"> <div id=\"ad_title\">サンプル音響の“着る”BTイヤフォン「ATH-BT08NC」をスマートに使いこなす<\/div> <img id=\"ad_thumbnail\" src=\"http:\/\/img.publisher.example\/so\/images\/sa\/b\/286\/293694\/300742703\/xperia_z4_150.jpg\" \/> <div id=\"ad_link\">http://www.publisher.example/mobile/spv/1507/10/news001.html<\/div><\/div> <\/div> "
}
}"""

    /** Sample MsgPLus response data (DP-2) */
    private val SAMPLE_DP2 = """{"version":"v1","status":"OK","result":{"MSGPLUS2":"<div id=\"dp_data\"> <div id=\"ad_summary\"> <div id=\"ad_title\">「Simeji」の翻訳が無料に！　リニューアルで精度向上、自然な翻訳でもっと便利に<\/div> <img id=\"ad_thumbnail\" src=\"http:\/\/img.publisher.example\/so\/images\/sa\/b\/286\/293775\/300826293\/120_b.jpg\" \/> <div id=\"ad_link\">http:\/\/www.publisher.example\/mobile\/spv\/1709\/19\/news009.html<\/div> <\/div> <\/div>"}}"""

    /** Sample MsgPlus response data (MP) */
    private val SAMPLE_MP = """{
"version":"v1",
"status":"OK",
"result":{
"MSGPLUS":"<div id=\"mp_data\"> <div id=\"ad_summary\"> <div id=\"ad_title\">「XPERIA Z4」ケース＆保護フィルム販売開始しました！<\/div> <img id=\"ad_thumbnail\" src=\"http:\/\/img.publisher.example\/so\/images\/sa\/b\/286\/293694\/300742703\/xperia_z4_150.jpg\" \/> <div id=\"ad_link\">http:\/\/dlv.publisher.example\/rd\/v1\/c\/chsm=94,56778a71\/2075501082\/MSGPLUS\/148882\/300742703.510100301.620077234\/730098348\/104481\/2075501082:MSGPLUS:*\/l\/sp=0;\/g\/B:aHR0cDovL3VuaWNhc2UuanAveHBlcmlhL1hQRVJJQSUyMFo0Lz9pbnB1dF9vcmRlcj0yJnJlZnM9SVRtZWRpYQ<\/div> <\/div> <div id=\"ad_body\"> <p align=\"right\">株式会社サンプル商会<\/p> <img src=\"http:\/\/img.publisher.example\/so\/images\/sa\/b\/286\/293694\/300742703\/xperia_z4_560.jpg\"\/><br\/> <p>いよいよ発売となった「XPERIA Z4」。サンプルストアでは関連アクセサリーの販売を開始しました！<\/p> <p>男女共に使いやすい手帳型ケースをはじめ、様々なデザインケースをご用意しました。<\/p> <p>新しい端末に傷がついてしまう前にケースとフィルムで保護しましょう。<\/p> <br\/> <a href=\"http:\/\/dlv.publisher.example\/rd\/v1\/c\/chsm=94,56778a71\/2075501082\/MSGPLUS\/148882\/300742703.510100301.620077234\/730098348\/104481\/2075501082:MSGPLUS:*\/l\/sp=0;\/g\/B:aHR0cDovL3VuaWNhc2UuanAveHBlcmlhL1hQRVJJQSUyMFo0Lz9pbnB1dF9vcmRlcj0yJnJlZnM9SVRtZWRpYQ\"><img src=\"http:\/\/img.publisher.example\/so\/images\/sa\/b\/286\/293694\/300742703\/Read.jpg\"\/><\/a><br\/> <\/div> <\/div> "
}
}"""

    /** Sample MessagePlus(no ad) JSON */
    private val SAMPLE_NOAD = """{"version":"v1","status":"OK","result":{"MSGPLUS1":"<!-- st=noad : id=2075501082 : pos=MSGPLUS1 -->\n"}}"""

    /**
     * String.replace changes every occurrence, so both the key "MSGPLUS1" and the marker
     * "pos=MSGPLUS1" become "MSGPLUS21".
     */
    private val SAMPLE_NOAD2 = SAMPLE_NOAD.replace("MSGPLUS","MSGPLUS2")

    /**
     * Adjusts the fetched article HTML for in-app display.
     */
    private fun convert(raw: String): String {
        // Jsoup builds a full document with head and body, so the lookups below work even on
        // partial pages.
        val doc = Jsoup.parse(raw)

        // hide header
        val header = doc.getElementById("headerstyle_fixed")
        // visibility:hidden keeps the header's layout space, while the display:none rules below
        // collapse it, and setting style replaces any inline style already there.
        header?.attr("style", "visibility:hidden;")
        // hide slide boxes
        val slideBoxLeft = doc.getElementById("slideBox_left")
        slideBoxLeft?.attr("style", "display:none;")
        val slideBoxRight = doc.getElementById("slideBox_right")
        slideBoxRight?.attr("style", "display:none;")
        // hide footer ranking
        doc.getElementById("colBoxRankingBtm")?.remove()
        // hide pagetop
        doc.getElementById("pagetop")?.attr("style", "display:none;")

        // Replace a shift_jis meta charset with UTF-8
        val head = doc.head()
        if (head != null) {
            val metas = head.getElementsByTag("meta")
            for (e in metas) {
                // attr returns an empty string for a missing attribute, so meta tags without
                // charset never match.
                val charset = e.attr("charset").lowercase(Locale.ROOT)
                if (charset.contains("shift_jis")) {
                    e.attr("charset", "UTF-8")
                }
            }

            // delete apple-touch-icon
            val hrefs = head.getElementsByTag("link")
            for (e in hrefs) {
                if (e.attr("rel").lowercase(Locale.ROOT).contains("apple-touch-icon")) {
                    // remove detaches the element from the document but not from the Elements
                    // list, so the stylesheet check below still runs on it.
                    e.remove()
                }
                // stylesheets are loaded as shift_jis
                if (e.attr("rel").lowercase(Locale.ROOT).contains("stylesheet")) {
                    e.attr("charset", "shift_jis")
                }
            }

            // remove some scripts, load others as shift_jis
            val scripts = head.getElementsByTag("script")
            for (e in scripts) {
                val src = e.attr("src")
                // Only these exact relative paths match, so an absolute URL or a query string
                // leaves the script in place.
                if (src == "/js/spv/movePC2SP.js" ||
                        src == "/js/lib/swipe.min.js") {
                    e.remove()
                }
                if (src == "/js/spv/html5.js" ||
                        src == "/js/spv/html5base.js") {
                    e.attr("charset", "shift_jis")
                }
            }
        }
        // The two regex passes below work on this serialized text and rewrite every match, for
        // example "var s = d.createElement('script');" gains "s.charset='shift_jis';", with $2
        // holding the variable name.
        var result = doc.outerHtml()

        // Define a movePC2SP function before </body> that opens the PC browser
        // through the app's own scheme.
        result = Pattern.compile("</body>").matcher(result).replaceAll(
                "<script>\n" +
                        "function movePC2SP(data){\n" +
                        "    location.href = \"itm://share/browserpc\"\n" +
                        "};</script>\n" +
                        "</body>"
        )

        // Set the shift_jis charset on script elements created dynamically
        // via d.createElement('script').
        result = Pattern.compile("(var (\\w+) = d\\.createElement\\('script'\\);)").matcher(result).replaceAll(
                "\$1\n" +
                        "\$2.charset='shift_jis';"
        )
        return result
    }

    /**
     * Switches the ad link to https and rewrites the first
     * /news/NNNN/ or /articles/NNNN/ path part to /spv/NNNN/.
     */
    private fun normalizeAdLinkURL(raw: String): String {
        val schemePattern = Pattern.compile("^http:")
        val dayPattern = Pattern.compile("/(news|articles)/(\\d{4})/")
        // The ^ anchor means only a leading http: changes, so https links pass through unchanged.
        var result = schemePattern.matcher(raw).replaceFirst("https:")
        result = dayPattern.matcher(result).replaceFirst("/spv/$2/")
        return result
    }

    /**
     * MessagePlus の JSON をパースして，フィールドの値を埋める
     */
    @JvmStatic
    fun parser(json: String?, key: String): MessagePlus {
        // isMessagePlus is set only at the end of the try, so the no-ad return and a JSONException
        // return this object with that flag at its MessagePlus default.
        val mp = MessagePlus()
        try {
            // A null json throws NullPointerException here, which the JSONException catch below
            // does not handle, so it reaches the caller.
            val root = JSONObject(json!!)
            val result = root.getJSONObject("result")
            // A missing "result" object or key throws JSONException, which the catch below turns
            // into an unfilled result.
            val ad = result.getString(key)
            // no ad
            if (Pattern.compile("st=noad : id=[0-9]* : pos=$key").matcher(ad).find()) {
                return mp
            }
            // result: success
            val doc = Jsoup.parse(ad)
            // The title keeps inner markup through html(), while the abstract is reduced to plain
            // text.
            mp.adTitle = doc.getElementById("ad_title")?.html() ?: ""
            mp.adAbstract = doc.getElementById("ad_abstract")?.text() ?: ""
            mp.adThumbnail = doc.getElementById("ad_thumbnail")?.attr("src") ?: ""
            // A missing ad_link gives an empty string, and normalizeAdLinkURL leaves it empty.
            mp.adLink = normalizeAdLinkURL(doc.getElementById("ad_link")?.html() ?: "")
            // The test is a literal substring check, so it needs this exact id and double-quote
            // form.
            if (ad.contains("<div id=\"dp_data\">")) {
                // get ad article html
                val http = HttpTask()
                // Note: このメソッドはバックグラウンドスレッドで呼び出すこと
                val article = http.doExecuteSync(mp.adLink)
                mp.adBody = convert(article)
                mp.adtype = MessagePlus.AD_TYPE_DP
            } else {
                val body = doc.getElementById("ad_body")
                // When there is neither dp_data nor ad_body, adBody and adtype keep their
                // defaults, yet isMessagePlus is still set below.
                if (body != null) {
                    mp.adBody = body.html()
                    // The abstract falls back to the body text only when ad_abstract gave nothing.
                    if (mp.adAbstract.isEmpty()) mp.adAbstract = body.text()
                    mp.adtype = MessagePlus.AD_TYPE_MP
                }
            }
            mp.isMessagePlus = true
        } catch (e: JSONException) {
            // Only JSON errors are caught here, so exceptions from the fetch, from convert or from
            // a null json reach the caller.
            e.printStackTrace()
        }
        return mp
    }

}
