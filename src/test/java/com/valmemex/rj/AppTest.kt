/*
 * Robolectric tests that drive the launcher's splash and MainActivity through their public
 * behaviour. Remote config comes from a temp properties file whose path goes in the system
 * property that the config class reads at fetch time. With the property cleared, the fetch fails.
 * The main looper is paused, so each step that posts work calls idle() before asserting. Dialogs
 * are read through ShadowDialog's latest dialog and counted only while showing.
 */
package com.valmemex.rj

import android.app.Activity
import android.content.*
import android.content.DialogInterface.*
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Runs main-looper tasks due within ms; the default 0 runs only those already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Needs an explicit component in the intent (else !! throws), and takes the activity through
    // setup().
    private fun host(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun launcherShowsSplashThenStartsMain() {
        val app = RuntimeEnvironment.getApplication()
        val splash = host(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(shadowOf(splash).contentView is TextView)
        // Any delayed start within 1000 ms is run, so nextStartedActivity is no longer null.
        idle(1000)
        val main = host(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing && main is MainActivity)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built with no parameters, so every test starts from a failed config fetch unless it calls
     * start again.
     */
    private var activity = start("")
    /**
     * Getters look the view up on each use, so they follow activity after it is reassigned.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webView)!!
    private val shadow get() = shadowOf(web)

    private fun start(parameters: String): MainActivity {
        // Clearing first keeps a file set by an earlier start from leaking into this one.
        System.clearProperty("firebase.remoteconfig")
        if (parameters != "") System.setProperty("firebase.remoteconfig", File.createTempFile("remote", "").apply { writeText(parameters) }.path)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
    private fun texts() = listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { dialog()!!.findViewById<TextView>(it)!!.text.toString() }
    private fun click(which: Int) = dialog()!!.getButton(which).performClick().also { idle() }

    /**
     * Waits out the drawer animation, then draws the window once into a 1×1 bitmap to give
     * DrawerLayout a draw pass before its state is read.
     */
    private fun drawerOpen(): Boolean {
        idle(1000)
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        idle()
        // navView's parent is the DrawerLayout, and isDrawerOpen takes the drawer child itself.
        return activity.findViewById<View>(R.id.navView)!!.let { (it.parent as DrawerLayout).isDrawerOpen(it) }
    }

    @Test
    fun loadsCatalogWhoseProgressAndConsoleShow() {
        assertEquals("https://catalog.example", shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertNull(dialog())
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
        val chrome = shadow.webChromeClient
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        chrome.onProgressChanged(web, 100)
        chrome.onConsoleMessage(ConsoleMessage("hello", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals(View.GONE to "hello", bar.visibility to ShadowLog.getLogsForTag("Console").last().msg)
    }

    @Test
    fun menuOpensDrawerWhoseItemsLoadPagesAndCloseIt() {
        activity.findViewById<View>(R.id.imgMenu)!!.performClick()
        assertTrue(drawerOpen())
        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        mapOf(R.id.nav_home to "", R.id.nav_movies to "home/1", R.id.nav_series to "home/2", R.id.nav_SexVideo to "home/3",
            R.id.nav_adult to "home/4", R.id.nav_about to "about", R.id.nav_exit to "about").forEach { (id, page) ->
            assertTrue(menu.performIdentifierAction(id, 0))
            assertEquals("https://catalog.example/$page", shadow.lastLoadedUrl)
        }
        assertFalse(drawerOpen())
        // Only the title is checked, from the dialog nav_exit left showing.
        assertEquals("Exit", texts()[0])
    }

    @Test
    fun backWalksHistoryThenAsksToExit() {
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(listOf("Exit", "Are you sure you want to exit?"), texts())
        click(BUTTON_NEGATIVE)
        // The negative button must both dismiss the dialog and leave the activity running.
        assertFalse(dialog() != null || activity.isFinishing)
        activity.onBackPressed()
        click(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullReloadsOnlyAtTheTop() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
        // Scrolls the WebView to y, invokes the observer's non-public dispatchOnScrollChanged by
        // reflection so scroll-changed listeners run, then reports whether pull-to-refresh is
        // enabled.
        val enabledAt = { y: Int -> web.scrollTo(0, y); ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(swipe.viewTreeObserver); swipe.isEnabled }
        // y=10 disables the pull and y=0 enables it.
        assertEquals(false to true, enabledAt(10) to enabledAt(0))
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1 to false, shadow.reloadInvocations to swipe.isRefreshing)
    }

    @Test
    fun linksStayInAppButTeraBoxGoesToItsAppWhenInstalled() {
        // A Proxy stands in for the request: getUrl returns the Uri and every other method returns
        // mainFrame. The result is true only if the client took over the load and the WebView then
        // loaded that same url.
        fun open(url: String, mainFrame: Boolean = true) = shadow.webViewClient.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest) && shadow.lastLoadedUrl == url
        assertFalse(open("https://frame.example/", false))
        // After this, startActivity throws when no installed activity resolves the intent, so the
        // teraboxapp link stays in the WebView.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("https://other.example/") && open("https://teraboxapp.com/s/1"))
        val app = ComponentName("com.dubox.drive", "Main")
        // Registers a VIEW/DEFAULT/https handler so that the link now resolves to an installed
        // activity.
        shadowOf(activity.packageManager).run { addActivityIfNotPresent(app); addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }) }
        assertFalse(open("https://teraboxapp.com/s/2"))
        assertEquals("com.dubox.drive", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun publishedVersionAboveFourOffersTheUpdate() {
        val link = "https://catalog.example/rj.apk"
        activity = start("version=5\nupdate=New\ndownload=$link")
        assertEquals(listOf("Update", "New"), texts())
        // A non-cancelable dialog cannot be dismissed with back, so it forces a choice.
        assertFalse(shadowOf(dialog()).isCancelable)
        click(BUTTON_POSITIVE)
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        activity = start("version=5")
        click(BUTTON_NEGATIVE)
        // The negative button must start nothing and leave no dialog.
        assertNull(dialog() ?: shadowOf(activity).nextStartedActivity)
        // The config property still names the version=5 file, but the activity is destroyed before
        // the fetch outcome is handled, so no dialog may appear.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy().also { idle() }
        assertNull(dialog())
        // 4 is not above 4, so no update is offered.
        start("version=4")
        assertNull(dialog())
    }
}
