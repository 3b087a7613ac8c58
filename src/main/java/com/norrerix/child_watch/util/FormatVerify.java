/*
 * Validates typed input. The password check shows a toast naming the first rule broken and returns
 * false. The email check only returns the match result.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.norrerix.child_watch.R;

import java.util.regex.Pattern;

/**
 * Checks on what the user typed.
 */
public class FormatVerify {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/** A password must be given and be 6 to 16 characters; otherwise a toast tells why. */
	public static boolean passwordVerify(EditText password, Context context) {
		String text = password.getText().toString();
		if (text.length() == 0) {
			Toast.makeText(context, R.string.fv_inputPassword, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (text.length() < 6 || text.length() > 16) {
			Toast.makeText(context, R.string.fv_passwordLength, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** True for an address of the form name@host.domain. */
	public static boolean emailFormat(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
