/*
 * Creates the chat notification channel and refreshes the push token each time the app process
 * starts.
 */
package com.dorvizo.mobile

import android.app.Application

class WorkforceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ensureChatChannel(this)
        refreshPushToken(this)
    }
}
