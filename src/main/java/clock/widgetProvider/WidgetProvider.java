/*
 * Keeps this app's home-screen widgets redrawn through a short-lived service. The provider starts
 * UpdateService on first enable, on each periodic update, and on system time or timezone changes.
 * On Android O and later it uses a foreground start. When the last widget is removed, it cancels
 * the time-tick alarm and stops the service. Each start of UpdateService may create a weather
 * helper, rebuilds the background bitmap, pushes one RemoteViews to every widget id, schedules the
 * time-tick alarm and stops itself. The weather helper's OnRefreshFinish callback runs the same
 * update again.
 */
package clock.widgetProvider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import clock.R;
import clock.activities.MainActivity;
import clock.graphicFactory.WidgetGraphic;
import clock.updateWidgetByTickHelpers.TimeTickService;
import clock.weatherSupportHelpers.WeatherAsyncTaskHelper;

public class WidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "DigiClockWeathWidg";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // A clock change makes the shown time stale, so redraw, but only when at least one widget
        // is placed; with none, no service is started.
        if("android.intent.action.TIME_SET".equalsIgnoreCase(intent.getAction())
                || "android.intent.action.TIMEZONE_CHANGED".equalsIgnoreCase(intent.getAction())){
            if (getAllWidgetIds(context).length > 0) {
                startService(context);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        startService(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Runs once the last widget instance is gone; a fresh TimeTickService object is used only
        // to cancel the alarm.
        TimeTickService service = new TimeTickService();
        service.stopTimeTickAlarm(context);
        context.stopService(new Intent(context, UpdateService.class));
    }

    /**
     * A service started with startForegroundService must call startForeground soon after, which
     * UpdateService.onCreate does on the same API levels.
     */
    public static void startService(Context context) {

        /* Starting from Oreo we will start service with startForegroundService(), which will than update widget. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, UpdateService.class));
        }
        else {
            context.startService(new Intent(context, UpdateService.class));
        }
    }

    /**
     * Returns the ids of all placed instances of this provider, an empty array when none exist.
     */
    private static int[] getAllWidgetIds(Context context) {
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(thisWidget);
    }

    public static final class UpdateService extends Service implements WeatherAsyncTaskHelper.RefreshInterface {

        private NotificationManager notificationManager;

        @Override
        public void onCreate(){
            super.onCreate();

            WidgetGraphic.init(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The channel must exist before a notification is built on it; IMPORTANCE_NONE
                    // keeps that notification quiet. If any step here throws, the error is only
                    // logged and startForeground is never reached.
                    NotificationChannel channel = new NotificationChannel("LNA", "Primary Channel", NotificationManager.IMPORTANCE_NONE);
                    channel.setLightColor(Color.GREEN);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                    getNotificationManager().createNotificationChannel(channel);

                    //Tokom poziva stratForeground(notificationID) moras da napravis odgovarajuci notification/notificationChannel u suprotnom izbacuje exception i aplikacija se zatvara!!!
                    Notification notification = new Notification.Builder(this, "LNA")
                            .setContentTitle("Service")
                            .build();
                    startForeground(12344321, notification);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Greska pri kreiranju notificationa za foreground service! \n" + e);
                }
            }
        }

        /**
         * Looks the system service up on first use and reuses it afterwards.
         */
        private NotificationManager getNotificationManager(){

            if(notificationManager == null){
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            return notificationManager;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);

            update();
            stopSelf();
            return START_NOT_STICKY;
        }

        private void update() {
            int[] ids = getAllWidgetIds(this);

            if (ids.length > 0) {

                SharedPreferences settings = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

                // A weather fetch needs all three: network, a stored LocationID above zero (-1
                // when unset), and an elapsed refresh interval.
                if (MainActivity.isOnline(this) && settings.getInt("LocationID",-1) > 0 && isWeatherUpdateNeeded(this)) {
                    new WeatherAsyncTaskHelper(this, this);
                }

                // The bitmap is rebuilt first so getFinalBG below returns the current picture.
                WidgetGraphic.recreateFinalBG(this);

                RemoteViews views = new RemoteViews( getPackageName(), R.layout.design_1_layout_n);
                views.setImageViewBitmap( R.id.bgID, WidgetGraphic.getFinalBG(getApplicationContext()));


                Intent onClickIntent = new Intent(getApplicationContext(), MainActivity.class);
                onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
                onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Putting the intent's own URI in its data makes it distinct when PendingIntents
                // are matched, since extras alone are not compared.
                onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent onClickPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, onClickIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_home, onClickPendingIntent);

                // The same views go to every instance of this widget.
                AppWidgetManager.getInstance(this).updateAppWidget(ids, views);
            }

            // Re-arming the tick alarm after every update keeps the redraw cycle going while
            // widgets exist.
            if (ids.length > 0) {
                TimeTickService service = new TimeTickService();
                service.startTimeTickAlarm(this);
            }
        }

        public static boolean isWeatherUpdateNeeded(Context appContext) {

            SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            // No stored timestamp means weather was never fetched, so an update is due.
            if (!prefs.contains("LastWeatherUpdateTime")) return true;

            int refreshWeatherIntervalInMinutes = prefs.getInt("WeatherRefreshInterval", 60);
            // Minutes to milliseconds; the default 60 gives 60*60*1000 = 3,600,000.
            long refreshWeatherIntervalInMilis = refreshWeatherIntervalInMinutes*60*1000;

            long lastWeatherUpdateTime = prefs.getLong("LastWeatherUpdateTime", 0);

            long currentTime = System.currentTimeMillis();

            long refreshWeatherTime = (currentTime-lastWeatherUpdateTime);

            // True once the elapsed time reaches the interval. For example, a fetch 45 minutes ago
            // gives 2,700,000 ms, which is less than 3,600,000, so the result is false.
            return !(refreshWeatherTime < refreshWeatherIntervalInMilis);
        }

        @Override
        public void OnRefreshFinish(Context context) {
            update();
        }
    }
}
