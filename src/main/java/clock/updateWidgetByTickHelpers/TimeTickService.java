package clock.updateWidgetByTickHelpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class TimeTickService {

    public static final String ACTION_CUSTOM_TIME_TICK = "ACTION_CUSTOM_TIME_TICK";
    private AlarmManager mAlarmManager = null;
    private PendingIntent mTimeTickAlarmPendingIntent = null;

    public void startTimeTickAlarm(Context context)
    {
        mTimeTickAlarmPendingIntent = createPendingIntent(context);

        Calendar calendar = Calendar.getInstance();

        //ako ne postavimo početno vreme, alarm će da krene u random sekundi između 0 i 60.
        //uvek bismo imali vremensku grešku bar od po nekoliko sekundi, a to ume da bude srama.
        //ovako postavimo na tačan početak naredne minute, tako da nikada nema greške.
        int sekunda = calendar.get(Calendar.SECOND);
        // At hh:mm:37.250 this is now + 60 s - 37 s - 250 ms, so the alarm fires at the next full
        // minute, read from one reading of the clock.
        long time = calendar.getTimeInMillis() + 60*1000 - sekunda*1000 - calendar.get(Calendar.MILLISECOND);  //dakle, alarm aktiviramo u početku naredne minute

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager != null) {
            // setExact exists only from KITKAT. Before that, set already fires at the exact time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // A one-shot alarm: each call schedules a single tick.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, mTimeTickAlarmPendingIntent);
            } else {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time, mTimeTickAlarmPendingIntent);
            }
        }
    }

    public void stopTimeTickAlarm(Context context)  {

        // Cancelling works with a freshly built PendingIntent because it matches the one used to
        // start: same receiver, action and request code.
        mTimeTickAlarmPendingIntent = createPendingIntent(context);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager != null && mTimeTickAlarmPendingIntent != null) {
            mAlarmManager.cancel(mTimeTickAlarmPendingIntent);
        }

        mTimeTickAlarmPendingIntent = null;
        mAlarmManager = null;
    }

    private PendingIntent createPendingIntent(Context context) {

        Intent intent = new Intent(context, TimeTickReceiver.class);
        intent.setAction(ACTION_CUSTOM_TIME_TICK);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}
