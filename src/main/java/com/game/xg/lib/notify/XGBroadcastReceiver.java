/*
 * Reacts to three broadcast actions: the alarm action from XGAlarmManager posts a notification
 * through XGNotification from the intent's extras, the click action starts the activity whose
 * class name came in the extras, and the dismissal action clears XGNotification's cache. Any other
 * action only logs.
 */
package com.game.xg.lib.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.game.xg.lib.XGLogger;

/**
 * 闹钟到时弹出通知; 点击通知打开游戏界面; 划掉通知清空通知缓存
 */
public class XGBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(XGLogger.Tag, "XGBroadcastReceiver onReceive: " + action);
        if ("notification_clicked".equals(action)) {
            // packageName 为游戏界面的类名
            String className = intent.getStringExtra("packageName");
            if (className == null) {
                return;
            }
            Intent launch = new Intent();
            launch.setClassName(context, className);
            // NEW_TASK is needed because a receiver's context is not an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else if ("notification_cancelled".equals(action)) {
            XGNotification.notifyCache.clear();
        } else if (XGAlarmManager.ACTION_ALARM_NOTIFY.equals(action)) {
            // A missing id extra falls back to 0.
            XGNotification.doNotify(context, intent.getStringExtra("packageName"), intent.getStringExtra("ticker"),
                    intent.getStringExtra("title"), intent.getStringExtra("text"),
                    intent.getIntExtra("id", 0));
        }
    }
}
