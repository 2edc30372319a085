/*
 * Mutable variant configuration that the DynatraceExtension container creates under a block name.
 * Nested option blocks are built once in the constructor through the Instantiator, then edited in
 * place by the action methods and read back through the Configuration getters; scalar flags have
 * plain setters. equals and hashCode cover the name, the filter, every block and every flag, so
 * two configurations are equal only when all settings match.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.Configuration;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.api.Named;
import org.gradle.internal.reflect.Instantiator;

/**
 * One named block of dynatrace.configurations. It applies to the variants whose name matches
 * variantFilter (a regular expression, searched case-insensitively). Serializable because it is an
 * input of the class visitor factory.
 */
public class VariantConfiguration implements Serializable, Named, Configuration {

    /**
     * Fixed at construction: the container passes in the block name, and getName returns it.
     */
    private final String name;
    /**
     * The default ".*" matches every variant name.
     */
    private String variantFilter = ".*";
    /**
     * Configurations start enabled and stay so until enabled(false) is called.
     */
    private boolean enabled = true;
    /**
     * Each nested block is final, so the actions always edit the instance that the getters return.
     */
    private final StartOptions autoStart;
    private final UserActionOptions userActions;
    private final WebRequestOptions webRequests;
    private final LifecycleOptions lifecycle;
    private final HybridOptions hybridWebView;
    private final ExcludeOptions exclude;
    private final DebugOptions debug;
    private final AgentBehaviorOptions agentBehavior;
    private final BehavioralEventsOptions behavioralEvents;
    private final SessionReplayOptions sessionReplay;
    /**
     * Crash reporting starts on, while native crash, ANR, user opt-in and location monitoring
     * reporting start off.
     */
    private boolean crashReporting = true;
    private boolean nativeCrashReporting = false;
    private boolean anrReporting = false;
    private boolean userOptIn = false;
    private boolean locationMonitoring = false;

    /**
     * Blocks whose constructors need the Instantiator receive it as an extra argument; the others
     * are built with their no-arg constructors.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this.name = name;
        // StartOptions starts enabled with no application id, so a configuration left at its
        // defaults fails VerificationUtil until autoStart sets an id or is disabled.
        autoStart = instantiator.newInstance(StartOptions.class);
        // The Instantiator is passed on so that UserActionOptions can create its sensors block.
        userActions = instantiator.newInstance(UserActionOptions.class, instantiator);
        webRequests = instantiator.newInstance(WebRequestOptions.class, instantiator);
        lifecycle = instantiator.newInstance(LifecycleOptions.class, instantiator);
        hybridWebView = instantiator.newInstance(HybridOptions.class);
        exclude = instantiator.newInstance(ExcludeOptions.class, instantiator);
        debug = instantiator.newInstance(DebugOptions.class);
        // AgentBehaviorOptions starts with both startup flags false, through its public no-arg
        // constructor.
        agentBehavior = instantiator.newInstance(AgentBehaviorOptions.class);
        behavioralEvents = instantiator.newInstance(BehavioralEventsOptions.class);
        sessionReplay = instantiator.newInstance(SessionReplayOptions.class);
    }

    /**
     * Named lets the Gradle container key this configuration by its block name.
     */
    @Override
    public String getName() {
        return name;
    }

    public String getVariantFilter() {
        return variantFilter;
    }

    /**
     * Stored without validation, so a malformed regular expression, or even null, is accepted
     * here; equals tolerates null because it uses Objects.equals.
     */
    public void variantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    /**
     * A disabled configuration keeps all its other settings, and they still take part in equals.
     */
    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each block method runs the action at once on the held instance, so repeated calls add up
     * their edits rather than replacing the block.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        action.execute(lifecycle);
    }

    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        action.execute(exclude);
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(agentBehavior);
    }

    public void behavioralEvents(Action<? super BehavioralEventsOptions> action) {
        action.execute(behavioralEvents);
    }

    public void sessionReplay(Action<? super SessionReplayOptions> action) {
        action.execute(sessionReplay);
    }

    /**
     * Scalar setters overwrite the field, so the last call in the script wins.
     */
    public void crashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    public void nativeCrashReporting(boolean nativeCrashReporting) {
        this.nativeCrashReporting = nativeCrashReporting;
    }

    public void anrReporting(boolean anrReporting) {
        this.anrReporting = anrReporting;
    }

    public void userOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    public void locationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Covariant return: callers holding a VariantConfiguration get the dsl StartOptions with its
     * setters, while users of Configuration see only the api interface.
     */
    @Override
    public StartOptions getAutoStart() {
        return autoStart;
    }

    @Override
    public UserActionOptions getUserActions() {
        return userActions;
    }

    @Override
    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    @Override
    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    @Override
    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    @Override
    public ExcludeOptions getExclude() {
        return exclude;
    }

    @Override
    public DebugOptions getDebug() {
        return debug;
    }

    @Override
    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    @Override
    public BehavioralEventsOptions getBehavioralEvents() {
        return behavioralEvents;
    }

    @Override
    public SessionReplayOptions getSessionReplay() {
        return sessionReplay;
    }

    @Override
    public boolean isCrashReporting() {
        return crashReporting;
    }

    @Override
    public boolean isNativeCrashReporting() {
        return nativeCrashReporting;
    }

    @Override
    public boolean isAnrReporting() {
        return anrReporting;
    }

    @Override
    public boolean isUserOptIn() {
        return userOptIn;
    }

    @Override
    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen values that equals compares, so equal configurations hash
        // alike; nested blocks such as UserActionOptions contribute hashes based on their content.
        return Objects.hash(name, variantFilter, enabled, autoStart, userActions, webRequests,
                lifecycle, hybridWebView, exclude, debug, agentBehavior, behavioralEvents,
                sessionReplay, crashReporting, nativeCrashReporting, anrReporting, userOptIn,
                locationMonitoring);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Using instanceof lets a subclass instance with equal settings compare equal.
        if (!(obj instanceof VariantConfiguration)) return false;

        VariantConfiguration other = (VariantConfiguration) obj;
        // Nested blocks are final and assigned in the constructor, so equals is called on them
        // directly. variantFilter, which variantFilter(null) can set to null, is compared through
        // Objects.equals.
        return name.equals(other.name) && Objects.equals(variantFilter, other.variantFilter)
                && enabled == other.enabled && autoStart.equals(other.autoStart)
                && userActions.equals(other.userActions) && webRequests.equals(other.webRequests)
                && lifecycle.equals(other.lifecycle) && hybridWebView.equals(other.hybridWebView)
                && exclude.equals(other.exclude) && debug.equals(other.debug)
                && agentBehavior.equals(other.agentBehavior)
                && behavioralEvents.equals(other.behavioralEvents)
                && sessionReplay.equals(other.sessionReplay)
                && crashReporting == other.crashReporting
                && nativeCrashReporting == other.nativeCrashReporting
                && anrReporting == other.anrReporting && userOptIn == other.userOptIn
                && locationMonitoring == other.locationMonitoring;
    }

    @Override
    public String toString() {
        // Lists every setting; nested blocks print through their own toString, e.g.
        // UserActionSensors prints its flag array.
        return "VariantConfiguration{" +
                "name='" + name + '\'' +
                ", variantFilter='" + variantFilter + '\'' +
                ", enabled=" + enabled +
                ", autoStart=" + autoStart +
                ", userActions=" + userActions +
                ", webRequests=" + webRequests +
                ", lifecycle=" + lifecycle +
                ", hybridWebView=" + hybridWebView +
                ", exclude=" + exclude +
                ", debug=" + debug +
                ", agentBehavior=" + agentBehavior +
                ", behavioralEvents=" + behavioralEvents +
                ", sessionReplay=" + sessionReplay +
                ", crashReporting=" + crashReporting +
                ", nativeCrashReporting=" + nativeCrashReporting +
                ", anrReporting=" + anrReporting +
                ", userOptIn=" + userOptIn +
                ", locationMonitoring=" + locationMonitoring +
                "}";
    }
}
