/*
 * Tests the local notification flow. XGAndroidHelper takes a JSON notice and schedules an alarm;
 * the fired alarm posts a notification on a channel; and that notification's click and delete
 * intents open the game and empty XGNotification.notifyCache. The alarm and notification shadows
 * record what was scheduled and posted, and fireLatest plays the system's part in firing an alarm.
 * The cache is static and is cleared in setUp, so tests do not see each other's notices.
 */
package com.game.xg.lib.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.game.xg.lib.XGAndroidHelper;
import com.game.xg.sanguo.XGAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The game activity is created and resumed before any helper call, so the helpers run with
        // the game open.
        Robolectric.buildActivity(XGAppActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        XGNotification.notifyCache.clear();
    }

    private static String notify(int id, int repeat, String when) {
        // For id 7, repeat 0 and a date pair it gives
        // {"content":"体力已满7","title":"三国","repeatInterval":0,"date":"2030-01-02 08:30:00","id":7};
        // the content ends with the id, so tests can tell notices apart.
        return "{\"content\":\"体力已满" + id + "\",\"title\":\"三国\",\"repeatInterval\":" + repeat
                + "," + when + ",\"id\":" + id + "}";
    }

    private ScheduledAlarm fireLatest() {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        // Fires the alarm at the end of the shadow's list, then idles the main looper so that the
        // work the fired broadcast starts has run.
        ScheduledAlarm alarm = all.get(all.size() - 1);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    @Test
    public void calendarNotify_schedulesAtDate_onceOrRepeating_andNothingWhenKeysMissing() throws Exception {
        // The expected trigger time is the date read in the default locale and time zone.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse("2030-01-02 08:30:00").getTime();

        XGAndroidHelper.addCalendarNotify(notify(7, 0, "\"date\":\"2030-01-02 08:30:00\""));
        XGAndroidHelper.addCalendarNotify(notify(8, 86400000, "\"date\":\"2030-01-02 08:30:00\""));
        XGAndroidHelper.addCalendarNotify("{\"content\":\"x\",\"title\":\"t\",\"date\":\"2030-01-02 08:30:00\",\"id\":9}");
        // Id 9 lacks repeatInterval and id 10's date does not parse, so only ids 7 and 8 may be
        // scheduled.
        XGAndroidHelper.addCalendarNotify(notify(10, 0, "\"date\":\"明天\""));

        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(2, all.size());
        Set<Long> intervals = new HashSet<>();
        for (ScheduledAlarm alarm : all) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(at, alarm.triggerAtTime);
            intervals.add(alarm.interval);
        }
        // 0 marks a one-off alarm, and 86400000 one that repeats daily.
        assertEquals(new HashSet<>(Arrays.asList(0L, 86400000L)), intervals);
    }

    @Test
    public void intervalNotify_firesDeltaFromNow() {
        long now = System.currentTimeMillis();
        XGAndroidHelper.addIntervalNotify(notify(3, 0, "\"delta\":60000"));
        ScheduledAlarm once = alarms.getNextScheduledAlarm();
        // The alarm must fall 60000 ms after the time read before the call, allowing up to 1 s for
        // the call itself.
        assertTrue(once.triggerAtTime - now >= 60000 && once.triggerAtTime - now < 61000);
        assertEquals(0, once.interval);

        XGAndroidHelper.addIntervalNotify(notify(4, 3600000, "\"delta\":1000"));
        // A nonzero repeatInterval becomes the alarm's interval, here one hour.
        assertEquals(3600000, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void firedAlarm_postsNotification_groupsSecond_clickOpensGame_dismissEmptiesCache() throws Exception {
        XGAndroidHelper.addIntervalNotify(notify(21, 0, "\"delta\":1000"));
        fireLatest();
        // Firing must have created the channel.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("XG_Channel_Id"));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification first = posted.get(0);
        assertEquals("XG_Channel_Id", first.getChannelId());
        assertEquals("三国", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("体力已满21", first.extras.getString(Notification.EXTRA_TEXT));

        XGAndroidHelper.addIntervalNotify(notify(22, 0, "\"delta\":1000"));
        fireLatest();
        posted = notifications.getAllNotifications();
        // Two notices plus one group summary make 3, and the summary's number counts the 2 grouped
        // notices.
        assertEquals(3, posted.size());
        int summaries = 0;
        for (Notification n : posted) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summaries++;
                assertEquals(2, n.number);
            }
        }
        assertEquals(1, summaries);
        // Each notice is posted under its own id, so the second did not replace the first.
        assertEquals("体力已满21", notifications.getNotification(21).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("体力已满22", notifications.getNotification(22).extras.getString(Notification.EXTRA_TEXT));

        // The click intent must start the game activity.
        first.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(XGAppActivity.class.getName(), started.getComponent().getClassName());

        // Dismissing the notice must empty the cache.
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(XGNotification.notifyCache.isEmpty());
    }

    @Test
    public void removeNotify_cancelsOnlyThatAlarm() {
        XGAndroidHelper.addIntervalNotify(notify(5, 0, "\"delta\":1000"));
        XGAndroidHelper.addIntervalNotify(notify(6, 0, "\"delta\":2000"));
        // Only alarm 5 is cancelled; alarm 6 stays and, when fired, posts its own text.
        XGAndroidHelper.removeNotify(5);
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        fireLatest();
        assertEquals("体力已满6", notifications.getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TEXT));
    }
}
