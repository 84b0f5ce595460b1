/*
 * Tests the once-a-day background unlock across its whole path. MainActivity's first start and
 * NotificationSetterService.startAlarm schedule an RTC_WAKEUP alarm aimed at NotificationReceiver
 * and store its time as NextNotificationTime. Firing the alarm unlocks the next locked skin
 * through LordOfTheSkins and stores the set. It then either posts a notification or, with
 * MainActivity in front, shows a dialog and refreshes the grid, and in both cases schedules the
 * next day's alarm. Further tests cover migration of the old unlock count, the chain stopping once
 * all ten skins are unlocked, rescheduling on boot, and how startAlarm treats stored times.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import clock.activities.MainActivity;
import clock.adapters.PagerAdapter;
import clock.notificationHelpers.NotificationReceiver;
import clock.notificationHelpers.NotificationSetterService;
import clock.skinHelper.LordOfTheSkins;

/**
 * The daily background unlock, through MainActivity, NotificationSetterService (the alarm),
 * the manifest-registered NotificationReceiver and the Backgrounds grid.
 *
 * The app reads the real wall clock, so "now" here is the real time too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyUnlockTest {

    /**
     * Must equal the action on the app's alarm intent. The tests compare saved intents against it
     * and send it by hand.
     */
    private static final String ACTION_SHOW_NOTIFICATION =
            "com.BestDigitalClockWidget.LiveWallpapersGallery.AlarmService.action.SHOW_NOTIFICATION";
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    private final Application app = TestSupport.app();
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // These shadows let the tests list and fire scheduled alarms and count posted
        // notifications.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theAlarmUnlocksTheNextBackgroundPostsTheNotificationAndSetsTomorrowsAlarm() {
        // First start: the alarm is set for the next day between 10:00 and 20:00.
        TestSupport.placeWidget();
        ActivityController<MainActivity> main = launch();
        ShadowAlarmManager.ScheduledAlarm first = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        assertNextDayDaytime(first.triggerAtTime, System.currentTimeMillis());
        // The stored time equals the alarm's own trigger time.
        assertEquals(first.triggerAtTime, prefs.getLong("NextNotificationTime", -1));
        Intent alarmIntent = shadowOf(first.operation).getSavedIntent();
        assertEquals(ACTION_SHOW_NOTIFICATION, alarmIntent.getAction());
        assertEquals(NotificationReceiver.class.getName(), alarmIntent.getComponent().getClassName());

        // The user leaves the app.
        main.pause().stop();
        // After pause and stop no instance counts as active, so the fired alarm takes the
        // notification path, not the dialog path.
        assertFalse(MainActivity.isThereActiveInstance());

        // The alarm goes off at its time: the stored time is the time it fires.
        long firedAt = System.currentTimeMillis();
        // The real trigger lies a day ahead, so the stored time is rewritten to now, making this
        // firing look on time.
        prefs.edit().putLong("NextNotificationTime", firedAt).commit();
        // fireAlarm sends the alarm's PendingIntent to the manifest-registered receiver, and idle
        // then runs the resulting main-thread work.
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        // The next locked background (4) is unlocked and stored.
        assertTrue(LordOfTheSkins.getInstance(app).isUnlocked(4));
        assertFalse(LordOfTheSkins.getInstance(app).isUnlocked(5));
        assertEquals(set(1, 2, 3, 4), storedUnlocked());
        assertEquals(4, prefs.getInt("NumberOfUnlockedBackgrounds", -1));
        // CurrentTab is set to 2, the Backgrounds page index in the pager.
        assertEquals(2, prefs.getInt("CurrentTab", -1));

        // The notification carries its picture.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(1250);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_from_backgrounds),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_main_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertNotNull(picture);
        // The system scales big pictures down to its maximum size.
        Bitmap skin4 = skinBitmap(4);
        assertTrue(scaled(skin4, picture).sameAs(picture));
        // skin5 scaled the same way must not match, so the match with skin4 is not an accident of
        // scaling.
        assertFalse(scaled(skinBitmap(5), picture).sameAs(picture));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // getNotificationChannel returns null unless the channel was created.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("com.dwt.digiclockyweatherwidget"));

        // The next alarm comes the next day, not 5 minutes on.
        ShadowAlarmManager.ScheduledAlarm next = onlyAlarm();
        assertTrue("next alarm " + (next.triggerAtTime - firedAt) / MINUTE + " min after the fired one",
                next.triggerAtTime - firedAt >= 14 * HOUR);
        assertNextDayDaytime(next.triggerAtTime, firedAt);
        assertEquals(next.triggerAtTime, prefs.getLong("NextNotificationTime", -1));
        assertEquals(ACTION_SHOW_NOTIFICATION, shadowOf(next.operation).getSavedIntent().getAction());

        // Opening the app again: no second first-run alarm, and 4 is unlocked in the grid.
        ActivityController<MainActivity> again = launch();
        // Still exactly one alarm at the same time, so the second launch did not replace it with a
        // new first-run alarm.
        assertEquals(next.triggerAtTime, onlyAlarm().triggerAtTime);
        RecyclerView grid = grid(again.get());
        // Positions 4 and 5 hold skins 4 and 5. Only skin 4 loses its lock.
        assertEquals(View.INVISIBLE, itemView(grid, 4).findViewById(R.id.bg_item_lock_image).getVisibility());
        assertEquals(View.VISIBLE, itemView(grid, 5).findViewById(R.id.bg_item_lock_image).getVisibility());
    }

    @Test
    public void lordOfTheSkinsMigratesTheOldCountAndFindsTheNextLocked() {
        // A new user: 1..3 unlocked, the next is 4.
        LordOfTheSkins fresh = LordOfTheSkins.getInstance(app);
        // With empty prefs and no old count, migration leaves the defaults: skins 1..3 unlocked
        // and 10 skins in total.
        fresh.updateOldUsersData();
        assertUnlockedExactly(fresh, 1, 2, 3);
        assertEquals(4, fresh.findNextOrderNumOfSkinToUnlock());
        assertTrue(fresh.isThereAnyLockedSkin());
        assertEquals(10, fresh.getTotalNumOfSkins());

        // An old user with the old count of 6: 4..6 are added and stored.
        TestSupport.reset();
        prefs.edit().clear().putInt("NumberOfUnlockedBackgrounds", 6).commit();
        LordOfTheSkins old = LordOfTheSkins.getInstance(app);
        // Before updateOldUsersData runs, the old count has no effect and skin 4 is still locked.
        assertFalse(old.isUnlocked(4));
        old.updateOldUsersData();
        assertUnlockedExactly(old, 1, 2, 3, 4, 5, 6);
        assertEquals(set(1, 2, 3, 4, 5, 6), storedUnlocked());
        assertEquals(7, old.findNextOrderNumOfSkinToUnlock());

        // A count below what is already unlocked changes nothing.
        TestSupport.reset();
        // The stored set includes 8, out of order. A count of 4 is below the five already
        // unlocked, so migration adds nothing, and the next skin to unlock is the lowest locked
        // one, 5, not 9.
        prefs.edit().clear().putStringSet("keyUnlockedSkins", set(1, 2, 3, 4, 8)).putInt("NumberOfUnlockedBackgrounds", 4).commit();
        LordOfTheSkins ahead = LordOfTheSkins.getInstance(app);
        ahead.updateOldUsersData();
        assertUnlockedExactly(ahead, 1, 2, 3, 4, 8);
        assertEquals(5, ahead.findNextOrderNumOfSkinToUnlock());

        // unlockSkin unlocks the recorded one, once.
        ahead.setOrderNumOfSkinToUnlock(5);
        // The second call changes nothing, because skin 5 is already in the set.
        ahead.unlockSkin();
        ahead.unlockSkin();
        assertUnlockedExactly(ahead, 1, 2, 3, 4, 5, 8);
        assertEquals(6, ahead.findNextOrderNumOfSkinToUnlock());

        // All unlocked: nothing left.
        TestSupport.reset();
        prefs.edit().clear().putStringSet("keyUnlockedSkins", set(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)).commit();
        LordOfTheSkins all = LordOfTheSkins.getInstance(app);
        assertFalse(all.isThereAnyLockedSkin());
        // -1 signals that no skin is left locked.
        assertEquals(-1, all.findNextOrderNumOfSkinToUnlock());
    }

    @Test
    public void noAlarmIsSetOnceAllBackgroundsAreUnlocked() {
        // Nine of ten are unlocked, so skin 10 is the last locked one and startAlarm still
        // schedules an alarm.
        prefs.edit().putStringSet("keyUnlockedSkins", set(1, 2, 3, 4, 5, 6, 7, 8, 9)).commit();
        new NotificationSetterService(app).startAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();

        // The last locked one unlocks; the chain stops.
        prefs.edit().putLong("NextNotificationTime", System.currentTimeMillis()).commit();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LordOfTheSkins.getInstance(app).isUnlocked(10));
        assertFalse(LordOfTheSkins.getInstance(app).isThereAnyLockedSkin());
        assertEquals(1, notifications.size());
        // No alarm remains after the last unlock, which ends the daily chain.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A stray alarm or a reboot now does nothing.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        sendAlarmBroadcast();
        sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootCompletedSetsTheAlarmAgain() {
        // After a reboot, with no alarm stored: the next day.
        long now = System.currentTimeMillis();
        // Robolectric delivers this to manifest-registered receivers, and sendBroadcast idles so
        // the alarm is scheduled before the check.
        sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNextDayDaytime(alarm.triggerAtTime, now);
        assertEquals(ACTION_SHOW_NOTIFICATION, shadowOf(alarm.operation).getSavedIntent().getAction());

        // With an alarm stored for later: that time is kept.
        long stored = System.currentTimeMillis() + 3 * HOUR;
        prefs.edit().putLong("NextNotificationTime", stored).commit();
        sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // onlyAlarm still finds a single alarm, so the reboot replaced the earlier alarm rather
        // than adding a second one.
        assertEquals(stored, onlyAlarm().triggerAtTime);

        // A reboot unlocks nothing by itself.
        assertNull(storedUnlocked());
        assertEquals(0, notifications.size());
    }

    @Test
    public void withTheAppInFrontTheGridRefreshesAndADialogShowsInsteadOfTheNotification() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        // With an active instance, the firing below takes the dialog path.
        assertTrue(MainActivity.isThereActiveInstance());
        RecyclerView grid = grid(activity);
        assertEquals(View.VISIBLE, itemView(grid, 4).findViewById(R.id.bg_item_lock_image).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        long firedAt = System.currentTimeMillis();
        prefs.edit().putLong("NextNotificationTime", firedAt).commit();
        alarms.fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LordOfTheSkins.getInstance(app).isUnlocked(4));
        assertEquals(set(1, 2, 3, 4), storedUnlocked());
        // No notification is posted while the app is in front.
        assertEquals(0, notifications.size());
        assertEquals(View.INVISIBLE, itemView(grid, 4).findViewById(R.id.bg_item_lock_image).getVisibility());
        assertEquals(View.VISIBLE, itemView(grid, 5).findViewById(R.id.bg_item_lock_image).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_text_new_skin_unlocked), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The next alarm still comes the next day.
        ShadowAlarmManager.ScheduledAlarm next = onlyAlarm();
        assertTrue(next.triggerAtTime - firedAt >= 14 * HOUR);
        assertNextDayDaytime(next.triggerAtTime, firedAt);
        assertEquals(next.triggerAtTime, prefs.getLong("NextNotificationTime", -1));

        // Selecting the newly unlocked background works.
        itemView(grid, 4).findViewById(R.id.bg_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, prefs.getInt("CurrentBackground", -1));
    }

    @Test
    public void startAlarmKeepsAStoredFutureTime() {
        // Three hours ahead is well clear of the 5-minute rule below, so the time is kept exactly
        // as stored.
        long stored = System.currentTimeMillis() + 3 * HOUR;
        prefs.edit().putLong("NextNotificationTime", stored).commit();
        new NotificationSetterService(app).startAlarm();
        assertEquals(stored, onlyAlarm().triggerAtTime);
        assertEquals(stored, prefs.getLong("NextNotificationTime", -1));

        // A stored time that is (nearly) due is put 5 minutes on, not fired at once.
        long before = System.currentTimeMillis();
        // Two minutes ahead counts as nearly due, so the trigger moves to the app's now plus 5
        // minutes. before and after bracket the app's clock reading: with before = T and after = T
        // + 3 ms, the trigger must fall in [T + 5 min, T + 5 min + 3 ms].
        prefs.edit().putLong("NextNotificationTime", before + 2 * MINUTE).commit();
        new NotificationSetterService(app).startAlarm();
        long after = System.currentTimeMillis();
        long trigger = onlyAlarm().triggerAtTime;
        assertTrue(trigger >= before + 5 * MINUTE && trigger <= after + 5 * MINUTE);
        // The moved time is written back as well.
        assertEquals(trigger, prefs.getLong("NextNotificationTime", -1));

        // Nothing stored: the next day.
        prefs.edit().remove("NextNotificationTime").commit();
        long now = System.currentTimeMillis();
        // With nothing stored, startAlarm falls back to a time on the next day.
        new NotificationSetterService(app).startAlarm();
        assertNextDayDaytime(onlyAlarm().triggerAtTime, now);
    }

    // --- helpers ---

    private ActivityController<MainActivity> launch() {
        // The launcher intent starts the activity the way opening the app from the home screen
        // does.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Advances 11 seconds of looper time, as AppRunner does, so the loading screen's timed
        // steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return controller;
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is scheduled, so every caller also checks that no
        // duplicate was added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    /** The alarm's broadcast as the system would send it, without a scheduled alarm. */
    private void sendAlarmBroadcast() {
        // setPackage limits delivery to this app, so the manifest-declared receiver gets it as an
        // explicit broadcast.
        sendBroadcast(new Intent(ACTION_SHOW_NOTIFICATION).setPackage(app.getPackageName()));
    }

    private void sendBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The time lies on the day after {@code from}, between 10:00 and 20:00. */
    private static void assertNextDayDaytime(long time, long from) {
        // Uses the default time zone, so the day and hour are judged in local time. For example,
        // from 22:30 on day D, 14:00 on D+1 passes, while 09:59 or 20:00 on D+1 fail.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(from);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        // This readable time is the failure message for each assertion below.
        String shown = at.getTime().toString();
        // Comparing year and day-of-year together handles the step from 31 December to 1 January.
        assertEquals(shown, tomorrow.get(Calendar.YEAR), at.get(Calendar.YEAR));
        assertEquals(shown, tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        int hour = at.get(Calendar.HOUR_OF_DAY);
        assertTrue(shown, hour >= 10 && hour < 20);
    }

    private Set<String> storedUnlocked() {
        // The null default tells "never stored" apart from an empty set.
        return prefs.getStringSet("keyUnlockedSkins", null);
    }

    private static Set<String> set(int... skins) {
        Set<String> set = new HashSet<>();
        for (int skin : skins) {
            set.add(String.valueOf(skin));
        }
        return set;
    }

    private static void assertUnlockedExactly(LordOfTheSkins lord, int... skins) {
        Set<Integer> expected = new HashSet<>();
        // Checks all ten skins, so an extra unlocked skin fails just like a missing one.
        Arrays.stream(skins).forEach(expected::add);
        for (int skin = 1; skin <= 10; skin++) {
            assertEquals("skin " + skin, expected.contains(skin), lord.isUnlocked(skin));
        }
    }

    private Bitmap skinBitmap(int skin) {
        int id = app.getResources().getIdentifier("skin" + skin, "drawable", app.getPackageName());
        return android.graphics.BitmapFactory.decodeResource(app.getResources(), id);
    }

    private static Bitmap scaled(Bitmap bitmap, Bitmap like) {
        // Filtered scaling to the other bitmap's width and height, so the results can be compared
        // with sameAs.
        return Bitmap.createScaledBitmap(bitmap, like.getWidth(), like.getHeight(), true);
    }

    private static RecyclerView grid(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asserts that the pager opened on the Backgrounds tab before reading that fragment's
        // view.
        assertEquals(2, pager.getCurrentItem());
        PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
        return adapter.bgSettingsFragment.getView().findViewById(R.id.items_recycler_view);
    }

    /** The item view at an adapter position; skin n (n >= 3, up to 7) sits at position n. */
    private static View itemView(RecyclerView grid, int pos) {
        // Scrolls first, because only bound positions have a view holder. Otherwise the lookup
        // returns null and the assert fails.
        grid.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pos);
        assertNotNull("no view at " + pos, holder);
        return holder.itemView;
    }
}
