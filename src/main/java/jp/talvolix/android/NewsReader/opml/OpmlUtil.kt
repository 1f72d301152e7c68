/*
 * Loads an OPML document from the app's private file storage when constructed, holds it as a
 * string, and turns it into channel data on demand. Each read of channelHead or channels parses
 * the held string again with a SAX parser and an OpmlSaxParser handler. channels then appends the
 * clip channel and reorders the result by the channel order saved in AppPreferences.
 * saveChannelList replaces the held string and overwrites the private file, so later reads and
 * later instances see the new document. assetsOpml reads the bundled copy under the same file name
 * without storing it.
 */
package jp.talvolix.android.NewsReader.opml

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.ChannelHead
import jp.talvolix.android.NewsReader.util.AppPreferences
import org.xml.sax.SAXException

class OpmlUtil(context: Context) {

    private val mContext: Context
    /**
     * Empty when the private file is missing or unreadable. channels sets it to null after a SAX
     * error, and from then on both parsing getters return null until saveChannelList stores a new
     * value.
     */
    var opml: String? = ""
        private set

    init {
        mContext = context
        opml = getLocalOpmlString(context)
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped. Any IOException, including a
     * missing file on first run, yields an empty string rather than an error.
     */
    private fun getLocalOpmlString(context: Context): String {
        try {
            val inputStream = context.openFileInput(OPMLFILENAME)
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            val buffer = StringBuilder()
            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                buffer.append(line)
            }
            reader.close()
            return buffer.toString()
        } catch (e: IOException) {
            return ""
        }

    }

    /**
     * Read afresh from the assets on every access, with the same line joining and empty result on
     * IOException. Nothing here assigns it to opml; saveChannelList is the way to make it the held
     * document.
     */
    val assetsOpml: String
        get() {
            try {
                val inputStream = mContext.resources.assets.open(OPMLFILENAME)
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line: String?
                val buffer = StringBuilder()
                while (true) {
                    line = reader.readLine()
                    if (line == null) {
                        break
                    }
                    buffer.append(line)
                }
                reader.close()
                return buffer.toString()
            } catch (e: IOException) {
                return ""
            }

        }

    /**
     * Returns null for a null or empty document, a parser configuration failure or a SAX error. An
     * IOException during parsing is only printed, and the handler's result is still returned.
     * Unlike channels, a SAX error here leaves opml unchanged.
     */
    val channelHead: ChannelHead?
        get() {
            if (opml != null && opml!!.isNotEmpty()) {
                val inputStream = ByteArrayInputStream(opml!!.toByteArray())
                val handler = OpmlSaxParser()
                val factory = SAXParserFactory.newInstance()
                factory.isNamespaceAware = true // the handler matches localName, as Android's own parser fills it
                try {
                    val parser = factory.newSAXParser()
                    try {
                        parser.parse(inputStream, handler)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                } catch (e: ParserConfigurationException) {
                    e.printStackTrace()
                    return null
                } catch (e: SAXException) {
                    e.printStackTrace()
                    Log.e("OpmlUtil", "Parse Channel Head Error! $opml")
                    return null
                }

                return handler.getParseCategoryHeadData()
            }
            return null
        }

    val channels: ArrayList<Channel>?
        get() {
            if (opml != null && opml!!.isNotEmpty()) {
                val inputStream = ByteArrayInputStream(opml!!.toByteArray())
                val handler = OpmlSaxParser()
                val factory = SAXParserFactory.newInstance()
                // The clip channel is appended after the parsed channels on every successful
                // parse; the cast lets it be added to the handler's list.
                factory.isNamespaceAware = true // the handler matches localName, as Android's own parser fills it
                try {
                    val parser = factory.newSAXParser()
                    try {
                        parser.parse(inputStream, handler)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                } catch (e: ParserConfigurationException) {
                    e.printStackTrace()
                    return null
                } catch (e: SAXException) {
                    e.printStackTrace()
                    Log.e("OpmlUtil", "parseError! $opml")
                    opml = null
                    return null
                }

                val channelList = handler.getParseCategoryData() as MutableList<Channel>
                channelList.add(Channel.clip)

                // A missing saved order is treated as empty, which leaves the reorderable channels
                // in parsed order.
                var channelOrderId = AppPreferences(mContext).getChannelOrder()
                val newChannelList = ArrayList<Channel>(channelList.size)
                if (channelOrderId == null) {
                    channelOrderId = ArrayList()
                }

                // Two passes split the list: channels that are not reorderable go first in their
                // original order, then they are removed so channelList holds only reorderable
                // ones.
                for (channel in channelList) {
                    if (!channel.reorderable) {
                        newChannelList.add(channel)
                    }
                }
                val removeIterator = channelList.iterator()
                while (removeIterator.hasNext()) {
                    val channel = removeIterator.next()
                    if (!channel.reorderable) {
                        removeIterator.remove()
                    }
                }

                // Each saved id pulls the first matching remaining channel into place; ids with no
                // match are skipped. Example: reorderable channels A, B, C with saved order C, X,
                // A give fixed channels, then C, A, then B appended below.
                for (id in channelOrderId!!) {
                    var found = false
                    for (channel in channelList) {
                        if (channel.id == id) {
                            newChannelList.add(channel)
                            found = true
                            break
                        }
                    }
                    if (found) {
                        // Takes the just-appended channel out of the remaining list so it is not
                        // appended a second time at the end.
                        channelList.remove(newChannelList[newChannelList.size - 1])
                    }
                }
                // Channels missing from the saved order keep their parsed order after the ordered
                // ones.
                newChannelList.addAll(channelList)

                return newChannelList
            }
            return null
        }

    /**
     * The held string is updated before writing, so even if the write fails, the getters parse the
     * new value for the rest of this instance's life. MODE_PRIVATE replaces the file's contents,
     * so a null argument leaves an empty file, which a later constructor reads as an empty
     * document.
     */
    fun saveChannelList(opml: String?) {
        try {
            this.opml = opml
            val fileOutputStream = mContext.openFileOutput(OPMLFILENAME, Context.MODE_PRIVATE)
            val outputStreamWriter = OutputStreamWriter(fileOutputStream)
            if (opml != null) {
                outputStreamWriter.write(opml)
            }
            outputStreamWriter.flush()
            outputStreamWriter.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    companion object {

        /**
         * The same name is used for the private file and the bundled asset.
         */
        private val OPMLFILENAME = "opml.xml"
    }
}
