/*
 * Lets a user pick a date, or a date and time, in an AlertDialog and writes the choice as text
 * back onto a Button. showDateView and showDateTimeView store the button in TimeButton and build
 * pickers through initDateView and initTimeView, which seed them by parsing the button's current
 * text. Each dialog's listener later reads the pickers and formats the text. The three fields are
 * shared state that the listener reads only when clicked, so at that moment they must still hold
 * this dialog's pickers and button. setNowDate and setNowDateTime write the current moment in the
 * same two text patterns the init methods parse.
 */
package Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeView {

	public DatePicker CurrDatePicker;
	TimePicker CurrTimePicker;
	Button TimeButton;
	/**
	 * Builds a date picker seeded from inButton's text and also stores inButton in TimeButton,
	 * which initTimeView then reads.
	 */
	public DatePicker initDateView(Activity context,Button inButton){
		
		TimeButton = inButton; 
		CurrDatePicker = new DatePicker(context);
		CurrDatePicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		try {
			// The button text should start with a yyyy-MM-dd date; parse reads from the start and
			// ignores any trailing time part. Other text leaves today's date.
			date = simpleDateFormat.parse(TimeButton.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Date.getYear counts from 1900, and getMonth is 0-based like the picker's month, so only
		// the year needs adjusting. For example, "2024-03-05" gives getYear 124 and getMonth 2, so
		// the picker starts at 2024, month index 2 (March), day 5, with no change listener.
		CurrDatePicker.init(1900 + date.getYear(), date.getMonth(), date.getDate(), null);
		return CurrDatePicker;
	}
	public TimePicker initTimeView(Activity context){
		CurrTimePicker = new TimePicker(context);
		CurrTimePicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		CurrTimePicker.setIs24HourView(true);
		// Reads the full yyyy-MM-dd HH:mm:ss text, else the current time, so only the date-time
		// dialog calls this; TimeButton must already be set.
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		try {
			date = simpleDateFormat.parse(TimeButton.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Hours come out as 0–23, which matches the 24-hour view set above.
		CurrTimePicker.setCurrentHour(date.getHours());
		CurrTimePicker.setCurrentMinute(date.getMinutes());
		return CurrTimePicker;
	}
	
	//显示选择日期控件消息
	public void showDateView(final Activity context,final Button inButton) {
		TimeButton = inButton;
		try {
			DialogInterface.OnClickListener datetimelsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Both dialog buttons share this listener, and any press other than Cancel
					// writes the date. getMonth is 0-based, hence the +1, and TransDate zero-pads,
					// so year 2024, month index 2, day 5 becomes "2024-03-05".
					if(which != DialogInterface.BUTTON_NEGATIVE){
						String DateTime = Trans.TransDate(4,CurrDatePicker.getYear())+"-";
						DateTime += Trans.TransDate(2,CurrDatePicker.getMonth()+1)+"-";
						DateTime += Trans.TransDate(2,CurrDatePicker.getDayOfMonth());
						TimeButton.setText(DateTime);
					}
				}
			};
			CurrDatePicker = initDateView(context, TimeButton);
			LinearLayout datetimeLL = new LinearLayout(context);
			LinearLayout.LayoutParams Llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			datetimeLL.setLayoutParams(Llp);
			datetimeLL.setGravity(Gravity.CENTER_HORIZONTAL);
			datetimeLL.setOrientation(LinearLayout.VERTICAL);
			datetimeLL.addView(CurrDatePicker);
			// The dialog is only shown here and the result arrives later through datetimelsn, so
			// this method returns before the user chooses.
			new AlertDialog.Builder(context).setView(datetimeLL).setPositiveButton("\t确定\t", datetimelsn).setNegativeButton("\t取消 \t", datetimelsn).setTitle("请选择日期").create().show();
		} catch (Exception ex) {
			// Any exception while building the dialog is reported as a long Toast with its message
			// instead of being thrown.
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	
	public void showDateTimeView(final Activity context,final Button inButton) {
		TimeButton = inButton;
		try {
			DialogInterface.OnClickListener datetimelsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(which != DialogInterface.BUTTON_NEGATIVE){
						String DateTime = Trans.TransDate(4,CurrDatePicker.getYear())+"-";
						DateTime += Trans.TransDate(2,CurrDatePicker.getMonth()+1)+"-";
						DateTime += Trans.TransDate(2,CurrDatePicker.getDayOfMonth());
						// Seconds are always written as 00 and the text follows yyyy-MM-dd
						// HH:mm:ss, so reopening the dialog on the same button parses it back. For
						// example, 2024-03-05 at 9:07 becomes "2024-03-05 09:07:00".
						DateTime += " "+Trans.TransDate(2,CurrTimePicker.getCurrentHour())+":";
						DateTime += Trans.TransDate(2,CurrTimePicker.getCurrentMinute())+":00";
						TimeButton.setText(DateTime);
					}
				}
			};
			// Both pickers are seeded from the same button text: the date parser reads only its
			// leading date, while the time parser needs the full pattern.
			CurrDatePicker = initDateView(context, TimeButton);
			CurrTimePicker = initTimeView(context);
			LinearLayout datetimeLL = new LinearLayout(context);
			LinearLayout.LayoutParams Llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			datetimeLL.setLayoutParams(Llp);
			datetimeLL.setGravity(Gravity.CENTER_HORIZONTAL);
			datetimeLL.setOrientation(LinearLayout.VERTICAL);
			datetimeLL.addView(CurrDatePicker);
			datetimeLL.addView(CurrTimePicker);
			new AlertDialog.Builder(context).setView(datetimeLL).setPositiveButton("\t确定\t", datetimelsn).setNegativeButton("\t取消 \t", datetimelsn).setTitle("请选择日期时间").create().show();
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Writes today's date in the yyyy-MM-dd form that initDateView parses.
	 */
	public void setNowDate(Button inButton){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");     
		Date curDate = new Date(System.currentTimeMillis());
		inButton.setText(formatter.format(curDate));
	}
	/**
	 * Writes the current date and time in the full pattern that initTimeView parses; here the real
	 * seconds are kept, unlike in the dialog's result.
	 */
	public void setNowDateTime(Button inButton){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());
		inButton.setText(formatter.format(curDate));
	}
}
