/*
 * Routes uncaught exceptions from any thread it is installed on to LorraraLogger, tagged with a
 * fixed name and the Context given at construction.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

public final class ModuleExceptionHandler
  implements Thread.UncaughtExceptionHandler
{
  private static String TAG = "ModuleUncaughtExceptionHandler";
  private Context context = null;

  public ModuleExceptionHandler(Context paramContext)
  {
    this.context = paramContext;
  }

  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    // Only logs; no other handler is called, so the exception goes no further than this log entry.
    LorraraLogger.logException(this.context, TAG, "UncaughtException", paramThrowable);
  }
}
