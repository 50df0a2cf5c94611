/*
 * Shows a dialog holding a DateTimePicker from the datetime_dialog layout, seeded with the date
 * and time given to the constructor, and hands the chosen values to an OnDateTimeSetListener.
 * onCreate builds the view, picks 12- or 24-hour display from the system setting and calls the
 * picker's init, which also fixes the value the reset button returns to. onClick then routes the
 * three buttons: set reports and dismisses, cancel cancels, reset restores that initial value.
 */
package eu.alnerio.android.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import eu.alnerio.android.widget.DateTimePicker;
import eu.alnerio.android.widget.datetimepicker.R;

public class DateTimePickerDialog extends AlertDialog implements View.OnClickListener {
	
	private Context context;
	private OnDateTimeSetListener listener;
	private DateTimePicker picker;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	
	public interface OnDateTimeSetListener {
		void onDateTimeSet(DateTimePicker popicker, int pdateYear, int pdateMonth, int pdateDay, int ptimeHour, int ptimeMinute);
	}
	
	/**
	 * With this constructor year, month, day, hour and minute keep their default 0, and those
	 * zeros are what onCreate passes to the picker.
	 */
	public DateTimePickerDialog(Context context, OnDateTimeSetListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		
	}
	
	public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, int datetimeYear, int datetimeMonth, int datetimeDay, int datetimeHour, int datetimeMinute) {
		super(context);
		this.context = context;
		this.listener = listener;
		year = datetimeYear;
		month = datetimeMonth;
		day = datetimeDay;
		hour = datetimeHour;
		minute = datetimeMinute;
	}
	
	public DateTimePickerDialog(Context context, int theme, OnDateTimeSetListener listener, int datetimeYear, int datetimeMonth, int datetimeDay, int datetimeHour, int datetimeMinute) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		year = datetimeYear;
		month = datetimeMonth;
		day = datetimeDay;
		hour = datetimeHour;
		minute = datetimeMinute;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout)getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		picker = (DateTimePicker)root.findViewById(R.id.datetime_picker);
		ContentResolver contentResolver = context.getContentResolver();
		String timeFormat = Settings.System.getString(contentResolver, Settings.System.TIME_12_24);
		// A missing setting counts as 24-hour; otherwise only the stored value "24" selects it, so
		// "12" gives a 12-hour view.
		boolean is24Hour = timeFormat == null || timeFormat.equals("24");
		picker.setIs24HourView(is24Hour);
		// Even with a null listener, init records these values as the picker's reset point; month
		// is zero-based, as in Calendar.
		picker.init(year, month, day, hour, minute, null);
		Button button_set = (Button)root.findViewById(R.id.button_set_datetime);
		button_set.setOnClickListener(this);
		Button button_cancel = (Button)root.findViewById(R.id.button_cancel_datetime);
		button_cancel.setOnClickListener(this);
		Button button_reset = (Button)root.findViewById(R.id.button_reset_datetime);
		button_reset.setOnClickListener(this);
		// requestWindowFeature has to come before setContentView, since the framework rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root);
	}
	
	public DateTimePicker getDateTimePicker() {
		return picker;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.button_set_datetime) {
			// Values are read straight from the two child widgets rather than the picker's
			// calendar, so the listener gets what is displayed, with the DatePicker's zero-based
			// month.
			listener.onDateTimeSet(picker, picker.date_picker.getYear(), picker.date_picker.getMonth(), picker.date_picker.getDayOfMonth(), picker.time_picker.getCurrentHour(), picker.time_picker.getCurrentMinute());
			dismiss();
		} else if (id == R.id.button_cancel_datetime) {
			cancel();
		} else if (id == R.id.button_reset_datetime) {
			picker.reset();
		}
	}
}
