/*
 * Reacts to two broadcasts. After device boot it re-arms the daily alarm while any skin is still
 * locked. When that alarm fires, it unlocks the next skin and schedules the following alarm.
 * NotificationSetterService schedules the alarm with the same action string this receiver matches,
 * and both share the "NextNotificationTime" entry in the "AppPrefs" preferences. After an unlock,
 * a running MainActivity is told through local broadcasts; otherwise a system notification is
 * posted that opens MainActivity.
 */
package clock.notificationHelpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import clock.R;
import clock.activities.MainActivity;
import clock.skinHelper.LordOfTheSkins;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * On Android O and later this id names both the created channel and the builder's channel, so
     * the two must stay equal or the notification has no channel to post to.
     */
    private static final String NOTIFICATIONS_CHANNEL_ID_NEW_SKINS = "com.dwt.digiclockyweatherwidget";

    @Override
    public void onReceive(Context context, Intent intent) {
        LordOfTheSkins skinsLord = LordOfTheSkins.getInstance(context);
        // A null intent or action becomes the empty string, which matches neither branch, so such
        // a broadcast does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            action = "";
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            if (skinsLord.isThereAnyLockedSkin()) {
                // After boot the stored "NextNotificationTime" is still present, so startAlarm
                // keeps it if it is more than 5 minutes ahead and otherwise fires 5 minutes from
                // now; e.g. a time due in 2 minutes becomes now + 5 minutes.
                restartAlarm(context);
            }
        } else if (action.equalsIgnoreCase("com.BestDigitalClockWidget.LiveWallpapersGallery" + NotificationSetterService.ACTION_SHOW_NOTIFICATION_SUFFIX)) {
            // A result of zero or less skips everything below, so the alarm is not re-armed and
            // the chain ends here.
            int chosenSkinToUnlock = skinsLord.findNextOrderNumOfSkinToUnlock();
            //inside notification, chosenSkinToUnlock always must be > 0
            if (chosenSkinToUnlock > 0) {
                skinsLord.setOrderNumOfSkinToUnlock(chosenSkinToUnlock);
                skinsLord.unlockSkin();
                // The fired "NextNotificationTime" is spent, so it is cleared before restartAlarm
                // reads it; the next alarm then comes the next day. The alarm chain stops once no
                // locked skin remains.
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().remove("NextNotificationTime").apply();
                // With the preference removed, startAlarm picks the delay from the current hour:
                // at 21:00 it adds 14 hours, firing at 11:00; at 08:00 it adds 34 hours, firing at
                // 18:00 the next day.
                if (skinsLord.isThereAnyLockedSkin())
                    restartAlarm(context);
                // While MainActivity is running, the unlock is reported through local broadcasts
                // instead of a notification. NumberOfUnlockedBackgrounds and CurrentTab are not
                // updated on this path.
                if (MainActivity.isThereActiveInstance()) {
                    // Receivers must register these exact action strings; the first carries the
                    // unlocked number under "EXTRA_UNLOCKED_ITEM_NUM_KEY", the second carries no
                    // extras.
                    Intent newItemDownloadedIntent = new Intent("ACTION_REFRESH_UNLOCKED_ITEM");
                    newItemDownloadedIntent.putExtra("EXTRA_UNLOCKED_ITEM_NUM_KEY", chosenSkinToUnlock);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(newItemDownloadedIntent);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG"));
                }
                else {
                    showNotification(context, chosenSkinToUnlock);
                }
            }
        }
    }

    /**
     * Builds a new NotificationSetterService on each call and runs stopAlarm, then startAlarm;
     * scheduling an equal PendingIntent again replaces any alarm AlarmManager already holds for
     * it.
     */
    private void restartAlarm(Context context) {
        NotificationSetterService notificationSetterService = new NotificationSetterService(context);
        notificationSetterService.stopAlarm();
        notificationSetterService.startAlarm();
    }

    private void showNotification(Context context, int chosenSkinToUnlock) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // NEW_TASK is needed to start an activity from a receiver, and CLEAR_TASK makes it open in
        // a fresh task.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.notification_from_backgrounds);
        // The big picture is looked up by name, so skin 7 needs a drawable named "skin7".
        int res = context.getResources().getIdentifier("skin"+chosenSkinToUnlock, "drawable", context.getPackageName());
		Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), res);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Icon icon = Icon.createWithResource(context, R.drawable.ic_launcher);
                Notification.Action.Builder settingsBuilder = new Notification.Action.Builder(icon, context.getString(R.string.notification_icon_text), pIntent);
                Notification.Builder notificationBuilder = new Notification.Builder(context, NOTIFICATIONS_CHANNEL_ID_NEW_SKINS)
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.notification_main_text))
                        .setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(bigIcon))
                        .addAction(settingsBuilder.build())
                        .setAutoCancel(true);
                // Creating a channel whose id already exists leaves its user settings in place, so
                // repeating this on each notification is allowed; it must run before notify.
                NotificationChannel channel = new NotificationChannel(NOTIFICATIONS_CHANNEL_ID_NEW_SKINS, context.getString(R.string.notifications_channel_name_new_backgrounds), NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(channel);
                Notification notification = notificationBuilder.build();
                // The fixed id 1250 means a new notification replaces an earlier one still
                // showing.
                nm.notify(1250, notification);
            }
            else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title).setContentText(context.getString(R.string.notification_main_text))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigIcon))
                        .setContentIntent(pIntent)
                        .addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), pIntent);
                nm.notify(1250, builder.build());
            }
        }
        // These values are written even when no NotificationManager was available.
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        //store current number of unlocked items
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("NumberOfUnlockedBackgrounds", chosenSkinToUnlock)
                .putInt("CurrentTab", 2);
        editor.apply();
    }
}
