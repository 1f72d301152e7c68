/*
 * Wraps view animations that show and hide views. The fade and slide helpers load an animation
 * resource and skip the work when the view is already in the target state. On the show paths the
 * view becomes VISIBLE right after the animation starts; on the hide paths it becomes GONE only in
 * onAnimationEnd, and then the optional OnEndAnimationListener is notified. The update-layout
 * helpers instead animate the top margin between zero and minus the update_layout_hight dimension
 * over 500 ms. A resource that fails to load is logged and recorded in Crashlytics, and the helper
 * then does nothing.
 */
package jp.talvolix.android.NewsReader.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.LinearLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.talvolix.android.NewsReader.R

object AnimationUtil {

    /**
     * The returned animator is not started; property must name a float property of target, for
     * example "alpha" going from 0f to 1f.
     */
    fun createAnimator(target: Any, property: String, startValue: Float, endValue: Float): Animator {
        return ObjectAnimator.ofFloat(target, property, startValue, endValue)
    }

    /**
     * Returns null instead of throwing when resId cannot be found, and every caller treats null as
     * a reason to skip the animation.
     */
    private fun loadAnimation(context: Context, resId: Int): Animation? {
        var animation: Animation? = null
        try {
            animation = AnimationUtils.loadAnimation(context, resId)
        } catch (ex: Resources.NotFoundException) {
            Log.e(AnimationUtil::class.java.simpleName, ex.message, ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
        return animation
    }

    fun fadeIn(context: Context, target: View?, endListener: OnEndAnimationListener?) {
        // A null target also gets the end callback, so callers can chain on it either way.
        if (target == null || target.visibility == VISIBLE) {
            // 表示状態の場合はアニメーションせず終了通知のみ行う
            endListener?.onEndAnimation()
            return
        }

        // If loading fails, the view stays hidden and endListener is never called.
        val fadeInAnimation = loadAnimation(context, R.anim.abc_fade_in)
        if (fadeInAnimation != null) {
            fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                    // 何もしない
                }

                override fun onAnimationEnd(animation: Animation) {
                    endListener?.onEndAnimation()
                }

                override fun onAnimationStart(animation: Animation) {
                    // 何もしない
                }
            })
            target.startAnimation(fadeInAnimation)
            // Visibility is set right after the start so that the view is drawn while its alpha
            // rises.
            target.visibility = VISIBLE
        }
    }

    fun fadeOut(context: Context, target: View?, endListener: OnEndAnimationListener?) {
        // Unlike fadeIn, this skip path does not call endListener.
        if (target == null || target.visibility == GONE) {
            // 非表示状態の場合は何もしない
            return
        }
        val fadeOutAnimation = loadAnimation(context, R.anim.abc_fade_out)
        if (fadeOutAnimation != null) {
            fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                    // 何もしない
                }

                override fun onAnimationEnd(animation: Animation) {
                    // GONE is set only when the fade finishes, so the view stays on screen while
                    // it fades.
                    target.visibility = GONE
                    endListener?.onEndAnimation()
                }

                override fun onAnimationStart(animation: Animation) {
                    // 何もしない
                }
            })
            target.startAnimation(fadeOutAnimation)
        }
    }

    fun hideUpdateLayout(context: Context, target: View?, listener: OnEndAnimationListener?) {
        val target = target ?: return

        // The height is negated so that the margin goes from 0 at time 0 to -height at time 1;
        // with a height of 48 px, the margin at time 0.5 is -24.
        val layoutHeight: Int = -context.resources.getDimension(R.dimen.update_layout_hight).toInt()
        val animation = object : Animation() {
            public override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The cast throws ClassCastException unless the view's layout params are
                // LinearLayout.LayoutParams.
                var layoutParams = target.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = (layoutHeight * interpolatedTime).toInt()
                target.layoutParams = layoutParams
            }
        }
        animation.duration = 500L // 0.5s
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
                // 何もしない
            }

            override fun onAnimationEnd(animation: Animation) {
                target.visibility = GONE
                listener?.onEndAnimation()
            }

            override fun onAnimationStart(animation: Animation) {
                // 何もしない
            }
        })
        target.startAnimation(animation)
    }

    fun showUpdateLayout(context: Context, target: View?) {
        val target = target ?: return

        // The margin runs from -height back to 0; with a height of 48 px at time 0.25 it is -(48 -
        // 12) = -36.
        val layoutHeight: Int = context.resources.getDimension(R.dimen.update_layout_hight).toInt()
        val animation = object : Animation() {
            public override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                var layoutParams = target.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = - (
                        layoutHeight - (layoutHeight * interpolatedTime).toInt()
                        )
                target.layoutParams = layoutParams
            }
        }
        // No listener is attached, so callers get no notice when this slide-down ends.
        animation.duration = 500L // 0.5s
        target.startAnimation(animation)
        // The view becomes VISIBLE as soon as the animation starts, so it slides down into place.
        target.visibility = VISIBLE
    }

    fun slideIn(context: Context, target: View?, resId: Int) {

        // The caller supplies the animation resource, and slideIn reports no end event.
        if (target == null || target.visibility == VISIBLE) {
            // 表示状態の場合は何もしない
            return
        }

        val inAnimation = loadAnimation(context, resId)
        if (inAnimation != null) {
            target.startAnimation(inAnimation)
            target.visibility = VISIBLE
        }
    }
    fun slideOut(context: Context, target: View?, resId: Int, endListener: OnEndAnimationListener?) {
        // As with fadeOut, endListener is not called when the view is already GONE.
        if (target == null || target.visibility == GONE) {
            // 非表示状態の場合は何もしない
            return
        }

        val outAnimation = loadAnimation(context, resId)
        if (outAnimation != null) {
            outAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                    // 何もしない
                }

                override fun onAnimationEnd(animation: Animation) {
                    target.visibility = GONE
                    endListener?.onEndAnimation()
                }

                override fun onAnimationStart(animation: Animation) {
                    // 何もしない
                }
            })
            target.startAnimation(outAnimation)
        }
    }

    /**
     * Its callback runs from onAnimationEnd, or right away when fadeIn has nothing to animate.
     */
    interface OnEndAnimationListener {
        /**
         * アニメーション終了時の処理を行う。
         */
        fun onEndAnimation()
    }

}
