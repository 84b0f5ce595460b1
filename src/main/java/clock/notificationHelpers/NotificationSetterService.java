package clock.notificationHelpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Schedules the one-shot RTC_WAKEUP alarm that delivers the show-notification action to
 * NotificationReceiver.
 */
public class NotificationSetterService {

	static final String ACTION_SHOW_NOTIFICATION_SUFFIX = ".AlarmService.action.SHOW_NOTIFICATION";
	
    private Context mContext;
    private AlarmManager am;
    private PendingIntent alarmSender;

    public NotificationSetterService(Context context){
       mContext = context;
    }

	public void startAlarm() {
		Intent intent = new Intent(mContext, NotificationReceiver.class);
		String action = "com.BestDigitalClockWidget.LiveWallpapersGallery" + ACTION_SHOW_NOTIFICATION_SUFFIX;
		intent.setAction(action);
		// alarmSender is kept so stopAlarm on this same instance can cancel it.
		alarmSender = PendingIntent.getBroadcast(mContext, 0, intent, 0);	
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		//first, check the stored next notification time, to be sure it is at least 5 minutes from now
		long minNextNotificationTime = System.currentTimeMillis();
		SharedPreferences prefs = mContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (prefs.contains("NextNotificationTime")) {
			long lastNotificationTime = prefs.getLong("NextNotificationTime", 0);
			// Example: stored 12:00, now 11:57 (or later) gives now + 5 min = 12:02; now 11:00
			// keeps 12:00.
			if (minNextNotificationTime > (lastNotificationTime - (5*60*1000))){
				minNextNotificationTime += (5*60*1000);
			}
			else {
				minNextNotificationTime = lastNotificationTime;			
			}
		}
		else {			
			//or run it the next day, between 10 in the morning and 8 in the evening
			Calendar cur_cal = Calendar.getInstance();
			int curHour = cur_cal.get(Calendar.HOUR_OF_DAY);
			// Always lands next day between 10:00 and 20:00 local time. Examples: 08:30 + 34 h =
			// 18:30, 15:00 + 24 h = 15:00, 22:00 + 14 h = 12:00.
			minNextNotificationTime += ((curHour < 10 ? 34 : curHour < 20 ? 24 : 14) * 60 * 60 * 1000);
		}
		
		// Stored so a later restart keeps this target instead of adding another day.
		SharedPreferences.Editor editor = prefs.edit().putLong("NextNotificationTime", minNextNotificationTime);
		editor.apply();


		//if we already missed our exact notification time (maybe device was turned off), notification will be shown immediately
		am.set(AlarmManager.RTC_WAKEUP, minNextNotificationTime, alarmSender);
	}

	/**
	 * Cancels only when startAlarm ran earlier on this instance. A fresh instance has no
	 * alarmSender.
	 */
	public void stopAlarm() {
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		if (am != null && alarmSender != null) {
			am.cancel(alarmSender);
		}
		alarmSender = null;
		am = null;
	}
}
