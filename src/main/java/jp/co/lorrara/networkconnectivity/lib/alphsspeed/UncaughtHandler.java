/*
 * Installed on the measurement worker thread. It holds the SpmsTools that created it, and its
 * uncaughtException body is empty.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed;

public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    final SpmsTools tools;
    public UncaughtHandler(SpmsTools spmsTools) {
        tools = spmsTools;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {

    }
}
