/*
 * Base class for the registration step fragments: on attach it takes the host activity as the
 * listener that each step calls with a STEP number and a Bundle, and it adds toast helpers.
 */
package com.norrerix.child_watch.test;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment{
	public onArticleSelectedListener mListener;

	public interface onArticleSelectedListener{
		public void onArticleSelected(int currenStep, Bundle bundle);
	}

	/**
	 * 步骤1
	 */
	public static final int STEP_ONE = 0;
	
	/**
	 * 步骤2
	 */
	public static final int STEP_TWO = 1;
	
	/**
	 * 步骤3
	 */
	public static final int STEP_THREE = 2;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {  
			// A host that does not implement the listener only gets the cast failure printed.
			mListener = (onArticleSelectedListener) getActivity();  
		} catch (ClassCastException e) {  
			e.printStackTrace();
		}  
	}

	protected void showToast(String msg){
		Toast.makeText(getActivity(), "" + msg, Toast.LENGTH_SHORT).show();
	}
	
	protected void showToast(int msg){
		Toast.makeText(getActivity(), getActivity().getString(msg), Toast.LENGTH_SHORT).show();
	}
	
	
}
