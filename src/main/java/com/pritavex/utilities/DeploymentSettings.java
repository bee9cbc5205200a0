package com.pritavex.utilities;

import android.app.Application;

import java.io.Serializable;

/**
 * Settings used when initializing the SDK: the application, deployment key,
 * app version, referrer and the enabled, logging and debug flags.
 */
public class DeploymentSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private Application application = null;
    private boolean enabled = false;
    private boolean loggingEnabled = false;

    /**
     * Not set by the constructor: it starts false and only package code changes it through
     * setPending.
     */
    private boolean pending = false;
    private boolean debug = false;
    private String deploymentKey = null;
    private String appVersion = null;

    private String referrer = null;

    /**
     * Instantiates an instance of DeploymentSettings with the provided values.
     *
     * @param application       - The application subclass instance of your app.
     * @param deploymentKeyName - The deployment key.
     * @param appVersion        - The current version of the app.
     * @param enabled           - A true value enables the SDK.
     * @param loggingEnabled    - A true will enable logging.
     * @param isDebug           - The debug flag.
     * @param referrer          - An additional identifier for tracking purposes.
     */
    public DeploymentSettings(Application application,
                              String deploymentKeyName,
                              String appVersion,
                              boolean enabled,
                              boolean loggingEnabled,
                              boolean isDebug,
                              String referrer) {
        // Values are kept exactly as passed; no argument is checked for null.
        this.application = application;
        this.deploymentKey = deploymentKeyName;
        this.appVersion = appVersion;
        this.enabled = enabled;
        this.loggingEnabled = loggingEnabled;
        this.debug = isDebug;
        this.referrer = referrer;
    }

    public Application getApplication() {
        return application;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getPending() {
        return pending;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Returns the debug status.
     * See <link>DeploymentSettings</link> constructor documentation.
     *
     * @return true if the debug value has been set true
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    void setPending(Boolean value) {
        pending = value;
    }

    public String getDeploymentKey() {
        return deploymentKey;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Package-private: only code in this package can replace the key after construction.
     */
    void setDeploymentKey(String value) {
        deploymentKey = value;
    }

    /**
     * Updates the appVersion value with the provided string.
     *
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

}
