/*
 * Application class that adds nothing to ApplicationBase; its onCreate only calls through.
 */
package jp.talvolix.android.NewsReader

class OutputRedirectApplication : ApplicationBase() {

	override fun onCreate() {
		super.onCreate()
	}
}
