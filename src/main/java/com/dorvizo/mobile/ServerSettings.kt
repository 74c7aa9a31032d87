/*
 * Persists four app settings in one Preferences DataStore and exposes each as a Flow paired with a
 * suspend setter. Each Flow re-emits its mapped value whenever the stored preferences change,
 * substituting a default for a missing key, so collectors see writes made through any setter.
 */
package com.dorvizo.mobile

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * All ServerSettings instances read and write through this one delegated store named
 * server_settings.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "server_settings")
private val companyServerKey = stringPreferencesKey("company_server")
private val capabilitiesAcknowledgedKey = booleanPreferencesKey("capabilities_acknowledged")
private val backgroundSyncEnabledKey = booleanPreferencesKey("background_sync_enabled")
private val monitoredPackagesKey = stringSetPreferencesKey("monitored_packages")

class ServerSettings(private val context: Context) {
    // Falls back to the default server when the stored value is missing or blank
    val companyServer: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[companyServerKey]?.takeIf { it.isNotBlank() } ?: "https://server.example"
    }

    suspend fun setCompanyServer(value: String) {
        // A blank value is stored as given, and companyServer then reports the default instead.
        context.dataStore.edit { it[companyServerKey] = value }
    }

    // Emits false until a setter has written the key.
    val capabilitiesAcknowledged: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[capabilitiesAcknowledgedKey] ?: false
    }

    suspend fun setCapabilitiesAcknowledged(value: Boolean) {
        context.dataStore.edit { it[capabilitiesAcknowledgedKey] = value }
    }

    val backgroundSyncEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[backgroundSyncEnabledKey] ?: false
    }

    suspend fun setBackgroundSyncEnabled(value: Boolean) {
        context.dataStore.edit { it[backgroundSyncEnabledKey] = value }
    }

    val monitoredPackages: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[monitoredPackagesKey] ?: emptySet()
    }

    suspend fun setMonitoredPackages(value: Set<String>) {
        // Replaces the whole stored set rather than merging with it.
        context.dataStore.edit { it[monitoredPackagesKey] = value }
    }
}
