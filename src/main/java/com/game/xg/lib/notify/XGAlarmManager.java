/*
 * Schedules local notifications through AlarmManager from JSON strings, either at a local calendar
 * time or at an offset from now, optionally repeating. Each alarm is a broadcast to
 * XGBroadcastReceiver with a fixed action, and the JSON "id" is the PendingIntent request code, so
 * scheduling the same id again replaces the earlier alarm and cancelNotify(id) finds it. Bad JSON
 * or a bad date is logged and no alarm is set.
 */
package com.game.xg.lib.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.game.xg.lib.XGLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 本地定时通知: 闹钟到时由 XGBroadcastReceiver 弹出通知
 */
public class XGAlarmManager {

    public static final String ACTION_ALARM_NOTIFY = "com.game.xg.lib.notify.ALARM_NOTIFY";

    // date 格式 yyyy-MM-dd HH:mm:ss (本地时间)
    public static void addCalendarNotify(Context context, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The date is read in the device's default time zone, so the same string fires at
            // different absolute instants on devices set to different zones.
            long triggerAt = format.parse(json.getString("date")).getTime();
            addNotify(context, json, triggerAt);
        } catch (JSONException | ParseException e) {
            Log.e(XGLogger.Tag, "addCalendarNotify failed: " + e);
        }
    }

    // triggerOffset: 距现在的毫秒数
    public static void addIntervalNotify(Context context, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // triggerOffset is in milliseconds, so 60000 fires one minute after this call.
            addNotify(context, json, System.currentTimeMillis() + json.getLong("triggerOffset"));
        } catch (JSONException e) {
            Log.e(XGLogger.Tag, "addIntervalNotify failed: " + e);
        }
    }

    public static void cancelNotify(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this bare intent with the same action, component and
        // request code matches the one built with extras in addNotify.
        alarmManager.cancel(getPendingIntent(context, alarmIntent(context), id));
    }

    private static void addNotify(Context context, JSONObject json, long triggerAt)
            throws JSONException {
        // "id" is required: getInt throws when it is missing and no alarm is set, while the other
        // fields fall back to "" through optString.
        int id = json.getInt("id");
        Intent intent = alarmIntent(context);
        intent.putExtra("id", id);
        intent.putExtra("ticker", json.optString("ticker"));
        intent.putExtra("title", json.optString("title"));
        intent.putExtra("text", json.optString("text"));
        intent.putExtra("packageName", json.optString("packageName"));
        PendingIntent pi = getPendingIntent(context, intent, id);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With intervalAtMillis the alarm repeats every that many milliseconds from triggerAt;
        // without it the alarm fires once.
        if (json.has("intervalAtMillis")) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt,
                    json.getLong("intervalAtMillis"), pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
        Log.d(XGLogger.Tag, "XGAlarmManager: notify " + id + " at " + triggerAt);
    }

    private static Intent alarmIntent(Context context) {
        Intent intent = new Intent(context, XGBroadcastReceiver.class);
        intent.setAction(ACTION_ALARM_NOTIFY);
        return intent;
    }

    private static PendingIntent getPendingIntent(Context context, Intent intent, int id) {
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for the same id but swaps in the new
        // extras.
        return PendingIntent.getBroadcast(context.getApplicationContext(), id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
