/*
 * Restarts the widget service each time the custom time-tick broadcast arrives.
 */
package clock.updateWidgetByTickHelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import clock.widgetProvider.WidgetProvider;

public class TimeTickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The action is matched ignoring case; any other action is ignored.
        if (TimeTickService.ACTION_CUSTOM_TIME_TICK.equalsIgnoreCase(action)) {
            WidgetProvider.startService(context);
        }

    }



}
