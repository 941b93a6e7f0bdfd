/*
 * Lets the user pick a search region from a sectioned list and hands the chosen name back to the
 * caller. onCreate first fills the shared provinces list with nine fixed popular entries keyed
 * "#". It then adds each province keyed by the upper-cased first letter from PinyinUtil, and gives
 * the list to ContactListView, which asks getContactLabel for each section header. A click reads
 * the same list by position and finishes with result code 3.
 */
package com.qq.buy.pp.search;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.common.listener.ContactLabelHandler;
import com.qq.buy.main.SubActivity;
import com.qq.buy.recharge.ContactListView;
import com.qq.buy.util.PinyinUtil;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ChooseSearchLocationActivity extends SubActivity implements AdapterView.OnItemClickListener, ContactLabelHandler {
	
	/**
	 * Listed as the first popular entry; onItemClick turns it into an empty province name, which
	 * means no region filter.
	 */
	protected static final String EMPTY_LOCATION = "不限地区";
	/**
	 * Sort key shared by every popular entry; getContactLabel maps it to the popular-region header
	 * instead of a letter.
	 */
	protected static final String POPULAR_LOCATION_KEY = "#";
	
	/**
	 * Rows given to the list view; onItemClick indexes this list by the clicked position.
	 */
	List<ContentValues> provinces = new ArrayList<ContentValues>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_choose_location_layout);
		
		initBackButton();
		
		ContactListView cityList = (ContactListView) findViewById(R.id.cityListView);
		ListView listView = (ListView)cityList.findViewById(R.id.mobileListView);
		
		cityList.setContactLabelHanlder(this);
		listView.setOnItemClickListener(this);
		
		RegionManager addrMgr = app.getAddrMgr();
		List<RegionVo> provinceList = addrMgr.getProvinceList();
		
		// Called before the province loop, so the popular entries take the first nine positions.
		this.setSpecial();
		
		for (RegionVo prov : provinceList) {
			ContentValues value = new ContentValues();
			String provName = prov.getName();
			value.put("name",provName);
			value.put("sort_key", PinyinUtil.getFirstLetter(provName).toUpperCase());
			this.provinces.add(value);
		}
		
		cityList.setAdapter(provinces);
	}
	
	private void setSpecial() {
		String[] usual = {EMPTY_LOCATION, "北京", "上海", "广州", "深圳", "江浙沪", "珠三角", "港澳台", "海外"};
		for(String us : usual) {
			ContentValues value = new ContentValues();
			value.put("name",us);
			value.put("sort_key", POPULAR_LOCATION_KEY);
			this.provinces.add(value);			
		}
	}
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		
	}
	
	@Override
	protected boolean isSupportMenu() {
		return false;
	}
	
	@Override
	protected boolean isSearchSupport() {
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		String provinceName = provinces.get(position).getAsString("name");
		
		if(EMPTY_LOCATION.equals(provinceName))
			provinceName = "";
		
		Intent it = new Intent();
		it.putExtra("provinceName", provinceName);
		// Result code 3 is what PPPropertyFilterActivity.onActivityResult checks before it reads
		// "provinceName".
		setResult(3, it);
		finish();
	}
	
	@Override
	public String getContactLabel(String contactKey) {
		String resultLabel = "常用地区";
		// Example: key "B" gives header "B"; a blank key, "#", or a key starting with a non-Latin
		// character all keep the popular-region header.
		if(!StringUtils.isBlank(contactKey) && !POPULAR_LOCATION_KEY.equals(contactKey)) {
			char c = contactKey.substring(0, 1).charAt(0);
			String firstLetter = c + "";;
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if(pattern.matcher(firstLetter).matches()){
				resultLabel = firstLetter.toUpperCase(Locale.CHINA);
			}	
		}
		return resultLabel;
	}
	
}
