/*
 * Stores configuration strings by key; UpdateManager keeps each downloaded section here under its
 * name.
 */
package com.pritavex.utilities.dsc;

/**
 * Keeps configuration values by key.
 */
public interface ConfigurationPersistenceProvider {
    void clearAllConfigurationData();

    String getLatestConfiguration(String configurationKey);

    void putLatestConfiguration(String configurationKey, String configurationValue);
}
