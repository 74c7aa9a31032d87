/*
 * Checks, under Robolectric, that ServerSettings values outlive the instance that wrote them and
 * that CompanyServer normalizes server addresses and sorts URLs into internal or outside. Settings
 * are written through one instance and read back through fresh ones via each flow's first value.
 */
package com.dorvizo.mobile

import android.net.Uri
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsAreKeptAcrossInstances() = runBlocking {
        // The writing instance is dropped after apply, so the reads below pass only if the values
        // persist beyond it.
        ServerSettings(Screen.app).apply {
            setCompanyServer("https://corp.example.com")
            setCapabilitiesAcknowledged(true)
            setBackgroundSyncEnabled(true)
            setMonitoredPackages(setOf("com.whatsapp", "org.example.mail"))
        }
        val again = ServerSettings(Screen.app)
        assertEquals("https://corp.example.com", again.companyServer.first())
        assertTrue(again.capabilitiesAcknowledged.first())
        assertTrue(again.backgroundSyncEnabled.first())
        assertEquals(setOf("com.whatsapp", "org.example.mail"), again.monitoredPackages.first())

        again.setCompanyServer(" ")
        again.setBackgroundSyncEnabled(false)
        assertEquals("https://server.example", ServerSettings(Screen.app).companyServer.first())
        assertFalse(ServerSettings(Screen.app).backgroundSyncEnabled.first())
    }

    @Test
    fun companyServerRules() {
        // Spaces, path and query are expected to be dropped while the explicit port 8443 stays.
        assertEquals("https://corp.example.com:8443", CompanyServer.validated(" https://corp.example.com:8443/app?x=1 ").toString())
        assertEquals("https://corp.example.com", CompanyServer.validated("https://corp.example.com/").toString())
        for (bad in listOf("", "http://corp.example.com", "https://user:pw@corp.example.com", "https:///path", "corp.example.com")) {
            assertNull(bad, CompanyServer.validated(bad))
        }

        val server = Uri.parse("https://www.corp.example.com")
        // An explicit :443 matches an https origin with no port, and paths are ignored.
        assertTrue(CompanyServer.sameOrigin(Uri.parse("https://corp.example.com:443/a"), Uri.parse("https://corp.example.com/b")))
        assertFalse(CompanyServer.sameOrigin(Uri.parse("http://corp.example.com"), Uri.parse("https://corp.example.com")))
        assertFalse(CompanyServer.sameOrigin(Uri.parse("https://corp.example.com:8443"), Uri.parse("https://corp.example.com")))
        for (inside in listOf("https://corp.example.com/x", "https://eu.corp.example.com", "https://accounts.google.com/o", "about:blank")) {
            assertTrue(inside, CompanyServer.isInternalOrAuth(Uri.parse(inside), server))
        }
        // Hosts sharing only a suffix or prefix without a dot boundary, and Google hosts other
        // than accounts, must stay outside.
        for (outside in listOf("https://notcorp.example.com", "https://corp.example.com.evil.example", "https://news.example.org",
            "https://sites.google.com/view/someone", "https://page.googleusercontent.com/x")) {
            assertFalse(outside, CompanyServer.isInternalOrAuth(Uri.parse(outside), server))
        }
    }
}
