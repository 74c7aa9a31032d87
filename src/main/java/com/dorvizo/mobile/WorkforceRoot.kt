/*
 * Shows the company web app in a Compose screen once the stored server address has been read,
 * passing the server, the route and a reload counter to CompanyWebView. Its callbacks drive the
 * progress bar, the error panel and back navigation. Incoming routes and the Reload button both
 * increment reloadKey. That restarts a 15-second timer, which shows an error unless the page
 * reports a commit first.
 */
package com.dorvizo.mobile

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun WorkforceRoot(
    settings: ServerSettings,
    incomingRoute: String?,
    onRouteConsumed: () -> Unit,
) {
    // Nothing loads until the stored server is read, so no other host is loaded first.
    val stored by settings.companyServer.collectAsState(initial = null)
    // A stored value that CompanyServer.validated turns down with null is still parsed as a Uri,
    // so server is null only while stored is null.
    val server = stored?.let { CompanyServer.validated(it) ?: Uri.parse(it) }
    var route by remember { mutableStateOf("/assistant") }
    // Incrementing this reloads even an unchanged route, such as the same incoming route twice,
    // and restarts the timeout effect.
    var reloadKey by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var committed by remember { mutableStateOf(false) }
    // Only values 1 to 99 show the bar, so 0 and 100 both hide it.
    var progress by remember { mutableStateOf(100) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current

    // onRouteConsumed runs only after route and reloadKey have been updated.
    LaunchedEffect(incomingRoute) {
        if (incomingRoute != null) {
            route = incomingRoute
            reloadKey += 1
            onRouteConsumed()
        }
    }
    // Report a load failure if the page has not committed within 15 seconds.
    LaunchedEffect(route, reloadKey) {
        // Reset for each new route or reload so an earlier commit cannot satisfy the new timer; a
        // key change also cancels the pending delay.
        committed = false
        delay(15000)
        if (!committed) error = "The app did not finish loading. Check your connection and tap Reload."
    }

    Scaffold(containerColor = Color(0xFF080C14)) { padding ->
        // Here canGoBack() is read again whenever the page's progress or error recomposes this part.
        BackHandler(enabled = webView?.canGoBack() == true) { webView?.goBack() }
        Column(Modifier.fillMaxSize().padding(padding).background(Color(0xFF080C14))) {
            if (progress in 1..99) {
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(2.5.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            error?.let {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // Clearing the error and incrementing reloadKey reloads the page and restarts
                    // the timeout.
                    Button(
                        onClick = {
                            error = null
                            committed = false
                            reloadKey += 1
                        },
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text("Reload") }
                }
            }
            if (server != null) CompanyWebView(
                server = server,
                route = route,
                reloadKey = reloadKey,
                onError = { error = it },
                onExternal = { target -> context.startActivity(Intent(Intent.ACTION_VIEW, target)) },
                modifier = Modifier.fillMaxSize(),
                onWebViewCreated = { webView = it },
                onProgressChange = { progress = it },
                onPageCommitted = {
                    committed = true
                    error = null
                },
            )
        }
    }
}
