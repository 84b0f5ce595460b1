/*
 * Builds an alarm screen with a time picker, a label field and a button that sends the chosen
 * hour, minute and label to the system clock through an AlarmClock set-alarm intent. onCreateView
 * reads the 12/24-hour preference and measures the views before layout. findNewScale then turns
 * the container's measured size into one factor that enlarges the picker and both text sizes.
 * onResume and onPause relabel a button owned by the host activity, so its text follows whether
 * this tab is showing.
 */
package clock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import clock.R;
import clock.graphicFactory.WidgetGraphic;

import java.util.Calendar;

public class AlarmFragment extends Fragment {

    private EditText alarmEditText;
    private RelativeLayout alarmContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);

        alarmContainer = view.findViewById(R.id.alarmTimePickerContainer);
        alarmEditText = view.findViewById(R.id.alarmEditText);
        TimePicker alarmTimePicker = view.findViewById(R.id.alarmTimePicker);


        // With no activity the picker uses 24-hour mode; otherwise the "Is24Hour" flag in the
        // private "AppPrefs" file decides, and it also defaults to true.
        boolean is24hourView;
        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    "AppPrefs", Context.MODE_PRIVATE);
            is24hourView = sharedPref.getBoolean("Is24Hour", true);
        }
        else {
            is24hourView = true;
        }
        alarmTimePicker.setIs24HourView(is24hourView);
        alarmTimePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        // measure(0, 0) passes UNSPECIFIED specs, so each view gets its wanted size before any
        // layout pass and findNewScale reads non-zero measured sizes.
        alarmEditText.measure(0, 0);
        alarmContainer.measure(0,0);
        alarmTimePicker.measure(0,0);
        float scale = findNewScale();
        rescaleTimePicker(alarmTimePicker, scale);

        // getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the enlarged
        // size is divided by WidgetGraphic.getScale() before it is set; the button text goes
        // through the same steps.
        float currentSize = alarmEditText.getTextSize();
        float newSize = scale * currentSize;
        alarmEditText.setTextSize(newSize / WidgetGraphic.getScale());

        Button setAlarmBtn = view.findViewById(R.id.alarmBtn);
        setAlarmBtn.setTextSize(setAlarmBtn.getTextSize() * scale / WidgetGraphic.getScale());

        setAlarmBtn.setOnClickListener(v -> setAlarm(alarmTimePicker.getCurrentHour(), alarmTimePicker.getCurrentMinute()));

        return view;
    }

    /**
     * Each factor keeps a 20% margin, and the smaller one is returned so the scaled picker fits in
     * both directions.
     */
    private float findNewScale() {
        float screenRatio = (float)alarmContainer.getMeasuredWidth() / (float)alarmContainer.getMeasuredHeight();
        float timePickerRatio = (float)alarmContainer.getMeasuredHeight() / (float)alarmContainer.getMeasuredWidth();
        float largestRatio = Math.max(screenRatio, timePickerRatio);

        int screenWidth = WidgetGraphic.getScreenWidth();

        float fittedHeight = screenWidth / largestRatio;

        // Example: screen 1080 wide, container 200x400: largestRatio 2, fittedHeight 540,
        // widthScale 4.32, heightScale 1.08, so 1.08 is used. If the container is wider than tall,
        // heightScale equals widthScale.
        float widthScale =   (float)screenWidth / (float)alarmContainer.getMeasuredWidth() * 0.80f;

        float heightScale =   fittedHeight / alarmContainer.getMeasuredHeight() * 0.80f;

        return Math.min(widthScale, heightScale);
    }

    /**
     * View scaling draws the picker larger around its pivot and leaves its layout size unchanged.
     */
    private void rescaleTimePicker(TimePicker timepicker, float newScale) {
        timepicker.setScaleX(newScale);
        timepicker.setScaleY(newScale);
    }

    // The pager resumes only the tab on screen (BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, under
    // which setUserVisibleHint is never called), so resume and pause mark this tab shown and left.
    @Override
    public void onResume() {
        super.onResume();
        updateSetAllBtn(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateSetAllBtn(false);
    }

    /**
     * Does nothing unless the fragment is visible and attached and the activity has a setAllBtn.
     * It shows the exit string on resume and the set-all string on pause.
     */
    private void updateSetAllBtn(boolean isVisibleToUser) {
        if (isVisible() && getActivity() != null) {
            Button setAllBtn = getActivity().findViewById(R.id.setAllBtn);
            if(setAllBtn != null) {
                if (isVisibleToUser) {
                    setAllBtn.setText(R.string.exit_string);
                } else {
                    setAllBtn.setText(R.string.set_all_string);
                }
            }
        }
    }

    /**
     * The hour comes from getCurrentHour, which is 0–23 even in 12-hour mode; startActivity hands
     * the intent to whichever clock activity handles it.
     */
    private void setAlarm (final int hour, final int minutes) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE, alarmEditText.getText().toString())
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minutes);
        startActivity(intent);
    }

}
