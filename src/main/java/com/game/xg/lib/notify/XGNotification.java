/*
 * Posts a local notification and keeps the text of every call in a shared static cache, so later
 * notifications can show all earlier messages. doNotify adds the text to the cache first and then
 * picks a path by OS version. Below API 26, one notification is built, and it switches to an inbox
 * list of all cached texts once more than one is cached. From API 26, it makes a high-importance
 * channel, posts the single notification, and adds a group summary when the cache holds more than
 * one entry. Both paths use setIntent, so taps and dismissals reach XGBroadcastReceiver as
 * broadcasts.
 */
package com.game.xg.lib.notify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.game.xg.lib.XGLogger;
import com.game.xg.lib.XGResourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class XGNotification {

  public static String Tag = XGLogger.Tag;
  /**
   * Shared by all calls. Each entry is a map holding only a "text" key. Its size decides whether
   * grouping happens: after a third call the size is 3, and 3 is shown as the count.
   */
  public static Vector<Map<String, String>> notifyCache = new Vector<Map<String, String>>();
  public static int notifyId;

  // 8.0需要适配的代码
  @SuppressLint("NotificationTrampoline")
  private static NotificationCompat.Builder _getNotification(Context context,
      String channelId,
      String name,
      String groupId,
      String className,
      String title,
      String text) {
    // 设置大的图标

    int iconId = context.getApplicationInfo().icon; // get app 's logo

    // If the app icon resource can't be decoded as a bitmap, decodeResource returns null and the
    // notification gets no large icon.
    Resources imageRes = context.getResources();
    Bitmap largeIcon = BitmapFactory.decodeResource(imageRes, iconId);

    // The small icon is looked up by the resource name "ic_notify" through XGResourceUtils.
    int resIcon = XGResourceUtils.getDrawableId(context, "ic_notify");

    // The channel id must name a channel that exists on API 26+. doNotifyOnAndroid8 creates it
    // before calling this.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
    // setGroup ties this notification to the summary that uses the same group id. setAutoCancel
    // removes it from the shade once it is tapped.
    mBuilder.setSmallIcon(resIcon)
        .setColor(Color.argb(0xff, 0x13, 0x6e, 0x82))
        .setLargeIcon(largeIcon)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .setTicker(name)
        .setGroup(groupId)
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentText(text);

    //    利用意图跳转
    setIntent(mBuilder, context, className);
    // Returned unbuilt, so the caller can still turn one copy into a group summary before calling
    // build.
    return mBuilder;
  }

  /**
   * onlyID is the notification id, so posting again with the same id replaces the earlier one. The
   * text is cached before dispatch, so both paths see the current message in the cache.
   */
  public static void doNotify(Context context, String className, String name, String title,
      String text, int onlyID) {
    Map<String, String> dataItem = new HashMap<String, String>();
    dataItem.put("text", text);
    notifyCache.add(dataItem);

    // NotificationChannel and channel-bound posting exist only from API 26 (O).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      doNotifyOnAndroid8(context, className, name, title, text, onlyID);
    } else {
      doNotifyBelowAndroid8(context, className, name, title, text, onlyID);
    }
  }

  private static void doNotifyBelowAndroid8(Context context,
      String className,
      String name,
      String title,
      String text,
      int onlyID) {
    int iconId = context.getApplicationInfo().icon;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);

    Resources imageRes = context.getResources();
    int resIcon = XGResourceUtils.getDrawableId(context, "ic_notify");

    // There are no channels on these versions, so the builder is made without a channel id.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
    mBuilder.setSmallIcon(resIcon)
        .setColor(Color.argb(0xff, 0x13, 0x6e, 0x82));
    mBuilder.setLargeIcon(BitmapFactory.decodeResource(imageRes, iconId));
    mBuilder.setTicker(name);
    mBuilder.setAutoCancel(true);

    // Example: after calls with "a", "b" and "c", the title comes from app_notification_title, the
    // content text is "a" (the oldest entry), the number is 3 and the inbox lists a, b, c. The
    // title and text passed to this call are not shown directly.
    if (notifyCache.size() > 1) {
      int strID = XGResourceUtils.getStringId(context, "app_notification_title");
      mBuilder.setContentTitle(context.getString(strID));
      mBuilder.setContentText(notifyCache.get(0).get("text"));
      mBuilder.setNumber(notifyCache.size());

      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      inboxStyle.setBigContentTitle(context.getString(strID));

      for (int i = 0; i < notifyCache.size(); ++i) {
        inboxStyle.addLine(notifyCache.get(i).get("text"));
      }

      mBuilder.setStyle(inboxStyle);
    } else {
      mBuilder.setContentTitle(title);
      mBuilder.setContentText(text);
    }

    setIntent(mBuilder, context, className);
    // The defaults are set on the built Notification. The flags are ORed, so sound, vibration and
    // lights are all requested.
    Notification notification = mBuilder.build();
    notification.defaults = Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    notificationManager.notify(onlyID, notification);
  }

  /**
   * The click and delete PendingIntents share request code 0 and the same receiver. Their
   * different actions keep them apart as separate PendingIntents. FLAG_ONE_SHOT lets each be sent
   * only once. The click intent carries className under the "packageName" extra.
   */
  private static void setIntent(NotificationCompat.Builder mBuilder, Context context, String className) {
    Intent intent = new Intent(context, XGBroadcastReceiver.class);
    intent.setAction("notification_clicked");
    intent.putExtra("packageName", className);
    PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
        PendingIntent.FLAG_ONE_SHOT);
    mBuilder.setContentIntent(pi);

    Intent intentCancel = new Intent(context, XGBroadcastReceiver.class);
    intentCancel.setAction("notification_cancelled");
    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context.getApplicationContext(),
        0,
        intentCancel, PendingIntent.FLAG_ONE_SHOT);
    mBuilder.setDeleteIntent(pendingIntentCancel);
  }

  // 8.0设置适配
  @TargetApi(Build.VERSION_CODES.O)
  private static void doNotifyOnAndroid8(Context context,
      String className,
      String name,
      String title,
      String text,
      int onlyID) {
    NotificationManager notificationManager = context.getSystemService(
        NotificationManager.class);

    Log.d(Tag, "doNotifyOnAndroid8 :" + name);
    Log.d(Tag, "doNotifyOnAndroid8 :" + title);
    Log.d(Tag, "doNotifyOnAndroid8 :" + text);
    Log.d(Tag, "doNotifyOnAndroid8 :" + Integer.toString(onlyID));
    String CHANNEL_ID = "XG_Channel_Id";
    int strID = XGResourceUtils.getStringId(context, "app_notification_channel_name");
    CharSequence CHANNEL_NAME = context.getString(strID);
    int importance = NotificationManager.IMPORTANCE_HIGH;

    // Creating a channel whose id already exists does not duplicate it. The system then updates
    // only its name and description, so changes here to importance, lights or vibration do not
    // reach an existing channel.
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

    channel.enableLights(true);
    channel.setLightColor(Color.GREEN);
    channel.enableVibration(true);
    notificationManager.createNotificationChannel(channel);

    String GROUP_ID = "GROUP_KEY_WORK_NOTIFY_MESSAGE";
    NotificationCompat.Builder notification = _getNotification(context, CHANNEL_ID, name, GROUP_ID,
        className, title, text);
    // The individual notification is posted first, under the caller's id.
    notificationManager.notify(onlyID, notification.build());

    // With more than one cached entry, a summary is posted under the fixed id 0, so each new
    // summary replaces the last. setGroupSummary makes the system fold the group's notifications
    // under it, and its number is the cache size.
    if (notifyCache.size() > 1) {
      int strID2 = XGResourceUtils.getStringId(context, "app_notification_title");
      NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
      notificationStyle.setSummaryText(context.getString(strID2));
      NotificationCompat.Builder notificationGroup = _getNotification(context, CHANNEL_ID, name, GROUP_ID, className, title,
          text);

      notificationGroup.setNumber(notifyCache.size())
          .setStyle(notificationStyle)
          .setGroupSummary(true);
      notificationManager.notify(0, notificationGroup.build());
    }
  }
}
