/*
 * Persists session replay settings in a private SharedPreferences file and exposes them through
 * the tenant, agent, network and app configuration interfaces it implements. Every property reads
 * the store on each access, so nothing is cached in the object and a missing key yields a fixed
 * default. Writes go through the core-ktx edit block, which applies changes asynchronously but
 * updates the in-memory values at once, so a read right after a write sees the new value.
 * Instances built with the same context share one preferences file and thus the same values.
 */
package com.dynatrace.android.sessionreplay.core.configuration

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.dynatrace.android.sessionreplay.core.utils.kilobytesToBytes

/**
 * Controller class for the configuration
 *
 */
class ConfigurationController(context: Context) : TenantConfiguration, AgentConfiguration,
    NetworkConfiguration, AppConfiguration {

    /**
     * The file is opened on first property access, not at construction.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(SESSION_REPLAY_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Capture stays off until something stores true.
     */
    override var isCaptureEnabled: Boolean
        get() = sharedPrefs.getBoolean(CAPTURE_ENABLED_KEY, false)
        set(value) {
            sharedPrefs.edit { putBoolean(CAPTURE_ENABLED_KEY, value) }
        }

    /**
     * Defaults to Long.MAX_VALUE when no retention time has been stored.
     */
    override var retentionTimeInMillis: Long
        get() = sharedPrefs.getLong(RETENTION_TIME_KEY, Long.MAX_VALUE)
        set(value) {
            sharedPrefs.edit {
                putLong(RETENTION_TIME_KEY, value)
            }
        }

    override val appId: String?
        get() = sharedPrefs.getString(APP_ID_KEY, null)

    override val serverUrl: String?
        get() = sharedPrefs.getString(SERVER_URL_KEY, null)

    /**
     * Defaults to 1 when unset.
     */
    override var serverId: Int
        get() = sharedPrefs.getInt(SERVER_ID_KEY, 1)
        set(value) {
            sharedPrefs.edit {
                putInt(SERVER_ID_KEY, value)
            }
        }

    override var transmissionMode: TransmissionMode
        get() {
            val mode = sharedPrefs.getString(TRANSMISSION_MODE_KEY, null)
            // valueOf throws on a string that names no constant; stored values come from the
            // setter's value.name, so renaming a constant breaks reading modes saved under the old
            // name.
            return if (mode != null) TransmissionMode.valueOf(mode) else TransmissionMode.ALWAYS
        }
        set(value) {
            sharedPrefs.edit {
                putString(TRANSMISSION_MODE_KEY, value.name)
            }
        }

    /**
     * Falls back to 150 kilobytes, converted to bytes by kilobytesToBytes.
     */
    override var maxBeaconSizeInBytes: Int
        get() = sharedPrefs.getInt(MAX_BEACON_SIZE_IN_BYTES, DEFAULT_MAX_BEACON_SIZE)
        set(value) {
            sharedPrefs.edit { putInt(MAX_BEACON_SIZE_IN_BYTES, value) }
        }

    override var dataProtocolVersion: Int
        get() = sharedPrefs.getInt(DATA_PROTOCOL_VERSION, DEFAULT_DATA_PROTOCOL_VERSION)
        set(value) {
            sharedPrefs.edit { putInt(DATA_PROTOCOL_VERSION, value) }
        }

    /**
     * Sessions and jobs are kept for the retention time the server configures, whether partly sent or not.
     */
    override val shortRetentionTime: Long
        get() = retentionTimeInMillis

    /**
     * Returns the same stored value as shortRetentionTime, so both retention times are always
     * equal.
     */
    override val longRetentionTime: Long
        get() = retentionTimeInMillis

    /**
     * Certificate validation is on unless explicitly disabled.
     */
    override val isCertificateValidationEnabled: Boolean
        get() = sharedPrefs.getBoolean(CERTIFICATE_VALIDATION_KEY, true)

    /**
     * Zero when no flags have been stored.
     */
    override val selfMonitoringFlags: Int
        get() = sharedPrefs.getInt(SELFMONITORING_KEY, 0)

    /**
     * appId, serverUrl, certificate validation and self-monitoring are read-only through the
     * interfaces, so they are written only through these explicit setter functions.
     */
    fun setAppId(appId: String) {
        sharedPrefs.edit {
            putString(APP_ID_KEY, appId)
        }
    }

    fun setServerUrl(serverUrl: String) {
        sharedPrefs.edit {
            putString(SERVER_URL_KEY, serverUrl)
        }
    }

    fun setCertificateValidation(validate: Boolean) {
        sharedPrefs.edit {
            putBoolean(CERTIFICATE_VALIDATION_KEY, validate)
        }
    }

    fun setSelfMonitoring(selfMonitoring: Int) {
        sharedPrefs.edit {
            putInt(SELFMONITORING_KEY, selfMonitoring)
        }
    }

    /**
     * Removes every key, so each getter falls back to its default afterwards.
     */
    internal fun clearConfigs() {
        sharedPrefs.edit {
            clear()
        }
    }

    companion object {
        /**
         * Renaming the file or any key leaves values stored under the old name unread.
         */
        private const val SESSION_REPLAY_PREFS = "session_replay_preferences"
        private const val CAPTURE_ENABLED_KEY = "capture_enabled"
        private const val RETENTION_TIME_KEY = "retention_time"
        private const val TRANSMISSION_MODE_KEY = "transmission_mode"
        private const val SERVER_ID_KEY = "server_id"
        private const val SERVER_URL_KEY = "server_url"
        private const val APP_ID_KEY = "app_id"
        private const val MAX_BEACON_SIZE_IN_BYTES = "max_beacon_size"
        private const val DATA_PROTOCOL_VERSION = "protocol_version"
        private const val CERTIFICATE_VALIDATION_KEY = "certificate_validation"
        private const val SELFMONITORING_KEY = "selfmonitoring"
        /**
         * Not const because its value comes from a function call.
         */
        val DEFAULT_MAX_BEACON_SIZE = kilobytesToBytes(150)
        internal const val DEFAULT_DATA_PROTOCOL_VERSION = 1
    }
}
