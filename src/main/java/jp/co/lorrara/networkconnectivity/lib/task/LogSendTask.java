package jp.co.lorrara.networkconnectivity.lib.task;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.upload.ActionLogListener;
import jp.co.lorrara.networkconnectivity.lib.upload.ActionLogSender;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

/**
 * Sends the unsent action logs for one action's tag and deletes those rows only after the sender
 * reports success.
 */
public final class LogSendTask {
    /**
     * Static, so every instance shares it and only one sendLogs body runs at a time in the
     * process.
     */
    private static Object lock = new Object();

    Context context;
    String action;

    public LogSendTask(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    public final void sendLogs() {

        synchronized (lock) {
            try {
                ActionLogDao dao = ActionLogDao.getInstance();
                String tag = "ActionLog";
                // The stay alarm action reads and deletes from "StayActionLog"; every other action
                // uses "ActionLog".
                if(action.equals("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM")){
                    tag = "StayActionLog";
                }

                final String tag_ = tag;
                final List<ActionLog> list = ActionLogDao.findUnsend(context, tag_);

                // Nothing is sent when findUnsend returns null or an empty list.
                if (list != null && list.size() > 0) {
                    final ActionLogSender sender = new ActionLogSender(
                            context, new ActionLogListener() {
                                @Override
                                public void onSent() {

                                    // 成功
                                    String listenerKey = PreferenceUtil.getListenerKey(context);
                                    if (listenerKey != null) {
                                        // リスナー指定されていたらData送信
                                        ArrayList<ActionLog> sendData = new ArrayList<>(list);
                                        try {
                                            // The listener key is a class name; if it cannot be
                                            // loaded, the broadcast is skipped and logged, but the
                                            // sent rows are still deleted.
                                            Intent intent = new Intent(context, Class.forName(listenerKey));
                                            intent.setAction("key_on_network_connectivity_listener_action");
                                            intent.putExtra("key_on_network_connectivity_listener_action", action);
                                            intent.putExtra("key_on_network_connectivity_listener_data", sendData);
                                            intent.putExtra("key_on_network_connectivity_listener_result", "SUCCESS");
                                            context.sendBroadcast(intent);
                                        } catch (ClassNotFoundException e) {
                                            LorraraLogger.log(context, "LogSendTask", "broadcast send failed", e);
                                        }
                                    }
                                    LorraraLogger.log(context, "LogSendTask", "logSending onSuccess");

                                    // This must pick the same tag as the one used for findUnsend,
                                    // or the deletes target the wrong table.
                                    String tag = "ActionLog";
                                    if(action.equals("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM")){
                                        tag = "StayActionLog";
                                    }

                                    // 送信したログを削除する
                                    for (ActionLog actionLog : list) {
                                        // Only rows in the sent list are deleted, so rows added
                                        // during the send stay unsent.
                                        ActionLogDao.deleteById(context, actionLog.getId().intValue(),tag);
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    LorraraLogger.log(context, "LogSendTask", "onFinish");
                                }

                                @Override
                                public void onFailed() {
                                    // Nothing is deleted on failure, so the same rows are found
                                    // again on the next send.
                                    LorraraLogger.log(context, "LogSendTask", "onFailure");

                                    String listenerKey = PreferenceUtil.getListenerKey(context);
                                    if(listenerKey != null){
                                    }
                                }
                            });
                    sender.sendLogs(list);
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, and the rows stay unsent.
                LorraraLogger.log(context, "LogSendTask", "LogSendHandler", e);
            }
        }
    }

}
