/*
 * INSTANCE and its one AppProperties are built when the enum class first initialises.
 */
package com.sylelix.epodroznik.android;

/**
 * The app's single holder of shared objects.
 */
public enum DI {
    INSTANCE;

    private final AppProperties appProperties = new AppProperties();

    public AppProperties getAppProperties() {
        return appProperties;
    }
}
