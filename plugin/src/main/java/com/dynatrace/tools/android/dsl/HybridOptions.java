/*
 * Mutable hybrid settings: an enabled flag, two domain lists and a file domain cookies flag.
 * Defaults are disabled, no domains and file domain cookies on. The domain methods append to the
 * lists and the getters return them. A copy constructor and equals and hashCode over all four
 * fields support duplicating and comparing configurations.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class HybridOptions implements Serializable, com.dynatrace.tools.android.api.HybridOptions {

    private boolean enabled;
    /**
     * final fixes only the reference; the lists themselves grow through domains and httpsDomains.
     */
    private final List<String> domains;
    private final List<String> httpsDomains;
    private boolean fileDomainCookies;

    public HybridOptions() {
        this(false, new ArrayList<>(), new ArrayList<>(), true);
    }

    /**
     * Copies both lists, so appending to the copy leaves the source unchanged.
     */
    HybridOptions(HybridOptions hybridOptions) {
        this(hybridOptions.enabled, new ArrayList<>(hybridOptions.domains), new ArrayList<>(hybridOptions.httpsDomains),
                hybridOptions.fileDomainCookies);
    }

    /**
     * Stores the lists without copying, so they must accept add.
     */
    HybridOptions(boolean enabled, List<String> domains, List<String> httpsDomains, boolean fileDomainCookies) {
        this.enabled = enabled;
        this.domains = domains;
        this.httpsDomains = httpsDomains;
        this.fileDomainCookies = fileDomainCookies;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void fileDomainCookies(boolean fileDomainCookies) {
        this.fileDomainCookies = fileDomainCookies;
    }

    /**
     * Appends without removing duplicates; the varargs form keeps argument order, e.g.
     * domains("a", "b") followed by domains("a") gives ["a", "b", "a"].
     */
    public void domains(String domain) {
        this.domains.add(domain);
    }

    public void domains(String... domain) {
        this.domains.addAll(Arrays.asList(domain));
    }

    public void httpsDomains(String httpsDomain) {
        this.httpsDomains.add(httpsDomain);
    }

    public void httpsDomains(String... httpsDomain) {
        this.httpsDomains.addAll(Arrays.asList(httpsDomain));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, so edits made by the caller change this object.
     */
    @Override
    public List<String> getDomains() {
        return domains;
    }

    @Override
    public List<String> getHttpsDomains() {
        return httpsDomains;
    }

    @Override
    public boolean isFileDomainCookies() { return fileDomainCookies; }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, domains, httpsDomains, fileDomainCookies);
    }

    /**
     * List comparison is order-sensitive, so domains ["a", "b"] and ["b", "a"] make two otherwise
     * equal instances unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HybridOptions)) return false;

        HybridOptions other = (HybridOptions) obj;
        return enabled == other.enabled && Objects.equals(domains, other.domains)
                && Objects.equals(httpsDomains, other.httpsDomains) && fileDomainCookies == other.fileDomainCookies;
    }

    @Override
    public String toString() {
        return "HybridOptions{" +
                "enabled=" + enabled +
                ", domains=" + domains +
                ", httpsDomains=" + httpsDomains +
                ", fileDomainCookies=" + fileDomainCookies +
                "}";
    }
}
