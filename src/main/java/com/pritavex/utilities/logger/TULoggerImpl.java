package com.pritavex.utilities.logger;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.ZipUploader;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds, manages, and logs the on device messaging
 */
public final class TULoggerImpl
    extends
    TULogger {
    // Max log directory size: 1mb.
    private static final long HARDDIRLIMIT = 1 * 1024 * 1024;
    /**
     * The logger that last queued a network export. Each logger queues its own logRunnable, which
     * uploads that logger.
     */
    static TULogger thisLogger = null;
    /**
     * The local tag for this class
     */
    private static final String TAG = "TULoggerImpl";
    // Dynamic console logging control
    final static boolean isConsoleLoggingTurnedOn = false;
    // Export threshold size: 1/2mb.
    private static final long SOFTDIRLIMIT = (long)(HARDDIRLIMIT / 2.0);
    /**
     * This logger's runnable for its queued exports. isExporting is cleared when the run ends,
     * whether the upload succeeded, failed or threw, so later exports can be dispatched.
     */
    private final Runnable logRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                TULoggerImpl.this.uploadLogsBlocking();
                TULoggerImpl.this.isExporting = false;
            }
            catch (Exception e) {
                TULoggerImpl.this.isExporting = false;
                TULoggerImpl.this.logToConsole(TUBaseLogCode.ERROR.low,
                    TULoggerImpl.TAG,
                    "Error during export to network queue - Releasing Export Block.");
            }
        }
    };
    /**
     * Each lock guards only its own entry point, and holding one does not exclude the others.
     * log() can run while clearLogs() or an export holds a different lock. Only the writer is
     * shared: writeToFile and reopenMainBuffer hold the logger's own monitor, so a write never
     * meets a writer being closed or swapped.
     */
    private static final Object syncInit = new Object();
    private static final Object syncClearLogs = new Object();
    // Synchronizing lock objects
    private static final Object syncExportAndClear = new Object();
    private static final Object syncConcludeBlocking = new Object();
    private static final Object syncQueueExport = new Object();
    private static final Object syncLog = new Object();
    private static final Object syncParseAndUpload = new Object();
    // Directory size, calculated initially, then calculated on the fly
    private long logDirectorySize;
    // Whether the directory has surpassed the hard limit
    private boolean isHardLimitReached;
    /**
     * Append-mode writer on the main log file. reopenMainBuffer replaces it on every initialize.
     */
    private BufferedWriter out;
    /**
     * Volatile because it is written from the network queue runnable, from LogExportTask's main-thread
     * callbacks and from blocking callers.
     */
    volatile boolean isExporting = false;
    private volatile boolean isInitialized = false;
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, which is one hour. This is the delay before the timer
     * task scheduled by startExportTimer runs.
     */
    private long exportWaitingPeriod = 1 * 60 * 60 * 1000;
    /**
     * shouldExport(false) allows an export only while exportFailCount is below this. With 3, the
     * attempt after three consecutive failures is refused.
     */
    private int numberOfConsecutiveExportsToAttempt = 3;
    private Timer timer;
    private boolean shouldExport = true;
    private final TULoggerConfig configuration;
    /**
     * Reset to 0 after a successful upload or by resetExportStats, and incremented after each
     * failed one. Access is not synchronized.
     */
    int exportFailCount = 0;
    
    /**
     * Create a TULoggerImpl with a specific configuration
     * 
     * @param _configuration
     *        The TULoggerConfig object to get configuration info from
     */
    TULoggerImpl(final TULoggerConfig _configuration) {
        // Must be assigned before initialize(), which reads every configuration value.
        this.configuration = _configuration;
        initialize();
    }
    
    /**
     * When this method is called, a runnable is added to the network queue which exports and clears the current log.
     */
    private void addMessageLogsToNetworkQueue() {
        // The flag check and set happen under syncQueueExport. doWifiExport and concludeLogsBlocking set
        // isExporting without taking this lock.
        synchronized (TULoggerImpl.syncQueueExport) {
            // Check if we are already exporting through another method
            if (!isExporting) {
                // Let's first determine if we can export at this time
                final boolean exportAllowed = shouldExport(false);
                // Both conditions are required. shouldExport(false) is evaluated even when Wi-Fi
                // is off, so a refusal still disables export and starts the one-hour timer.
                final boolean isOnWifi = TUConnectionInformation.isOnWifi(configuration.getContext());
                String message;
                
                if (isOnWifi && exportAllowed) {
                    // Another final check before dispatching the export
                    if (!isExporting) {
                        // Set before dispatch so that a second caller sees the flag and does not
                        // queue another upload.
                        isExporting = true;
                        thisLogger = this;
                        final String logMessage = "Adding to Queue: Export Logs at time: " +
                            System.currentTimeMillis();
                        logToConsole(TUBaseLogCode.INFO.low, TULoggerImpl.TAG, logMessage);
                        final String networkQueueOperation;
                        
                        /*
                         * Check whether we are operating in app logs or sdk logs. For implementation purpose export operations for app
                         * logs are pegged to one operation export
                         */
                        if (configuration.getSdkReportingName().equals("TNATAppLogs")) {
                            // App logs and SDK logs use separate queue operation names.
                            networkQueueOperation = "EXPORT_LOGS_APP";
                        }
                        else {
                            networkQueueOperation = "EXPORT_LOGS_SDK";
                        }
                        NetworkQueueController.replaceOperation(logRunnable, networkQueueOperation);
                    }
                }
                else {
                    if (!isOnWifi) {
                        message = "Connect to Wifi To Upload Error Logs";
                    }
                    else {
                        message = "Unable to export at this time";
                    }
                    logToConsole(TUBaseLogCode.WARNING.low, "TULog", message);
                }
            }
        }
    }
    
    /**
     * Returns the size of the directory. If called on a file, the file size is returned.
     * 
     * @param dirOrFile
     *        File object that this method should count
     */
    private static long getDirectorySize(final File dirOrFile) {
        // Returns 0 for a path that does not exist. For a plain file listFiles() returns null, so
        // the result is also 0. Subdirectories are summed recursively.
        long totalSize = 0;
        if (dirOrFile.exists()) {
            final File[] subFiles = dirOrFile.listFiles();
            if (subFiles != null) {
                for (final File f : subFiles) {
                    if (f.isDirectory()) {
                        totalSize = totalSize + getDirectorySize(f);
                    }
                    else {
                        totalSize = totalSize + f.length();
                    }
                }
            }
        }
        return totalSize;
    }
    
    /**
     * Generates the message json object to be written to the message file
     */
    private JSONObject getJSONToSend() {
        // loadDeviceInformation may return null. With org.json, putting a null value removes the
        // key, so "device" can be absent. The result is null only if a put throws.
        final JSONObject receivedDevJSON = loadDeviceInformation();
        final JSONArray receivedMessagesArray = loadMessages();
        JSONObject generatedObject = null;
        try {
            generatedObject = new JSONObject();
            generatedObject.put("device", receivedDevJSON);
            generatedObject.put("messages", receivedMessagesArray);
        }
        catch (final JSONException e) {
            e.printStackTrace();
        }
        return generatedObject;
    }
    
    /**
     * Retrieves the maximum number of attempts to upload data, in case the initial tries failed
     */
    private int getNumberOfConsecutiveExportsToAttempt() {
        return numberOfConsecutiveExportsToAttempt;
    }
    
    /**
     * @return true if the message JSON object includes at least one message
     */
    static boolean greaterThanZeroMessages(final JSONObject messageObject) {
        // Returns false on null input, a missing "messages" key or a value that is not a
        // JSONArray; those exceptions are swallowed.
        boolean greaterThanZeroMessages = false;
        try {
            final JSONArray messages = (JSONArray) messageObject.get("messages");
            if (messages.length() > 0) {
                greaterThanZeroMessages = true;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return greaterThanZeroMessages;
    }
    
    /**
     * Can be called at any time to re-initialize the logger.
     */
    final void initialize() {
        // Order matters. The directory must exist before the device info file is written and the
        // log file is opened. The size is measured last, so it includes the freshly written device
        // info file. On any early return isInitialized keeps its previous value.
        synchronized (syncInit) {
            if (!isValidConfiguration()) {
                logToConsole(TUBaseLogCode.WARNING.low, TULoggerImpl.TAG, "TULogger configuration invalid.  Logger not initialized.");
                return;
            }
            // If mkdirs() fails, initialization stops without a console message.
            if (!configuration.getMainLogDirectory().exists()) {
                if (!configuration.getMainLogDirectory().mkdirs()) {
                    return;
                }
            }
            if (!refreshDeviceInfoFile()) {
                logToConsole(TUBaseLogCode.WARNING.low, TULoggerImpl.TAG, "TULogger configuration invalid.  Logger not initialized.");
                return;
            }
            if (!reopenMainBuffer()) {
                logToConsole(TUBaseLogCode.WARNING.low, TULoggerImpl.TAG, "TULogger configuration invalid.  Logger not initialized.");
                return;
            }
            // The hard-limit flag is derived from the size just measured. It is recomputed only
            // here, so it stays set until the next initialize.
            refreshDirectorySize();
            refreshHardLimit();
            isInitialized = true;
        }
    }
    
    /**
     * Are all the configuration values not null?
     */
    private boolean isValidConfiguration() {
        // Each check runs only if the previous ones passed, so the first null found decides the
        // result.
        boolean validConfig = (configuration != null);
        if (validConfig) {
            validConfig = (configuration.getContext() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getDbVer() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getDeploymentKey() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getMainDeviceInfoFile() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getMainLogDirectory() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getMainLogFile() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getSdkReportingName() != null);
        }
        if (validConfig) {
            validConfig = (configuration.getSdkVer() != null);
        }
        return validConfig;
    }
    
    final void logToConsole(final int code, final String tag, final String message) {}
    
    /**
     * Parses the log file and uploads it
     */
    final boolean parseAndUploadLogs() {
        // Logs are cleared only after a successful upload. On failure or exception the method
        // returns false and the directory is left as smartZipDirectory left it.
        boolean result = false;
        synchronized (syncParseAndUpload) {
            try {
                // smart zip the main log and device info into one zip file
                final File zippedDirectory = smartZipDirectory();
                result = uploadZipFile(zippedDirectory);
                if (!result) {
                    return result;
                } // upload failed
                // upload was successful, we can clear logs without refreshing device info
                clearLogs(false);
                result = true;
            }
            catch (final Exception e) {
                logToConsole(TUBaseLogCode.WARNING.high, TULoggerImpl.TAG, e.getMessage());
            }
            return result;
        }
    }
    
    /**
     * Updates / Re-writes the device info file in case any of the important info has changed
     */
    private boolean refreshDeviceInfoFile() {
        // Append is false, so the file is overwritten with the current device information each
        // time. Returns false on any IOException.
        boolean result = false;
        // Generate the JSON, append for device info file should be false. The writers are closed
        // on every path, also when building or writing the device information throws.
        try (final OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(
                configuration.getMainDeviceInfoFile(),
                false), "UTF-8");
            final BufferedWriter deviceInfoWriter = new BufferedWriter(outStreamWriter)) {
            
            // Information isn't cached and might change often.
            final DeviceInformation di = new DeviceInformation(configuration);
            
            deviceInfoWriter.write(di.toStringJSON());
            deviceInfoWriter.flush();
            deviceInfoWriter.close();
            result = true;
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    private void refreshDirectorySize() {
        logDirectorySize = getDirectorySize(configuration.getMainLogDirectory());
    }
    
    private void refreshHardLimit() {
        // The comparison is strictly greater. A directory of exactly 1,048,576 bytes is not at the
        // limit here, whereas log() treats that size as reached.
        isHardLimitReached = logDirectorySize > HARDDIRLIMIT;
    }
    
    private synchronized boolean reopenMainBuffer() {
        boolean result = true;
        try {
            // The old writer is closed before reopening so its file handle is not leaked. Append
            // mode keeps lines already in the file.
            if (out != null) {
                out.close();
            }
            final OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(configuration.getMainLogFile(),
                true), "UTF-8");
            out = new BufferedWriter(osw);
        }
        catch (final IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    private boolean shutDownExport() {
        // Always returns false. Only the refusal that shuts export down starts the one-hour timer;
        // later refusals leave it running, so export is allowed again an hour after the first.
        if (shouldExport) {
            startExportTimer();
        }
        shouldExport = false;
        return shouldExport;
    }
    
    private void startExportTimer() {
        // The pending timer is cancelled so only one delayed task is ever outstanding.
        // Timer.cancel also ends its thread, so a new Timer is needed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        timer.schedule(new ExportPauseEndTask(this), exportWaitingPeriod);
    }
    
    private boolean startUpExport() {
        // Always returns true. It is used as the "export allowed" answer of shouldExport.
        shouldExport = true;
        return true;
    }
    
    // --------------------------------------------------------------------------------------------
    // Network Operations
    // --------------------------------------------------------------------------------------------
    
    // Uploads the log then resets the log prefs.
    private void uploadLogsBlocking() {
        // initialize() runs whether or not the upload succeeded. smartZipDirectory has already
        // deleted the main log and device info files, and this rewrites device info and reopens
        // the writer on a fresh main log file.
        final boolean uploadSucceeded = parseAndUploadLogs();
        initialize();
        String message;
        if (uploadSucceeded) {
            message = "Logs Uploaded Successfully";
            logToConsole(TUBaseLogCode.INFO.low, "TULog", message);
            exportFailCount = 0;
        }
        else {
            message = "fully";
            logToConsole(TUBaseLogCode.ERROR.low, "TULog", message);
            exportFailCount++;
        }
    }
    
    /**
     * Any exception from the upload counts as a failure and yields false.
     */
    private boolean uploadZipFile(final File zip) {
        // we are currently on a blocking thread
        boolean result = false;
        
        try {
            
            result = ZipUploader.upload(configuration.getContext(),
                configuration.getDeploymentKey(),
                configuration.getSdkReportingName(),
                zip,
                true);
            
        } catch (final Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Writes a message string that is passed in to the log file
     * 
     * @param msgObjectStr
     *        Message string to be written to the log file
     */
    private synchronized void writeToFile(final String msgObjectStr) {
        // The size counts characters plus one for the newline, not UTF-8 bytes, so multibyte text
        // is undercounted. For example, "é" adds 1 but writes 2 bytes. Once the hard limit is
        // reached, messages are dropped silently.
        try {
            if (!isHardLimitReached) {
                out.write(msgObjectStr + "\n");
                logDirectorySize = logDirectorySize + (msgObjectStr.length() + 1);
            }
            out.flush();
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }
    
    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    
    @Override
    public final void clearLogs(final boolean refreshDevInfoAfter) {
        // isInitialized is cleared first so log() rejects writes during deletion. If any delete
        // fails, or the directory cannot be listed, the method returns with logging still disabled
        // and the error flag still set. Only files are deleted; subdirectories remain.
        synchronized (syncClearLogs) {
            isInitialized = false;
            final File[] children = configuration.getMainLogDirectory().listFiles();
            if (children != null) {
                for (final File child : children) {
                    if (child.isFile()) {
                        // attempt to delete any child file
                        if (!child.delete()) {
                            return;
                        }
                    }
                }
                // The later initialize() rewrites the device info file anyway.
                if (refreshDevInfoAfter) {
                    refreshDeviceInfoFile();
                }
                initialize();
                
                setHasErrorPref(false);
            }
        }
    }
    
    @Override
    public final void concludeLogs(final boolean forceExport) {
        // Without an error flag or forced export, the logs are discarded rather than uploaded.
        if (forceExport || getHasErrorPref()) {
            addMessageLogsToNetworkQueue();
        }
        else {
            clearLogs(false);
        }
    }
    
    @Override
    public final void concludeLogsBlocking(final boolean forceExport) {
        // The upload runs on the calling thread, and the caller waits for it. isExporting is set
        // without checking whether another export is already running.
        synchronized (syncConcludeBlocking) {
            if (forceExport || getHasErrorPref()) {
                boolean exportAllowed = shouldExport(false);
                String message;
                final boolean isOnWifi = TUConnectionInformation.isOnWifi(configuration.getContext());
                if (!isOnWifi || !exportAllowed) {
                    isExporting = false;
                    message = "Connect to Wifi To Upload Error Logs";
                    logToConsole(TUBaseLogCode.WARNING.low, "TULog", message);
                }
                else {
                    isExporting = true;
                    uploadLogsBlocking();
                    isExporting = false;
                }
            }
            else {
                clearLogs(false);
                isExporting = false;
            }
        }
    }
    
    /**
     * Method that performs an export operation only if wifi is available
     */
    final void doWifiExport() {
        // shouldExport(false) has side effects. Once refused, it disables export and starts the
        // one-hour timer.
        boolean exportAllowed = shouldExport(false);
        final boolean isOnWifi = TUConnectionInformation.isOnWifi(configuration.getContext());
        String message;
        if (!isOnWifi || !exportAllowed) {
            if (!isOnWifi) {
                message = "Connect to Wifi To Upload Error Logs";
            }
            else {
                message = "Unable to export at this time";
            }
            logToConsole(TUBaseLogCode.WARNING.low, "TULog", message);
        }
        else {
            // This check is not under a lock. LogExportTask sets the flag again in onPreExecute and
            // clears it in onPostExecute.
            if (!isExporting) {
                isExporting = true;
                TUUtilityFunctions.executeConcurrentAsync(new LogExportTask(this), new Void[1]);
            }
        }
    }
    
    @Override
    public final void exportAndClearLogs(final boolean exportOnGoodWifi) {
        // Export happens if requested or if an error was logged; otherwise the logs are deleted.
        synchronized (syncExportAndClear) {
            if (exportOnGoodWifi || getHasErrorPref()) {
                doWifiExport();
            }
            else {
                clearLogs(false);
            }
        }
    }
    
    final int getExportFailCount() {
        return exportFailCount;
    }
    
    /**
     * Boolean.valueOf is true only for "true", ignoring case. A missing value, any other text or
     * an exception gives false.
     */
    final boolean getHasErrorPref() {
        boolean result = false;
        
        // get value from shared prefs
        final Context c = configuration.getContext();
        if (c != null) {
            try {
                
                // attempt to get value from shared prefs
                final String hasErrorValue = TUConfiguration.getValueFromPreferenceKey(c, "GetHasErrorInLogs");
                result = Boolean.valueOf(hasErrorValue);
                
            } catch (final Exception e) {}
        }
        
        return result;
    }
    
    /**
     * Loads the device info file into an object
     */
    final JSONObject loadDeviceInformation() {
        // Lines are joined without separators before parsing. Returns null if the file is missing
        // or is not valid JSON.
        JSONObject dev = null;
        try {
            String line;
            final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configuration.getMainDeviceInfoFile()),
                "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            dev = new JSONObject(sb.toString());
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return dev;
    }
    
    /**
     * Loads the messages from the main file into an array of json objects
     */
    final JSONArray loadMessages() {
        // Expected line format: timestamp|code|message|stackTrace|className|lat|lon|alt. For
        // example, "5|2|msg||Foo|0.0|0.0|0.0" keeps an empty stack trace as an empty field. A bad
        // line is skipped on its own. A missing or unreadable file gives an empty array, never
        // null.
        JSONArray result = null;
        // Open and read every line of the main message file; the reader is closed on every path
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configuration.getMainLogFile()),
                "UTF-8"))) {
            String line;
            result = new JSONArray();
            
            // Fields are positional. A '|' inside the message or stack trace shifts the later
            // fields, and number parsing then usually rejects the line.
            while ((line = br.readLine()) != null) {
                // For every non empty line...
                if (!line.isEmpty()) {
                    // split it by the pipe delimiter
                    final String[] split = line.split("\\|");
                    try {
                        // Put into map objects
                        final Map<String, Object> map = new HashMap<String, Object>();
                        // Timestamp first, then code
                        map.put("timestamp", Long.valueOf(split[0]));
                        map.put("code", Integer.valueOf(split[1]));
                        // Message
                        map.put("message", split[2]);
                        // Stack Trace
                        map.put("stackTrace", split[3]);
                        // Class Name
                        map.put("className", split[4]);
                        final Map<String, Double> subMap = new HashMap<String, Double>();
                        // Latitude
                        subMap.put("latitude", Double.valueOf(split[5]));
                        // Longitude
                        subMap.put("longitude", Double.valueOf(split[6]));
                        // Altitude
                        subMap.put("altitude", Double.valueOf(split[7]));
                        // The coordinates are nested under "location" rather than stored at the
                        // top level.
                        map.put("location", new JSONObject(subMap));
                        // Stick map into json object and put into result array
                        result.put(new JSONObject(map));
                    }
                    catch (final Exception e) {
                        logToConsole(TUBaseLogCode.ERROR.low, "TULoggerImpl", "Problem reading json line: " + e.getMessage() +
                            " [" + line + "]");
                    }
                }
            }
            br.close();
        }
        catch (final Exception e) {
            logToConsole(TUBaseLogCode.ERROR.low, "TULoggerImpl", "Problem reading main message file: " + e.getMessage());
            result = new JSONArray();
        }
        return result;
    }
    
    /**
     * Writes a single message to the log
     * 
     * @param code
     *        The code of the message whose information is to be written
     * @param c
     *        The class that is calling this method
     * @param m
     *        The message string to actually store in the message
     */
    @Override
    public final void log(final int code, final String c, final String m, final String s) {
        // Order matters. The error flag is set before the hard-limit check, so an error is still
        // recorded for export even when its message is dropped. syncClearLogs, syncInit and
        // syncQueueExport can be acquired while syncLog is held.
        synchronized (syncLog) {
            if (!this.isInitialized) {
                logToConsole(TUBaseLogCode.INFO.low, TULoggerImpl.TAG, "TULogger not initialized correctly.  Logging disabled.");
                return;
            }
            // Error messages set the persisted flag that concludeLogs and the export methods use
            // to decide between uploading and discarding.
            final boolean doesHasError = TUBaseLogCode.isError(code);
            if (doesHasError) {
                setHasErrorPref(true); // will update the error stat
            }
            // Check to see if we are within the log limit's
            if (this.isHardLimitReached) {
                // we have hit our hard limit, whether this is error or not, we need to conclude the logs and attempt an export
                concludeLogs(false);
                // dont get or write anything else to the log.
                return;
            }
            // Current time
            final long lTime = System.currentTimeMillis();
            // if the stack trace is null, replace with empty string
            final String stackTrace = (s == null) ? "" : s;
            String line_sep;
            String cleansedMessage = m;
            String cleansedStackTrace = stackTrace;
            
            // System.getProperty can throw a SecurityException. A null separator falls back to
            // "\n".
            try { // save performance costs and only attempt to cleanse the right values
            
                line_sep = System.getProperty("line.separator");
                
                if (line_sep == null) {
                    line_sep = "\n";
                }
                // attempt to cleanse any raw newlines based on the current OS
                if (cleansedStackTrace.contains(line_sep)) {
                    // Stack traces are collapsed to one line because loadMessages reads one record
                    // per line. The message itself is not stripped.
                    cleansedStackTrace = cleansedStackTrace.replace(line_sep, " ");
                }
            }
            catch (final Exception e) {
                line_sep = System.getProperty("line.separator");
                cleansedMessage = cleansedMessage + " + (Error getting sys property-NEW_LINE: " + line_sep + ")";
            }
            String msgObjectStr;
            // Message has error code?
            if (doesHasError) {
                // Try to fetch gps coordinates
                final double latitude =
                    TUGooglePlayLocationServices.getLastKnownLatitude();
                final double longitude =
                    TUGooglePlayLocationServices.getLastKnownLongitude();
                final double altitude =
                    TUGooglePlayLocationServices.getLastKnownAltitude();
                
                // If any coordinate equals the default error code, the fix is treated as failed
                // and all three are written as 0.0.
                final double defaultErrorLoc = TUException.getDefaultErrorCode();
                // Did fetching the coordinates succeed? (none of them equals the default error code)
                if (latitude != defaultErrorLoc && longitude != defaultErrorLoc && altitude != defaultErrorLoc) {
                    /*
                     * Error Code: Timestamp, Code, Message, StackTrace, ClassName, Latitude, Longitude, Altitude
                     */
                    msgObjectStr =
                        String.valueOf(lTime) + "|" + String.valueOf(code) + "|" + cleansedMessage + "|" + cleansedStackTrace +
                            "|" + c + "|" + String.valueOf(latitude) + "|" +
                            String.valueOf(longitude) + "|" + String.valueOf(altitude);
                }
                else {
                    /* GPS Coordinates failed to be set. */
                    /*
                     * Error Code: Timestamp, Code, Message, StackTrace, ClassName, Latitude = 0, Longitude = 0, Altitude = 0
                     */
                    msgObjectStr =
                        String.valueOf(lTime) + "|" + String.valueOf(code) + "|" +
                            cleansedMessage + "|" + cleansedStackTrace + "|" + c +
                            "|0.0|0.0|0.0";
                }
                
            }
            else {
                /* Not an error, so GPS coordinates wont be sent. */
                /*
                 * Error Code: Timestamp, Code, Message, StackTrace, ClassName, Latitude = 0, Longitude = 0, Altitude = 0
                 */
                msgObjectStr =
                    String.valueOf(lTime) + "|" + String.valueOf(code) + "|" +
                        cleansedMessage + "|" + cleansedStackTrace + "|" + c +
                        "|0.0|0.0|0.0";
            }
            
            // Directory size before this message is written
            final long currentDirectorySize = logDirectorySize;
            // Once the hard limit is surpassed, writeToFile stops writing.
            if (currentDirectorySize >= HARDDIRLIMIT) {
                // The size is measured before this message is written. At exactly 1,048,576 bytes
                // this message is dropped, and the next call returns early through concludeLogs.
                isHardLimitReached = true;
            }
            
            // Writing happens after the limit check. A directory at 1,048,575 bytes still accepts
            // this message and goes past the limit.
            writeToFile(msgObjectStr);
            
            // If the soft threshold was exceeded or this message is an error, attempt to upload data and clear.
            if (currentDirectorySize >= SOFTDIRLIMIT || doesHasError) {
                // This runs after every error and after every message once the size is at least
                // 524,288 bytes (1,048,576 / 2.0). Without the error flag, concludeLogs deletes
                // the logs instead of uploading them.
                concludeLogs(false);
            }
            // Fire off console log
            logToConsole(code, c, cleansedMessage);
            
        } // end of synchronized (syncLog)
    } // end of log
    
    final void resetExportStats() {
        // Re-enables export and resets the failure count. Any pending timer keeps running.
        startUpExport();
        exportFailCount = 0;
    }
    
    /**
     * Failures to store the flag are ignored.
     */
    final void setHasErrorPref(final boolean value) {
        // set value in shared prefs
        final Context c = configuration.getContext();
        if (c != null) {
            try {
                TUConfiguration.setValueFromPreferenceKey(c,
                    "GetHasErrorInLogs",
                    String.valueOf(value));
            }
            catch (final Exception e) {
                e.getMessage();
            }
        }
    }
    
    /**
     * A value of 0 or less makes shouldExport(false) always refuse.
     */
    final void setNumberOfConsecutiveExportsToAttempt(final int value) {
        numberOfConsecutiveExportsToAttempt = value;
    }
    
    /**
     * Should this logger attempt to upload at this time?
     * 
     * @param resetExportTimeOnExport
     *        Whether exporting should be re-enabled regardless of the failed export count
     */
    final boolean shouldExport(final boolean resetExportTimeOnExport) {
        // Passing true re-enables export unconditionally. Otherwise export stays refused once the
        // shouldExport flag is false, even if the failure count is below the limit, until
        // something calls startUpExport.
        if (resetExportTimeOnExport) {
            return startUpExport();
        }
        else {
            if ((exportFailCount < getNumberOfConsecutiveExportsToAttempt()) && shouldExport) {
                return startUpExport();
            }
            else {
                return shutDownExport();
            }
        }
    }
    
    // Writes the pending messages to a file and zips them with the log directory contents
    protected final File smartZipDirectory() {
        // Returns the zip to upload, or null. Null is returned when the JSON cannot be built, the
        // output zip does not exist or any exception occurs.
        File result = null;
        try {
            // generate new outputted msg file name
            final String newMsgFileName = configuration.getMainLogFile().getAbsolutePath() + "_" + System.currentTimeMillis();
            
            // attempt to load our json object from memory
            JSONObject readyToWriteToFile = null;
            readyToWriteToFile = getJSONToSend();
            
            if (readyToWriteToFile == null) {
                return result;
            }
            
            // these next steps are here to write mem json to file;
            // the mem json needs to be written to file in order to be zipped
            
            File mem = null;
            
            // if we have surpassed the limit and there are no unsent messages, don't write any messages to the file
            if (!(isHardLimitReached && !greaterThanZeroMessages(readyToWriteToFile))) {
                
                // attempt to write in memory messages to file
                // create a file object from output file name
                try {
                    // This write is skipped only when the hard limit is reached and there are no
                    // messages; mem then stays null. The file name adds "_" and the current
                    // millis, so successive exports get distinct names.
                    mem = new File(newMsgFileName);
                    // write memMessagesJSON to log file; the stream is closed before the catch
                    // below deletes a partly written file
                    try (final OutputStreamWriter memws = new OutputStreamWriter(new FileOutputStream(mem), "UTF-8");
                        final BufferedWriter memTempWriter = new BufferedWriter(memws)) {
                        memTempWriter.write(readyToWriteToFile.toString());
                        // flush and close stream
                        memTempWriter.close();
                    }
                    
                }
                catch (final Exception e) {
                    e.printStackTrace();
                    if ((mem != null) && mem.isFile()) {
                        // A partially written file is removed so it is not packed into the zip.
                        mem.delete();
                    }
                }
            }
            
            // The main log and device info files are deleted before the upload. From here on their
            // content exists only in the zip, and initialize() recreates both files afterwards.
            configuration.getMainLogFile().delete();
            configuration.getMainDeviceInfoFile().delete();
            
            // create a file object from output file name
            final File output = new File(newMsgFileName + ".zip");
            
            // if one or more zips are found, the first one is used
            ArrayList<File> zips;
            File zip = null;
            zips = TUUtilityFunctions.findFilesWithExtension(configuration.getMainLogDirectory(), "zip");// get zip file if exists
            
            // Only the first zip in the returned list is used; any others are left in place.
            if (zips.size() >= 2) {
                final String warning = "Multiple zip files found when only 1 is expected";
                logToConsole(TUBaseLogCode.ERROR.low, "TULog", warning);
                zip = zips.get(0);
            }
            else if (zips.size() == 1) {
                zip = zips.get(0);
            }
            else {
                zip = null;
            }
            
            // A zip already in the log directory is reused: the JSON file is added to it and it is
            // renamed to the output name. With no existing zip, the whole log directory is zipped
            // into output.
            if (zip != null) { // if a zip was found
                TUUtilityFunctions.addFilesToExistingZip(zip, mem);
                
                // rename this zip to the output file name.
                final boolean renamed = zip.renameTo(output);
                // The rename result is not acted on. If the rename fails, output does not exist
                // and null is returned below.
                if (!renamed) { // rename was not successful
                }
                
            }
            else { // if no zip files were found, create new zip with mem json appended
            
                // zip main directory
                TUUtilityFunctions.zipDirectory(configuration.getMainLogDirectory(), output);
            }
            
            // The JSON file is removed once zipped; its content remains only in the zip.
            if ((mem != null) && mem.exists()) { // try to delete memfile
                mem.delete();
            }
            
            // Null tells parseAndUploadLogs there is nothing to upload.
            if (!output.exists()) {
                return null;
            }
            else {
                return output;
            }
            
        } catch (IOException e) {
            new StringBuilder("IOException in smartZipDirectory(): ").append(e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            new StringBuilder("Exception in smartZipDirectory(): ").append(ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }
}
