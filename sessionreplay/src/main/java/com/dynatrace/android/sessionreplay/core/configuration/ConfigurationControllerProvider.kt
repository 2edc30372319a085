package com.dynatrace.android.sessionreplay.core.configuration

/**
 * Gives the listeners the controller that the manager creates when replay starts.
 */
internal class ConfigurationControllerProvider {
    lateinit var configurationController: ConfigurationController
}
