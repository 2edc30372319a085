/*
 * Plugs the instrumentor into the Android Gradle Plugin's per-class ASM transform. For each class,
 * the plugin first calls isInstrumentable; for accepted classes, it calls createClassVisitor,
 * which wraps the next visitor in the chain. Both methods read the same eight parameters and build
 * an InstrumentorConfigurator from them, so the transformers used for filtering match those used
 * for rewriting. The configuration's exclude options feed both the class-level filter list and the
 * ExclusionManager. The class is abstract because the plugin supplies getParameters and
 * getInstrumentationContext.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableClassManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableFilterProvider;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.tools.android.InstrumentationException;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.instrumentation.ClassContextClassResolver;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;

public abstract class DynatraceClassVisitorFactory
    implements AsmClassVisitorFactory<DynatraceAsmInstrumentationParameters> {

  @Override
  public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
    // Each get() throws if its Property has no value. The numeric and boolean values are unboxed
    // here, so they must be set before any class is visited.
    Configuration configuration = getParameters().get().getVariantConfiguration().get();
    InstrumentationFlavor instrFlavor = getParameters().get().getInstrumentationFlavor().get();
    int eventThrottlingLimit = getParameters().get().getEventThrottlingLimit().get();
    boolean isNewSecondaryServiceEnabled = getParameters().get().getIsNewSecondaryServiceEnabled()
        .get();
    int replaySyncSizeThresholdKb = getParameters().get().getReplaySyncImageKbThreshold().get();
    boolean enableOfflineRecovery = getParameters().get().getEnableOfflineRecovery().get();
    boolean ignoreComposeGroupVersionMismatch = getParameters().get()
        .getIgnoreComposeGroupVersionMismatch().get();
    int appStartMaxFirstStageSeconds = getParameters().get().getAppStartMaxFirstStageSeconds()
        .get();

    // The class-level and method-level exclusions go to the instrumentor. isInstrumentable has
    // already applied the class-level filters to decide whether this method runs at all.
    ExcludeOptions excludeOptions = configuration.getExclude();
    ExclusionManager exclusionManager = new ExclusionManager(
        excludeOptions.getClassLevelFilter(),
        excludeOptions.getMethodLevelFilter());

    Instrumentor instrumentor;
    // The try covers both building the instrumentor and wrapping the visitor. Any exception is
    // rethrown as InstrumentationException with its cause kept, which stops the transform of this
    // class.
    try {
      // A new instrumentor is built for every visited class. The resolver wraps this class's
      // ClassContext, so lookups are answered from the plugin's view of the current class.
      instrumentor = new InstrumentorConfigurator(configuration, instrFlavor,
          eventThrottlingLimit, isNewSecondaryServiceEnabled, replaySyncSizeThresholdKb,
          enableOfflineRecovery,
          ignoreComposeGroupVersionMismatch,
          appStartMaxFirstStageSeconds)
          .generateVariantSpecificInstrumentor(
              new ClassContextClassResolver(classContext), exclusionManager);

      // Uses the ASM API version the plugin reports and delegates to classVisitor, the next
      // visitor in the plugin's chain.
      return new ClassVisitorWrapper(
          getInstrumentationContext().getApiVersion().get(),
          classVisitor,
          instrumentor);
    } catch (Exception e) {
      throw new InstrumentationException(
          "Unable to instantiate instrumentor. Please open a support ticket", e);
    }
  }

  /**
   * Decides per class name, from filters gathered in this order: default filters, the user's
   * class-level exclusions, then filters from the chosen transformer factories. Unlike
   * createClassVisitor, failures here are not wrapped.
   */
  @Override
  public boolean isInstrumentable(ClassData classData) {
    Configuration configuration = getParameters().get().getVariantConfiguration().get();
    InstrumentationFlavor instrFlavor = getParameters().get().getInstrumentationFlavor().get();
    int eventThrottlingLimit = getParameters().get().getEventThrottlingLimit().get();
    boolean enableOfflineRecovery = getParameters().get().getEnableOfflineRecovery().get();
    boolean isNewSecondaryServiceEnabled = getParameters().get().getIsNewSecondaryServiceEnabled()
        .get();
    int replaySyncSizeThresholdKb = getParameters().get().getReplaySyncImageKbThreshold().get();
    boolean ignoreComposeGroupVersionMismatch = getParameters().get()
        .getIgnoreComposeGroupVersionMismatch().get();
    int appStartMaxFirstStageSeconds = getParameters().get().getAppStartMaxFirstStageSeconds()
        .get();

    // This configurator only selects transformer factories, and no instrumentor is built. It needs
    // the same arguments as in createClassVisitor so that both methods pick the same factories.
    InstrumentorConfigurator instrumentorConfigurator = new InstrumentorConfigurator(configuration,
        instrFlavor, eventThrottlingLimit,
        isNewSecondaryServiceEnabled, replaySyncSizeThresholdKb,
        enableOfflineRecovery,
        ignoreComposeGroupVersionMismatch,
        appStartMaxFirstStageSeconds);
    // define additional variant specific filters
    List<ClassLevelFilter> filters = new ArrayList<>();
    // filters from InstrumentableFilterProvider
    filters.addAll(InstrumentableFilterProvider.defaultFilters());
    // User Config
    filters.addAll(
        getParameters().get().getVariantConfiguration().get().getExclude().getClassLevelFilter());
    // Filters from Sensor Factories
    List<TransformerFactory> selectedTransformerFactories = instrumentorConfigurator.selectTransformerFactories();
    // Adds filters derived from the selected factories, so a class is only kept when some chosen
    // transformer can act on it.
    filters.addAll(InstrumentableFilterProvider.transformerFilters(
        selectedTransformerFactories));

    // Besides the filters, the manager receives the classes that the selected factories mark as
    // mandatory.
    InstrumentableClassManager instrumentableClassManager =
        new InstrumentableClassManager(filters,
            InstrumentableFilterProvider.mandatoryClasses(selectedTransformerFactories));

    return instrumentableClassManager.isInstrumentable(classData.getClassName());
  }
}
