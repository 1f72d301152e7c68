/*
 * Shares text through ACTION_SEND intents aimed at installed apps whose package name starts with a
 * given prefix, through any handler, or through a mail app via mailto. The public prefix-based
 * entry points each pass a prefix and an error string to startIntentChooser. That method queries
 * the package manager, builds one explicit intent per matching activity, and then opens a chooser,
 * or shows a toast when nothing matched.
 */
package jp.talvolix.android.NewsReader.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.widget.Toast
import jp.talvolix.android.NewsReader.R

object Share {

    private fun startIntentChooser(
        context: Context,
        keyword: String,
        text: String,
        errorMessage: String,
    ) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val intentList = arrayListOf<Intent>()
        // API 33 and later need the ResolveInfoFlags overload; both branches pass flags 0, so the
        // query is the same either way.
        val resInfo: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(intent,
                PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION") context.packageManager.queryIntentActivities(intent, 0)
        }
        for (info in resInfo) {
            val packageName = info.activityInfo.packageName
            // This is a prefix match, so any package whose name begins with the keyword is offered
            // too, e.g. prefix "com.x" also matches "com.x.lite".
            if (packageName.startsWith(keyword)) {
                val targetIntent = Intent(Intent.ACTION_SEND)
                // Sets an explicit component, so choosing this entry launches that exact activity
                // rather than resolving again.
                targetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                targetIntent.type = "text/plain"
                targetIntent.putExtra(Intent.EXTRA_TEXT, text)
                intentList.add(targetIntent)
            }
        }

        // If no activity matched, no chooser is shown and the caller-supplied message is toasted
        // instead.
        if (intentList.isEmpty()) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }
        // The last match becomes the chooser target; the rest are offered as initial intents
        val chooserIntent = Intent.createChooser(
            intentList.removeAt(intentList.lastIndex),
            context.getString(R.string.share_chooser_title)
        )
        // After the last intent is removed, the rest go in as extra choices, e.g. 3 matches give
        // one target plus 2 initial intents, and 1 match gives an empty array.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        context.startActivity(chooserIntent)
    }

    private fun twitter(context: Context, text: String, packageName: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setClassName("com.twitter.android", packageName)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(intent)
    }

    fun intentTwitter(context: Context, text: String) {
        val error = context.getString(R.string.share_error_twitter)
        startIntentChooser(context, "com.twitter.android", text, error)
    }

    private fun facebook(context: Context, text: String, packageName: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setClassName("com.facebook.katana", packageName)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(intent)
    }

    fun intentFacebook(context: Context, url: String) {
        val error = context.getString(R.string.share_error_facebook)
        startIntentChooser(context, "com.facebook.katana", url, error)
    }

    fun intentLine(context: Context, text: String) {
        val error = context.getString(R.string.share_error_line)
        startIntentChooser(context, "jp.naver.line.android", text, error)
    }

    fun intentHatena(context: Context, text: String) {
        val error = context.getString(R.string.share_error_hatena)
        try {
            // The catch covers startActivity failing inside startIntentChooser; an empty match
            // list is already handled there with the other toast.
            startIntentChooser(context, "com.hatena.android.bookmark", text, error)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.share_error_hatena_notFound), Toast.LENGTH_SHORT).show()
        }
    }

    fun intentOther(activity: Activity, text: String) {
        // This implicit intent is not wrapped in a chooser and goes straight to startActivity; a
        // missing handler is reported by toast.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.share_error_other_notFound), Toast.LENGTH_SHORT).show()
        }
    }

    fun intentMail(context: Context, title: String, link: String, intentTitle: String) {
        // The mailto scheme with no address limits resolution to apps that handle mailto, and the
        // body becomes the title, a newline, then the link.
        val uri = Uri.parse("mailto:")
        val mailIntent = Intent(Intent.ACTION_SENDTO, uri)
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        mailIntent.putExtra(Intent.EXTRA_TEXT, "$title\n$link")
        context.startActivity(Intent.createChooser(mailIntent, intentTitle))
    }
}
