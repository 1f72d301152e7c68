/*
 * Turns a SAX event stream into a list of Channel objects and one ChannelHead. startDocument must
 * run first because it creates the lists and the header that the other callbacks dereference.
 * startElement records the current tag and fills a Channel from each outline's attributes,
 * characters routes header element text by that tag, and endElement files the finished Channel and
 * checks the required names. The two getters are read after parsing and empty their results when
 * any check failed.
 */
package jp.talvolix.android.NewsReader.opml

import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.ChannelHead

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler that collects each "outline" as a Channel and header values into one ChannelHead. If
 * any outline or "sc_startup_setting" lacks a required name, isComplete turns false and both getters
 * then return nothing usable.
 */
class OpmlSaxParser : DefaultHandler() {

    /**
     * Resets state per document. requiredChannelNames lists the attributes every outline must carry.
     * requiredHeadNames lists what the header must supply: "send" as an attribute, "dateModified" as
     * element text.
     */
    override fun startDocument() {
        super.startDocument()
        channelHead = ChannelHead()
        foundHeadNames = ArrayList()
        channels = ArrayList()
        requiredChannelNames = ArrayList()
        requiredChannelNames!!.add("ID")
        requiredChannelNames!!.add("text")
        requiredChannelNames!!.add("title")
        requiredChannelNames!!.add("PR")
        requiredChannelNames!!.add("type")
        requiredChannelNames!!.add("xmlUrl")
        requiredChannelNames!!.add("htmlUrl")
        requiredChannelNames!!.add("sc_category_id")
        requiredChannelNames!!.add("group_kind")
        requiredHeadNames = ArrayList()
        requiredHeadNames!!.add("dateModified")
        requiredHeadNames!!.add("send")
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
        tag = localName
        // Each outline opens a fresh Channel and name list; attribute order does not matter and
        // unknown attributes are ignored. Recognised optional names such as reorderable are
        // recorded too, which does not affect the later containsAll check.
        if ("outline" == localName) {
            channel = Channel()
            foundChannelNames = ArrayList()

            var i = 0
            while (i < attributes.length) {
                if ("ID" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    // parseInt throws NumberFormatException on a non-numeric ID, which ends the
                    // parse.
                    channel!!.id = Integer.parseInt(attributes.getValue(i))
                } else if ("text" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.text = attributes.getValue(i)
                } else if ("title" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.title = attributes.getValue(i)
                } else if ("PR" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    // parseBoolean yields true only for "true" in any letter case; any other
                    // value, such as "1", gives false.
                    channel!!.pr = java.lang.Boolean.parseBoolean(attributes.getValue(i))
                } else if ("type" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.type = attributes.getValue(i)
                } else if ("xmlUrl" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.xmlUrl = attributes.getValue(i)
                } else if ("htmlUrl" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.htmlUrl = attributes.getValue(i)
                } else if ("sc_category_id" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.sc_category_id = attributes.getValue(i)
                } else if ("group_kind" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.group_kind = attributes.getValue(i)
                } else if ("reorderable" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.reorderable = java.lang.Boolean.parseBoolean(attributes.getValue(i))
                } else if ("message_plus_url" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.message_plus_url = attributes.getValue(i)
                } else if ("message_plus_url2" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.message_plus_url2 = attributes.getValue(i)
                } else if ("message_plus_url3" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.message_plus_url3 = attributes.getValue(i)
                } else if ("headerImageUrl" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.headerImageUrl = attributes.getValue(i)
                } else if ("sponsor" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.setSponsor(attributes.getValue(i))
                } else if ("themaColor" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.setThemaColor(attributes.getValue(i))
                } else if ("couponBannerUrl" == attributes.getLocalName(i)) {
                    foundChannelNames!!.add(attributes.getLocalName(i))
                    channel!!.couponBannerUrl = attributes.getValue(i)
                }
                i++
            }
        }
        // Only the first attribute is examined, so "send" counts toward requiredHeadNames only
        // when it is listed first on sc_startup_setting.
        if ("sc_startup_setting" == localName && channelHead != null && "send" == attributes.getLocalName(0)) {
            foundHeadNames!!.add(attributes.getLocalName(0))
            channelHead!!.setSend(java.lang.Boolean.parseBoolean(attributes.getValue(0)))
        }
        // The enabled flag is likewise read only from the first attribute, and it is not a
        // required name.
        if ("altetra" == localName && channelHead != null && "enabled" == attributes.getLocalName(0)) {
            channelHead!!.isAltetraEnabled = java.lang.Boolean.parseBoolean(attributes.getValue(0))
        }
        if ("talvolix_ad" == localName && channelHead != null) {
            var i = 0
            while (i < attributes.length) {
                // These ad URLs are optional and never checked against requiredHeadNames.
                if ("ad_plus_KTB_url" == attributes.getLocalName(i)) {
                    foundHeadNames!!.add(attributes.getLocalName(i))
                    channelHead!!.adPlusKTBUrl = attributes.getValue(i)
                } else if ("ad_plus_beacon_url" == attributes.getLocalName(i)) {
                    foundHeadNames!!.add(attributes.getLocalName(i))
                    channelHead!!.adPlusBeaconUrl = attributes.getValue(i)
                }
                i++
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        super.endElement(uri, localName, qName)
        // The header check runs when sc_startup_setting closes, so dateModified counts only if its
        // text arrived before this point; foundHeadNames is then dropped.
        if ("sc_startup_setting" == localName && channelHead != null) {
            if (!foundHeadNames!!.containsAll(requiredHeadNames!!)) {
                isComplete = false
            }
            foundHeadNames = null
        }

        // The channel is kept even when it lacks required names; a failure only clears isComplete.
        // With nested outlines, the inner end adds the inner Channel and nulls channel. The outer
        // end then finds null, so the outer outline is not added.
        if ("outline" == localName && channel != null) {
            channels!!.add(channel!!)
            if (!foundChannelNames!!.containsAll(requiredChannelNames!!)) {
                isComplete = false
            }
            foundChannelNames = null
            channel = null
        }
        // Clearing tag stops text between elements from being credited to the last closed element.
        tag = ""
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        super.characters(ch, start, length)
        // Text is routed by the most recently opened tag. A title element's text goes to the
        // header, not to a Channel, because channels take their title only from outline
        // attributes.
        if (channelHead != null) {
            val text = String(ch, start, length)
            when (tag) {
                "dateModified" -> {
                    // The name is added on every chunk of dateModified text; repeated entries do
                    // not change the containsAll result.
                    foundHeadNames!!.add(tag)
                    channelHead!!.setDateModified(text)
                }
                "dateCreated" -> channelHead!!.setDateCreated(text)
                "title" -> channelHead!!.setTitle(text)
                "ownerName" -> channelHead!!.setOwnerName(text)
                else -> {
                }
            }
        }
    }

    /**
     * Once any check has failed, this nulls channelHead for good, so later calls also return null.
     */
    fun getParseCategoryHeadData(): ChannelHead? {
        if (!isComplete) {
            channelHead = null
        }
        return channelHead
    }

    /**
     * On failure the same list is emptied and returned, so the caller gets an empty list, not
     * null.
     */
    fun getParseCategoryData(): List<Channel>? {
        if (!isComplete) {
            channels!!.clear()
        }
        return channels
    }

    private var tag = ""
    /**
     * Set only at construction; startDocument does not reset it, so a failure in one document also
     * empties the results for any later document parsed by this instance.
     */
    private var isComplete = true
    /**
     * Channel being filled between an outline's start and end; null outside one.
     */
    private var channel: Channel? = null
    /**
     * Attribute names seen on the current outline; duplicates are harmless because only
     * containsAll is tested.
     */
    private var foundChannelNames: MutableList<String>? = null
    private var channelHead: ChannelHead? = null
    /**
     * Header names seen before sc_startup_setting closes, then null.
     */
    private var foundHeadNames: MutableList<String>? = null
    private var channels: MutableList<Channel>? = null
    private var requiredChannelNames: MutableList<String>? = null
    private var requiredHeadNames: MutableList<String>? = null
}
