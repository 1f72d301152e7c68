/*
 * Gives each category a pair of hex colors, a darker one for the status bar and a lighter one for
 * the toolbar; get looks up a name without regard to case and returns null when the name is
 * unknown.
 */
package jp.talvolix.android.NewsReader.util

import java.util.Locale

enum class ColorCode (
    val statusColor: String,
    val toolbarColor: String,
) {
    BASE("#bc2a22", "#ec352b"),
    NEWS("#b13f37", "#de4f45"),
    ENTERPRISE("#5c72cb", "#738ffe"),
    ENGINEERING("#b35900", "#e67300"),
    CONSUMER("#6f9c3b", "#8bc34a"),
    NETA("#a75b75", "#d17293");

    companion object {
        private val colorCodes = hashMapOf(
            BASE.name to BASE,
            NEWS.name to NEWS,
            ENTERPRISE.name to ENTERPRISE,
            ENGINEERING.name to ENGINEERING,
            CONSUMER.name to CONSUMER,
            NETA.name to NETA,
        )

        fun get(code: String): ColorCode? {
            // Uppercases with the default locale, so for example "news" finds NEWS.
            return colorCodes[code.uppercase(Locale.getDefault())]
        }
    }
}
