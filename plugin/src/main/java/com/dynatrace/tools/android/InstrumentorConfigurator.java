/*
 * Turns the plugin's build Configuration, plus a few values passed in separately, into the list of
 * bytecode transformer factories that an Instrumentor uses. selectTransformerFactories reads the
 * user action, web request, hybrid, location and session replay options, and adds one factory per
 * enabled feature or sensor in a fixed order. Agent settings are folded into a single
 * AgentConfigurationTransformerFactory. That factory is built from an auto start builder
 * configuration and a preset configuration, which the two generate methods assemble.
 * generateVariantSpecificInstrumentor combines the list with a resolver and exclusion manager
 * supplied by the caller, and recomputes the list from the same final fields on every call.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposePagerTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposePopupUserInteractionTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionModifiersFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionNewMethodsFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatListPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatPopupMenuTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayDialogTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayListPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNavDrawerTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNewSecondaryServiceTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupMenuTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposePopupTouchTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposeTransformerFactory;
import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.util.ArrayList;
import java.util.List;

public class InstrumentorConfigurator {

    /**
     * Nothing read from the configuration is cached here. Its getters are called each time one of
     * the select or generate methods runs.
     */
    private final Configuration configuration;
    /**
     * The remaining fields come straight from the constructor and each is used in one place. The
     * flavor, throttling limit, replay sync threshold, offline recovery flag and app start limit
     * go into the preset configuration. The compose mismatch flag goes into
     * ComposeTransformFactory. The secondary service flag decides whether
     * SessionReplayNewSecondaryServiceTransformerFactory is added.
     */
    private final InstrumentationFlavor instrumentationFlavor;
    private final boolean ignoreComposeGroupVersionMismatch;
    private final int eventThrottlingLimit;
    private final int replaySyncSizeThresholdKb;
    private final boolean enableOfflineRecovery;
    private final boolean isNewSecondaryServiceEnabled;
    private final int appStartMaxFirstStageSeconds;

    /**
     * No argument is checked here. A null configuration fails only later, when a select or
     * generate method calls one of its getters.
     */
    public InstrumentorConfigurator(Configuration configuration,
                                    InstrumentationFlavor instrumentationFlavor,
                                    int eventThrottlingLimit,
                                    boolean isNewSecondaryServiceEnabled,
                                    int replaySyncSizeThresholdKb,
                                    boolean enableOfflineRecovery,
                                    boolean ignoreComposeGroupVersionMismatch,
                                    int appStartMaxFirstStageSeconds) {
        this.configuration = configuration;
        this.instrumentationFlavor = instrumentationFlavor;
        this.eventThrottlingLimit = eventThrottlingLimit;
        this.isNewSecondaryServiceEnabled = isNewSecondaryServiceEnabled;
        this.replaySyncSizeThresholdKb = replaySyncSizeThresholdKb;
        this.enableOfflineRecovery = enableOfflineRecovery;
        this.ignoreComposeGroupVersionMismatch = ignoreComposeGroupVersionMismatch;
        this.appStartMaxFirstStageSeconds = appStartMaxFirstStageSeconds;
    }

    /**
     * Builds a new list on each call, and entries appear in the order they are added below.
     * LifecycleTransformerFactory and AgentConfigurationTransformerFactory are added in every
     * case. All other entries depend on flags from the configuration or from the constructor.
     */
    public List<TransformerFactory> selectTransformerFactories() {
        UserActionOptions userActionOptions = configuration.getUserActions();
        HybridOptions hybridOptions = configuration.getHybridWebView();
        WebRequestOptions webRequestOptions = configuration.getWebRequests();

        List<TransformerFactory> factories = new ArrayList<>();

        // User actions
        if (userActionOptions.isEnabled()) {
            // The view listener sensors map one to one onto the builder flags. The factory is
            // added whenever user actions are enabled, even if every sensor flag is false.
            UserActionSensors sensors = userActionOptions.getSensors();
            factories.add(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                    .withOnClickListener(sensors.isClick())
                    .withOnItemClickListener(sensors.isItemClick())
                    .withOnItemSelectedListener(sensors.isItemSelect())
                    .withOnMenuItemClickListener(sensors.isMenuClick())
                    .withOnPageChangeListener(sensors.isPageChange())
                    .withOnRefreshListener(sensors.isRefresh())
                    .withOnOptionsItemSelected(sensors.isOptionSelect())
                    .build()));
            if (userActionOptions.isComposeEnabled()) {
                // Compose semantics are off whenever name privacy is on, whatever the sensor says.
                // For example, namePrivacy true with composeSemantics true gives false, and only
                // namePrivacy false with composeSemantics true gives true. The same value is
                // passed on to the pager factory below.
                boolean isComposeSemantics = !configuration.getUserActions().isNamePrivacy() && sensors.isComposeSemantics();
                factories.add(new ComposeTransformFactory(new ComposeTransformFactory.Sensors.Builder()
                        .withComposeClickable(sensors.isComposeClickable())
                        .withComposeSwipeable(sensors.isComposeSwipeable())
                        .withComposeSemantics(isComposeSemantics)
                        .withComposeSlider(sensors.isComposeSlider())
                        .withComposePullRefresh(sensors.isComposePullRefresh())
                        .build(), ignoreComposeGroupVersionMismatch));
                // The pager factory needs user actions enabled, compose enabled and the pager
                // sensor set, all three.
                if (sensors.isComposePager()) {
                    factories.add(new ComposePagerTransformFactory(isComposeSemantics));
                }
            }
            // This flag is only checked inside the enabled user actions block. With user actions
            // off, the secondary service factory is never added, whatever the flag's value.
            if (isNewSecondaryServiceEnabled) {
                factories.add(new SessionReplayNewSecondaryServiceTransformerFactory());
            }
        }

        // Web requests
        if (webRequestOptions.isEnabled()) {
            // Each web request sensor adds its own factory independently. Enabling web requests
            // with all three sensors off adds nothing here, yet web request timing in the preset
            // configuration still follows the enabled flag alone.
            WebRequestSensors sensors = webRequestOptions.getSensors();
            if (sensors.isHttpUrlConnection()) {
                factories.add(new HttpUrlConnectionTransformerFactory());
            }
            if (sensors.isOkHttp()) {
                factories.add(new OkHttpTransformerFactory());
            }
            if (sensors.isHttpClient()) {
                factories.add(new HttpClientTransformerFactory());
            }
        }

        // Added unconditionally. The lifecycle options never gate this factory; they only shape
        // the application and activity monitoring flags in the preset configuration.
        factories.add(new LifecycleTransformerFactory());

        if (hybridOptions.isEnabled()) {
            factories.add(new HybridAppTransformerFactory());
        }

        if (configuration.isLocationMonitoring()) {
            factories.add(new LocationTransformerFactory());
        }
        // Both configurations are computed anew at this point on each call. When auto start is
        // disabled, generateBuilderConfiguration returns null and the factory receives null for
        // it.
        factories.add(new AgentConfigurationTransformerFactory(
                generateBuilderConfiguration(),
                generatePresetConfiguration()));

        // Session Replay
        if(configuration.getSessionReplay().isEnabled()){
            factories.add(new ServiceInitializationTransformerFactory());
            factories.add(new SessionReplayWebViewTransformerFactory());
            factories.add(new SessionReplayScrollTransformerFactory());
            factories.add(new SessionReplayTableReloadTransformerFactory());
            factories.add(new SessionReplayDialogTransformerFactory());
            factories.add(new SessionReplayPopupWindowTransformerFactory());
            factories.add(new SessionReplayPopupMenuTransformerFactory());
            factories.add(new SessionReplayListPopupWindowTransformerFactory());
            factories.add(new SessionReplayAppCompatPopupMenuTransformerFactory());
            factories.add(new SessionReplayAppCompatListPopupWindowTransformerFactory());
            factories.add(new SessionReplayFragmentTransformerFactory());
            factories.add(new SessionReplayCompoundButtonTransformerFactory());
            factories.add(new SessionReplayNavDrawerTransformerFactory());
            if(configuration.getSessionReplay().isComposeEnabled()){
                factories.add(new SessionReplayComposeTransformerFactory());
                factories.add(new SessionReplayComposePopupTouchTransformFactory());
            }
        }
        // These four compose interaction factories depend only on the user action compose flag and
        // not on userActionOptions.isEnabled(). They are therefore added whenever that compose
        // flag is set, even with user actions as a whole disabled. They also follow the session
        // replay factories in the list.
        if(userActionOptions.isComposeEnabled()){
            factories.add(new ComposeUserInteractionTransformerFactory());
            factories.add(new ComposeUserInteractionNewMethodsFactory());
            factories.add(new ComposeUserInteractionModifiersFactory());
            factories.add(new ComposePopupUserInteractionTransformFactory());
        }

        return factories;
    }

    /**
     * Returns null when auto start is disabled. Otherwise it wraps the application id and beacon
     * URL from the start options.
     */
    AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
        StartOptions startOptions = configuration.getAutoStart();
        if (!startOptions.isEnabled()) {
            return null;
        }
        // SaaS is inferred only from whether a beacon URL is present: a null URL gives isSaas
        // false, and any other value gives true.
        boolean isSaas = startOptions.getBeaconUrl() != null;
        return new AutoStartTransformation.BuilderConfiguration(
                startOptions.getApplicationId(),
                startOptions.getBeaconUrl(),
                isSaas);
    }

    /**
     * Gathers agent runtime settings from every option group into one PresetConfiguration. Unlike
     * factory selection, every setting is written even when its feature is off, so disabled
     * features reach the agent as explicit false flags or empty arrays.
     */
    PresetConfiguration generatePresetConfiguration() {
        // toArray(new String[0]) gives the builder a String array sized to the list, so an empty
        // URL filter list becomes an empty array. Web request timing mirrors the web requests
        // enabled flag, independent of which web request sensors are set.
        PresetConfiguration.Builder builder = new PresetConfiguration.Builder()
                .withWebRequestTiming(configuration.getWebRequests().isEnabled())
                .withUrlFilters(configuration.getWebRequests().getUrlFilters().toArray(new String[0]))
                .withCrashReporting(configuration.isCrashReporting())
                .withNativeCrashReporting(configuration.isNativeCrashReporting())
                .withAnrReporting(configuration.isAnrReporting())
                .withUserOptIn(configuration.isUserOptIn())
                .withAutoStart(configuration.getAutoStart().isEnabled())
                .withInstrumentationFlavor(instrumentationFlavor)
                .withSessionReplayEnabled(configuration.getSessionReplay().isEnabled())
                .withEventThrottlingLimit(eventThrottlingLimit)
                .withReplaySyncSizeThresholdKb(replaySyncSizeThresholdKb)
                .withOfflineRecoveryEnabled(enableOfflineRecovery)
                .withAppStartMaxFirstStageSeconds(appStartMaxFirstStageSeconds);
        UserActionOptions userActionOptions = configuration.getUserActions();
        // The user action timeout is passed as the grace time and the maximum duration as the wait
        // time.
        builder.withGraceTime(userActionOptions.getTimeout())
                .withWaitTime(userActionOptions.getMaxDuration())
                .withSendEmptyActions(userActionOptions.isEmptyActions())
                .withNamePrivacy(userActionOptions.isNamePrivacy());
        LifecycleOptions lifecycleOptions = configuration.getLifecycle();
        // Each lifecycle flag needs both the lifecycle enabled flag and its own sensor. For
        // example, enabled false with the application sensor true yields false for application
        // monitoring.
        builder.withApplicationMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
                .withActivityMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());
        HybridOptions hybridOptions = configuration.getHybridWebView();
        // Both domain lists are converted to arrays even when hybrid monitoring is disabled. The
        // hybrid app flag carries the enabled state separately.
        builder.withMonitoredDomains(hybridOptions.getDomains().toArray(new String[0]))
                .withMonitoredHttpsDomains(hybridOptions.getHttpsDomains().toArray(new String[0]))
                .withHybridApp(hybridOptions.isEnabled())
                .withFileDomainCookies(hybridOptions.isFileDomainCookies());
        AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
        builder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());
        builder.withStartupWithGrailEnabled(agentBehaviorOptions.isStartupWithGrailEnabled());
        BehavioralEventsOptions behavioralEventsOptions = configuration.getBehavioralEvents();
        builder.withRageTapDetection(behavioralEventsOptions.isDetectRageTaps());
        DebugOptions debugOptions = configuration.getDebug();
        // Agent logging from the debug options is passed as the boolean debug log level flag.
        builder.withDebugLogLevel(debugOptions.isAgentLogging());
        return builder.build();
    }

    /**
     * The resolver and exclusion manager are supplied per call, while the factory list is freshly
     * selected from this object's configuration. Instrumentors built by separate calls therefore
     * never share one list instance.
     */
    public Instrumentor generateVariantSpecificInstrumentor(ClassResolver classResolver, ExclusionManager exclusionManager) throws Exception {
        Instrumentor.Builder builder = new Instrumentor.Builder()
                .setClassResolver(classResolver)
                .setTransformerFactories(this.selectTransformerFactories())
                .setExclusionManager(exclusionManager);
        return builder.build();
    }
}
