/*
 * Tests for backing up, restoring and deleting clips through ClipStoreActivity, and for logging
 * out of the account. Each test opens the main screen, may insert clips through ClipHelper, then
 * opens the clip store from the drawer. It taps preferences by key, answers sign-in and
 * confirmation dialogs through Screens, and checks the files the FeedServer holds in driveFiles()
 * against the clips in the database. Before each test the server starts and all stored clips are
 * deleted. The last test reaches the restore from the main screen's empty clip tab instead.
 */
package jp.talvolix.android.NewsReader.settings

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.gson.Gson
import jp.talvolix.android.NewsReader.ClipStoreActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.provider.ClipHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.util.zip.GZIPInputStream

/** J21 and J22: clips backed up to the Drive stand-in, restored, the backup deleted, logout. */
@RunWith(RobolectricTestRunner::class)
class ClipStoreTest {
    private lateinit var server: FeedServer
    /**
     * The application is looked up on each access through RuntimeEnvironment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Host.startServer()
        // The database helper is one per process, so clips of an earlier test would still be there.
        ClipHelper.findClip(app).forEach { ClipHelper.delete(app, it.link) }
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * n goes into the title, subject, link, description, content and the day field of the date, so
     * clip(1) and clip(2) are separate rows and clip(n).link finds the same row again for delete.
     */
    private fun clip(n: Int) = Clip().apply {
        group = "1"; title = "Clipped $n"; link = "https://news-one.example/2025/05/news$n.html"
        date = "2025-05-2${n}T10:00:00"; description = "d$n"; subject = "Clipped $n"; creator = ""; encoded = "<p>$n</p>"; category = ""
    }

    private fun openStore(main: Screen<FirstActivity>) =
        Screens.fromDrawer(main, R.id.view_drawer_footer_clip, ClipStoreActivity::class.java)

    private fun progressShown(store: ClipStoreActivity) =
        store.findViewById<View>(R.id.activity_clip_store_progress).visibility == View.VISIBLE

    /** Backup from the clip store: sign in on first use, confirm, wait for the upload. */
    private fun backup(store: ClipStoreActivity) {
        Screens.tap(store, "preference_clip_bkup")
        Screens.answer(store)
        check(Host.waitUntil { Screens.dialogTexts().contains(store.getString(R.string.dialog_clip_store_yes)) })
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        check(Host.waitUntil { !progressShown(store) && server.driveFiles().any { it.content.isNotEmpty() } })
    }

    @Test
    fun backupRestoreAndList() {
        val main = Screens.openMain()
        ClipHelper.insert(app, clip(1))
        ClipHelper.insert(app, clip(2))
        val store = openStore(main)
        backup(store.activity)
        // The test starts with no files on the server, so one backup leaves exactly one file.
        val file = server.driveFiles().single()
        assertEquals("appDataFolder", file.parents.single())
        // The uploaded content is gzip-compressed JSON that holds an array of Clip objects.
        val json = GZIPInputStream(file.content.inputStream()).reader().readText()
        assertEquals(setOf("Clipped 1", "Clipped 2"), Gson().fromJson(json, Array<Clip>::class.java).map { it.title }.toSet())

        // Both clips are deleted, so the two that come back can only come from the restore.
        ClipHelper.delete(app, clip(1).link)
        ClipHelper.delete(app, clip(2).link)
        Screens.tap(store.activity, "preference_clip_restore")
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(app.getString(R.string.dialog_clip_restore_yes)) })
        Screens.dialog().findViewById<CheckBox>(R.id.dialog_clip_restore_checkbox).performClick()
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        // The count message reports 2 clips after the restore.
        assertTrue(Host.waitUntil { Screens.dialogTexts().any { it.contains("現在のクリップ：2件") } })
        assertEquals(2, ClipHelper.findClip(app).size)
        // The box asks to delete the backup once it is restored.
        assertTrue(Host.waitUntil { server.driveFiles().isEmpty() })

        // The back key leaves the clip store and returns to the main screen, where page 4 is the
        // clip tab.
        store.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val first = Screens.back(store, main)
        first.findViewById<ViewPager>(R.id.activity_first_pager).currentItem = 4
        assertTrue(Host.waitUntil { Host.texts(first.window.decorView).containsAll(listOf("Clipped 1", "Clipped 2")) })
    }

    @Test
    fun deleteBackupLeavesNoneOnServer() {
        val main = Screens.openMain()
        ClipHelper.insert(app, clip(1))
        val store = openStore(main).activity
        backup(store)
        backup(store)
        // Each backup adds a new file rather than replacing the old one, so two backups leave two
        // files.
        assertEquals(2, server.driveFiles().size)
        Screens.tap(store, "preference_clip_rm_bkup")
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(store.getString(R.string.dialog_rm_bkup_yes)) })
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.waitUntil { !progressShown(store) })
        // Deleting the backup removes every stored file.
        assertEquals(0, server.driveFiles().size)
        assertTrue(Host.texts(store.window.decorView).contains(store.getString(R.string.activity_setting_clip_rm_bkup_complete)))
    }

    @Test
    fun restoreWithoutBackupSaysNotFoundThenLogoutClearsAccount() {
        val main = Screens.openMain()
        val store = openStore(main)
        Screens.tap(store.activity, "preference_clip_restore")
        // Answering the sign-in lets the restore look for a backup; none has been made in this
        // test.
        Screens.answer(store.activity)
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(app.getString(R.string.activity_setting_clip_not_found)) })
        Screens.button(DialogInterface.BUTTON_NEGATIVE)
        val account = GoogleSignIn.getLastSignedInAccount(app)!!
        // The signed-in account's display name is shown in the clip store.
        assertTrue(Host.texts(store.activity.window.decorView).any { it.contains(account.displayName!!) })

        Screens.tap(store.activity, "preference_clip_drive_logout")
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.waitUntil { GoogleSignIn.getLastSignedInAccount(app) == null })
        assertFalse(Host.texts(store.activity.window.decorView).any { it.contains(account.displayName!!) })
        store.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Once logged out, the store's result carries ParamKeyLoggedOut as true, which the caller
        // can read.
        assertTrue(shadowOf(store.activity).resultIntent.getBooleanExtra(ClipStoreActivity.ParamKeyLoggedOut, false))
    }

    @Test
    fun backupWithoutNetworkFails() {
        val main = Screens.openMain()
        ClipHelper.insert(app, clip(1))
        val store = openStore(main).activity
        Screens.tap(store, "preference_clip_bkup")
        Screens.answer(store)
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(store.getString(R.string.dialog_clip_store_yes)) })
        // The network is removed after the confirmation shows but before it is accepted, so only
        // the upload step fails.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(store.getString(R.string.clip_storing_failure)) })
        assertEquals(0, server.driveFiles().size)
    }

    @Test
    fun cancelledSignInHidesProgress() {
        val main = Screens.openMain()
        val store = openStore(main).activity
        Screens.tap(store, "preference_clip_bkup")
        // The progress view shows as soon as the tap starts the sign-in; cancelling it hides the
        // view again and stores no account.
        assertTrue(progressShown(store))
        Screens.cancel(store)
        assertTrue(Host.waitUntil { !progressShown(store) })
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(app))
    }

    /** J22: the empty clip tab of the main screen offers the restore. */
    @Test
    fun emptyClipTabRestores() {
        val main = Screens.openMain()
        ClipHelper.insert(app, clip(1))
        val store = openStore(main)
        backup(store.activity)
        // Logged out, so the main screen signs in again.
        Screens.tap(store.activity, "preference_clip_drive_logout")
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        store.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val first = Screens.back(store, main)
        // The clip is deleted so the clip tab is empty and shows its restore button.
        ClipHelper.delete(app, clip(1).link)
        first.findViewById<ViewPager>(R.id.activity_first_pager).currentItem = 4
        val restore = first.findViewById<View>(R.id.clip_restore_button)
        assertTrue(Host.waitUntil { restore.isShown })
        restore.performClick()
        Screens.answer(first)
        assertTrue(GoogleSignIn.getLastSignedInAccount(app) != null)
        assertTrue(Host.waitUntil { Screens.dialogTexts().contains(app.getString(R.string.dialog_clip_restore_yes)) })
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        // The count message reports 1 clip, and the restored clip then appears on the main screen.
        assertTrue(Host.waitUntil { Screens.dialogTexts().any { it.contains("現在のクリップ：1件") } })
        assertTrue(Host.waitUntil { Host.texts(first.window.decorView).contains("Clipped 1") })
    }
}
