/*
 * Lets the user pick a country from a list passed in by the caller and returns that country's
 * phone code as the activity result. A search box narrows the list. Each text change rebuilds the
 * shared row list from the full data, either whole or filtered by the typed text, and then tells
 * the adapter to redraw. Tapping a row stores that row's phone code under the result key and
 * closes the screen.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.CountryBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryListActivity extends BaseActivity implements TextWatcher {
	private final String KEY_COUNTRY_NAME="countryName";
	private final String KEY_COUNTRY_NUM="countryNum";
	private ArrayList<CountryBean> data;
	private ListView listView;
	/**
	 * Rows shown by the adapter. The adapter keeps this very list, so updates clear and refill it
	 * in place rather than replacing it.
	 */
	private List<Map<String, Object>> tempList=new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private EditText etCountrySearch;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);
		
		// Full, unfiltered country list supplied by the caller. Both update methods iterate over
		// it, so it must be present.
		data=getIntent().getParcelableArrayListExtra("data");
		
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		etCountrySearch=(EditText) findViewById(R.id.et_countrySearch);
		etCountrySearch.addTextChangedListener(this);
		
		listView=(ListView) findViewById(R.id.lv_showCountries);
		adapter=new SimpleAdapter(this, tempList, R.layout.item_country, new String[]{KEY_COUNTRY_NAME,KEY_COUNTRY_NUM}, new int[]{R.id.tv_countryName_countryItem,R.id.tv_countryNum_countryItem});
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.emptyView));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Guards against a tap when no rows are shown.
				if(tempList.size()==0){
					return;
				}
				// The tapped position indexes the current, possibly filtered rows, so the returned
				// code matches the row that was on screen.
				setResult(Activity.RESULT_OK, getIntent().putExtra("result", tempList.get(position).get(KEY_COUNTRY_NUM).toString()));
				finish();
			}
		});
		
		updateListInfo();
	}
	
	private void updateListInfo(){
		tempList.clear();
		for(CountryBean bean:data){
			Map<String, Object> itemData=new HashMap<String, Object>();
			itemData.put(KEY_COUNTRY_NAME, bean.getCountryName());
			itemData.put(KEY_COUNTRY_NUM, bean.getCountryPhoneCode());
			tempList.add(itemData);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void updateListInfo(String keyWords){
		tempList.clear();
		for(CountryBean bean:data){
			// A country is kept when its name contains the text ignoring case, or its phone code
			// contains the text as typed. For example, typing 86 keeps every country whose code
			// includes 86.
			if(!bean.getCountryName().toLowerCase(Locale.getDefault()).contains(keyWords.toLowerCase(Locale.getDefault()))
					&&!bean.getCountryPhoneCode().contains(keyWords)){
				continue;
			}
			Map<String, Object> itemData=new HashMap<String, Object>();
			itemData.put(KEY_COUNTRY_NAME, bean.getCountryName());
			itemData.put(KEY_COUNTRY_NUM, bean.getCountryPhoneCode());
			tempList.add(itemData);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Clearing the box restores the full list instead of filtering by an empty string.
		if(s.length()==0){
			updateListInfo();
		}else{
			updateListInfo(s.toString());
		}
	}
}
