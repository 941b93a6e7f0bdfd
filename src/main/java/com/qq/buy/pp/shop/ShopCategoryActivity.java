/*
 * Shows a shop's categories as a two-level expandable list and hands the picked category back to
 * the caller as an activity result. onCreate reads the shop id, shop name and preselected category
 * id from the intent, starts GetShopCategoryAsyncTask, and seeds the list with a fixed "查看全部商品"
 * group whose id is 0. When the download finishes, handleCategoryList adds one group per top-level
 * category and one child per sub-category to parentList and ChildrenLists. The adapter reads both
 * lists by the same group index. Clicking a childless group or any child finishes the activity
 * with that id and description.
 */
package com.qq.buy.pp.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShopCategoryActivity extends SubActivity {

	/**
	 * The first three keys are read from the launching intent. The result keys name a Bundle
	 * stored under INTENT_RESULT that holds the chosen id and description.
	 */
	public static String INTENT_SHOP_ID = "intent_shop_id";
	public static String INTENT_SHOP_NAME = "intent_shop_name";
	public static String INTENT_CAT_SELECTION = "intent_cat_selection";
	public static String INTENT_RESULT = "intent_result";
	public static String INTENT_RESULT_ID = "intent_result_id";
	public static String INTENT_RESULT_DESC = "intent_result_desc";

	private String mShopId = "";
	private String mShopName = "";
	/**
	 * Id to mark as selected. It is 0 when the intent has none, which matches the fixed all-items
	 * group.
	 */
	private int mSelectedCatId = 0;
	/**
	 * Set while the list is filled to the group that owns the selected child, so that group can be
	 * expanded. It stays 0 if no child matches.
	 */
	private int mSelectedParentCatId = 0;
	
	private ExpandableListView mListView;
	private CustomedExpandableListAdapter mListAdapter;
	private GetShopCategoryAsyncTask mGetShopCategoryAsyncTask = new GetShopCategoryAsyncTask();
	
	/**
	 * Parallel lists: entry i of ChildrenLists holds the children of group i in parentList, so
	 * both must always grow together.
	 */
	private List<Map<String,String>> parentList = new ArrayList<Map<String,String>>();
	private List<List<Map<String, String>>> ChildrenLists = new ArrayList<List<Map<String,String>>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pp_shop_category_layout);

		Intent intent = getIntent();
		mShopId = intent.getStringExtra(INTENT_SHOP_ID);
		mShopName = intent.getStringExtra(INTENT_SHOP_NAME);
		mSelectedCatId = intent.getIntExtra(INTENT_CAT_SELECTION, 0);

		initBackButton();
		topToolBarv2.setTitle(mShopName);
		
  		// onPostExecute is posted to the main thread and cannot run before onCreate returns, so
  		// the fixed group added below is always group 0.
  		mGetShopCategoryAsyncTask.execute(mShopId);
  		
  		mListView = (ExpandableListView) findViewById(R.id.shop_category);
  		mListAdapter = new CustomedExpandableListAdapter();
  		
  		HashMap<String, String> parentMap = new HashMap<String, String>();
  		parentMap.put("parent", "查看全部商品");
  		parentMap.put("catId", "0");
  		parentList.add(parentMap);
  		ArrayList<Map<String, String>> ChildrenList = new ArrayList<Map<String, String>>();
  		ChildrenLists.add(ChildrenList);
  		
  		mListView.setAdapter(mListAdapter);
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Only groups without children pick a result. Returning false lets the list expand
				// or collapse groups that have children.
				if (ChildrenLists.get(groupPosition).size() == 0) {
					String catIdStr = parentList.get(groupPosition).get("catId");
					String catDescStr = parentList.get(groupPosition).get("parent");
					
					// Every catId string is written from an int value, so parsing it back does not
					// fail.
					int catId = Integer.parseInt(catIdStr);
					returnToShopActivity(catId, catDescStr);
				}

				return false;
			}
		});
		
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
			
				String catIdStr = ChildrenLists.get(groupPosition).get(childPosition).get("catId");
				String catDescStr = ChildrenLists.get(groupPosition).get(childPosition).get("child");
				
				int catId = Integer.parseInt(catIdStr);
				returnToShopActivity(catId, catDescStr);
				
				return false;
			}
		});
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}
	
	/**
	 * Packs the id and description into a Bundle under INTENT_RESULT, sets RESULT_OK and closes,
	 * so a caller that used startActivityForResult receives them.
	 */
	private void returnToShopActivity(int catId, String desc) {
  		Intent intent = new Intent();
  		
  		Bundle bundle = new Bundle();
  		bundle.putInt(INTENT_RESULT_ID, catId);
  		bundle.putCharSequence(INTENT_RESULT_DESC, desc);
  		
  		intent.putExtra(INTENT_RESULT, bundle);
  		setResult(Activity.RESULT_OK, intent);
  		finish();
  	}
	
	/**
	 * Called from onPostExecute with the parsed top-level categories. A null or empty list adds
	 * nothing but still refreshes the adapter and runs the expansion pass.
	 */
	private void handleCategoryList(ArrayList<ShopCategoryResult.ShopCatItemResult> catItemsList) {
  		if (catItemsList != null && catItemsList.size() > 0) {
  			for (ShopCategoryResult.ShopCatItemResult catItem : catItemsList) {
  				HashMap<String, String> parentMap = new HashMap<String, String>();
  				parentMap.put("parent", catItem.desc);
  				parentMap.put("catId", catItem.catId + "");
  				parentList.add(parentMap);
  				ArrayList<Map<String, String>> ChildrenList = new ArrayList<Map<String, String>>();
  				// Only one level below the top is shown; the deeper children parsed into each
  				// child's own children list are not read here.
  				if (catItem.children != null && catItem.children.size() > 0) {
  					for (ShopCategoryResult.ShopCatItemResult catChildItem : catItem.children) {
  						HashMap<String, String> childMap = new HashMap<String, String>();
  						childMap.put("child", catChildItem.desc);
  						childMap.put("catId", catChildItem.catId + "");
						// Records the parent of the preselected child, e.g. selected id 15 found
						// under group id 3 sets mSelectedParentCatId to 3.
						if (catChildItem.catId == mSelectedCatId) {
							mSelectedParentCatId = catItem.catId;
						}
  						ChildrenList.add(childMap);
  					}
  				}
  				ChildrenLists.add(ChildrenList);
  			}
  		}
  		mListAdapter.notifyDataSetChanged();
  		// The group holding the selected child is expanded once, when the list is filled.
  		for (int i = 0; i < parentList.size(); i++) {
  			if (parentList.get(i).get("catId").equals(mSelectedParentCatId + "")) {
  				mListView.expandGroup(i);
  			}
  		}
	}

	
	private class CustomedExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return ChildrenLists.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		private class ChildHolder {
			TextView text;
			ImageView selectedImg;
		}
		
		/*view setting*/
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder holder;
			// View-holder reuse: a recycled row keeps its looked-up views in its tag, so only new
			// rows are inflated.
			if (convertView == null) {
				holder = new ChildHolder();
				LayoutInflater inflater = LayoutInflater.from(ShopCategoryActivity.this);
				convertView = inflater.inflate(R.layout.pp_shop_category_child_layout, parent, false);
				
				holder.selectedImg = (ImageView) convertView.findViewById(R.id.selected_cat);
				holder.text = (TextView) convertView.findViewById(R.id.category_child_text);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			
			holder.text.setText(ChildrenLists.get(groupPosition).get(childPosition).get("child"));
			
			// Ids are compared as strings, so the tick shows on each row whose id text equals
			// mSelectedCatId.
			if (ChildrenLists.get(groupPosition).get(childPosition).get("catId").equals(mSelectedCatId + "")) {
				holder.selectedImg.setVisibility(View.VISIBLE);
			} else {
				holder.selectedImg.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return ChildrenLists.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return parentList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return parentList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		private class ParentHolder {
			TextView text;
			ImageView selectedImg;
			ImageView lable;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ParentHolder holder;
			if (convertView == null) {
				holder = new ParentHolder();
				LayoutInflater inflater = LayoutInflater.from(ShopCategoryActivity.this);
				convertView = inflater.inflate(R.layout.pp_shop_category_parent_layout, parent, false);
				
				holder.selectedImg = (ImageView) convertView.findViewById(R.id.selected_cat);
				holder.text = (TextView) convertView.findViewById(R.id.category_parent_text);
				holder.lable = (ImageView) convertView.findViewById(R.id.category_parent_lable);
				convertView.setTag(holder);
			} else {
				holder = (ParentHolder) convertView.getTag();
			}
			
			holder.text.setText(parentList.get(groupPosition).get("parent"));
			// The expand/collapse arrow shows only for groups that have children, and its image
			// follows isExpanded.
			if (getChildrenCount(groupPosition) > 0) {
				holder.lable.setVisibility(View.VISIBLE);
				if (isExpanded) {
					holder.lable.setImageResource(R.drawable.pp_shop_category_parent_expand);
				} else {
					holder.lable.setImageResource(R.drawable.pp_shop_category_parent_collapse);
				}
			} else {
				holder.lable.setVisibility(View.INVISIBLE);
			}

			// With no preselection (0), the fixed all-items group gets the tick.
			if (parentList.get(groupPosition).get("catId").equals(mSelectedCatId + "")) {
				holder.selectedImg.setVisibility(View.VISIBLE);
			} else {
				holder.selectedImg.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	
	private class GetShopCategoryAsyncTask extends AsyncTask<String, Void, ShopCategoryResult> {
    	
    	/**
    	 * Runs on the calling thread inside execute. Without a network it shows a toast and
    	 * cancels the task, so onPostExecute is not called and the list keeps only the fixed
    	 * group.
    	 */
    	protected void onPreExecute() {
    		
    		// 联网前先检查网络
    		if (!SysUtil.isNetworkAvaliable(ShopCategoryActivity.this)) {
    			showNetworkUnavailableToast(2000);
    			cancel(true);
    		}
    	}
    	
		protected ShopCategoryResult doInBackground(String... params) {

			// params[0] is the shop id passed to execute, and it goes into the shopId query
			// parameter.
			String sellerUin = params[0];
			
			ShopCategoryResult result = new ShopCategoryResult();
			
			String url = (app.getEnv().getPpServerUrl()
					+ "shop/getShopCategorys.xhtml?" 
					+ "shopId=" + sellerUin
					+ "&uk=" + getUk() 
					+ "&mk=" + getMk()
					+ "&pgid=" + pgid
					+ "&pv=1"
					+ "&ptag=" + PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			
			// The result is returned even if the download or the parse fails. shopCatItemsList
			// starts empty, so onPostExecute then finds no categories.
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShopCategoryActivity.this, url);
			result.setJsonObj(jsonObj);
			result.parseJsonObj();

			return result;
		}

		protected void onPostExecute(ShopCategoryResult result) {
			handleCategoryList(result.shopCatItemsList);
		}

	}
}
