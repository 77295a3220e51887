/*
 * Hosts a catalog website in a WebView, with a side drawer for switching sections,
 * pull-to-refresh, a load progress bar and an update prompt driven by Firebase Remote Config.
 * onCreate sets up the WebView clients and gestures first. It then starts the asynchronous config
 * fetch, loads the default page and wires the drawer, so the update dialog can appear after the
 * first page has begun loading. Main-frame links pass through the web client, which hands some
 * links to an external app and loads the rest in the WebView. Back steps through WebView history
 * before asking to exit.
 */
package com.valmemex.rj

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valmemex.rj.databinding.ActivityMainBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

class MainActivity : AppCompatActivity() {
    /**
     * Inflated on first access, which is setContentView in onCreate, so every later binding
     * reference uses that same view tree.
     */
    private val binding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        analytics = FirebaseAnalytics.getInstance(this)

        initWeb()
        initUpdateCheck()
        loadUrl()
        initNavigation()
    }

    private fun initUpdateCheck() {
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // A fetch within an hour of the last successful one is served from cached values
            // instead of the network.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The listener can run after the activity is gone, so isDestroyed is checked before a
        // dialog is built on this context.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val version = remoteConfig.getLong("version")
                val update = remoteConfig.getString("update")
                val download = remoteConfig.getString("download")
                Log.e("Update", version.toString() + " " + update)
                // Offer the update when the remote version is newer than this build (4)
                if (4L < version && !isDestroyed) {
                    // Not cancelable, so the user must pick a button. Cancel only dismisses, and
                    // the prompt returns on every launch while the remote version stays above 4.
                    AlertDialog.Builder(this).setTitle("Update").setMessage(update)
                        .setCancelable(false).setPositiveButton("Update", { di: DialogInterface, i: Int ->
                            var intent = Intent(Intent.ACTION_VIEW);
                            intent.data = Uri.parse(download)
                            startActivity(intent)
                        }).setNegativeButton("Cancel", { di, i ->

                        }).create().show()
                }

            }
        }
    }

    private fun initNavigation() {
        // Every item, including exit, falls through to close the drawer and return true, which
        // marks the item as selected.
        binding.navView.setNavigationItemSelectedListener { it ->
            when (it.itemId) {
                R.id.nav_home -> {
                    loadUrl("https://catalog.example/")
                }

                R.id.nav_movies -> {
                    loadUrl("https://catalog.example/home/1")

                }

                R.id.nav_series -> {
                    loadUrl("https://catalog.example/home/2")

                }
                R.id.nav_about -> {
                    loadUrl("https://catalog.example/about")

                }

                R.id.nav_SexVideo -> {
                    loadUrl("https://catalog.example/home/3")

                }

                R.id.nav_adult -> {
                    loadUrl("https://catalog.example/home/4")

                }

                R.id.nav_exit -> {
                    exitDialog()
                }
            }
            // binding.root is the drawer layout itself, so close() hides the navigation panel.
            binding.root.close()
            return@setNavigationItemSelectedListener true
        }
    }

    private fun exitDialog() {
        AlertDialog.Builder(this).setTitle("Exit")
            .setMessage("Are you sure you want to exit?")
            .setPositiveButton("Yes", { di: DialogInterface, i: Int ->
                finish()
            }).setNegativeButton("No", { di, i ->

            }).create().show()
    }


    private fun initWeb() {
        val webSettings: WebSettings = binding.webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        binding.webView.webViewClient = MyWebViewClient()
        binding.webView.webChromeClient = MyWebChromeClient()
        binding.imgMenu.setOnClickListener {
            binding.root.open()
        }
        // Refresh is enabled only while the page sits at the top, so a downward swipe mid-page
        // scrolls the content instead of reloading it.
        binding.swipeRefreshLayout.viewTreeObserver.addOnScrollChangedListener {
            binding.swipeRefreshLayout.isEnabled = (binding.webView.scrollY == 0)
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            // The spinner is cleared at once, because onProgressChanged shows the reload's
            // progress through the progress bar.
            binding.swipeRefreshLayout.isRefreshing = false;
            binding.webView.reload()
        }

    }

    /**
     * With no argument this loads the site root, as onCreate does for the first page.
     */
    private fun loadUrl(url: String = "https://catalog.example") {
        binding.webView.loadUrl(url)
    }

    private fun openTeraBoxApp(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Limiting the intent to one package makes startActivity throw when that app is absent,
        // and the web client catches this to fall back.
        intent.setPackage("com.dubox.drive")
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            exitDialog()
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Log.e("Link", request?.url.toString())
            // A frame loads its own links.
            if (request?.isForMainFrame == false) return false
            // This is a substring test on the whole URL text, so any main-frame URL containing
            // that prefix is handed off.
            if (request?.url.toString().contains("https://teraboxapp.com/")) {
                try {
                    openTeraBoxApp(request?.url.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    view?.loadUrl(request?.url.toString())
                }
            } else {
                view?.loadUrl(request?.url.toString())
            }
            // True tells the WebView the request is handled, since each branch has already loaded
            // the URL or launched the app.
            return true
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // For example, progress 40 shows the bar at 40, and 100 hides it until the next load
            // reports less.
            if (newProgress < 100) {
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.progress = newProgress
            } else {
                binding.progressBar.visibility = View.GONE
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            Log.e("Console", consoleMessage?.message().toString())
            return super.onConsoleMessage(consoleMessage)
        }
    }

}
