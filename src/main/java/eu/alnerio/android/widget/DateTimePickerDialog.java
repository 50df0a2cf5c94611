/*
 * Wraps a DateTimePicker, built from the datetime_dialog layout with a RelativeLayout root, in a
 * dialog that reports the picked date and time to an OnDateTimeSetListener. onCreate seeds the
 * picker through updateDate and updateTime rather than init, and onClick handles the set, cancel
 * and reset buttons. The values reported on set come from the picker's calendar, which holds only
 * values that passed its range check.
 */
package eu.alnerio.android.widget;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import eu.alnerio.android.widget.datetimepicker.R;

import java.util.Calendar;

public class DateTimePickerDialog extends AlertDialog implements View.OnClickListener{
	private Context context;
	private OnDateTimeSetListener listener;
	private DateTimePicker picker;
	
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	
	public interface OnDateTimeSetListener{
	    void onDateTimeSet(DateTimePicker date_time_picker, int year, int month, int day, int hour, int minute);
	}
	
	public DateTimePickerDialog(Context context, OnDateTimeSetListener dateTimeSetListener){
		super(context);
		this.context = context;
		listener = dateTimeSetListener;
	}
	
	public DateTimePickerDialog(Context context, OnDateTimeSetListener dateTimeSetListener, int year, int month, int day, int hour, int minute){
		super(context);
		this.context = context;
		listener = dateTimeSetListener;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	public DateTimePickerDialog(Context context, int themeResId, OnDateTimeSetListener dateTimeSetListener, int year, int month, int day, int hour, int minute){
		super(context, themeResId);
		this.context = context;
		listener = dateTimeSetListener;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		RelativeLayout root = (RelativeLayout)getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		picker = (DateTimePicker)root.findViewById(R.id.datetime_picker);
		
		ContentResolver contentResolver = context.getContentResolver();
		String timeFormat = Settings.System.getString(contentResolver, Settings.System.TIME_12_24);
		// Null counts as 24-hour; any value other than "24" gives a 12-hour view.
		boolean is24Hour = timeFormat == null || timeFormat.equals("24");
		picker.setIs24HourView(is24Hour);
		
		// Unlike the picker's init, these calls leave its reset value and listener untouched. The
		// values reach the picker's calendar only through the widgets' own change callbacks and
		// the range check.
		picker.updateDate(year, month, day);
		picker.updateTime(hour, minute);

		Button button = (Button)root.findViewById(R.id.button_set_datetime);
		button.setOnClickListener(this);
		
		button = (Button)root.findViewById(R.id.button_cancel_datetime);
		button.setOnClickListener(this);
		
		button = (Button)root.findViewById(R.id.button_reset_datetime);
		button.setOnClickListener(this);

		// This must precede setContentView, after which the framework refuses window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root);
	}
	
	public DateTimePicker getDateTimePicker(){
		return picker;
	}
	
	@Override
	public void onClick(View view){
		int id = view.getId();

		if(id == R.id.button_set_datetime){
			// get reads the picker's calendar, the last accepted value, so a pick outside a bound
			// is reported as the bound it was moved to. HOUR_OF_DAY runs from 0 to 23 whatever the
			// view mode.
			listener.onDateTimeSet(picker, picker.get(Calendar.YEAR), picker.get(Calendar.MONTH), picker.get(Calendar.DAY_OF_MONTH), picker.get(Calendar.HOUR_OF_DAY), picker.get(Calendar.MINUTE));
			this.dismiss();
		}else if(id == R.id.button_cancel_datetime){
			this.cancel();
		}else if(id == R.id.button_reset_datetime){
			picker.reset();
		}
	}
}
