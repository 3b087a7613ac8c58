/*
 * Builds two NumberPickers, one for hours and one for minutes, the first time initTimePicker2
 * runs; later calls only move them to a new time. Each wheel wraps round and shows two-digit
 * values. screenheight must be set before that first call, because the wheel height is taken then
 * and never updated.
 */
package com.norrerix.util.wheelView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * The hour and minute wheels. They fill the view they are given (its own children are
 * replaced); the time picked is read back as minutes of the day or as "HH:mm".
 */
public class WheelMain {
	/** The screen height in pixels; the wheels take a quarter of it. */
	public int screenheight;
	private Context context;
	private View view;
	private NumberPicker wvHours;
	private NumberPicker wvMins;

	public WheelMain(View view, Context context) {
		this.view = view;
		this.context = context;
	}

	/** Shows the wheels on the given hour (0-23) and minute (0-59). */
	public void initTimePicker2(int hour, int minute) {
		if (wvHours == null) {
			LinearLayout wheels = new LinearLayout(context);
			wheels.setOrientation(LinearLayout.HORIZONTAL);
			// Example: a screenheight of 1920 gives 480 px wheels, while 0 or an unset value
			// leaves them wrap-content.
			int height = screenheight > 0 ? screenheight / 4 : ViewGroup.LayoutParams.WRAP_CONTENT;
			wvHours = createWheel(23);
			wvMins = createWheel(59);
			// A width of 0 with weight 1 splits the row equally between the two wheels.
			wheels.addView(wvHours, new LinearLayout.LayoutParams(0, height, 1));
			wheels.addView(wvMins, new LinearLayout.LayoutParams(0, height, 1));
			// A view that is not a ViewGroup gets nothing added, but the wheels still exist and
			// can be read.
			if (view instanceof ViewGroup) {
				((ViewGroup) view).removeAllViews();
				((ViewGroup) view).addView(wheels, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		wvHours.setValue(hour);
		wvMins.setValue(minute);
	}

	private NumberPicker createWheel(int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// Scrolling past 23 or 59 wraps round to 0.
		picker.setWrapSelectorWheel(true);
		// Keeps the picker's text field from taking focus, so the wheels are scrolled rather than
		// typed into.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				// 7 shows as "07".
				return String.format(Locale.US, "%02d", value);
			}
		});
		return picker;
	}

	/** The time picked, in minutes of the day. */
	public int getMin() {
		// Example: 07:30 gives 7 * 60 + 30 = 450.
		return wvHours.getValue() * 60 + wvMins.getValue();
	}

	/** The time picked as "HH:mm". */
	public String getLocationTimeHM() {
		// Locale.US keeps the digits ASCII whatever the device's language.
		return String.format(Locale.US, "%02d:%02d", wvHours.getValue(), wvMins.getValue());
	}
}
