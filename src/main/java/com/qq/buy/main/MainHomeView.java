/*
 * Builds a vertical stack of fixed-height home rows inside an enclosing ScrollView, and does
 * nothing until setContainer has supplied that ScrollView. setDefaultCacheItems reads a cached
 * JSON entry and hands the parsed bean to setHomeItems. If the entry is blank or does not parse,
 * it falls back to setDefaultItems, which reads a bundled asset instead. setHomeItems replaces
 * every child with one HomeItem per data entry and installs a touch listener on the ScrollView
 * that drives the rows' touch state. initHomeItems instead fills the stack with twelve placeholder
 * rows.
 */
package com.qq.buy.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qq.buy.App;
import com.qq.buy.bean.Json2MainClickBean;
import com.qq.buy.bean.MainClickBean;
import com.qq.buy.bean.MainClickItemBean;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.ui.DefaultHomeItem;
import com.qq.buy.common.ui.HomeItem;
import com.qq.buy.util.IOUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class MainHomeView extends LinearLayout {

	/**
	 * Null until setContainer is called; while it is null every fill method returns without
	 * changing anything.
	 */
	protected ScrollView mainScroll;
	
	public MainHomeView(Context context) {
		super(context);
	}
	
	public MainHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContainer(ScrollView mainScroll) {
		this.mainScroll = mainScroll;
	}
	
	private boolean isReady() {
		return mainScroll != null;
	}
	
	public void initHomeItems() {
		if (isReady()) {
			removeAllViews();
			// One params object is shared by all rows: full width and 50 dp tall, converted to
			// pixels for the screen density.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Util.dip2px(getContext(), 50));
			// Any rows shown before are replaced by exactly twelve placeholders.
			for (int i = 0; i < 12; i ++) {
				DefaultHomeItem homeItem = new DefaultHomeItem(getContext());
				homeItem.setLayoutParams(layoutParams);
				addView(homeItem);
			}
		}
	}
	
	public void setDefaultItems() {
		if (isReady()) {
			MainClickBean cb = null;
	        InputStream reader = null;
	        try {
	        	reader = getContext().getAssets().open("home/defaultJson.json");
	            String jsonStr = IOUtils.readLinesString(reader);
	            // Any read or parse failure is only printed and leaves cb null, so setHomeItems
	            // below returns and the current rows stay as they are.
	            cb = Json2MainClickBean.string2MainClick(jsonStr);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (reader != null) try { reader.close(); } catch (IOException e) {}
	        }
	        setHomeItems(cb);
		}
	}
	
	public void setDefaultCacheItems() {
		if (isReady()) {
			// The cache key is the static server base URL with the file name appended.
			String jsonStr = LocalFileCache
					.getJsonStr(((App) getContext().getApplicationContext()).getEnv().getServerStaticUrl() + "main_home_opr_new.json");
			if (!StringUtils.isBlank(jsonStr)) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					setHomeItems(Json2MainClickBean.json2MainClick(jsonObj));
				}catch (Exception e) {
					// Cached text that is not valid JSON falls back to the bundled asset, the same
					// as a blank or missing entry below.
					setDefaultItems();
				}
			} else {
				setDefaultItems();
			}
		}
	}
	
	public void setHomeItems(MainClickBean mainClickBean) {
		if (isReady()) {
			// A null bean keeps the existing rows rather than clearing them.
			if (mainClickBean == null) {
				return;
			}
			removeAllViews();
			List<MainClickItemBean> items = mainClickBean.getData();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Util.dip2px(getContext(), 50));
			for (MainClickItemBean item: items) {
				HomeItem homeItem = new HomeItem(getContext());
				homeItem.setData(item);
				addView(homeItem, layoutParams);
			}
			// Each call replaces the ScrollView's previous listener. While a finger moves, every
			// row is flagged as touched. Any other action clears that flag and hides the row's
			// touch mask.
			mainScroll.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_MOVE) {
						for (int i = 0; i < getChildCount(); i ++) {
							((HomeItem) getChildAt(i)).setTouchStatus(true);
						}
					} else {
						for (int i = 0; i < getChildCount(); i ++) {
							((HomeItem) getChildAt(i)).setTouchStatus(false);
							((HomeItem) getChildAt(i)).touchMask.setVisibility(View.GONE);
						}
					}
					// Returning false leaves the event unconsumed, so the ScrollView still
					// scrolls.
					return false;
				}
			});
		}
	}
	
}
