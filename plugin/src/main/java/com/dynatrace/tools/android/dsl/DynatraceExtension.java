/*
 * Holds the settings of the dynatrace block. The container creates each named VariantConfiguration
 * through the Instantiator, passing the name and the same Instantiator so that nested option
 * blocks are built the same way.
 */
package com.dynatrace.tools.android.dsl;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The dynatrace {} block: strictMode (fail when a variant has no configuration), pluginEnabled and
 * the named variant configurations.
 */
public class DynatraceExtension {

    /**
     * Both flags default to true until the build script sets them.
     */
    private boolean strictMode = true;
    private boolean pluginEnabled = true;
    private final NamedDomainObjectContainer<VariantConfiguration> configurations;

    public DynatraceExtension(Project project, Instantiator instantiator) {
        configurations = project.container(VariantConfiguration.class,
                name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    }

    public void strictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void pluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    /**
     * Runs the block against the live container, so any configurations added there are the ones
     * getConfigurations returns.
     */
    public void configurations(Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
        action.execute(configurations);
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
        return configurations;
    }
}
