/*
 * Combines a DatePicker and a TimePicker, switched through a ToggleGroup and a ViewSwitcher, into
 * one date-and-time picker whose accepted value lives in a Calendar. Each widget callback joins
 * its changed half with the other half from that calendar and passes the result to
 * dateTimeChanged. That method either commits the value and notifies the OnDateTimeChangedListener
 * or, when an optional minimum or maximum is crossed, moves everything to that bound. Bounds are
 * kept as whole minutes since the epoch, and init records the starting value that reset returns
 * to.
 */
package eu.alnerio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.galvirel.android.view.widget.ToggleGroup;

import eu.alnerio.android.widget.datetimepicker.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker extends RelativeLayout implements ToggleGroup.OnCheckedChangeListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	public DatePicker date_picker;
	public TimePicker time_picker;
	/**
	 * Last accepted date and time; it starts at construction time and changes only through
	 * dateTimeChanged or reset.
	 */
	private Calendar calendar;
	private ViewSwitcher view_switcher;
	private ToggleGroup toggle_group_date_time;
	
	private OnDateTimeChangedListener listener = null;
	
	/**
	 * Epoch millis of the value given to init; reset returns here, and it stays 0 if init is never
	 * called.
	 */
	private long init_datetime;
	
	private static final long MINUTE_MODULO = 60000L;
	
	/**
	 * MIN_DATETIME and MAX_DATETIME share -1 and both mean no bound; CURRENT_DATETIME means the
	 * present minute, read afresh on every range check.
	 */
	public static final int MIN_DATETIME = -1;
	public static final int MAX_DATETIME = -1;
	public static final int CURRENT_DATETIME = -2;
	
	private long min_datetime = MIN_DATETIME;
	private long max_datetime = MAX_DATETIME;
	
	/**
	 * True while dateTimeInRange moves the widgets to a bound, so the callbacks those moves fire
	 * return at once instead of re-entering the range check.
	 */
	private boolean manual_reset = false;
	
	public interface OnDateTimeChangedListener{
	    void onDateTimeChanged(DateTimePicker date_time_picker, int year, int month, int day, int hour, int minute);
	}
	
	public DateTimePicker(Context context){
		this(context, null);
	}
	
	public DateTimePicker(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public DateTimePicker(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout root = (RelativeLayout)layoutInflater.inflate(R.layout.datetime_picker, this, true);
		
		date_picker = (DatePicker)root.findViewById(R.id.date_picker);
		time_picker = (TimePicker)root.findViewById(R.id.time_picker);
		calendar = Calendar.getInstance();
		view_switcher = (ViewSwitcher)root.findViewById(R.id.datetime_picker_vs);
		
		date_picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		time_picker.setOnTimeChangedListener(this);
		toggle_group_date_time = (ToggleGroup)root.findViewById(R.id.toggle_group_date_time);
		toggle_group_date_time.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Any other value is taken as epoch millis and cut to whole minutes, e.g. 90,000 becomes 1;
	 * the sentinels are stored as they are.
	 */
	public void setMinDateTime(long minDateTime){
		if(minDateTime != MIN_DATETIME && minDateTime != CURRENT_DATETIME){
			minDateTime /= MINUTE_MODULO;
			this.min_datetime = minDateTime;
		}else{
			this.min_datetime = minDateTime;
		}
	}
	
	public void setMaxDateTime(long maxDateTime){
		if(maxDateTime != MAX_DATETIME && maxDateTime != CURRENT_DATETIME){
			maxDateTime /= MINUTE_MODULO;
			this.max_datetime = maxDateTime;
		}else{
			this.max_datetime = maxDateTime;
		}
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){
		if(this.manual_reset)
			return;
		
		// The time half comes from the calendar, the last accepted value, not from the time
		// widget.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		dateTimeChanged(year, monthOfYear, dayOfMonth, hour, minute);
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute){
		if(this.manual_reset)
			return;
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		dateTimeChanged(year, month, day, hourOfDay, minute);
	}
	
	@Override
	public void onCheckedChanged(ToggleGroup group, int checkedId) {
		if(checkedId == R.id.toggle_button_switch_to_date){
			view_switcher.showPrevious();
		}else if(checkedId == R.id.toggle_button_switch_to_time){
			view_switcher.showNext();
		}
	}
	
	public int get(int calendarField){
		return calendar.get(calendarField);
	}
	
	public void reset(){
		reset(init_datetime);
	}
	
	private void reset(long datetime){
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(datetime);
		// this.calendar is moved first and time is set before date, so a time callback pairs the
		// new time with the new date rather than the old one. Outside a bound reset, manual_reset
		// is false, and those callbacks go through the range check and reach the listener.
		this.calendar.setTimeInMillis(datetime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		updateTime(hour, minute);
		updateDate(year, month, day);
	}
	
	public long getDateTimeMillis(){
		return calendar.getTimeInMillis();
	}
	
	public void setIs24HourView(boolean is_24_hour_view){
		time_picker.setIs24HourView(is_24_hour_view);
	}
	
	public boolean is24HourView(){
		return time_picker.is24HourView();
	}
	
	/**
	 * The listener is set before the widgets are updated so their callbacks can reach it;
	 * init_datetime is built in the default time zone with zero seconds.
	 */
	public void init(int year, int month, int day, int hour, int minute, OnDateTimeChangedListener dateTimePickerListener){
		listener = dateTimePickerListener;
		updateTime(hour, minute);
		updateDate(year, month, day);
		GregorianCalendar datetime = new GregorianCalendar(year, month, day, hour, minute);
		init_datetime = datetime.getTimeInMillis();
	}
	
	public void setOnDateTimeChangedListener(OnDateTimeChangedListener dateTimePickerListener){
		listener = dateTimePickerListener;
	}
	
	public void updateDate(int year, int month, int day){
		date_picker.updateDate(year, month, day);
	}
	
	public void updateTime(int hour, int minute){
		time_picker.setCurrentHour(hour);
		time_picker.setCurrentMinute(minute);
	}

	private void dateTimeChanged(int year, int month, int day, int hour, int minute){
		// Out-of-range input calls no listener. The pickers and calendar have already been moved
		// to the bound.
		if(!dateTimeInRange(year, month, day, hour, minute)){
			return;
		}
		
		// set replaces only year through minute; seconds and milliseconds stay as the calendar
		// held them.
		calendar.set(year, month, day, hour, minute);
		
		if(listener != null){
			listener.onDateTimeChanged(this, year, month, day, hour, minute);
		}
	}
	
	private boolean dateTimeInRange(int year, int month, int day, int hour, int minute){
		if(this.min_datetime == MIN_DATETIME && this.max_datetime == MAX_DATETIME){
			return true;
		}
		
		// Dividing down to minutes means seconds never matter: a bound of 10:30:45 and a pick of
		// 10:30 become the same minute, and the pick passes.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.set(year, month, day, hour, minute);
		long datetime = calendar.getTimeInMillis();
		datetime /= MINUTE_MODULO;
		long min = this.min_datetime;
		long max = this.max_datetime;
		if(min == CURRENT_DATETIME || max == CURRENT_DATETIME){
			long currentDateTime = GregorianCalendar.getInstance().getTimeInMillis();
			currentDateTime /= MINUTE_MODULO;
			if(min == CURRENT_DATETIME){
				min = currentDateTime;
			}
			if(max == CURRENT_DATETIME){
				max = currentDateTime;
			}
		}
		
		// The minimum is tested first. For example, with a minimum of CURRENT_DATETIME at 10:30, a
		// pick of 10:15 gives datetime < min, so widgets and calendar jump to 10:30 and false
		// leaves the listener uncalled.
		if(this.min_datetime != MIN_DATETIME && datetime < min){
			this.manual_reset = true;
			reset(min * MINUTE_MODULO);
			this.manual_reset = false;
			return false;
		}else if(this.max_datetime != MAX_DATETIME && datetime > max){
			this.manual_reset = true;
			reset(max * MINUTE_MODULO);
			this.manual_reset = false;
			return false;
		}else{
			return true;
		}
	}
}
