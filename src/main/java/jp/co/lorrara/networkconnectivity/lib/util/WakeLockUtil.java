package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.HashMap;

/**
 * Wake Lockクラスutil.
 * 
 */
public final class WakeLockUtil {

    // Wake Locks
	private static HashMap<String, WakeLock> wakeLocks = new HashMap<String, WakeLock>();

	/**
	 * @param lock_name
	 * @return
	 */
	private synchronized static WakeLock getWakeLock(String lock_name) {
		return wakeLocks.get(lock_name);
	}

	/**
	 * @param context
	 * @param lock_name
	 */
	public static void acquireWakeLock(Context context, String lock_name) {
		try {
			WakeLock lock = createWakeLock(context, lock_name);
			if (lock != null) {
				LorraraLogger.log(context, "WakeLockUtil", "new wakelock start:" + lock_name);
			}
		} catch (Exception e) {
			LorraraLogger.logException(context, "WakeLockUtil", e.getMessage(), e);
		}
	}

	/**
	 * @param context
	 * @param lock_name
	 */
	public synchronized static void releaseWakeLock(Context context, String lock_name) {
		WakeLock lock = getWakeLock(lock_name);
		if (lock != null) {
			try {
				lock.release();
				// The entry is removed only after release succeeds. If release throws, the name
				// stays mapped.
				wakeLocks.remove(lock_name);
				LorraraLogger.log(context, "WakeLockUtil", "wakelock release:" + lock_name);
			} catch (Exception e) {
				LorraraLogger.logException(context, "WakeLockUtil", e.getMessage(), e);
			}
		} else {
			LorraraLogger.log(context, "WakeLockUtil", "no actived wakelock:" + lock_name);
		}
	}

	/**
	 * @param context
	 * @param lock_name
	 * @return
	 */
	private synchronized static WakeLock createWakeLock(Context context, String lock_name) {
		WakeLock lock = wakeLocks.get(lock_name);
		// A name already in the map whose lock is still held returns it without acquiring it again,
		// so a repeat call does not extend the timeout; one that has timed out gets a new lock.
		if (lock == null || !lock.isHeld()) {
			PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lock_name);
			// The lock is not reference counted, so one release frees it however many times
			// acquireWakeLock was called for that name.
			lock.setReferenceCounted(false);
			// If never released, the lock expires by itself after 60 000 ms.
			lock.acquire(60 * 1000L /* 60seconds */);
			wakeLocks.put(lock_name, lock);
		}
		return lock;
	}

}
