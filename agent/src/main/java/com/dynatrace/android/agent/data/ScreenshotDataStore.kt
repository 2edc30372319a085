package com.dynatrace.android.agent.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferences store that holds the cross-platform screenshot state, one per process.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cross_platform_screenshot_store")
