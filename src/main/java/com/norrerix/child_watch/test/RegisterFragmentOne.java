/*
 * First registration step: collects a phone number and, once it passes a length check, reports it
 * to the host as STEP_ONE under the key "phone". A link set in onStart sends already-registered
 * users to login and closes the host.
 */
package com.norrerix.child_watch.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.ui.Login_Activity;

public class RegisterFragmentOne extends BaseFragment {
	private TextView tvAlreadyRegister;
	private EditText etPhone;
	private Button btnDoregistNext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zz_test_register_one, container,false);
		tvAlreadyRegister = (TextView) view.findViewById(R.id.login_do_in_register_new);
		etPhone = (EditText) view.findViewById(R.id.et_inputPhone_register);
		btnDoregistNext = (Button) view.findViewById(R.id.btn_doRegister_register);
		btnDoregistNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (etPhone.getText() != null) {
					String phoneNum = etPhone.getText().toString();
					// Only length is checked: empty shows the input prompt, 10 or 12 characters
					// show the wrong-number toast, and exactly 11 characters are passed on.
					if(phoneNum.length() <= 0){
						showToast(getString(R.string.register_inputPhoneNumber));
					}else if(phoneNum.length() != 11){
						showToast(getString(R.string.register_inputRightNumber));
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("phone", phoneNum);
						mListener.onArticleSelected(STEP_ONE, bundle);
					}
				}
			}
			
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		// Relies on tvAlreadyRegister from onCreateView, which the fragment lifecycle runs before
		// onStart.
		tvAlreadyRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Login_Activity.class);
				startActivity(intent);
				getActivity().finish();
			}
		});
		super.onStart();
	}
	
	
}
