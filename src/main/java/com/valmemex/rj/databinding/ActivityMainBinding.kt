/*
 * Inflates activity_main and looks up its five child views once, in the constructor, so callers
 * reach them as plain properties of the DrawerLayout root.
 */
package com.valmemex.rj.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.valmemex.rj.R

// The view binding of activity_main.xml, which Android's build would generate.
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * The !! makes a missing id throw a NullPointerException while the binding is built, not at
     * first use.
     */
    val imgMenu = root.findViewById<ImageView>(R.id.imgMenu)!!
    val progressBar = root.findViewById<ProgressBar>(R.id.progressBar)!!
    val swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
    val webView = root.findViewById<WebView>(R.id.webView)!!
    val navView = root.findViewById<NavigationView>(R.id.navView)!!

    companion object {
        /**
         * With a null parent, the root's own layout_* attributes are not applied; the cast throws
         * if the root is not a DrawerLayout.
         */
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as DrawerLayout)
    }
}
