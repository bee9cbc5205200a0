/*
 * Timer task that holds a TULoggerImpl and, when run, calls resetExportStats on it to end the
 * export pause.
 */
package com.pritavex.utilities.logger;

import java.util.TimerTask;

/**
 * Runs once the export pause is over and allows exports again.
 */
class ExportPauseEndTask extends TimerTask {
  final TULoggerImpl logger;

  ExportPauseEndTask(TULoggerImpl tuLoggerImpl) {
    super();
    this.logger = tuLoggerImpl;
  }

  @Override
  public void run() {
    logger.resetExportStats();
  }
}
