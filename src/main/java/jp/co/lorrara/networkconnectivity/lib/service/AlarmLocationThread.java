/*
 * Runs one network test on its own thread for a location-triggered alarm, passing the receiver's
 * appContext, the shared AlarmReceiver.sharedTask and the values 40 and 0; appContext must be set
 * before start(), because run reads it then.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestingProcess;

public final class AlarmLocationThread extends Thread {

    final AlarmReceiver receiver;

    public AlarmLocationThread(AlarmReceiver pReceiver){
        receiver = pReceiver;

    }



    @Override
    public final void run() {

        NetworkTestingProcess conStateLoadLog = new NetworkTestingProcess(receiver.appContext);
        conStateLoadLog.doNetworkTesting("ACTION_NOTIFICATION_ALARM_BYLOCATION", AlarmReceiver.sharedTask, 40,0);
    }
}
