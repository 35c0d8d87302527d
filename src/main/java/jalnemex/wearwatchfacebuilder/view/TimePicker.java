/*
 * Lays out three equal-width NumberPicker wheels for hour 0-23, minute 0-59 and second 0-59; the
 * getters read the wheels' current values. In 12-hour mode only the hour labels change, so getHour
 * still returns 0-23.
 */
package jalnemex.wearwatchfacebuilder.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker with hour, minute and second wheels.
 */
public class TimePicker extends LinearLayout {
    private final NumberPicker hour;
    private final NumberPicker minute;
    private final NumberPicker second;

    public TimePicker(Context context, int hourOfDay, int minute, int second, boolean is24Hour) {
        super(context);
        setOrientation(HORIZONTAL);
        this.hour = addWheel(23, hourOfDay);
        this.minute = addWheel(59, minute);
        this.second = addWheel(59, second);
        if (!is24Hour) {
            String[] labels = new String[24];
            for (int h = 0; h < 24; h++) {
                // Maps 0-23 to 12-hour labels: h=0 gives (11 % 12) + 1 = "12 AM", and h=13 gives
                // (24 % 12) + 1 = "1 PM".
                labels[h] = ((h + 11) % 12 + 1) + (h < 12 ? " AM" : " PM");
            }
            this.hour.setDisplayedValues(labels);
        }
    }

    private NumberPicker addWheel(int max, int value) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        // setValue comes after the range is set, since NumberPicker clamps the value to its
        // current minimum and maximum.
        wheel.setValue(value);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    public int getHour() {
        return hour.getValue();
    }

    public int getMinute() {
        return minute.getValue();
    }

    public int getSecond() {
        return second.getValue();
    }
}
