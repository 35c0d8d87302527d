/*
 * Wraps a TimePicker in an AlertDialog with Cancel and OK buttons. OK reads the picker's hour,
 * minute and second and passes them, with the picker, to the listener; Cancel just closes the
 * dialog.
 */
package jalnemex.wearwatchfacebuilder.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a {@link TimePicker}; OK hands hour, minute and second to the listener.
 */
public class TimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hour, int minute, int second);
    }

    public TimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute, int second, boolean is24Hour) {
        super(context);
        final TimePicker picker = new TimePicker(context, hourOfDay, minute, second, is24Hour);
        setView(picker);
        // The null listener lets Cancel close the dialog without a callback.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The hour is always 0-23, even when the picker shows 12-hour labels.
                listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
            }
        });
    }
}
