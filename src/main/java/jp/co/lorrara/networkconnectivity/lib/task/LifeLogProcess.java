package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;

/**
 * The stay ("life") log: the network test of NetworkTestingProcess, written with the stay log
 * types 25 and 26, which ActionLogWriter keeps in table StayActionLog.
 */
public final class LifeLogProcess extends AbstractNetworkTestingProcess {

	private String processName = "LifeLogProcess";

	public LifeLogProcess(Context context) {
		super(context, "LifeLogProcess", true);
	}

	public LifeLogProcess(Context context, byte variant) {
		super(context, "LifeLogProcess", false);
	}

	@Override
	public final boolean isTestable(String action) {
		return true;
	}

	@Override
	public final int[] getLogTypeCodes() {
		return new int[] { 25, 26 };
	}

	@Override
	public final String getNotificationKey(String action) {
		return "jp.lorrara.wakelock." + processName + action;
	}

}
