package com.pritavex.utilities.logger;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.TUUtilityFunctions.DBError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for logging error messages
 */
public final class TULog {
	
	/**
	 * Maps each reporting name to its logger. init adds entries and clearLoggers empties the map.
	 */
	private final static Map<String, TULogger> theLoggers = new HashMap<String, TULogger>();
	
	private static TULoggerConfig configuration = null;
	
	private static TUDBErrorHandler tudbErrorHandler = null;
	
	private TULog() {
		
	}
	
	static void clearLoggers() {
		TULog.theLoggers.clear();
	}
	
	/**
	 * Clears the current state of the error bucket. See {@link TULog#hasErrorInBucket(Context)}
	 * 
	 * @param context
	 *            any valid {@link Context} used to obtain storage locations for configuration settings.
	 */
	public static void emptyErrorBucket(Context context) {
		try {
			// The bucket is stored as the text "true" or "false". Any failure to write is
			// swallowed, so callers never see it.
			TUConfiguration.setValueFromPreferenceKey(context, "ErrorBucket_PREFERENCE", "false");
		}
		catch (Exception e) {
			// Ignored.
		}
	}
	
	/**
	 * Fills the current error bucket irrespective of what is or isn't an error.
	 * 
	 * @param context
	 *            any valid {@link Context} used to obtain storage locations for configuration settings.
	 */
	public static void fillErrorBucket(Context context) {
		try {
			TUConfiguration.setValueFromPreferenceKey(context, "ErrorBucket_PREFERENCE", "true");
		}
		catch (Exception e) {
			// Ignored.
		}
	}
	
	/**
	 * Only the logger registered as "TNATLogs" is returned. The default error code text serves as
	 * a not-found marker, and null comes back when no such logger exists.
	 */
	private static TULogger findUtilitiesLogger() {
		TULogger toRet = null;
		if (theLoggers.keySet().size() == 0) {
			toRet = null;
		}
		else {
			String currentName = String.valueOf(TUException.getDefaultErrorCode());
			for (String key : theLoggers.keySet()) {
				// Only the SDK logger is used
				if (key.equals("TNATLogs")) {
					currentName = key;
				}
			}
			// If the SDK logger hasn't been created, a null logger is used.
			if (!currentName.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
				toRet = getLogger(currentName);
			}
		}
		return toRet;
	}
	
	static ArrayList<String> getCurrentLoggersAsArray() {
		return new ArrayList<String>(theLoggers.keySet());
	}
	
	/**
	 * Note: If this method returns null, it might be because a {@link TULogger} hasn't been created from a call
	 * to {@link TULog#init(TULoggerConfig)} yet. This is necessary in order to use an {@link TULogger}
	 * 
	 * @param reportingName
	 *            The reporting name of the TULogger to return.
	 * @return {@link TULogger} If a {@link TULogger} exists, it is returned, if not, null is returned.
	 */
	public static TULogger getLogger(String reportingName) {
		TULogger toRet = null;
		// A null or empty name returns null without a map lookup.
		if (reportingName != null && !reportingName.isEmpty()) {
			toRet = theLoggers.get(reportingName);
		}
		
		return toRet;
	}
	
	static TULogger getUtilitiesLogger() {
		return TULog.findUtilitiesLogger();
	}
	
	/**
	 * Returns the current status of the error bucket. The bucket is filled when an error level message is
	 * logged through {@link TULog#utilitiesLog(int, String, String, Exception)} while a configuration exists,
	 * and is cleared by {@link TULog#emptyErrorBucket(Context)}.
	 * 
	 * @param context
	 *            any valid {@link Context} used to obtain storage locations for configuration settings.
	 * @return true if the error bucket is filled.
	 */
	public static boolean hasErrorInBucket(Context context) {
		boolean errorInBucket = false;
		try {
			// parseBoolean gives false for null or anything other than "true" in any letter case.
			// A preference that was never set therefore reads as an empty bucket.
			errorInBucket = Boolean.parseBoolean(TUConfiguration.getValueFromPreferenceKey(context, "ErrorBucket_PREFERENCE"));
		}
		catch (Exception e) {
			// Ignored.
		}
		return errorInBucket;
	}
	
	/**
	 * Registers an {@link TULoggerConfig} and retrieves the {@link TULogger} being used for error logging.
	 * 
	 * @param config
	 *            a valid {@link TULoggerConfig} object, if this is null, null is returned.
	 */
	public static TULogger init(TULoggerConfig config) {
		// The stored configuration is replaced even when config is null or has no reporting name.
		// This stops later error logs from filling the bucket.
		TULog.configuration = config;
		TULogger toRet = null;
		
		if (config != null && config.getSdkReportingName() != null && !config.getSdkReportingName().isEmpty()) {
			final String currentName = config.getSdkReportingName();
			// An existing logger with the same name is kept. A new config under that name only
			// replaces the stored configuration, not the logger.
			if (!theLoggers.containsKey(currentName)) {
				final TULoggerImpl newLogger = new TULoggerImpl(config);
				theLoggers.put(currentName, newLogger);
			}
			toRet = getLogger(currentName);
		}
		
		return toRet;
	}
	
	/**
	 * Sets the error handler responsible for dealing with database errors that might occur. If set to null, the
	 * database errors will not be handled. If the solution handles database errors, the error message must be
	 * an {@link Exception} passed in to {@link TULog#utilitiesLog(int, String, String, Exception)}.
	 * @param handler the error handler to use.
	 */
	public static void setDbErrorHandler(TUDBErrorHandler handler){
	    tudbErrorHandler = handler;
	}
	
	/**
	 * Logs a message through the utilities logger.
	 * 
	 * @param code
	 *            an error code which represents the Severity level of the error.
	 * @param TAG
	 *            the TAG to associate with the error message, should be the same as the name of the Class that is
	 *            generating the error
	 * @param message
	 *            a string describing the error
	 * @param r
	 *            the Exception thrown by the error.
	 */
	public static void utilitiesLog(int code, String TAG, String message, Exception r) {
		final TULogger useThisLogger = findUtilitiesLogger();
		
		if (useThisLogger != null) {
			// If the PriorityCode is an error, and a configuration exists, update the error bucket.
			if (TUBaseLogCode.isError(code) && configuration != null) {
				fillErrorBucket(configuration.getContext());
			}
			useThisLogger.log(code, TAG, message, r == null ? null : android.util.Log.getStackTraceString(r));
		}
		// DB error handling runs whether or not any logger exists. It needs a non-null exception
		// and a handler set through setDbErrorHandler.
		if(r != null && tudbErrorHandler != null) {
		    DBError dbe = TUUtilityFunctions.getDBError(r);
		    if(dbe != DBError.NOT_DB_ERROR) {
		        tudbErrorHandler.handleDBError(dbe);
		    }
		}
	}
	
	public interface TUDBErrorHandler {
	    /**
	     * Called when a DB error occurs.
	     * @param dbError the resulting {@link DBError} that occurred.
	     */
	    void handleDBError(DBError dbError);
	}
}
