/*
 * Collects exclusion lists for packages, classes and methods plus a list of ExcludeFilterOptions,
 * filled by appending DSL methods and read through the api getters. filter() creates each filter
 * with the Gradle Instantiator, lets the caller's Action configure it and then stores it. The copy
 * constructor copies every list so copy and source change independently. equals and hashCode
 * compare the four lists in order and ignore the instantiator.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class ExcludeOptions implements Serializable, com.dynatrace.tools.android.api.ExcludeOptions {

    private List<String> packages;
    private List<String> classes;
    private List<String> methods;
    private List<ExcludeFilterOptions> filters;
    /**
     * Transient, so it is not serialized, and only the public constructor sets it; filter() needs
     * it, so filter() works only on instances built that way, not on copies or deserialized ones.
     */
    private transient Instantiator instantiator = null;

    public ExcludeOptions(Instantiator instantiator) {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        this.instantiator = instantiator;
    }

    /**
     * Filters are copied one by one through ExcludeFilterOptions' interface-taking constructor, so
     * editing a copied filter leaves the source unchanged.
     */
    ExcludeOptions(ExcludeOptions excludeOptions) {
        this(
                new ArrayList<>(excludeOptions.packages),
                new ArrayList<>(excludeOptions.classes),
                new ArrayList<>(excludeOptions.methods),
                excludeOptions.filters.stream().map(ExcludeFilterOptions::new).collect(Collectors.toList())
        );
    }

    /**
     * Keeps the given lists themselves; the append methods later add to them, so the lists passed
     * in must accept add.
     */
    ExcludeOptions(List<String> packages, List<String> classes, List<String> methods, List<ExcludeFilterOptions> filters) {
        this.packages = packages;
        this.classes = classes;
        this.methods = methods;
        this.filters = filters;
    }

    /**
     * The single-argument overloads add one entry and the varargs ones add all entries in argument
     * order; duplicates are kept, e.g. calling packages("a") twice leaves ["a", "a"].
     */
    public void packages(String name) {
        this.packages.add(name);
    }

    public void packages(String... name) {
        this.packages.addAll(Arrays.asList(name));
    }

    public void classes(String name) {
        this.classes.add(name);
    }

    public void classes(String... name) {
        this.classes.addAll(Arrays.asList(name));
    }

    public void methods(String name) {
        this.methods.add(name);
    }

    public void methods(String... name) {
        this.methods.addAll(Arrays.asList(name));
    }

    /**
     * The filter is added only after the Action has run, so if the Action throws, nothing is
     * added.
     */
    public void filter(Action<? super ExcludeFilterOptions> closure) {
        ExcludeFilterOptions excludeFilterOptions = instantiator.newInstance(ExcludeFilterOptions.class);
        closure.execute(excludeFilterOptions);
        filters.add(excludeFilterOptions);
    }

    /**
     * Returns the live list, so any change the caller makes shows up in this object and in equals.
     */
    @Override
    public List<String> getPackages() {
        return this.packages;
    }

    @Override
    public List<String> getClasses() {
        return this.classes;
    }

    @Override
    public List<String> getMethods() {
        return this.methods;
    }

    @Override
    public List<ExcludeFilterOptions> getFilters() {
        return this.filters;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packages, classes, methods, filters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ExcludeOptions)) return false;

        ExcludeOptions other = (ExcludeOptions) obj;
        return Objects.equals(packages, other.packages)
                && Objects.equals(classes, other.classes)
                && Objects.equals(methods, other.methods)
                && Objects.equals(filters, other.filters);
    }

    @Override
    public String toString() {
        return "ExcludeOptions{" +
                "packages=" + packages +
                ", classes=" + classes +
                ", methods=" + methods +
                ", filters=" + filters +
                "}";
    }
}
