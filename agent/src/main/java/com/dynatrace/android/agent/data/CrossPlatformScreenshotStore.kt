package com.dynatrace.android.agent.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dynatrace.android.agent.util.Utility
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Persists cross-platform screenshot state in a preferences [DataStore].
 *
 * Stores:
 * - Screenshot count within the current visit (`cross_platform_screenshot_count`)
 * - Visit ID the screenshots are bound to (`cross_platform_screenshot_visit_id`)
 *
 * Writes happen asynchronously in [scope]; a newer write cancels a pending older one.
 *
 * ## [ensurePreloadComplete]
 * The in-memory fields are populated asynchronously in [preload]. Reading methods call
 * [ensurePreloadComplete], which blocks the calling thread until [preloadJob] is joined.
 */
internal class CrossPlatformScreenshotStore(
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope
) {

    private val screenshotCount = AtomicInteger(0)
    /**
     * Read without the lock in getVisitId, so writes must be visible across threads.
     */
    @Volatile
    private var visitId: String = ""
    private var preloadJob: Job? = null
    private var writeJob: Job? = null

    constructor(context: Context) : this(
        dataStore = context.dataStore,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    )

    /**
     * Starts an asynchronous restore of persisted state into in-memory fields.
     * Read errors fall back to empty preferences.
     */
    fun preload() {
        preloadJob = scope.launch {
            val prefs = dataStore.data
                .catch { emit(emptyPreferences()) }
                .first()
            screenshotCount.set(prefs[KEY_SCREENSHOT_COUNT] ?: 0)
            visitId = prefs[KEY_VISIT_ID] ?: ""
        }
    }

    private fun ensurePreloadComplete() {
        // If preload was never called, this returns at once and readers see the defaults 0 and "".
        runBlocking { preloadJob?.join() }
    }

    /**
     * Returns the number of screenshots captured in the current visit.
     *
     * Blocks internally via [ensurePreloadComplete] to guarantee up-to-date data.
     */
    fun getScreenshotCount(): Int {
        ensurePreloadComplete()
        return screenshotCount.get()
    }

    /**
     * Returns the current visit ID used to bind screenshot IDs to a visit.
     *
     * Blocks internally via [ensurePreloadComplete] to guarantee up-to-date data.
     */
    fun getVisitId(): String {
        ensurePreloadComplete()
        return visitId
    }

    /**
     * Updates the visit ID and persists the change asynchronously.
     */
    @Synchronized
    fun setVisitId(newVisitId: String) {
        ensurePreloadComplete()
        visitId = newVisitId
        persistLatest("failed to write visit id to data store")
    }

    /**
     * Increments the screenshot count and persists the change asynchronously.
     */
    @Synchronized
    fun incrementScreenshotCount() {
        ensurePreloadComplete()
        screenshotCount.incrementAndGet()
        persistLatest("failed to write screenshot count to data store")
    }

    /**
     * Clears the visit ID along with the screenshot count.
     */
    @Synchronized
    fun reset() {
        ensurePreloadComplete()
        screenshotCount.set(0)
        visitId = ""
        persistLatest("failed to reset cross-platform screenshot store")
    }

    /**
     * Resets the screenshot count to zero and binds the given visit ID.
     */
    @Synchronized
    fun startNewVisit(newVisitId: String) {
        ensurePreloadComplete()
        screenshotCount.set(0)
        visitId = newVisitId
        persistLatest("failed to start new visit in cross-platform screenshot store")
    }

    /**
     * Blocks the calling thread until the pending asynchronous write has completed.
     */
    fun flush() {
        // Waits only for the most recent write, since older ones were cancelled. Returns at once
        // if nothing was written.
        runBlocking { writeJob?.join() }
    }

    private fun persistLatest(errorMessage: String) {
        // Snapshots are taken here, under the caller's lock, so the write stores a count and visit
        // ID that belong together. It does not store whatever values exist when the coroutine
        // runs.
        val countSnapshot = screenshotCount.get()
        val visitIdSnapshot = visitId
        // Each write stores both values, so cancelling an older pending write loses nothing. The
        // newer write supersedes it, whether or not the older one had already committed.
        writeJob?.cancel()
        writeJob = scope.launch {
            try {
                dataStore.edit {
                    it[KEY_SCREENSHOT_COUNT] = countSnapshot
                    it[KEY_VISIT_ID] = visitIdSnapshot
                }
            } catch (e: IOException) {
                Utility.devLog(TAG_CROSS_PLATFORM_SCREENSHOTS, errorMessage, e)
            }
        }
    }

    companion object {
        private const val TAG_CROSS_PLATFORM_SCREENSHOTS = "dtxCrossPlatformScreenshots"
        /**
         * These key names are the persisted format; renaming them orphans stored values.
         */
        internal val KEY_SCREENSHOT_COUNT = intPreferencesKey("cross_platform_screenshot_count")
        internal val KEY_VISIT_ID = stringPreferencesKey("cross_platform_screenshot_visit_id")
    }
}
