/*
 * No-op base for Animation.AnimationListener, so subclasses override only the callbacks they need;
 * each callback here does nothing.
 */
package jp.talvolix.android.NewsReader.ad

import android.view.animation.Animation

open class AdAnimationListener : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
        // 何もしない
    }

    override fun onAnimationEnd(animation: Animation) {
        // 何もしない
    }

    override fun onAnimationRepeat(animation: Animation) {
        // 何もしない
    }
}
