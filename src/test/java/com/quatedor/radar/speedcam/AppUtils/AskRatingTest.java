/*
 * Runs MainActivity under Robolectric and fires the alarms it schedules by hand, reading back
 * notification 2402 (welcome text) and 2401 (rating title). alarmIn finds a scheduled alarm by how
 * far ahead it is due. fire sends its PendingIntent and drains the main looper so the receiver can
 * post before the notification is looked up. In each test the alarm first fires while the activity
 * is in the foreground and nothing may appear. The activity is then stopped, the alarm due later
 * is found and fired, and the notification is expected. Cancelling all and firing that alarm again
 * checks the notification is not posted a second time.
 */
package com.quatedor.radar.speedcam.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Help.VoteActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The welcome and rate-this-app notifications, from the alarms MainActivity sets at each start.
 */
@RunWith(AppTestRunner.class)
public class AskRatingTest {

    /**
     * DAY is 86,400,000 ms; both constants are compared with wall-clock trigger times in
     * milliseconds.
     */
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
    }

    // The alarm due in about `delay` from now
    private ShadowAlarmManager.ScheduledAlarm alarmIn(long delay) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A match allows one minute either way: for a 50 minute delay, any alarm due between
            // 49 and 51 minutes from now counts, which absorbs the time spent in setup. The first
            // match in the shadow's list is returned.
            if (Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - delay) < MINUTE) return alarm;
        }
        // The message gives whole minutes, so a two-day delay reads as 2880 min.
        throw new AssertionError("no alarm in " + delay / MINUTE + " min");
    }

    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) throws Exception {
        // Sending the alarm's PendingIntent is how the system would deliver it; getNotification
        // returns null when nothing was posted under that id.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void welcomeNotificationWaitsUntilTheAppIsLeft_andShowsOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // While the activity is resumed, the welcome alarm's firing posts nothing.
        assertNull(fire(alarmIn(50 * MINUTE), 2402));

        main.pause().stop();
        // Looked up again by delay after the stop, so whichever alarm is then due about 50 minutes
        // out is the one fired.
        ShadowAlarmManager.ScheduledAlarm later = alarmIn(50 * MINUTE);
        Notification welcome = fire(later, 2402);
        assertEquals(app.getString(R.string.not_welcome_subtitle), welcome.extras.getString(Notification.EXTRA_TEXT));

        // once only
        notifications.cancelAll();
        assertNull(fire(later, 2402));
    }

    @Test
    public void rateNotificationSoonerAfterManyStarts_onceAndTapOpensTheRatingScreen() throws Exception {
        // Nine earlier starts stored under "times2" make setup() the tenth start, which the test
        // expects to put the rating alarm two days ahead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("times2", 9).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the 10th start: due in 2 days; it fires while the app is on screen and comes back an hour later
        assertNull(fire(alarmIn(2 * DAY), 2401));
        main.pause().stop();
        // After the foreground firing, the rating reminder is expected about an hour ahead.
        ShadowAlarmManager.ScheduledAlarm reminder = alarmIn(60 * MINUTE);
        Notification rate = fire(reminder, 2401);
        assertEquals(app.getString(R.string.vote_app_not_title), rate.extras.getString(Notification.EXTRA_TITLE));

        // Robolectric records started activities but does not launch them, so each hop is built by
        // hand from the previous one's started intent. The notification opens SplashActivity,
        // which forwards to MainActivity, which must start VoteActivity for a result with
        // "intfrmnft" set.
        rate.contentIntent.send();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Intent toMain = shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent vote = shadowOf(opened).getNextStartedActivityForResult().intent;
        assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
        assertTrue(vote.getBooleanExtra("intfrmnft", false));

        // once only
        notifications.cancelAll();
        assertNull(fire(reminder, 2401));
    }
}
