/*
 * Captures the device and logger-configuration details attached to a log entry, turns them into
 * JSON text and rebuilds them from that text. The package-private constructor reads device values
 * from TUDeviceInfo and the remaining values from a TULoggerConfig. toStringJSON and getFromJSON
 * use the same nine keys, so one reverses the other. Equality and hashing both go through
 * toString, which wraps that JSON.
 */
package com.pritavex.utilities.logger;

import com.pritavex.utilities.deviceinformation.TUDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to describe the specific device which generated an error message. The
 * information given is the name of the manufacturer, the model of the device, the operating system
 * version, the build number, a unique device id, and the deployment key and SDK, DB and GPS versions.
 */
public final class DeviceInformation {
    /**
     * Tag passed to TULog for warnings raised while converting to or from JSON.
     */
    private final static String TAG = "DeviceInformation";

    private final String deviceId;
    
    private final String deviceManufacturer;
    
    private final String deviceModel;
    
    private final String deviceOperatingSystem;
    
    private final String deviceBuildNumber;
    
    private final String deploymentKey;
    
    private final String sdkVersion;
    
    private final String dbVersion;
    
    private final String gps_version;
    
    
    /**
     * Fallback used by getFromJSON when parsing fails; with every field null, toStringJSON yields
     * "{}" because org.json drops a key whose put value is null.
     */
    private DeviceInformation() {
        deviceId = null;
        deviceManufacturer = null;
        deviceModel = null;
        deviceOperatingSystem = null;
        deviceBuildNumber = null;
        deploymentKey = null;
        sdkVersion = null;
        dbVersion = null;
        gps_version = null;
    }
    
    /**
     * 
     * @param config
     *            a {@link TULoggerConfig} to grab various information from.
     */
    DeviceInformation(TULoggerConfig config) {
        // Only the device id needs the config's Context; the other device values come straight
        // from TUDeviceInfo.
        deviceId = TUDeviceInfo.getDeviceId(config.getContext());
        deviceManufacturer = TUDeviceInfo.getDeviceManufacturer();
        deviceModel = TUDeviceInfo.getDeviceModel();
        deviceOperatingSystem = TUDeviceInfo.getDeviceOperatingSystem();
        deviceBuildNumber = TUDeviceInfo.getBuildNumber();
        deploymentKey = config.getDeploymentKey();
        sdkVersion = config.getSdkVer();
        dbVersion = config.getDbVer();
        gps_version = config.getGPSVersion();
    }
    
    /**
     * Used only by getFromJSON to restore every field exactly as parsed.
     */
    private DeviceInformation(String deviceId,
        String deviceManufacturer,
        String deviceModel,
        String deviceOperatingSystem,
        String deviceBuildNumber,
        String deploymentKey,
        String sdkVersion,
        String dbVersion,
        String gps_version) {
        this.deviceId = deviceId;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceOperatingSystem = deviceOperatingSystem;
        this.deviceBuildNumber = deviceBuildNumber;
        this.deploymentKey = deploymentKey;
        this.sdkVersion = sdkVersion;
        this.dbVersion = dbVersion;
        this.gps_version = gps_version;
    }
    
    /**
     * Any malformed text or missing key throws JSONException, so the result is either fully
     * restored or all-null, never partial; for example, parsing "{}" falls through to the catch.
     */
    static DeviceInformation getFromJSON(String toStringJSON) {
        DeviceInformation toRet;
        try {
            final JSONObject jsonObj = new JSONObject(toStringJSON);
            final String deviceId = jsonObj.getString("deviceId");
            final String manufacturer = jsonObj.getString("deviceManufacturer");
            final String model = jsonObj.getString("deviceModel");
            final String deviceOperatingSystem = jsonObj.getString("deviceOperatingSystem");
            final String deviceBuildNumber = jsonObj.getString("deviceBuildNumber");
            final String deploymentKey = jsonObj.getString("deploymentKey");
            final String sdkVersion = jsonObj.getString("sdkVersion");
            final String dbVersion = jsonObj.getString("dbVersion");
            // The key is "gpsVersion" rather than the field name; it must stay in step with the
            // key written in toStringJSON.
            final String gpsVersion = jsonObj.getString("gpsVersion");
            
            toRet = new DeviceInformation(deviceId,
                manufacturer,
                model,
                deviceOperatingSystem,
                deviceBuildNumber,
                deploymentKey,
                sdkVersion,
                dbVersion,
                gpsVersion);
        }
        catch (JSONException e) {
            // TULog writes this only when a logger named "TNATLogs" has been registered through
            // init; otherwise the warning goes nowhere.
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error during converting JSON to Strings: "
                + e.getMessage(), e);
            toRet = new DeviceInformation();
        }
        return toRet;
    }
    
    @Override
    public final boolean equals(Object o) {
        boolean toRet = false;
        
        if (o != null && o instanceof DeviceInformation) {
            final DeviceInformation d = (DeviceInformation) o;
            // Comparing the string forms means two instances are equal when every value renders
            // the same, including when a value is absent in both.
            toRet = this.toString().equals(d.toString());
        }
        return toRet;
    }
    
    public final String getDeploymentKey() {
        return deploymentKey;
    }
    
    @Override
    public final int hashCode() {
        // Derived from the same string that equals compares, so equal objects always produce equal
        // hash codes.
        return this.toString().hashCode();
    }
    
    @Override
    public final String toString() {
        // The "DI: [" wrapper means this text is not valid input for getFromJSON; pass
        // toStringJSON output instead.
        return "DI: [" + this.toStringJSON() + "]";
    }
    
    final String toStringJSON() {
        JSONObject toRet = new JSONObject();
        try {
            toRet.put("deviceId", deviceId);
            toRet.put("deviceManufacturer", deviceManufacturer);
            toRet.put("deviceModel", deviceModel);
            toRet.put("deviceOperatingSystem", deviceOperatingSystem);
            toRet.put("deviceBuildNumber", deviceBuildNumber);
            toRet.put("deploymentKey", deploymentKey);
            toRet.put("sdkVersion", sdkVersion);
            toRet.put("dbVersion", dbVersion);
            toRet.put("gpsVersion", gps_version);
        }
        catch (JSONException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error during converting JSON to Strings: "
                + e.getMessage(), e);
        }
        // Returned even when a put failed, so the text holds only the keys added before that
        // failure.
        return toRet.toString();
    }
}
