/*
 * Robolectric tests drive MainActivity through its radio filters, search box, toolbar menu and
 * confirmation dialogs, then read the list rows as "label(package)" text. setUp installs three
 * packages into the shadow package manager before the activity is built, so the list always starts
 * from the same four apps, the activity itself included. Compile and reset actions are checked
 * through the file named by CMD_STATE_FILE, which the tests expect to hold one "package speed"
 * line per compiled app. Tasks finish off the main thread, so results are awaited by polling for a
 * toast while the main looper is idled.
 */
package com.cylabex.recompileapk

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The variable must be set, because File rejects a null path and every test instance would
     * then fail to construct.
     */
    private val compiled = File(System.getenv("CMD_STATE_FILE"))
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Each test starts with no record, which the negative-button check in compilesTappedApp
        // relies on.
        compiled.delete()
        install("com.example.maps", "Maps", 0)
        install("com.example.notes", "notes", 0)
        // Only this package carries FLAG_SYSTEM, so the system filter shows one row and the user
        // filter shows the other three.
        install("com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs work posted during startup, so the list is filled before any test reads it.
        idle()
    }

    @Test
    fun listsInstalledApps() {
        // sorted() compares by code point, so the capitalised labels Maps, Security and Settings
        // come before notes.
        val rows = rows()
        rows.forEach(::println)
        assertEquals(
            listOf("Maps(com.example.maps)", "Security(com.cylabex.recompileapk)",
                "Settings(com.example.settings)", "notes(com.example.notes)"),
            rows.sorted()
        )
    }

    @Test
    fun filtersByTypeSortedByLabel() {
        select(R.id.cb_system)
        assertEquals(listOf("Settings(com.example.settings)"), rows())
        select(R.id.cb_user)
        assertEquals(
            listOf("Maps(com.example.maps)", "Security(com.cylabex.recompileapk)", "notes(com.example.notes)"),
            rows()
        )
        select(R.id.cb_all)
        assertEquals(4, rows().size)
    }

    @Test
    fun searchFiltersCurrentListByLabel() {
        select(R.id.cb_user)
        val searchView = menu().getItem(0).actionView as SearchView
        // The query "S" keeps all three user apps (maps has a lowercase s), and "NOTE" keeps only
        // notes, so matching ignores case.
        searchView.setQuery("S", false)
        idle()
        assertEquals(listOf("Maps(com.example.maps)", "Security(com.cylabex.recompileapk)", "notes(com.example.notes)"), rows())
        searchView.setQuery("NOTE", false)
        idle()
        assertEquals(listOf("notes(com.example.notes)"), rows())
        // An empty query brings back the three rows of the chosen filter, not all four apps.
        searchView.setQuery("", false)
        idle()
        assertEquals(3, rows().size)
    }

    @Test
    fun compilesTappedApp() {
        // The row is found by its package suffix, so the test does not depend on row order.
        val row = rowViews().first { it.findViewById<TextView>(R.id.tv_name).text.endsWith("(com.example.maps)") }
        row.performClick()
        assertEquals("是否开始优化", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(compiled.exists())
        // Cancelling must neither write the record nor show any toast.
        assertNull(ShadowToast.getTextOfLatestToast())

        row.performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("编译完成", awaitToast())
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.pb).visibility)
        // Exactly one line is expected, for the single tapped package.
        assertEquals(listOf("com.example.maps speed"), compiled.readLines())
    }

    @Test
    fun compilesEveryListedApp() {
        val userApps = listOf("com.example.maps speed", "com.cylabex.recompileapk speed", "com.example.notes speed")
        select(R.id.cb_user)
        menu().performIdentifierAction(R.id.btn_all, 0)
        // The count in the title, 3, comes from the user filter chosen just before.
        assertEquals("是否开始优化所有应用3 个,这将耗费很长时间", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("编译完成", awaitToast())
        // The bar reaches 100 once every listed package has been handled.
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.pb).progress)
        assertEquals(userApps, compiled.readLines())

        // Changing the filter while the task runs leaves the packages it compiles unchanged.
        compiled.delete()
        // Clearing the earlier toast makes awaitToast wait for the second task's own result.
        ShadowToast.reset()
        menu().performIdentifierAction(R.id.btn_all, 0)
        press(AlertDialog.BUTTON_POSITIVE)
        select(R.id.cb_system)
        assertEquals("编译完成", awaitToast())
        assertEquals(userApps, compiled.readLines())
    }

    @Test
    fun resetsCompiledCodeAsRoot() {
        // Seeding an entry lets the test see that reset empties the record.
        compiled.writeText("com.example.maps speed\n")
        menu().performIdentifierAction(R.id.btn_reset, 0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("编译完成", awaitToast())
        assertEquals("", compiled.readText())
    }

    @Test
    fun failedCommandShowsFailure() {
        // The test expects this command to exit nonzero, so the task must report failure.
        MainActivity.Companion.CompileTask(activity).execute("cmd package compile --unknown")
        assertEquals("编译失败", awaitToast())
    }

    @Test
    fun menuOpensAuthorAndHelpPages() {
        menu().performIdentifierAction(R.id.btn_author, 0)
        // nextStartedActivity returns each started intent once, so the two checks read them in
        // start order.
        assertView("https://author.example/profile", shadowOf(activity).nextStartedActivity)
        menu().performIdentifierAction(R.id.btn_help, 0)
        assertView("https://source.android.google.cn/devices/tech/dalvik/jit-compiler", shadowOf(activity).nextStartedActivity)
    }

    private fun install(name: String, label: String, flags: Int) {
        val application = ApplicationInfo()
        application.packageName = name
        // A non-localized label lets the package manager return the label without any resources.
        application.nonLocalizedLabel = label
        application.flags = flags
        val info = PackageInfo()
        info.packageName = name
        info.applicationInfo = application
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /**
     * Runs every task already queued on the main looper, since posted callbacks do not run on
     * their own here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun select(id: Int) {
        activity.findViewById<RadioButton>(id).performClick()
        idle()
    }

    private fun rowViews(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_app)
        // Only child views attached to the RecyclerView are read, so rows() covers just what is
        // laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun menu() = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun press(button: Int) {
        // The latest dialog is the one the preceding click opened; idling afterwards lets its
        // handler's posted work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /** Waits, at most 20 seconds, for the task's toast while the main looper runs its callbacks. */
    private fun awaitToast(): String? {
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            // Sleeping gives the task's thread time to finish, and idling delivers the toast it
            // posts; on timeout null is returned.
            Thread.sleep(20)
            idle()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun assertView(url: String, intent: Intent) {
        // Only the action and the data URI are compared.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }
}
