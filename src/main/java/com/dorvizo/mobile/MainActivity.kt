/*
 * Hosts the Compose screen and wires platform callbacks into shared hooks. A route from a
 * notification intent goes through PushSupport.safeRoute into Compose state, is passed to
 * WorkforceRoot, and is cleared once consumed. PushSupport's permission and file-chooser hooks are
 * pointed at this activity's result launchers. onResume and onPause set and clear
 * AppVisibility.foreground.
 */
package com.dorvizo.mobile

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The app's start: shows WorkforceRoot and joins the parts around it (notification routes, the
 * permission prompt and file picker the page asks for, background sync, the foreground flag).
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it from onNewIntent recomposes WorkforceRoot with the new route;
     * null means no route is pending.
     */
    private var route by mutableStateOf<String?>(null)
    /**
     * Held from the picker launch until its result, then cleared, so each page callback is
     * answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Field initializers register before the activity starts, which registerForActivityResult
     * requires.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The picked file, or each of several; null when cancelled.
        val data = result.data?.takeIf { result.resultCode == RESULT_OK }
        // Multiple selection arrives in clipData; a single pick arrives as data.
        val several = data?.clipData
        fileCallback?.onReceiveValue(
            if (several != null) Array(several.itemCount) { several.getItemAt(it).uri } else data?.data?.let { arrayOf(it) },
        )
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppTest expects a padded path to be trimmed and a protocol-relative one to be rejected
        // here.
        route = PushSupport.safeRoute(intent.getStringExtra(ChatPushService.EXTRA_ROUTE))
        PushSupport.requestPermission = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
        PushSupport.openFileChooser = { params, callback ->
            fileCallback = callback
            filePicker.launch(params.createIntent())
            true
        }
        BackgroundSync.schedule(this)
        val settings = ServerSettings(applicationContext)
        // Resetting route to null lets a later identical route change state again.
        setContent { WorkforceRoot(settings, route, onRouteConsumed = { route = null }) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a non-null safe route replaces the pending one, so a rejected route leaves the
        // screen as it is.
        PushSupport.safeRoute(intent.getStringExtra(ChatPushService.EXTRA_ROUTE))?.let { route = it }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.foreground = true
    }

    override fun onPause() {
        AppVisibility.foreground = false
        super.onPause()
    }
}
