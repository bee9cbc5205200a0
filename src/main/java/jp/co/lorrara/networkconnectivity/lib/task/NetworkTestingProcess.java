/*
 * A concrete testing process named "NetworkTestingProcess" that accepts every action, reports two
 * zero log-type codes and builds notification keys per action; the constructor used decides the
 * boolean passed to the superclass.
 */
package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;

public final class NetworkTestingProcess extends AbstractNetworkTestingProcess {

	private String processName = "NetworkTestingProcess";

	public NetworkTestingProcess(Context context) {
		super(context, "NetworkTestingProcess", true);
	}

	public NetworkTestingProcess(Context context, byte variant) {
		// 引数の値は使わず、常にfalseで初期化する
		super(context, "NetworkTestingProcess", false);
	}

	@Override
	public final boolean isTestable(String action) {
		// Any action is accepted, null included, because the argument is never read.
		return true;
	}

	@Override
	public final int[] getLogTypeCodes() {
		return new int[] { 0, 0 };
	}

	@Override
	public final String getNotificationKey(String action) {

		// For action "X" the key is "jp.lorrara.wakelock.NetworkTestingProcessX".
		return "jp.lorrara.wakelock." + processName + action;
	}

}
