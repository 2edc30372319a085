/*
 * Provides the shared skeleton of a bytecode transformation, while subclasses decide how to read
 * configuration, clear outputs, build the class path, choose the flavor and walk the build
 * artifacts. The public transform resolves the configuration to either an enabled one or null. The
 * protected transform then clears outputs on non-incremental runs and hands the artifacts to
 * either a pass-through or an instrumenting build handler. The instrumenting path builds a
 * throwaway class loader, checks the class path, assembles the exclusion filters and the
 * instrumentor, and closes the loader once handling ends.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.classpath.ClassPathAnalyzer;
import com.dynatrace.tools.android.transformation.BuildHandler;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTransformer<T> {

    /**
     * These are fixed values passed to InstrumentorConfigurator on every instrumented run. They
     * equal the PropertyFactory defaults, but they are not read from project properties here.
     */
    private static final int DEFAULT_EVENT_THROTTLING_LIMIT = 1000;
    private static final int DEFAULT_SYNC_IMAGE_KB_THRESHOLD = 100;
    private static final boolean DEFAULT_OFFLINE_RECOVERY = false;

    private static final int DEFAULT_APP_START_MAX_FIRST_STAGE_SECONDS = 60;

    private static final Logger logger = LoggerFactory.getLogger("BaseTransformer");

    /**
     * Determine configuration from transform data
     *
     * @return null if SDK should not be injected else a configuration
     */
    protected abstract Configuration determineConfiguration(T transformData);

    protected abstract void deleteOutputFiles(T transformData) throws IOException;

    protected abstract Supplier<URL[]> getClassPathGenerator(T transformData);

    protected abstract BuildArtifactTransformer<T> generateBuildArtifactTransformer(
            BuildHandler buildHandler, boolean isIncremental);

    protected abstract InstrumentationFlavor getInstrumentationFlavor(T transformData);

    public void transform(T transformData, boolean isIncremental)
            throws InstrumentationException, IOException {

        // A null result means the SDK should not be injected. A disabled configuration is turned
        // into null below, so the protected overload only has to test for null.
        Configuration configuration = determineConfiguration(transformData);

        if (configuration != null) {
            logger.debug("{}", configuration);
            if (!configuration.isEnabled()) {
                logger.debug("Instrumentation is disabled");
                configuration = null;
            }
        }

        String txtIncremental = isIncremental ? "incremental" : "non-incremental";
        logger.debug("Start " + txtIncremental + " transformation");

        transform(transformData, isIncremental, configuration);
    }

    /**
     * Subclasses may call this directly with a configuration they already resolved. A null
     * configuration selects the non-instrumented path.
     */
    protected void transform(
            T transformData, boolean isIncremental, Configuration configuration)
            throws InstrumentationException, IOException {

        // This must run before any handler writes output, so that a full build does not leave
        // stale files from an earlier run next to the new ones.
        if (!isIncremental) {
            logger.debug("Delete all files for non-incremental build");
            deleteOutputFiles(transformData);
        }

        if (configuration == null) {
            // With no configuration, the artifacts still go through the subclass's artifact
            // transformer, only with the non-instrumenting handler.
            generateBuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental)
                    .handleTransformation(transformData);
        } else {

            Supplier<URL[]> classPathGenerator = getClassPathGenerator(transformData);

            // A null parent keeps the loader limited to the bootstrap classes plus the supplied
            // URLs, so class resolution does not fall back to the plugin's own class path.
            // try-with-resources closes the loader after handleTransformation returns or throws,
            // so the instrumentor must not use it afterwards.
            try (URLClassLoader classLoader =
                         URLClassLoader.newInstance(classPathGenerator.get(), null)) {

                logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));

                // The check depends on whether session replay is enabled, and it runs before any
                // instrumentor is created, so a failing class path stops the transformation early.
                new ClassPathAnalyzer(classLoader)
                        .verifyClassPath(configuration.getSessionReplay().isEnabled());

                ExcludeOptions excludeOptions = configuration.getExclude();
                ExclusionManager exclusionManager =
                        new ExclusionManager(
                                excludeOptions.getClassLevelFilter(),
                                excludeOptions.getMethodLevelFilter());

                logger.debug("Setup instrumentor using configuration {}", configuration);

                Instrumentor instrumentor;
                // Any exception from setup, checked or unchecked, is wrapped in an
                // InstrumentationException with the cause kept. Errors are not caught.
                try {
                    instrumentor =
                            new InstrumentorConfigurator(
                                    configuration,
                                    getInstrumentationFlavor(transformData),
                                    DEFAULT_EVENT_THROTTLING_LIMIT,
                                    DEFAULT_OFFLINE_RECOVERY,
                                    DEFAULT_SYNC_IMAGE_KB_THRESHOLD,
                                    false,
                                    false,
                                    DEFAULT_APP_START_MAX_FIRST_STAGE_SECONDS)
                                    .generateVariantSpecificInstrumentor(
                                            new ClassLoaderClassResolver(classLoader),
                                            exclusionManager);
                } catch (Exception e) {
                    throw new InstrumentationException(
                            "Unable to instantiate instrumentor. Please open a support ticket", e);
                }

                // The same incremental flag is passed on, so the artifact transformer can decide
                // which inputs to process.
                generateBuildArtifactTransformer(new InstrumentedBuild(instrumentor), isIncremental)
                        .handleTransformation(transformData);
            }
        }
    }
}
