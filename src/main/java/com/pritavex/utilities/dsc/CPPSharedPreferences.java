package com.pritavex.utilities.dsc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A basic persistence provider that uses shared preferences  to back up the configuration.
 */
public class CPPSharedPreferences implements ConfigurationPersistenceProvider {

    static final  String DEFAULTPREFERENCES = "CPPSharedPreferences";
    private final SharedPreferences sharedPreferences;

    /**
     * Constructor, we need context to know where to store the shared preferences.
     * @param applicationContext access to the application resources.
     */
    public CPPSharedPreferences(Context applicationContext) {
        // A null context fails here at construction rather than at the first read or write.
        if (applicationContext == null) {
            throw new RuntimeException("CPPSharedPreferences requires valid context to initialize.");
        }
        // Every instance opens the same private preferences file, so all of them share one store.
        sharedPreferences = applicationContext.getSharedPreferences(DEFAULTPREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void clearAllConfigurationData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // apply() updates the in-memory map at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public String getLatestConfiguration(String configurationKey) {
        // A missing key yields the empty string, which TUUpdaterImpl treats as no configuration.
        return sharedPreferences.getString(configurationKey, "");
    }

    @Override
    public void putLatestConfiguration(String configurationKey, String configurationValue) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(configurationKey, configurationValue);
        editor.apply();
    }
}
