/*
 * Runs Runnables on the main thread and holds them back while paused. pausePost wraps each
 * Runnable in a Message. handleMessage runs it, or stores a copy if paused, and resume resends the
 * stored copies in arrival order.
 */
package jp.talvolix.android.NewsReader.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.Vector

class PauseHandler : Handler(Looper.getMainLooper()) {
    private var paused: Boolean
    private val messageQueueBuffer = Vector<Message>()

    fun destroy() {
        messageQueueBuffer.clear()
    }

    override fun handleMessage(msg: Message) {
        if (paused) {
            val messageObject = Message()
            // A copy is needed because the looper recycles msg once handleMessage returns.
            messageObject.copyFrom(msg)
            messageQueueBuffer.add(messageObject)
        } else {
            val runnable = msg.obj as Runnable
            runnable.run()
        }
    }

    fun pause() {
        paused = true
    }

    fun pausePost(runnable: Runnable) {
        val handlerMessage = super.obtainMessage()
        handlerMessage.obj = runnable
        super.sendMessage(handlerMessage)
    }

    fun resume() {
        paused = false
        // Resent messages go back through the queue, so pausing again before they arrive buffers
        // them once more.
        while (messageQueueBuffer.size > 0) {
            val message = messageQueueBuffer.elementAt(0)
            messageQueueBuffer.removeElementAt(0)
            super.sendMessage(message)
        }
    }

    init {
        paused = false
    }
}
