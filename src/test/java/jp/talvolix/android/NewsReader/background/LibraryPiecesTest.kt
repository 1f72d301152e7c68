/*
 * Checks two Japanese charset probers and a lifecycle dispatcher on their own. Each prober test
 * runs through the confidence helper, which feeds encoded text to a fresh prober one byte pair at
 * a time and reads its confidence. The dispatcher test records, in order, the callbacks that a
 * registered observer receives.
 */
package jp.talvolix.android.NewsReader.background

import charset.CharsetProber
import charset.EucJpProber
import charset.ShiftJisProber
import lifecycle.LifecycleDispatcher
import observer.LifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J30: the first commit's charset probers and lifecycle dispatcher. */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {

    /** Feeds [text] in [encoding] one two-byte character at a time. */
    private fun confidence(prober: CharsetProber, text: String, encoding: String): Float {
        val bytes = text.toByteArray(charset(encoding))
        // The range stops at size - 1 so every feed call gets a whole pair. With an odd byte count
        // the last byte is never fed. The texts here are all full-width characters, two bytes each
        // in both encodings, so each pair is one character.
        for (i in 0 until bytes.size - 1 step 2) prober.feed(bytes, i, 2)
        return prober.confidence
    }

    @Test
    fun eachProberIsSureOfItsOwnEncodingOnly() {
        val common = "日本語のニュースを読みます。今日は天気がよいです。"
        assertEquals(0.99f, confidence(EucJpProber(), common, "EUC-JP"))
        // The same text read as the other encoding gets the floor value 0.01f.
        assertEquals(0.01f, confidence(EucJpProber(), common, "Shift_JIS"))
        assertEquals(0.99f, confidence(ShiftJisProber(), common, "Shift_JIS"))
        assertEquals(0.01f, confidence(ShiftJisProber(), common, "EUC-JP"))
        // 5 frequent of 11 characters: 5 / 6 against the typical ratio 3 gives about 0.28.
        val rare = "今日の天気鬱鬯鰐鰯鱈鱒"
        // The expected value is computed in float exactly as written, so assertEquals can compare
        // without a delta.
        assertEquals(5f / 6 / 3, confidence(EucJpProber(), rare, "EUC-JP"))
        assertEquals(5f / 6 / 3, confidence(ShiftJisProber(), rare, "Shift_JIS"))
    }

    @Test
    fun dispatcherForwardsEachCallbackToItsObservers() {
        val calls = ArrayList<String>()
        val observer = object : LifecycleObserver<Any> {
            override fun onStart() { calls.add("start") }
            override fun onStop() { calls.add("stop") }
            override fun onDestroy() { calls.add("destroy") }
        }
        val dispatcher = LifecycleDispatcher()
        // The observer goes straight into the public listeners collection. The three calls must
        // then reach it in call order.
        dispatcher.listeners.add(observer)
        dispatcher.onStart()
        dispatcher.onStop()
        dispatcher.onDestroy()
        assertEquals(listOf("start", "stop", "destroy"), calls)
    }
}
