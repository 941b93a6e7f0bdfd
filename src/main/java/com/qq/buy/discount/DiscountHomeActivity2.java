/*
 * Shows discounted items by tab, fetched from a server, as a card gallery or a list; a toolbar
 * button toggles the view and saves the choice in shared preferences. Startup calls
 * onClickTab(-1), which clears the cache and starts a GetDiscountListAsyncTask. Its result comes
 * back through handleDiscountList, which fills discountMap and the tab maps, chooses the active
 * tab and builds the tab strip. Tab switches, index label updates and a reload every 150 seconds
 * travel through mHandler as messages, which onDestroy removes. Later tab switches use the cache
 * and fetch only when that tab's list is empty.
 */
package com.qq.buy.discount;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.model.KeyValuePair;
import com.qq.buy.common.ui.Gallery;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity;
import com.qq.buy.snap_up.DiscountSnapListResult;
import com.qq.buy.snap_up.SnapListResult;
import com.qq.buy.snap_up.SnapListResult.Snap;
import com.qq.buy.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class DiscountHomeActivity2
	extends SubActivity
	implements Handler.Callback {
	
	public static final String TAG = "DiscountHomeActivity";
	
	/**
	 * Message codes handled by handleMessage: MSG_UPDATE_TAB carries the tab position in arg1,
	 * MSG_UPDATE_INDEX refreshes the "n/total" label, and MSG_RELOAD refetches the selected tab
	 * and reschedules itself.
	 */
	protected static final int MSG_UPDATE_TAB = 1;
	
	protected static final int MSG_UPDATE_INDEX = 2;
	
	protected static final int MSG_RELOAD = 3;
	
	/**
	 * Delay between automatic reloads in milliseconds: 150000 ms is 150 seconds.
	 */
	protected static final int REFRESH_TIME = 150000;
	
	protected Handler mHandler;
	
	protected ViewFlipper discountViewFlipper;
	
	private ImageView mTabStateView;
	
	protected Gallery mCmdyGallery;
	
	protected DiscountListView discountListView;
	
	/**
	 * Position of the last tab whose list was non-empty on the full load; earlier tabs are drawn
	 * as over and later ones as not started. Starts at 0 and keeps its old value if every list is
	 * empty.
	 */
	protected int mActiveIndex;
	
	protected TextView mItemIndex;
	
	protected Gallery mTitleGallery;
	
	private GetDiscountListAsyncTask getDiscountListAsyncTask = null;
	
	/**
	 * Item lists keyed by tab title. It is null until the first full load, and after it is the
	 * same map object as result.discountMap, so a per-tab update is seen through both.
	 */
	protected Map<String, ArrayList<SnapListResult.Snap>> discountMap;
	
	/**
	 * Tab position to tab title, numbered in the iteration order of discountMap's keys on the full
	 * load; every lookup from a gallery position to a list goes through it.
	 */
	protected Map<Integer, String> tabMap = new HashMap<Integer, String>();
	
	protected Map<String, Integer> tabReverseMap = new HashMap<String, Integer>();
	
	/**
	 * Last full-load result; onClickTab shows cached lists from its discountMap.
	 */
	protected DiscountSnapListResult result = new DiscountSnapListResult();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.discount_home_layout);
		
		// mHandler must exist before init, because init posts the first reload and the listeners
		// it installs post to it.
		mHandler = new Handler(this);
		
		init();
		
		markAsSourcePage();
		
	}
	
	protected void init() {
		
		initComponents();
		
		initBackButton();
		
		initDoButton();
		
		// -1 requests a full load: cached lists and both tab maps are cleared and all tabs are
		// fetched.
		onClickTab(-1);
		
		// First automatic reload. Each handled MSG_RELOAD schedules the next one, so this starts a
		// 150 s cycle that lasts until onDestroy removes it.
		Message msg = mHandler.obtainMessage(MSG_RELOAD);
		
		mHandler.sendMessageDelayed(msg, REFRESH_TIME);
	}
	
	protected void displayCmdys(List<Snap> snapList) {
		
		SpinnerAdapter adapter = mCmdyGallery.getAdapter();
		
		// The adapter is built only on the first call; later calls just give it a new snap list.
		if (adapter == null) {
			
			WindowManager wmgr = getWindowManager();
			
			Display display = wmgr.getDefaultDisplay();
			
			int width = display.getWidth();
			int height = display.getHeight();
			
			// Card size is three quarters of the screen width, with height at 10/7 of that width,
			// capped at the screen height; e.g. a 480x800 screen gives 360x514.
			int galleryWidth = width * 3 / 4;
			int galleryHeight = galleryWidth * 10 / 7;
			
			if (galleryHeight > height) {
				galleryHeight = height;
			}
			
			DiscountGalleryAdapter mGalleryAdapter = new DiscountGalleryAdapter(galleryWidth, galleryHeight);
			
			mCmdyGallery.setAdapter(mGalleryAdapter);
			
			adapter = mGalleryAdapter;
		}
		
		DiscountGalleryAdapter galleryAdapter = (DiscountGalleryAdapter) adapter;
		galleryAdapter.setSnapList(snapList);
	}
	
	protected void initComponents() {
		
		mTitleGallery = (Gallery) findViewById(R.id.tabs);
		
		discountViewFlipper = (ViewFlipper) findViewById(R.id.discountViewFlipper);
		
		mTabStateView = (ImageView) findViewById(R.id.discount_tab_state);
		
		mCmdyGallery = (Gallery) findViewById(R.id.discountGallery);
		
		discountListView = (DiscountListView) findViewById(R.id.discountListView);
		
		mItemIndex = (TextView) findViewById(R.id.item_index);
		
		TextView blankView = new TextView(this);
		
		// Before the first layout pass the view is not measured yet and this is usually 0, so 40
		// px is used instead.
		int stateHeight = mTabStateView.getMeasuredHeight();
		
		if (stateHeight <= 0) {
			
			stateHeight = 40;
		}
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, stateHeight);
		
		blankView.setLayoutParams(layoutParams);
		
		blankView.setBackgroundColor(Color.WHITE);
		
		// The header shifts list positions by one, which is why the click listener looks snaps up
		// by item id rather than by position.
		discountListView.addHeaderView(blankView);
		
		TabListener tabListener = new TabListener();
		
		mTitleGallery.setOnItemSelectedListener(tabListener);
		
		CmdyGalleryListener cmdyListener = new CmdyGalleryListener();
		
		mCmdyGallery.setOnItemSelectedListener(cmdyListener);
		
		ClickCmdyListener clickListener = new ClickCmdyListener();
		
		// One click listener serves both the gallery and the list, since both show the same tab's
		// snaps.
		mCmdyGallery.setOnItemClickListener(clickListener);
		
		discountListView.setOnItemClickListener(clickListener);
	}
	
	protected void initDoButton() {
		
		// A stored true, which is the default, shows flipper child 0, and false shows child 1.
		// Each click inverts the flag, saves it, and swaps the icon and the child together so they
		// match the preference.
		if (readDiscountProperty()) {
			topToolBarv2.imgBtnView.setBackgroundResource(R.drawable.list_mode);
			
			discountViewFlipper.setDisplayedChild(0);
			
		} else {
			topToolBarv2.imgBtnView.setBackgroundResource(R.drawable.gallery_mode);
			
			discountViewFlipper.setDisplayedChild(1);
		}
		
		topToolBarv2.imgBtnView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				if (readDiscountProperty()) {
					
					writeDiscountProperty(false);
					
					topToolBarv2.imgBtnView.setBackgroundResource(R.drawable.gallery_mode);
					
					discountViewFlipper.setDisplayedChild(1);
					
				} else {
					
					writeDiscountProperty(true);
					
					topToolBarv2.imgBtnView.setBackgroundResource(R.drawable.list_mode);
					
					discountViewFlipper.setDisplayedChild(0);
				}
				
			}
		});
		
	}
	
	private void onClickTab(int tabIndex) {
		
		// A fetch still running is cancelled first, so an older request cannot overwrite this tab;
		// a cancelled AsyncTask never reaches onPostExecute.
		cancelDiscountListTask();
		
		if (tabIndex == -1) {
			
			if (discountMap != null) {
				
				discountMap.clear();
				
				discountMap = null;
			}
			
			tabMap.clear();
			
			tabReverseMap.clear();
			
			result = new DiscountSnapListResult();
		}
		
		// No data yet fetches everything for this position; an empty cached list refetches only
		// this tab; otherwise the cached list is shown without a request.
		if (discountMap == null) {
			getDiscountListAsyncTask = new GetDiscountListAsyncTask(tabIndex);
			
			getDiscountListAsyncTask.execute();
			
		} else {
			
			if (discountMap.get(tabMap.get(tabIndex)).size() == 0) {
				
				getDiscountListAsyncTask = new GetDiscountListAsyncTask(tabIndex);
				
				getDiscountListAsyncTask.execute();
				
			} else {
				
				List<Snap> snapList = result.discountMap.get(tabMap.get(tabIndex));
				
				displayCmdys(snapList);
				
				discountListView.setData(snapList);
			}
			
		}
		
		// The title adapter reads the gallery's selected position while drawing, so it is redrawn
		// to move the big node to the new tab.
		SpinnerAdapter adapter = mTitleGallery.getAdapter();
		
		if (adapter != null) {
			
			TitleGalleryAdapter titleGalleryAdapter = (TitleGalleryAdapter) adapter;
			
			titleGalleryAdapter.notifyDataSetChanged();
		}
		
		if (mTabStateView != null) {
			
			// The state image compares this tab with mActiveIndex: later tabs get the not-started
			// image, earlier ones the over image, and the active tab its own.
			if (tabIndex > mActiveIndex) {
				
				mTabStateView.setImageResource(R.drawable.discount_unstart);
				
			} else if (tabIndex < mActiveIndex) {
				
				mTabStateView.setImageResource(R.drawable.discount_already_over);
				
			} else {
				
				mTabStateView.setImageResource(R.drawable.discount_active);
			}
		}
	}
	
	protected void handleDiscountList(int tabIndex, DiscountSnapListResult result) {
		
		// A full load, or any result arriving while nothing is cached, replaces the whole cache
		// with this result.
		if (tabIndex == -1 || discountMap == null) {
			
			this.result = result;
			
			discountMap = result.discountMap;
		} else {
			// Only the fetched tab is replaced, so the other tabs keep their cached lists.
			discountMap.put(tabMap.get(tabIndex), result.discountMap.get(tabMap.get(tabIndex)));
		}
		if (tabIndex == -1) {
			
			// Position maps are rebuilt from the new keys. E.g. lists of sizes 3, 0, 5, 0 leave
			// mActiveIndex at 2, the last non-empty tab.
			Iterator<String> it = discountMap.keySet().iterator();
			
			int i = 0;
			
			while (it.hasNext()) {
				
				String brand = it.next();
				
				tabMap.put(i, brand);
				
				tabReverseMap.put(brand, i);
				
				int size = result.discountMap.get(tabMap.get(i)).size();
				
				if (size > 0) {
					
					mActiveIndex = i;
				}
				
				i++;
			}
			
			createTabs(mActiveIndex);
		}
		// The shown list comes from the fresh result rather than the cache.
		ArrayList<Snap> snapList = result.discountMap.get(tabMap.get(tabIndex));
		
		displayCmdys(snapList);
		
		discountListView.setData(snapList);
		
		// Posted 100 ms later through the handler, so the label reads the gallery's count and
		// selection after this update.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_INDEX, 100);
	}
	
	protected void createTabs(int selection) {
		
		List<KeyValuePair<Integer>> tabList = new ArrayList<KeyValuePair<Integer>>();
		if (discountMap != null && discountMap.size() > 0) {
			
			Iterator<Entry<String, ArrayList<Snap>>> iter = discountMap.entrySet().iterator();
			
			int tabIndex = 0;
			
			while (iter.hasNext()) {
				
				Entry<String, ArrayList<Snap>> entry = iter.next();  
				
				String key = entry.getKey();
				
				int tabState;
				
				// State codes read by TitleGalleryAdapter: 3 before the active tab, 2 after it, 1
				// for it. With mActiveIndex 2, five tabs get 3, 3, 1, 2, 2.
				if (tabIndex < mActiveIndex) {
					
					tabState = 3;
					
				} else if (tabIndex > mActiveIndex) {
					
					tabState = 2;
					
				} else {
					
					tabState = 1;
				}
				KeyValuePair<Integer> tab = new KeyValuePair<Integer>(key, tabState);
				
				tabList.add(tab);
				
				tabIndex++;
			}
		}
		// A new adapter replaces the old one on every call; then the given position is selected.
		TitleGalleryAdapter adapter = new TitleGalleryAdapter(mTitleGallery);
		adapter.setTitleList(tabList);
		mTitleGallery.setAdapter(adapter);
		mTitleGallery.setSelection(selection);
	}
	
	protected void writeDiscountProperty(Boolean discountMode) {
		
		// The mode flag lives in the private preferences file "discountProperty" under
		// "galleryMode"; commit writes it synchronously.
		SharedPreferences settings = getSharedPreferences("discountProperty", MODE_PRIVATE);
		
		Editor editor = settings.edit();
		
		editor.putBoolean("galleryMode", discountMode);
		
		editor.commit();
		
	}
	
	protected Boolean readDiscountProperty() {
		SharedPreferences settings = getSharedPreferences("discountProperty", MODE_PRIVATE);
		// Returns true when nothing has been stored, so the first start shows flipper child 0.
		Boolean galleryMode = settings.getBoolean("galleryMode", true);
		
		return galleryMode;
	}
	
	public boolean handleMessage(Message msg) {
		
		// Runs on the main thread, where mHandler was created. Returning true marks every message
		// as handled.
		switch (msg.what) {
			case MSG_UPDATE_TAB:
				int newTabIndex = msg.arg1;
				
				onClickTab(newTabIndex);
				
				break;
			case MSG_UPDATE_INDEX:
				
				int total = mCmdyGallery.getCount();
				
				int position = mCmdyGallery.getSelectedItemPosition();
				
				// The label is 1-based: selected position 2 of 8 cards gives "3/8".
				String indexStr = (position + 1) + "/" + total;
				mItemIndex.setText(indexStr);
				mItemIndex.invalidate();
				
				break;
			case MSG_RELOAD:
				// A reload refetches only the currently selected tab, after cancelling any running
				// fetch, and then schedules the next reload.
				int tabIndex = mTitleGallery.getSelectedItemPosition();
				
				cancelDiscountListTask();
				
				getDiscountListAsyncTask = new GetDiscountListAsyncTask(tabIndex);
				
				getDiscountListAsyncTask.execute();
				
				Message newMsg = mHandler.obtainMessage(MSG_RELOAD);
				
				mHandler.sendMessageDelayed(newMsg, REFRESH_TIME);
				
				break;
			default:
				break;
		}
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		cancelDiscountListTask();
		
		// Pending messages are removed so that no reload, tab switch or label update runs after
		// the activity is destroyed.
		if (mHandler != null) {
			
			mHandler.removeMessages(MSG_RELOAD);
			
			mHandler.removeMessages(MSG_UPDATE_INDEX);
			
			mHandler.removeMessages(MSG_UPDATE_TAB);
		}
		
		// Releases the image loaders held by both views.
		SpinnerAdapter galleryAdapter = mCmdyGallery.getAdapter();
		
		if (galleryAdapter != null) {
			DiscountGalleryAdapter adapter = (DiscountGalleryAdapter) galleryAdapter;
			
			adapter.destroy();
		}
		
		if (discountListView != null) {
			
			discountListView.destroy();
		}
		
		super.onDestroy();
	}
	
	protected void cancelDiscountListTask() {
		
		// Only an unfinished task is cancelled; passing true allows the thread running the request
		// to be interrupted.
		if (getDiscountListAsyncTask != null && getDiscountListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			
			getDiscountListAsyncTask.cancel(true);
		}
	}
	
	protected class GetDiscountListAsyncTask
		extends AsyncTaskWithProgress {
		/**
		 * Tab position this task loads, or -1 for a full load; it is passed on to
		 * handleDiscountList.
		 */
		protected int tabId;
		
		public GetDiscountListAsyncTask(int tabId) {
			super(DiscountHomeActivity2.this, true);
			this.tabId = tabId;
		}
		
		protected Object doInBackground(Object... params) {
			
			// Runs on a background thread. pos is the tab position, and the ptag helper receives
			// the 1-based tab number tabId + 1.
			String url = DiscountHomeActivity2.this.app.getEnv().getPpServerUrl() + "bargain/specail.xhtml?pos=" + tabId + "&type=1&uk=" + getUk()
				+ "&mk=" + getMk() + "&pgid=" + DiscountHomeActivity2.this.pgid + "&ptag=" + PageIds.getPtag(sourcePgid, prePgid, iPgid, tabId + 1);
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(DiscountHomeActivity2.this, url);
			
			// Parses into a new result object owned by this task and returns it, or null if parsing
			// fails.
			DiscountSnapListResult result = new DiscountSnapListResult();
			result.setJsonObj(jsonObj);
			
			return result.parseJsonObj() ? result : null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Back on the main thread, a parsed result updates the views. Null means the download
			// or the parse failed, so only a toast is shown and the current data stays.
			if (result != null) {
				DiscountSnapListResult listResult = (DiscountSnapListResult) result;
				
				handleDiscountList(tabId, listResult);
				
			} else {
				
				String msg = getResources().getString(R.string.network_not_good);
				
				Toast.makeText(DiscountHomeActivity2.this, msg, 2000).show();
			}
		}
		
	}
	
	class ClickCmdyListener
		implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			try {
				int tabIndex = mTitleGallery.getSelectedItemPosition();
				
				// Uses id rather than position because the list header shifts positions, while
				// DiscountItemAdapter.getItemId returns the plain index. Any failure in the lookup
				// is caught and printed, so the click does nothing.
				Snap snap = discountMap.get(tabMap.get(tabIndex)).get((int) id);
				
				Intent intent = new Intent(DiscountHomeActivity2.this, PPSnapGoodsDetailsActivity.class);
				
				// The details screen gets the commodity id, the status as text, and both prices.
				intent.putExtra("itemCode", snap.commodityId);
				intent.putExtra("ppGoodsSnapStatus", "" + snap.currentStatus);
				
				intent.putExtra("ppGoodsSnapPrice", snap.price);
				
				intent.putExtra("ppGoodsMarketPrice", snap.marketPrice);
				
				startActivity(intent);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
	}
	
	class CmdyGalleryListener
		implements AdapterView.OnItemSelectedListener {
		
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// The index label is updated 100 ms later, from whichever card is selected at that
			// moment.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_INDEX, 100);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	class TabListener
		implements AdapterView.OnItemSelectedListener {
		
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Any pending tab switch is dropped first, so quick scrolling across tabs loads only
			// the tab that stays selected for 100 ms.
			mHandler.removeMessages(MSG_UPDATE_TAB);
			
			Message msg = mHandler.obtainMessage(MSG_UPDATE_TAB);
			
			msg.arg1 = position;
			
			mHandler.sendMessageDelayed(msg, 100);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
}
