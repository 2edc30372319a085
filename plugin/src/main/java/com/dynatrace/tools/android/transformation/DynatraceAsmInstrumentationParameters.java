/*
 * Declares the values that the build hands to the class visitor factory. Each is a Gradle Property
 * marked @Input, so Gradle tracks it as an input of the class transform, and a changed value makes
 * earlier instrumentation results out of date.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.InstrumentationParameters;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;

public interface DynatraceAsmInstrumentationParameters extends InstrumentationParameters {

  @Input
  Property<VariantConfiguration> getVariantConfiguration();

  @Input
  Property<InstrumentationFlavor> getInstrumentationFlavor();

  @Input
  Property<Integer> getEventThrottlingLimit();

  @Input
  Property<Boolean> getEnableOfflineRecovery();

  @Input
  Property<Boolean> getIsNewSecondaryServiceEnabled();

  @Input
  Property<Integer> getReplaySyncImageKbThreshold();

  @Input
  Property<Boolean> getIgnoreComposeGroupVersionMismatch();

  @Input
  Property<Integer> getAppStartMaxFirstStageSeconds();
}
