/*
 * PendingIntents made by the activity shadow are sent through PendingResultIntentShadow, which
 * queues each send together with the activity that owns its request code. Results then reach the
 * activity only when a test calls PendingResults.deliver.
 */
package jp.talvolix.android.NewsReader.main

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric answers Activity.createPendingResult with null. These two shadows stand in for the
 * platform: the PendingIntent it returns records the code it is sent with, and [deliver] hands it to
 * the activity's onActivityResult between a pause and a resume, as Android does.
 */
object PendingResults {
    const val ACTION = "robolectric.PENDING_RESULT"
    /**
     * Each entry holds the activity, the request code and the result code it was sent with.
     */
    val sent = ArrayList<Triple<Activity, Int, Int>>()
    /**
     * Keyed by request code, so a later createPendingResult with the same code replaces the owner.
     */
    val owners = HashMap<Int, Activity>()

    fun deliver(controller: org.robolectric.android.controller.ActivityController<*>) {
        // The queue is copied and cleared before dispatch, so a send made during onActivityResult
        // waits for the next deliver.
        val list = ArrayList(sent)
        sent.clear()
        controller.pause()
        for ((activity, requestCode, resultCode) in list) {
            ReflectionHelpers.callInstanceMethod<Any>(activity, "dispatchActivityResult",
                ClassParameter.from(String::class.java, null), ClassParameter.from(Int::class.javaPrimitiveType, requestCode),
                ClassParameter.from(Int::class.javaPrimitiveType, resultCode), ClassParameter.from(Intent::class.java, Intent()),
                ClassParameter.from(String::class.java, "test"))
        }
        // A finishing activity, as after the retry dialog's quit, is left paused.
        if (!controller.get().isFinishing) controller.resume()
    }
}

@Implements(Activity::class)
class PendingResultActivityShadow : ShadowActivity() {
    @Implementation
    protected fun createPendingResult(requestCode: Int, data: Intent, flags: Int): PendingIntent {
        // The request code travels in the broadcast intent's extras and is mapped back to this
        // activity on send.
        PendingResults.owners[requestCode] = realActivity
        return PendingIntent.getBroadcast(realActivity, requestCode,
            Intent(data).setAction(PendingResults.ACTION).putExtra("requestCode", requestCode), PendingIntent.FLAG_IMMUTABLE)
    }
}

@Implements(PendingIntent::class)
class PendingResultIntentShadow : ShadowPendingIntent() {
    @Implementation
    override fun send(code: Int) {
        val intent = savedIntent
        // Any PendingIntent not made by the activity shadow keeps Robolectric's own send.
        if (intent?.action != PendingResults.ACTION) return super.send(code)
        val requestCode = intent.getIntExtra("requestCode", 0)
        // The `!!` throws if no activity has registered this request code.
        PendingResults.sent.add(Triple(PendingResults.owners[requestCode]!!, requestCode, code))
    }
}
