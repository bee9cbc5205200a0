/*
 * Runs one log export as an AsyncTask. It sets the logger's isExporting flag, uploads and
 * reinitializes in the background, then clears the flag and updates exportFailCount from the
 * result.
 */
package com.pritavex.utilities.logger;

import android.os.AsyncTask;

/**
 * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
 * thread.
 */
class LogExportTask extends AsyncTask<Void, Void, Boolean> {
  final TULoggerImpl logger;

  LogExportTask(TULoggerImpl tuLoggerImpl) {
    super();
    this.logger = tuLoggerImpl;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Set on the main thread before the background work starts, so any later check of the flag
    // sees an export in progress.
    logger.isExporting = true;
  }

  @Override
  protected Boolean doInBackground(final Void ... arg0) {
    final boolean resultExit = logger.parseAndUploadLogs();
    // initialize() runs after every upload attempt, recreating the files smartZipDirectory
    // deleted.
    logger.initialize();
    return resultExit;
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    // The flag is released before the failure count is updated.
    logger.isExporting = false;
    String message;
    if (result) {
      message = "Logs Uploaded Successfully";
      logger.logToConsole(TUBaseLogCode.INFO.low, "TULog", message);
      // A success clears the run of failures; each failure adds one.
      logger.exportFailCount = 0;
    } else {
      message = "Logs Failed to Upload Successfully";
      logger.logToConsole(TUBaseLogCode.ERROR.low, "TULog", message);
      logger.exportFailCount++;
    }
  }
}
