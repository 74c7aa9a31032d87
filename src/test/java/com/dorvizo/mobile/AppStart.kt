package com.dorvizo.mobile

import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import com.dorvizo.mobile.stubs.CompanyServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as the launcher does, against the company server stand-in on
 * this machine, and prints what the screen shows. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        CompanyServerStub().use { server ->
            server.trust()
            CookieManager.getInstance().setCookie(server.url, server.signIn())
            runBlocking { ServerSettings(Screen.app).setCompanyServer(server.url) }
            // The host creates the manifest's providers at start; Robolectric leaves that to us.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val activity = Screen.launch().get()
            println("WebView loaded: ${Screen.loadedUrl(activity)}")
            println("On screen: ${Screen.shown(activity)}")
        }
    }
}
