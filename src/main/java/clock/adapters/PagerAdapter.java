/*
 * Backs a six-tab pager whose pages are the alarm, layouts, background, time, date and weather
 * fragments. The constructor creates each fragment once and keeps it in a public field, so callers
 * can reach a page directly. getItem maps positions 0 to 5 to those same instances. getPageTitle
 * reads each title through the stored Context on every call and upper-cases it for the default
 * locale.
 */
package clock.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import clock.R;
import clock.fragments.AlarmFragment;
import clock.fragments.BgSettingsFragment;
import clock.fragments.DateSettingsFragment;
import clock.fragments.LayoutsFragment;
import clock.fragments.TimeSettingsFragment;
import clock.fragments.WeatherSettingsFragment;

import java.util.Locale;

public class PagerAdapter extends FragmentPagerAdapter {

    /**
     * These fields are public so code holding the adapter can call into a page; they are the same
     * instances the pager displays.
     */
    public AlarmFragment alarmFragment;
    public LayoutsFragment layoutsFragment;
    public BgSettingsFragment bgSettingsFragment;
    public TimeSettingsFragment timeSettingsFragment;
    public DateSettingsFragment dateSettingsFragment;
    public WeatherSettingsFragment weatherSettingsFragment;

    /**
     * Must match the six cases in getItem and getPageTitle; a larger value would hand the pager
     * null fragments and titles.
     */
    private static final int NUM_OF_TABS = 6;
    private Context mContext;
    
    public PagerAdapter(FragmentManager fm, Context context) {
        
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        
        // Kept because getPageTitle resolves its strings on each call rather than once in the
        // constructor.
        mContext = context;
        
        alarmFragment = new AlarmFragment();
        layoutsFragment = new LayoutsFragment();
        bgSettingsFragment = new BgSettingsFragment();
        timeSettingsFragment = new TimeSettingsFragment();
        dateSettingsFragment = new DateSettingsFragment();
        weatherSettingsFragment = new WeatherSettingsFragment();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return alarmFragment;

            case 1:
                return layoutsFragment;

            case 2:
                return bgSettingsFragment;

            case 3:
                return timeSettingsFragment;

            case 4:
                return dateSettingsFragment;

            case 5:
                return weatherSettingsFragment;

            // Reached only for positions outside 0 to 5, which getCount keeps the pager from
            // requesting.
            default:
                return null;
        }
    }



    @Override
    public CharSequence getPageTitle(int position) {
        // The default locale is read on every call, so a locale change shows up the next time
        // titles are fetched; upper-casing depends on that locale.
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return mContext.getString(R.string.title_section1).toUpperCase(l);
                
            case 1:
                return mContext.getString(R.string.title_section2).toUpperCase(l);
                
            case 2:
                return mContext.getString(R.string.title_section3).toUpperCase(l);
                
            case 3:
                return mContext.getString(R.string.title_section4).toUpperCase(l);
                
            case 4:
                return mContext.getString(R.string.title_section5).toUpperCase(l);
                
            case 5:
                return mContext.getString(R.string.title_section6).toUpperCase(l);
        }
        
        // A position outside 0 to 5 gets a null title instead of an exception.
        return null;
    }



    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }
}
