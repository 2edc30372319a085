/*
 * Gradle plugin entry point that wires Dynatrace instrumentation into every Android variant. apply
 * finds the Dynatrace extension and reads Gradle properties once. It registers one
 * printVariantAffiliation task and adds the mobile agent dependency for application modules. It
 * then registers a callback with onVariants that runs once per variant. Each callback resolves and
 * verifies the variant's configuration and records it in the shared task. For application modules
 * it sets up manifest transformation and session replay dependencies. For enabled variants it
 * configures agent artifact verification and ASM bytecode instrumentation. The extension, task
 * provider, properties and DependencyVerifier are created once and captured by all variant
 * callbacks.
 */
package com.dynatrace.tools.android;

import com.android.build.api.artifact.SingleArtifact;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantBuilder;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dependencies.DependencyVerifier;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.transformation.AsmVariantConfigurator;
import com.dynatrace.tools.android.transformation.AsmVariantConfiguratorFactory;
import com.dynatrace.tools.android.transformation.DynatraceAsmInstrumentationParameters;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;
import com.dynatrace.tools.android.util.Utils;

import java.util.Optional;

import kotlin.Unit;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationPlugin implements Plugin<Project> {
  private static final Logger logger = LoggerFactory.getLogger("InstrumentationPlugin");

  /**
   * The root project's extension wins over the module's own. The result is null when neither
   * declares one, which apply turns into a build failure.
   */
  static DynatraceExtension determineExtension(Project project) {
    DynatraceExtension extension =
            project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
    if (extension == null) {
      extension = project.getExtensions().findByType(DynatraceExtension.class);
    }
    return extension;
  }

  @Override
  public void apply(final Project project) {
    DynatraceGradleProperties gradleProperties =
        new DynatraceGradleProperties.PropertyFactory().fromProject(project).build();
    DynatraceExtension dynatraceExtension = determineExtension(project);

    if (dynatraceExtension == null) {
      throw new GradleException("No Dynatrace extension found");
    }

    // The detected version later selects which AsmVariantConfigurator implementation performs the
    // class transformation.
    AgpVersion agpVersion = new AgpVersionConverter().determineAndroidPluginVersion(project);

    // getByType returns the raw extension type, so the generic view is an unchecked cast.
    @SuppressWarnings("unchecked")
    AndroidComponentsExtension<?, VariantBuilder, Variant> androidExtension =
        project
            .getExtensions()
            .getByType(AndroidComponentsExtension.class);

    // Only application modules get the agent dependency, manifest instrumentation and session
    // replay dependencies. Library modules can only receive bytecode instrumentation.
    final boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
    if (isApplicationModule) {
      configureMobileAgentDependencies(project);
    }
    // Registered once per project, before any variant callback runs, so every variant can add its
    // entry to the same task.
    TaskProvider<PrintVariantAffiliationTask> pvTask = createPrintVariantAffiliationTask(project);
    DependencyVerifier dependencyVerifier = new DependencyVerifier(project);

    androidExtension.onVariants(
        androidExtension.selector().all(),
        variant -> {
          // Can throw in strict mode. It is empty when the plugin is disabled or, outside strict
          // mode, when no configuration matches the variant.
          Optional<VariantConfiguration> configuration =
              getVerifiedConfiguration(variant, dynatraceExtension);
          logger.debug(
              "Setup transformation for variant '{}' using configuration {}",
              variant.getName(),
              configuration);
          // A missing configuration counts as disabled.
          boolean isEnabled = configuration.map(VariantConfiguration::isEnabled).orElse(false);

          // configure is lazy. The mapped value is an Optional name, so a variant without
          // configuration is recorded with an empty value rather than skipped.
          pvTask.configure(
              task ->
                  task.getVariantMapping()
                      .put(
                          variant.getName(),
                          configuration.map(VariantConfiguration::getName)));

          if (isApplicationModule) {
            if (isEnabled) {
              setupManifestInstrumentation((ApplicationVariant) variant, project);
            }
            // Looks at all configurations, not just this variant's. If any of them enables session
            // replay, every variant gets either the real or the no-op replay artifact. For
            // example, with debug replay on and release replay off, release gets the no-op one.
            boolean isSessionReplayCustomer =
                dynatraceExtension.getConfigurations().stream()
                    .anyMatch(it -> it.getSessionReplay().isEnabled());
            if (isSessionReplayCustomer) {
              configureSessionReplayDependencies(
                  project,
                  variant.getName(),
                  isEnabled && configuration.get().getSessionReplay().isEnabled());
            }
          }

          if (isEnabled) {
            // The classpath name is built from the variant name, for example "debug" becomes
            // "debugRuntimeClasspath".
            dependencyVerifier.configureAgentArtifactVerification(
                variant.getName() + "RuntimeClasspath");
            setupBytecodeInstrumentation(
                variant, configuration.get(), agpVersion, gradleProperties);
          }
        });
  }

  private TaskProvider<PrintVariantAffiliationTask> createPrintVariantAffiliationTask(
      Project project) {
    return project
        .getTasks()
        .register(
            "printVariantAffiliation",
            PrintVariantAffiliationTask.class,
            task -> {
              task.setGroup("transformation");
              task.setDescription(
                  "Prints which Dynatrace variant configuration is used for each variant");
            });
  }

  private Optional<VariantConfiguration> getVerifiedConfiguration(
      Variant variant, DynatraceExtension dynatraceExtension) {
    // This check runs before the plugin-enabled check. Strict mode with no configurations at all
    // fails the build even when the plugin is disabled.
    if (dynatraceExtension.isStrictMode() && dynatraceExtension.getConfigurations().isEmpty()) {
      throw new GradleException(
          "No configuration for the Dynatrace Android Gradle plugin found! Please copy the"
              + " configuration block from the instrumentation wizard to the proper location.");
    }
    // A disabled plugin yields empty, so no variant is instrumented, though the affiliation task
    // still records it.
    if (!dynatraceExtension.isPluginEnabled()) {
      return Optional.empty();
    }
    Optional<VariantConfiguration> result =
        VariantConfigurationUtil.determineVariantConfiguration(
            dynatraceExtension, variant.getName());
    if (result.isPresent()) {
      VariantConfiguration config = result.get();
      // Verification failures carry the configuration name as their message prefix.
      VerificationUtil.verifyVariantConfiguration(
          "Invalid configuration '" + config.getName() + "': ", config);
    } else if (dynatraceExtension.isStrictMode()) {
      throw new GradleException(
          "No configuration for the Dynatrace Android Gradle plugin found that matches variant: '"
              + variant.getName()
              + "'");
    }
    return result;
  }

  private void setupBytecodeInstrumentation(
      Variant variant,
      VariantConfiguration configuration,
      AgpVersion agpVersion,
      DynatraceGradleProperties gradleProperties) {
    AsmVariantConfigurator variantConfigurator =
        new AsmVariantConfiguratorFactory()
            .createAsmVariantConfigurator(agpVersion.getAndroidPluginVersion());
    // InstrumentationScope.ALL applies the visitor factory to the module's own classes and to its
    // dependencies' classes.
    variantConfigurator.transformClassesWith(
        variant,
        DynatraceClassVisitorFactory.class,
        InstrumentationScope.ALL,
        given -> {
          // The callback receives a generic parameter object, so it is cast. Each property is set
          // and then frozen with disallowChanges, so nothing later can alter what the class
          // visitors read.
          DynatraceAsmInstrumentationParameters params =
              (DynatraceAsmInstrumentationParameters) given;
          params.getVariantConfiguration().set(configuration);
          params.getVariantConfiguration().disallowChanges();
          params.getInstrumentationFlavor().set(gradleProperties.getInstrumentationFlavor());
          params.getInstrumentationFlavor().disallowChanges();
          params.getEventThrottlingLimit().set(gradleProperties.eventThrottlingLimit());
          params.getEventThrottlingLimit().disallowChanges();
          params.getEnableOfflineRecovery().set(gradleProperties.isOfflineRecoveryEnabled());
          params.getEnableOfflineRecovery().disallowChanges();
          params
              .getIsNewSecondaryServiceEnabled()
              .set(gradleProperties.isNewSecondaryServiceEnabled());
          params.getIsNewSecondaryServiceEnabled().disallowChanges();
          params.getReplaySyncImageKbThreshold().set(gradleProperties.getSyncImageKbThreshold());
          params.getReplaySyncImageKbThreshold().disallowChanges();
          params
              .getIgnoreComposeGroupVersionMismatch()
              .set(gradleProperties.isComposeGroupVersionMismatchIgnored());
          params.getIgnoreComposeGroupVersionMismatch().disallowChanges();
          params
              .getAppStartMaxFirstStageSeconds()
              .set(gradleProperties.getAppStartMaxFirstStageSeconds());
          params.getAppStartMaxFirstStageSeconds().disallowChanges();
          // The callback is a Kotlin function type, so it must return Unit.
          return Unit.INSTANCE;
        });
    // Stack frames are recomputed only for classes that were actually instrumented, not for every
    // class.
    variantConfigurator.setAsmFramesComputationMode(
        variant, FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
  }

  private void setupManifestInstrumentation(ApplicationVariant variant, Project project) {
    // The task name embeds the variant name through Utils.capitalize, so each application variant
    // registers its own distinct task.
    TaskProvider<ManifestTransformationTask> manifestTransformTask =
        project
            .getTasks()
            .register(
                "instrument"
                    + Utils.capitalize(variant.getName())
                    + "ManifestWithDynatrace",
                ManifestTransformationTask.class);
    // AGP feeds the merged manifest into getInputManifest and uses getInstrumentedManifest as the
    // replacement seen by later manifest consumers.
    variant
        .getArtifacts()
        .use(manifestTransformTask)
        .wiredWithFiles(
            ManifestTransformationTask::getInputManifest,
            ManifestTransformationTask::getInstrumentedManifest)
        .toTransform(SingleArtifact.MERGED_MANIFEST.INSTANCE);
  }

  private void configureMobileAgentDependencies(Project project) {
    // Added to "api", so consumers of the module also see the agent. withDependencies adds it
    // lazily when the configuration's dependencies are resolved.
    Configuration config = project.getConfigurations().getByName("api");
    config.withDependencies(
        dependencies ->
            dependencies.add(project.getDependencies().create(DependencyProducer.mobileAgent())));
  }

  private void configureSessionReplayDependencies(
      Project project, String variantName, boolean addAgentDependency) {
    // This is the variant-specific configuration, for example "debugApi", so each variant can
    // receive a different replay artifact.
    Configuration config =
        project.getConfigurations().getByName(variantName + "Api");
    // True adds the real session replay artifact. Otherwise the no-op artifact is added, so the
    // variant still has a replay dependency without recording.
    if (addAgentDependency) {
      config.withDependencies(
          dependencies ->
              dependencies.add(
                  project.getDependencies().create(DependencyProducer.sessionReplay())));
    } else {
      config.withDependencies(
          dependencies ->
              dependencies.add(
                  project.getDependencies().create(DependencyProducer.sessionReplayNoop())));
    }
  }
}
