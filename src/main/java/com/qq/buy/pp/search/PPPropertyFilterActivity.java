/*
 * Lets the user narrow a search by free shipping, cash on delivery, region and product properties,
 * searching again after each change, and returns the settled condition. refreshByIntent builds
 * PPPropertyListAdapter from the incoming condition and property lists. onChildClick toggles
 * flags, opens the region chooser or a single-choice dialog, and each change hands a clone of
 * mSearchCond to a new PaipaiSearchAsyncTask through onPropertyChanged. Only a successful search
 * adopts the clone and refreshes the unselected properties; failure or cancellation resets the
 * adapter to the committed values. The top-bar button writes the price inputs into mSearchCond and
 * returns it.
 */
package com.qq.buy.pp.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * <pre>
 * 搜索条件筛选列表界面
* 1.获取搜索结果的属性集合
* 2.显示每个属性名称和选项
* 3.选择属性并返回新的搜索条件
 * 
 * 使用ExpandableListView来实现列表，使用了Group和Item的层级结构。
 * 
 * 列表中Group gp1中包含的项目分别是：
 * 1、免运费（checkbox）
 * 2、货到付款（checkbox）
 * 3、商品新旧程度（simple text）
 * 4、所在地区（simple text）
 * 
 * Group gp2中包含的是直接属性的选择。
 * </pre>
 * 
 * 
 */
public class PPPropertyFilterActivity extends SubActivity implements ExpandableListView.OnChildClickListener, View.OnClickListener {
	public static final String TAG = "PPPropertyFilterActivity";
	protected ExpandableListView mListView;
	protected PPPropertyListAdapter mListAdapter;
	/**
	 * The committed condition: changes are tried on clones, and a clone replaces this field only
	 * after its search succeeds.
	 */
	protected PPSearchCondition mSearchCond;
	protected PropertyChooseListener mListListener;
	protected AlertDialog mDialog; // 最后点击的属性选择项目，同时只能打开一个dialog
	/**
	 * The latest search; onPropertyChanged cancels it while it is still unfinished before starting
	 * another.
	 */
	protected PaipaiSearchAsyncTask mSearchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_prop_filter_layout);
		initBackButton();

		mListView = (ExpandableListView) findViewById(R.id.search_filter_prop_list_view);
		mListListener = new PropertyChooseListener();

		Intent intent = getIntent();
		refreshByIntent(intent);
		topToolBarv2.setDoBtnClickListener(this);
	}

	/**
	 * Copies prices, flags and region into the adapter so the list starts out showing the incoming
	 * condition.
	 */
	protected void refreshByIntent(Intent intent) {
		mSearchCond = (PPSearchCondition) intent.getSerializableExtra("pp_search_condition");
		@SuppressWarnings("unchecked")
		List<PropertySelector> selChoice = (List<PropertySelector>) intent.getSerializableExtra("pp_search_chosed_props");
		@SuppressWarnings("unchecked")
		List<PPSearchResult.Property> unSelChoice = (List<PPSearchResult.Property>) intent.getSerializableExtra("pp_search_props");

		if (mSearchCond == null) { // param problem
			Log.e(TAG, "PPSearchCondition param should not be null");
			finish();
		} else {
			mListAdapter = new PPPropertyListAdapter(this, selChoice, unSelChoice);
			mListAdapter.minPriceInput = mSearchCond.getMinPrice();
			mListAdapter.maxPriceInput = mSearchCond.getMaxPrice();
			mListAdapter.freeMail = mSearchCond.isFreeMail();
			mListAdapter.isCod = mSearchCond.isCod();
			mListAdapter.location = mSearchCond.getLocation();
			mListView.setAdapter(mListAdapter);
			mListView.setOnChildClickListener(this);
			mListView.expandGroup(0); // 展开第一层级
		}
	}	

	public void onClick(View v) {
		if(v.getId() == R.id.v2_top_bar_do_btn) {
			// The prices come from adapter fields that the list's inputs edit, not from the
			// committed condition.
			int minPrice = mListAdapter.minPriceInput;
			int maxPrice = mListAdapter.maxPriceInput;
			mSearchCond.setMinPrice(minPrice);
			mSearchCond.setMaxPrice(maxPrice);
			mSearchCond.setPageNum(1);// force to return first page
			mSearchCond.setPositive(true);
			Util.hideKeyboard(this);
			
			Intent intent = new Intent();
			
			if(this.mListAdapter != null){
				List<PropertySelector> list = mListAdapter.selChoice;
				if(list != null && list.size()>0){
					// After sorting, the last selector's current option path becomes the
					// condition's path for the returned search.
					Collections.sort(list);
					PropertySelector lastProp = list.get(list.size()-1);
					int selectedIndex = lastProp.getCurIndex();
					String curPath = lastProp.getPath(selectedIndex);
					mSearchCond.setPathStr(curPath);
				}
				// The selected properties go back even when the list is empty or null, so the
				// caller can show them again next time.
				intent.putExtra("pp_search_chosed_props", (Serializable)list);
			}
			
			intent.putExtra("pp_search_condition", mSearchCond);
			setResult(RESULT_OK, intent);
			finish();
			
			
		}
		
	}

	/**
	 * 属性发生变化之后呼叫此方法进行搜索，获得新结果
	 * @param prop
	 * @param cond
	 */
	private void onPropertyChanged(PropertySelector prop, PPSearchCondition cond) {
		if(mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED){
			// Cancelling stops an older, slower reply from overwriting a newer choice; the old
			// task's onCancelled then resets the adapter.
			mSearchTask.cancel(true);	// cancel last task
		}
		mSearchTask = new PaipaiSearchAsyncTask(prop, cond);
		mSearchTask.execute();
	}

	/**
	 * onChildClick : 点击事件监听器
	 */
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (groupPosition == 0) {
			if (childPosition == 0) {// 免运费
				// The flag flips at once for display, while the search uses a clone; mSearchCond
				// changes only if that search succeeds.
				mListAdapter.freeMail = !mListAdapter.freeMail;
				PPSearchCondition cond = mSearchCond.clone();
				cond.setFreeMail(mListAdapter.freeMail);
				onPropertyChanged(null, cond);
			} else if (childPosition == 1) { // 货到付款 
				mListAdapter.isCod = !mListAdapter.isCod;
				PPSearchCondition cond = mSearchCond.clone();
				cond.setCod(mListAdapter.isCod);
				onPropertyChanged(null, cond);
			} else if(childPosition == 2){ // 成色、新旧程度
				// do nothing
			} else if (childPosition == 3) { // 所在地区
				Intent intent = new Intent(this, ChooseSearchLocationActivity.class);
				// Request code 0x71 is matched in onActivityResult together with result code 3
				// from the region chooser.
				startActivityForResult(intent, 0x71);
			}
		} else { // 后续属性筛选
			// Every child of group 1 is a PropertySelector.
			PropertySelector prop = (PropertySelector) mListAdapter.getChild(1,
					childPosition);
			if (prop != null && prop.options != null) {
				String[] itemArray = prop.getOptions();
				int defaultSelected = prop.getCurIndex();  
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.please_choose_property);
				builder.setIcon(R.drawable.ic_dialog_menu_generic);
				builder.setSingleChoiceItems(itemArray, defaultSelected,
						mListListener);
				mDialog = builder.create();
				mDialog.show();
				ListView listview = mDialog.getListView();
				// The child position is stored on the dialog's list, so PropertyChooseListener
				// knows which selector the choice belongs to.
				listview.setTag(childPosition); // remember current property
												// Selector
			}
		}
		return true;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the region chooser returns RESULT_CANCELED, which falls through to the
		// superclass.
		if(requestCode == 0x71 && resultCode == 3){
			String provinceName = data.getStringExtra("provinceName");
			mListAdapter.location = provinceName;
			PPSearchCondition cond = mSearchCond.clone();
			cond.setLocation(provinceName);
			onPropertyChanged(null, cond);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * 对话框监听器
	 * 
	 * 
	 */
	class PropertyChooseListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// List items report which as 0 or more, and dialog buttons report negative values.
			// Choosing the option already selected only closes the dialog.
			if (which > -1) { // user selected a Property
				ListView listview = mDialog.getListView();
				Object obj = listview.getTag(); // non-null
				int curSelPos = (Integer) obj;
				PropertySelector prop = (PropertySelector) mListAdapter
						.getChild(1, curSelPos);
				if (prop.getCurIndex() != which) {
					// The selector changes before its search runs; onPostExecute saves it on
					// success, and restoreProperty undoes it on failure or cancellation.
					prop.setValue(which);
					PPSearchCondition cond = mSearchCond.clone();
					String newPath = prop.getPath(which);
					cond.setPathStr(newPath);
					onPropertyChanged(prop, cond);
				}
			}
			dialog.dismiss();
		}
	}

	/**
	 * 搜索异步任务
	 * 
	 * 
	 */
	class PaipaiSearchAsyncTask extends AsyncTaskWithProgress {
		private PPSearchCondition newSearchCond;
		private PropertySelector curProperty;

		PaipaiSearchAsyncTask(PropertySelector prop, PPSearchCondition searchCond) {
			super(PPPropertyFilterActivity.this, true); // NET work task
			curProperty = prop;
			newSearchCond = searchCond;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The URL comes from the cloned condition plus user, page and tracking parameters.
			StringBuilder url = newSearchCond.toUrlString(PPPropertyFilterActivity.this.app
					.getEnv());
			url.append("&uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&pgid=").append(Integer.toString(iPgid));
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			url.append("&pv="+"1");// property
			JSONObject json = HttpUtils
					.downloadJsonByGet(PPPropertyFilterActivity.this, url.toString());
			PPSearchJsonResult jsonResult = new PPSearchJsonResult();
			jsonResult.setJsonObj(json);
			PPSearchResult searchResult = null;
			// A parse failure leaves the result null, which onPostExecute treats as a failed
			// search.
			if (jsonResult.parseJsonObj()) {
				searchResult = jsonResult.searchResult;
			}
			return searchResult;
		}

		@Override
		protected void onCancelled() {
			// restore property value
			if(curProperty != null){
				mListAdapter.restoreProperty(curProperty);
			}
			
			// Toggles flipped the adapter flags before the search, so they are reset to the
			// condition of the search still running, or else to the committed condition.
			PPSearchCondition shownCond = (mSearchTask != null && mSearchTask != this)
					? mSearchTask.newSearchCond : mSearchCond;
			mListAdapter.freeMail = shownCond.isFreeMail();
			mListAdapter.isCod = shownCond.isCod();
			mListAdapter.location = shownCond.getLocation();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null && result instanceof PPSearchResult) { // if
																		// search
																		// is
																		// successful
				PPSearchResult searchVo = (PPSearchResult) result;
				
				if(this.curProperty!= null){
					mListAdapter.saveProperty(curProperty);		// save selected property
				}
				
				mListAdapter.updateUnselectedProperties(searchVo.propList);
				// This is the only place a tried clone becomes the committed condition.
				mSearchCond = newSearchCond; // update search condition
				mListAdapter.notifyDataSetChanged(); // update listView

			} else {
				Toast.makeText(PPPropertyFilterActivity.this,
						R.string.fail_to_update_property, 2000).show();
				// restore property value
				if(curProperty != null){
					mListAdapter.restoreProperty(curProperty);
				}
				// On failure, toggled flags and region go back to the committed condition, and the
				// list is redrawn.
				mListAdapter.freeMail = mSearchCond.isFreeMail();
				mListAdapter.isCod = mSearchCond.isCod();
				mListAdapter.location = mSearchCond.getLocation();
				mListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

}
