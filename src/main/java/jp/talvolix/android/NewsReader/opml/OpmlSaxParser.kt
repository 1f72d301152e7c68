package jp.talvolix.android.NewsReader.opml

import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.ChannelHead

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler that collects each "outline" as a Channel and header values into one ChannelHead. If
 * any outline or "sc_startup_setting" lacks a required name, flag turns false and both getters
 * then return nothing usable.
 */
class OpmlSaxParser : DefaultHandler() {

    /**
     * Resets state per document. cat_standard lists the attributes every outline must carry.
     * cath_standard lists what the header must supply: "send" as an attribute, "dateModified" as
     * element text.
     */
    override fun startDocument() {
        super.startDocument()
        cath = ChannelHead()
        cath_nodeName = ArrayList()
        data_cat = ArrayList()
        cat_standard = ArrayList()
        cat_standard!!.add("ID")
        cat_standard!!.add("text")
        cat_standard!!.add("title")
        cat_standard!!.add("PR")
        cat_standard!!.add("type")
        cat_standard!!.add("xmlUrl")
        cat_standard!!.add("htmlUrl")
        cat_standard!!.add("sc_category_id")
        cat_standard!!.add("group_kind")
        cath_standard = ArrayList()
        cath_standard!!.add("dateModified")
        cath_standard!!.add("send")
    }

    override fun endDocument() {
        super.endDocument()
    }

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        super.startElement(uri, localName, qName, attributes)
        // Remembered so characters() knows which header element its text belongs to. Matching uses
        // localName only.
        tag = localName
        if ("outline" == localName) {
            cat = Channel()
            cat_nodeName = ArrayList()

            var i1 = 0
            while (i1 < attributes.length) {
                if ("ID" == attributes.getLocalName(i1)) {
                    // Each recognised attribute name is recorded for the completeness check in
                    // endElement.
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    // A non-numeric ID throws NumberFormatException and ends the parse.
                    cat!!.id = Integer.parseInt(attributes.getValue(i1))
                } else if ("text" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.text = attributes.getValue(i1)
                } else if ("title" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.title = attributes.getValue(i1)
                } else if ("PR" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    // parseBoolean gives true only for "true" in any case; anything else,
                    // including "1", gives false.
                    cat!!.pr = java.lang.Boolean.parseBoolean(attributes.getValue(i1))
                } else if ("type" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.type = attributes.getValue(i1)
                } else if ("xmlUrl" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.xmlUrl = attributes.getValue(i1)
                } else if ("htmlUrl" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.htmlUrl = attributes.getValue(i1)
                } else if ("sc_category_id" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.sc_category_id = attributes.getValue(i1)
                } else if ("group_kind" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.group_kind = attributes.getValue(i1)
                } else if ("reorderable" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.reorderable = java.lang.Boolean.parseBoolean(attributes.getValue(i1))
                } else if ("message_plus_url" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.message_plus_url = attributes.getValue(i1)
                } else if ("message_plus_url2" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.message_plus_url2 = attributes.getValue(i1)
                } else if ("message_plus_url3" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.message_plus_url3 = attributes.getValue(i1)
                } else if ("headerImageUrl" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.headerImageUrl = attributes.getValue(i1)
                } else if ("sponsor" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.setSponsor(attributes.getValue(i1))
                } else if ("themaColor" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.setThemaColor(attributes.getValue(i1))
                } else if ("couponBannerUrl" == attributes.getLocalName(i1)) {
                    cat_nodeName!!.add(attributes.getLocalName(i1))
                    cat!!.couponBannerUrl = attributes.getValue(i1)
                }
                i1++
            }
        }
        // Only attribute 0 is examined, so "send" must be the first attribute or it is not
        // recorded.
        if ("sc_startup_setting" == localName && cath != null && "send" == attributes.getLocalName(0)) {
            cath_nodeName!!.add(attributes.getLocalName(0))
            cath!!.setSend(java.lang.Boolean.parseBoolean(attributes.getValue(0)))
        }
        // Also reads attribute 0 only. It is not part of the required header names.
        if ("altetra" == localName && cath != null && "enabled" == attributes.getLocalName(0)) {
            cath!!.isAltetraEnabled = java.lang.Boolean.parseBoolean(attributes.getValue(0))
        }
        if ("talvolix_ad" == localName && cath != null) {
            var i1 = 0
            while (i1 < attributes.length) {
                // These ad URLs are optional and never checked against cath_standard.
                if ("ad_plus_KTB_url" == attributes.getLocalName(i1)) {
                    cath_nodeName!!.add(attributes.getLocalName(i1))
                    cath!!.adPlusKTBUrl = attributes.getValue(i1)
                } else if ("ad_plus_beacon_url" == attributes.getLocalName(i1)) {
                    cath_nodeName!!.add(attributes.getLocalName(i1))
                    cath!!.adPlusBeaconUrl = attributes.getValue(i1)
                }
                i1++
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        super.endElement(uri, localName, qName)
        if ("sc_startup_setting" == localName && cath != null) {
            // By this end tag, "dateModified" text must already have been seen, since the list is
            // dropped right after the check.
            if (!cath_nodeName!!.containsAll(cath_standard!!)) {
                flag = false
            }
            cath_nodeName = null
        }

        if ("outline" == localName && cat != null) {
            // Added before the check. An incomplete outline still lands in the list, but the false
            // flag makes the getter clear everything.
            data_cat!!.add(cat!!)
            if (!cat_nodeName!!.containsAll(cat_standard!!)) {
                flag = false
            }
            cat_nodeName = null
            cat = null
        }
        // Cleared so whitespace text between elements is not stored under the previous tag.
        tag = ""
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        super.characters(ch, start, length)
        if (cath != null) {
            val temp = String(ch, start, length)
            when (tag) {
                "dateModified" -> {
                    // Only dateModified counts toward the required header names; the other header
                    // texts are optional.
                    cath_nodeName!!.add(tag)
                    cath!!.setDateModified(temp)
                }
                "dateCreated" -> cath!!.setDateCreated(temp)
                "title" -> cath!!.setTitle(temp)
                "ownerName" -> cath!!.setOwnerName(temp)
                else -> {
                }
            }
        }
    }

    /**
     * Returns null when any required name was missing, and drops the header for good.
     */
    fun getParseCategoryHeadData(): ChannelHead? {
        if (!flag) {
            cath = null
        }
        return cath
    }

    /**
     * On failure the list is cleared in place and returned empty, not null.
     */
    fun getParseCategoryData(): List<Channel>? {
        if (!flag) {
            data_cat!!.clear()
        }
        return data_cat
    }

    private var tag = ""
    /**
     * Only ever set to false and never reset, not even by startDocument.
     */
    private var flag = true
    private var cat: Channel? = null
    private var cat_nodeName: MutableList<String>? = null
    private var cath: ChannelHead? = null
    private var cath_nodeName: MutableList<String>? = null
    private var data_cat: MutableList<Channel>? = null
    private var cat_standard: MutableList<String>? = null
    private var cath_standard: MutableList<String>? = null
}
