package com.pritavex.utilities.logger;

import java.util.TimerTask;

/**
 * Runs once the export pause is over and allows exports again.
 */
class TULoggerImpl$MyTask extends TimerTask {
  final TULoggerImpl logger;

  TULoggerImpl$MyTask(TULoggerImpl tuLoggerImpl) {
    super();
    this.logger = tuLoggerImpl;
  }

  @Override
  public void run() {
    logger.resetExportStats();
  }
}
