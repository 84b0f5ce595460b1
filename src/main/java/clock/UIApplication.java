/*
 * Sets up process-wide services when the application starts: it initializes the mobile ads SDK,
 * applies a request configuration with test device ids, initializes WidgetGraphic, then builds the
 * AppOpenManager.
 */
package clock;

import androidx.multidex.MultiDexApplication;

import clock.adsHelpers.AppOpenManager;
import clock.graphicFactory.WidgetGraphic;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class UIApplication extends MultiDexApplication {

    /**
     * Static field that stays null until onCreate has run.
     */
    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this);

        List<String> testDeviceIds = Arrays.asList("A97DF2702A9E43F1158CE478D02A4C92");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        WidgetGraphic.init(this);
        appOpenManager = new AppOpenManager(this);
    }
}
