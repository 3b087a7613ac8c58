/*
 * Shows a DatePicker inside an AlertDialog built by this fragment. It opens on the day given to
 * newInstance and is limited to 1 January of minYear through 31 December of maxYear. The listener
 * and the dates are kept in fields set before the dialog is shown. setYearRange must come before
 * the dialog is created, because onCreateDialog reads the range once. OK copies the picker's day
 * back into the fields and reports it to the listener.
 */
package com.norrerix.child_watch.widgets.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import com.norrerix.child_watch.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Picks a day. The month is zero-based as in Calendar. "OK" closes the dialog and hands the
 * day to the listener; the years offered are those of setYearRange.
 */
public class DatePickerDialog extends DialogFragment {
	private OnDateSetListener listener;
	private int year;
	private int month;
	private int day;
	/**
	 * These defaults apply when setYearRange is not called.
	 */
	private int minYear = 1900;
	private int maxYear = 2100;

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.month = month;
		dialog.day = day;
		return dialog;
	}

	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.widget_date_picker, null);
		final DatePicker picker = (DatePicker) view.findViewById(R.id.dp_date_datePicker);
		// The bounds are midnight in the device's time zone, so setYearRange(2000, 2030) allows 1
		// Jan 2000 to 31 Dec 2030.
		picker.setMinDate(new GregorianCalendar(minYear, Calendar.JANUARY, 1).getTimeInMillis());
		picker.setMaxDate(new GregorianCalendar(maxYear, Calendar.DECEMBER, 31).getTimeInMillis());
		// No change listener is set, so the picker's values are read only when OK is pressed.
		picker.init(year, month, day, null);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.tip_selectDate).setView(view)
				.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus makes the picker take in a number still being typed
						// before the values are read.
						picker.clearFocus();
						// Storing the picked day means a later onCreateDialog on this instance
						// opens on it.
						year = picker.getYear();
						month = picker.getMonth();
						day = picker.getDayOfMonth();
						if (listener != null) {
							listener.onDateSet(DatePickerDialog.this, year, month, day);
						}
					}
				}).setNegativeButton(R.string.cancle, null).create();
	}

	/** Closes the dialog when it is open. */
	@Override
	public void dismiss() {
		// Only an added fragment is dismissed, so calling this on a dialog that is not attached
		// does nothing.
		if (isAdded()) {
			super.dismiss();
		}
	}
}
