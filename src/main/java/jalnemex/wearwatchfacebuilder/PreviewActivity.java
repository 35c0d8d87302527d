/*
 * Shows a live preview of one watchface, looked up by the id in the launching intent, inside a
 * round or square frame chosen from the stored watch type. The user can shift the preview's clock:
 * dayOffset and secondOffset add up to one millisecond offset, which applyOffset passes to the
 * preview view and getOffsetCalendar adds to the current time for the labels. A Runnable on the
 * handler redraws the preview and refreshes the date, time and rendering-time labels every 100 ms.
 * It is posted in onCreate and onResume and removed in onPause.
 */
package jalnemex.wearwatchfacebuilder;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.watchface2.Watchface;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.WatchShape;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceSender;
import jalnemex.wearwatchfacebuilder.view.TimePicker;
import jalnemex.wearwatchfacebuilder.view.TimePickerDialog;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

public class PreviewActivity extends AppCompatActivity {

	private Handler handler = new Handler();
	private Runnable refreshRunnable;
	
	private WatchfacePreviewView previewView;

	private TextView dateView;
	private TextView timeView;

	private TextView renderingTimeView;

	/**
	 * Both can be negative. They are kept apart so that the date picker changes only days and the
	 * time picker only seconds.
	 */
	private long dayOffset = 0;
	private long secondOffset = 0;

	/**
	 * Uses the configuration's locale: a short date, a medium-length time, and the preview's last
	 * rendering time in milliseconds.
	 */
	private void updateLabels(Date nowDate) {

		Configuration userConfig = getResources().getConfiguration();
		Locale userLocale = userConfig.locale;

		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, userLocale);	
		String dateString = dateFormat.format(nowDate);	
		dateView.setText(dateString);

		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, userLocale);		
		String timeString = timeFormat.format(nowDate);		
		timeView.setText(timeString);

		long renderingTime = previewView.getLastRenderingTime();

		renderingTimeView.setText(String.format(Locale.getDefault(),"%d ms",renderingTime));
	}

	/**
	 * Returns a fresh calendar at the current moment plus the offset. For example, dayOffset 1 and
	 * secondOffset 3600 give this moment tomorrow plus one hour.
	 */
	private Calendar getOffsetCalendar() {

		Calendar now = Calendar.getInstance();
		long nowMs = now.getTimeInMillis();

		long msOffset = dayOffset * DateUtils.DAY_IN_MILLIS + secondOffset * DateUtils.SECOND_IN_MILLIS;
		now.setTimeInMillis(nowMs + msOffset);

		return now;
	}

	private void applyOffset() {
		// Same sum as in getOffsetCalendar, so the preview draws the same shifted time that the
		// labels show.
		long msOffset = dayOffset * DateUtils.DAY_IN_MILLIS + secondOffset * DateUtils.SECOND_IN_MILLIS;

		previewView.setOffset(msOffset);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview);

		// The same id is passed on to EditWatchfaceActivity by the edit button.
		String id = getIntent().getStringExtra("watchfaceid");
		final Watchface watchface = WatchfaceManager.getWatchface(id);

		getSupportActionBar().setTitle(watchface.name);

		View sendToWatchButton = findViewById(R.id.btn_send_to_watch);
		sendToWatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WatchfaceSender.sendToWatch(PreviewActivity.this,watchface);
			}
		});

		View btnEditWatchface = findViewById(R.id.btn_edit_watchface);
		btnEditWatchface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(PreviewActivity.this,EditWatchfaceActivity.class);
				startIntent.putExtra("watchfaceid",watchface.id);
				startActivity(startIntent);
			}
		});

		WatchShape watchShape = AppPreferences.getWatchType(this);

		ImageView watchfaceFrame = findViewById(R.id.watchface_frame);
		watchfaceFrame.setImageResource(watchShape.equals(WatchShape.SQUARE) ? R.drawable.mockup_square : R.drawable.mockup_round);

		previewView = findViewById(R.id.preview);
		previewView.setWatchShape(watchShape);
		previewView.setWatchface(watchface);

		dateView = findViewById(R.id.preview_date);
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The picker opens on today's real date, not on the offset date currently shown.
				Calendar now = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(PreviewActivity.this, new DatePickerDialog.OnDateSetListener() {

					// Counts the calls so that only the first onDateSet for this dialog changes
					// the offset; any later call is ignored.
					int ignoreFirst = 0;
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {

						if (ignoreFirst == 0) {					
							Calendar offset = getOffsetCalendar();

							// The time fields are cleared on the offset time, and the chosen date
							// inherits them, so the difference below covers whole days apart from
							// daylight-saving shifts.
							offset.set(Calendar.HOUR,0);
							offset.set(Calendar.MINUTE,0);
							offset.set(Calendar.SECOND,0);
							offset.set(Calendar.MILLISECOND,0);

							Calendar newDate = Calendar.getInstance();
							newDate.setTime(offset.getTime());
							newDate.set(Calendar.YEAR, year);
							newDate.set(Calendar.MONTH, month);
							newDate.set(Calendar.DAY_OF_MONTH, day);

							long diff = newDate.getTimeInMillis() - offset.getTimeInMillis();

							// Rounding absorbs an hour gained or lost across a daylight-saving
							// change: a 23-hour gap is 0.96 days and rounds to 1. Picking a date
							// three days after the one shown adds 3.
							dayOffset += Math.round(diff / ((double) DateUtils.DAY_IN_MILLIS));
							applyOffset();
						}

						ignoreFirst++;
					}
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.setTitle("Select Date");	
				datePickerDialog.show();
			}	
		});

		timeView = findViewById(R.id.preview_time);
		timeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The dialog opens on the time currently shown, offset included.
				Calendar nowCal = getOffsetCalendar();
				int hour = nowCal.get(Calendar.HOUR_OF_DAY);
				int minute = nowCal.get(Calendar.MINUTE);
				int second = nowCal.get(Calendar.SECOND);

				TimePickerDialog timePicker = new TimePickerDialog(PreviewActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute, int second) {

						// Measured from the real current time with milliseconds dropped, and the
						// result replaces secondOffset rather than adding to it; dayOffset is
						// untouched. At 10:00:00, choosing 12:30:00 gives a difference of
						// 9,000,000 ms and secondOffset 9000, while an earlier time gives a
						// negative value.
						Calendar now = Calendar.getInstance();
						now.set(Calendar.MILLISECOND,0);

						Calendar newDate = Calendar.getInstance();
						newDate.setTime(now.getTime());
						newDate.set(Calendar.HOUR_OF_DAY,hour);
						newDate.set(Calendar.MINUTE,minute);
						newDate.set(Calendar.SECOND,second);

						long diff = newDate.getTimeInMillis() - now.getTimeInMillis();

						secondOffset = (long) (diff / ((float) DateUtils.SECOND_IN_MILLIS));
						applyOffset();
					}

				},hour, minute, second,true);

				timePicker.setTitle("Select Time");
				timePicker.show();
			}
		});

		final Switch dimSwitch = findViewById(R.id.preview_dim);
		dimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				previewView.setDimModeEnabled(isChecked);
			}
		});

		renderingTimeView = findViewById(R.id.preview_rendering_time);

		// Fills the labels once with the real time before the first tick; the offsets are still
		// zero at this point.
		updateLabels(new Date());

		refreshRunnable = new Runnable() {

			@Override
			public void run() {	

				Calendar offsetTime = getOffsetCalendar();
				Date nowDate = offsetTime.getTime(); 

				// Invalidating every tick makes the preview redraw with the current shifted time,
				// even when nothing else has changed.
				previewView.invalidate();

				updateLabels(nowDate);				

				final long TICK_MS = 100;
				handler.postDelayed(this,TICK_MS);
			}
		};


		// onResume follows onCreate and removes the runnable before posting it again, so only one
		// copy is ever queued.
		handler.removeCallbacks(refreshRunnable);
		final long TICK_MS = 100;
		handler.postDelayed(refreshRunnable,TICK_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the tick loop while the screen is in the background; onResume restarts it.
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {		
		super.onResume();		
		final long TICK_MS = 100;
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, TICK_MS);
	}

}
