/*
 * Lets the buyer rate each sub-deal of one deal and give three shop scores, then posts all ratings
 * to the server. onCreate reads a DealPo from the intent and seeds one shared DealEvalData with
 * shop scores of 0 and empty texts for each level. It then builds a list whose header holds three
 * star views and whose footer holds the submit button. The activity is the DealEvalDataCallback
 * given to those star views and to each row's detail view, and entry i of data.comdyDataList
 * belongs to list row i. Submitting runs a background POST, then opens DealEvalResultActivity with
 * the outcome.
 */
package com.qq.buy.pp.dealeval;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.DealPo;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易评价页面
 *
 */
public class DealEvalActivity extends SubActivity implements DealEvalDataCallback {

	/**
	 * Seller id and deal code copied from the incoming DealPo; both are sent with the evaluation.
	 */
	private long sellerUin;
	private String dealCode;
	
	/**
	 * Rows of the list, filled once in onCreate; setData builds data.comdyDataList in the same
	 * order, so the two lists share indices.
	 */
	private List<DealPo.SubDealPo> comdyList = new ArrayList<DealPo.SubDealPo>();
	private DealEvalData data;
	private ListView listView;
	private Button submitBtn;
	private ComdyAdapter adapter;
	
	/**
	 * Loads row thumbnails; it is destroyed in onDestroy.
	 */
	private AsyncImageLoader mImgLoader = new AsyncImageLoader(1, true);
	/**
	 * The current submit task, kept so a later submit or onDestroy can cancel it if it has not
	 * finished.
	 */
	private DealEvalAsyncTask dealEvalAsyncTask;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and resizes the window when it shows, so the list can
		// still scroll to a focused text box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		DealPo dealPo = (DealPo) getIntent().getSerializableExtra("dealEval");
		// Without at least one sub-deal there is nothing to rate, so the page closes; the return
		// is needed because finish does not stop onCreate from running on.
		if (dealPo == null || dealPo.subDeals == null || dealPo.subDeals.size() == 0) {
			finish();
			return;
		}
		
		this.dealCode = dealPo.dealCode;
		this.sellerUin = dealPo.sellerUin;
		this.comdyList.addAll(dealPo.subDeals);
		
		// setData must run before setupViews, because the adapter reads data.comdyDataList by
		// position as soon as the list binds rows.
		setData();
		
		setupViews();
		setupListener();
	}

	/**
	 * Shop categories 0, 1 and 2 start at 0, meaning not yet rated, which keeps submit disabled in
	 * checkSubmitEvalBtn. Each sub-deal gets an entry with its dealSubCode and an empty text for
	 * levels 0 to 2, so later reads of those texts find a string and not null.
	 */
	private void setData() {
		data = new DealEvalData();
		data.shopData.put(0, 0);
		data.shopData.put(1, 0);
		data.shopData.put(2, 0);
		int comdyNum = comdyList.size();
		for (int i = 0; i < comdyNum; i++) {
			DealEvalData.ComdyEvalData comdyData = new DealEvalData.ComdyEvalData();
			comdyData.dealSubCode = comdyList.get(i).dealSubCode;
			comdyData.evalRditText.put(0, "");
			comdyData.evalRditText.put(1, "");
			comdyData.evalRditText.put(2, "");
			data.comdyDataList.add(comdyData);
		}
	}
	
	private void setupViews() {
		setContentView(R.layout.deal_eval_layout);
		this.initBackButton();
		listView = (ListView) findViewById(R.id.listview);
		
		// Each of the three shop score star views is given this activity as its callback.
		View headView = LayoutInflater.from(this).inflate(R.layout.deal_eval_list_head, null);
		DealEvalStarView descStarView = (DealEvalStarView) headView.findViewById(R.id.desc_star_view);
		descStarView.setCallback(this);
		DealEvalStarView attitudeStarView = (DealEvalStarView) headView.findViewById(R.id.attitude_star_view);
		attitudeStarView.setCallback(this);
		DealEvalStarView speedStarView = (DealEvalStarView) headView.findViewById(R.id.speed_star_view);
		speedStarView.setCallback(this);
		listView.addHeaderView(headView);
		
		View footerView = LayoutInflater.from(this).inflate(R.layout.deal_eval_list_footer, null);
		submitBtn = (Button) footerView.findViewById(R.id.submit_eval);
		listView.addFooterView(footerView);
		
		// The adapter is set after the header and footer are added.
		adapter = new ComdyAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Cancels a submit that is still running, so its onPostExecute does not open the result page
	 * after this activity is gone; then it releases the image loader.
	 */
	protected void onDestroy() {
		if (dealEvalAsyncTask != null && dealEvalAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			dealEvalAsyncTask.cancel(true);
		}
		mImgLoader.destroy();
		super.onDestroy();
	}

	private void setupListener() {
		submitBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A fresh task is made on each click because an AsyncTask can run only once; an
				// unfinished earlier task is cancelled first.
				if (dealEvalAsyncTask != null && dealEvalAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					dealEvalAsyncTask.cancel(true);
				}
				dealEvalAsyncTask = new DealEvalAsyncTask(DealEvalActivity.this, true);
				dealEvalAsyncTask.execute(); 
			}
		});
	}
	
	//================================================================================
	// 以下为辅助函数
	//================================================================================
	
	private class DealEvalAsyncTask extends AsyncTaskWithProgress {

		public DealEvalAsyncTask(BaseActivity owner, boolean showProgress) {
			super(owner, showProgress);
		}

		/**
		 * Returns true only when a reply arrives and its errCode is 0; a null reply, a reply
		 * without errCode, or any other code gives false.
		 */
		protected Object doInBackground(Object... params) {
			JSONObject jsonObj = HttpUtils.downloadJsonByPost(DealEvalActivity.this, getUrl(), getParams_2());
			if (jsonObj != null) {
				try {
					int errCodei = jsonObj.getInt("errCode");
					if (errCodei == 0) {
						return true;
					}
				} catch (JSONException e) {
				}
			}
			return false;
		}

		/**
		 * Always opens the result page with the outcome, but closes this page only on success, so
		 * after a failure the user comes back here with every choice still in place.
		 */
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			boolean res = (Boolean) result;
			Intent intent = new Intent();
			intent.putExtra("eval_result", res);
			intent.setClass(DealEvalActivity.this, DealEvalResultActivity.class);
			startActivity(intent);
			if (res) {
				DealEvalActivity.this.finish();
			}
		}
	}
	
	/**
	 * Shows a cached image at once, or a loading placeholder. The callback sets the image only if
	 * the view's tag still equals this url, because a recycled row may have been bound to another
	 * item before the download ends.
	 */
	private void asyncLoadImage(ImageView imgView, final String url) {
		Drawable cacheImg = mImgLoader.loadDrawable(url, imgView, new IImageLoadedCallBack() {

			public void imageLoaded(ImageView img, Drawable imgDrawable, String imgUrl) {
				if (img == null || imgDrawable == null) {
					return;
				}
				String tag = (String) img.getTag();
				if (tag != null && tag.equals(url)) {
					img.setImageDrawable(imgDrawable);
				}
			}
		});
		if (cacheImg != null) {
			imgView.setImageDrawable(cacheImg);
		} else {
			imgView.setImageResource(R.drawable.loading100);
		}
	}
	
	/**
	 * Endpoint that receives the evaluation POST.
	 */
	private String getUrl() {
		return app.getEnv().getPpServerUrl() + "deal/makeEval.xhtml";
	}
	
	/**
	 * Builds the POST body from the session keys, the page tracking ids, the deal and seller ids,
	 * the three shop scores as dsr1 to dsr3, and evalStrList.
	 */
	private List<BasicNameValuePair> getParams_2() {
		List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("uk", this.getUk()));
		postParams.add(new BasicNameValuePair("mk", this.getMk()));	
		postParams.add(new BasicNameValuePair("pgid", pgid));	
		postParams.add(new BasicNameValuePair("ptag", PageIds.getPtag(sourcePgid, prePgid, iPgid, 0)));
		
		postParams.add(new BasicNameValuePair("dealCode", dealCode));
		postParams.add(new BasicNameValuePair("sellerUin", "" + sellerUin));

		postParams.add(new BasicNameValuePair("dsr1", "" + data.shopData.get(0)));
		postParams.add(new BasicNameValuePair("dsr2", "" + data.shopData.get(1)));
		postParams.add(new BasicNameValuePair("dsr3", "" + data.shopData.get(2)));

		// evalStrList holds one record per sub-deal, joined by commas, each laid out as
		// dealSubCode~text~level~reasons.
		StringBuilder sb = new StringBuilder();

		int size = data.comdyDataList.size();
		for (int i = 0; i < size; i++) {
			DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(i);
			if (i > 0) sb.append(",");
			
			// Local levels 0, 1 and 2 become 3, 2 and 1 here, and only the text stored for the
			// chosen level is sent.
			int evalLevel = 0;  //提交值：3好评 2中评 1差评
			String editText = "";
			String reason = "";
			switch (comdyData.evalLevel) {
			case 0:
				evalLevel = 3;
				editText = comdyData.evalRditText.get(0);
				break;
			case 1:
				evalLevel = 2;
				editText = comdyData.evalRditText.get(1);
				break;
			case 2:
				evalLevel = 1;
				editText = comdyData.evalRditText.get(2);	
			    // Ticked reasons are numbered from 1 and joined with '-', and the last reason slot
			    // is sent as 255; if REASON_NUM were 5 with slots 0, 2 and 4 ticked, the string
			    // would be 1-3-255.
			    for (int j=0; j<DealEvalDetailView.REASON_NUM; j++) {
			    	if (comdyData.badEvalReason[j]) {
			    		int n = j+1;
			    		if (n == DealEvalDetailView.REASON_NUM) { //最后一项传特殊值255
			    			n = 255;
			    		}
			    		reason = reason + n + "-";
			    	}
			    }
			    // Removes the dash left after the last reason; an empty reason string stays empty.
			    if (reason.endsWith("-")) {
			    	reason = reason.substring(0, reason.length()-1);
			    }
				break;
			}

			// Commas in the text become full-width commas so they cannot split records. If UTF-8
			// encoding throws, the whole list is dropped and null is returned in place of the
			// parameters.
			try {
				//编码，防止输入「~」，无法解析 
				sb.append(comdyData.dealSubCode).append("~").append(URLEncoder.encode(editText.replace(',', '，'), "UTF-8")).append("~").append(evalLevel).append("~").append(reason);
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} 
		
		postParams.add(new BasicNameValuePair("evalStrList", sb.toString()));

		return postParams;
	}

	
	//================================================================================
	// 以下为接口实现
	//================================================================================

	public DealEvalData getData() {
		return data;
	}

	/**
	 * cat 0 to 2 selects which dsr field is sent. An unknown cat or a starNum outside 1 to 6 is
	 * ignored, so this method never resets a score back to 0.
	 */
	public void writeShopData(int cat, int starNum) {
		if (cat < 0 || cat > 2) {
			return;
		}
		if (starNum < 1 || starNum > 6) {
			return;
		}
		data.shopData.put(cat, starNum);
	}
	
	/**
	 * position is the list row and index the reason slot; neither is checked here, so values out
	 * of range throw.
	 */
	public void writeComdyReasonData(int position, int index, boolean value) {
		DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(position);
		comdyData.badEvalReason[index] = value;
	}

	/**
	 * Level codes are 0 good, 1 medium, 2 bad, as read by getParams_2 and checkSubmitEvalBtn.
	 */
	public void writeComdyEvalLevel(int position, int evalLevel) {
		DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(position);
		comdyData.evalLevel = evalLevel;
	}

	/**
	 * The text is stored under the item's current level, so each level keeps its own text; the
	 * level must be written before the text that belongs to it.
	 */
	public void writeEvalEditText(int position, String text) {
		DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(position);
		comdyData.evalRditText.put(comdyData.evalLevel, text);
	}

	/**
	 * Turns submit off while any shop score is still 0, any medium or bad item has fewer than 10
	 * characters of text, or any bad item has no reason ticked; good items need nothing. For
	 * example, scores 5, 5 and 0 keep the button off whatever the items hold.
	 */
	public void checkSubmitEvalBtn() {
		boolean needDisableBtn = false;
		
		if (data.shopData.get(0) == 0 || data.shopData.get(1) == 0 || data.shopData.get(2) == 0) {  //三项店铺评分都必须选择
			needDisableBtn = true;
		}
		int size = data.comdyDataList.size();
		for (int i = 0; i < size; i++) {
			DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(i);
			String ediText;
			switch (comdyData.evalLevel) {
			case 1:
				ediText = comdyData.evalRditText.get(1); //中评
				if (ediText.length() < 10) {
					needDisableBtn = true;
				}
				break;
			case 2:
				ediText = comdyData.evalRditText.get(2); //差评
				if (ediText.length() < 10) {
					needDisableBtn = true;
				}
			    boolean falseAll = true;
			    for (int j=0; j<DealEvalDetailView.REASON_NUM; j++) {
			    	if (comdyData.badEvalReason[j]) {
			    		falseAll = false;
			    	}
			    }
			    if (falseAll) {
			    	needDisableBtn = true;
			    }
				break;
			case 0: //好评
				break;
			}
		}
		if (needDisableBtn) {
			submitBtn.setEnabled(false);
		} else {
			submitBtn.setEnabled(true);
		}
	}

	private class ComdyAdapter extends BaseAdapter {

	    /**
	     * The row whose text box last lost focus. When getView rebinds that row, its box asks for
	     * focus again; the start value -1 matches no row.
	     */
	    private int focusPosition = -1;

		public int getCount() {
			return comdyList.size();
		}

		public Object getItem(int position) {
			return comdyList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ComdyViewHolder, so each bind sets the level label from data
		 * and not from the view's earlier row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DealEvalActivity.this).inflate(R.layout.deal_eval_list_item, null);
				ComdyViewHolder holder = new ComdyViewHolder();
				
				holder.comdyImgView = (ImageView) convertView.findViewById(R.id.comdy_img);
				holder.comdyNameView = (TextView) convertView.findViewById(R.id.comdy_name);
				holder.comdyPriceView = (TextView) convertView.findViewById(R.id.comdy_price);
				holder.comdyEvalView = (TextView) convertView.findViewById(R.id.comdy_eval_btn);
				holder.detailView = (DealEvalDetailView) convertView.findViewById(R.id.comdy_eval_detail);
				holder.comdyEvalSelectorView = convertView.findViewById(R.id.comdy_eval_selector);
				holder.comdyEvalGoodView = (TextView) convertView.findViewById(R.id.comdy_eval_good_btn);
				holder.comdyEvalMediumView = (TextView) convertView.findViewById(R.id.comdy_eval_medium_btn);
				holder.comdyEvalBadView = (TextView) convertView.findViewById(R.id.comdy_eval_bad_btn);
				
				convertView.setTag(holder);
			}
			
			final ComdyViewHolder holder = (ComdyViewHolder) convertView.getTag();

			DealPo.SubDealPo comdy = comdyList.get(position);
			if (comdy != null) {
				holder.comdyImgView.setTag(comdy.itemPic80);
				asyncLoadImage(holder.comdyImgView, comdy.itemPic80);
				holder.comdyNameView.setText(comdy.itemName);
				String priceStr = Util.getCurrency(comdy.itemPrice);
				holder.comdyPriceView.setText(priceStr);
			}
			
			// The level label comes from the shared data, so it stays right after the row scrolls
			// away and comes back.
			DealEvalData.ComdyEvalData comdyData = data.comdyDataList.get(position);
			switch (comdyData.evalLevel) {
			case 0:
				holder.comdyEvalView.setText("好评");
				holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_good, 0);
				break;
			case 1:
				holder.comdyEvalView.setText("中评");
				holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_medium, 0);
				break;
			case 2:
				holder.comdyEvalView.setText("差评");
				holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_bad, 0);
				break;
			}
			// A recycled view may still show the selector of another row, so every bind collapses
			// it back to the label.
			holder.comdyEvalView.setVisibility(View.VISIBLE);
			holder.comdyEvalSelectorView.setVisibility(View.GONE);
			
			// Binds the detail view to this row's position, which is its index into
			// data.comdyDataList.
			holder.detailView.setCallback(DealEvalActivity.this, position);
			
			// Listeners are set again on each bind so they capture this row's holder and position
			// and not those of an earlier row.
			setupItemListeners(holder, position);
			
			return convertView;
		}
		
		private void setupItemListeners(final ComdyViewHolder holder, final int position) {
			holder.detailView.evalEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == false) {
						focusPosition = position;
						Log.d("Miro", "focusPosition = " + focusPosition);
					}
				}
			});
			if (position == focusPosition) {
				holder.detailView.evalEditText.requestFocus();
			}
			
			// Tapping the label swaps in the three level buttons; the scroll check is posted so it
			// runs after the layout shows the change.
			holder.comdyEvalView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					holder.comdyEvalView.setVisibility(View.GONE);
					holder.comdyEvalSelectorView.setVisibility(View.VISIBLE);
					v.post(new Runnable() {
						public void run() {
							setClickedViewVisible(position);
						}
					});
				}
			});

			// Each level button updates the label, collapses the selector and passes its level to
			// the detail view: 0 good, 1 medium, 2 bad.
			holder.comdyEvalGoodView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					holder.comdyEvalView.setText("好评");
					holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_good, 0);
					holder.comdyEvalView.setVisibility(View.VISIBLE);
					holder.comdyEvalSelectorView.setVisibility(View.GONE);
					holder.detailView.setEval(0);
					v.post(new Runnable() {
						public void run() {
							setClickedViewVisible(position);
						}
					});
				}
			});
			
			holder.comdyEvalMediumView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					holder.comdyEvalView.setText("中评");
					holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_medium, 0);
					holder.comdyEvalView.setVisibility(View.VISIBLE);
					holder.comdyEvalSelectorView.setVisibility(View.GONE);
					holder.detailView.setEval(1);
					v.post(new Runnable() {
						public void run() {
							setClickedViewVisible(position);
						}
					});
				}
			});
			
			holder.comdyEvalBadView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					holder.comdyEvalView.setText("差评");
					holder.comdyEvalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eval_bad, 0);
					holder.comdyEvalView.setVisibility(View.VISIBLE);
					holder.comdyEvalSelectorView.setVisibility(View.GONE);
					holder.detailView.setEval(2);
					v.post(new Runnable() {
						public void run() {
							setClickedViewVisible(position);
						}
					});
				}
			});
		}
		
	    /**
	     * Adapter positions are one less than list positions because of the header view, so last -
	     * 1 == position means the tapped row is the last visible one; for example, row 3 sits at
	     * list position 4. The list then scrolls to that row. smoothScrollToPosition is reached by
	     * reflection, only on API level 8 or later, and any failure is ignored.
	     */
	    private void setClickedViewVisible(int position) {
			int last = listView.getLastVisiblePosition();
			if (last - 1 == position) {
			    if (Build.VERSION.SDK_INT >= 8) {
			        try {
			            Class clazz = ListView.class;
			            Method method = clazz.getDeclaredMethod("smoothScrollToPosition", int.class);
			            method.invoke(listView, last);
			        } catch (Exception e) {
			        }
			    }
			}
	    }
	}
	
	/**
	 * Caches the views of one row so they are looked up only when the row is first inflated.
	 */
	private class ComdyViewHolder {
		ImageView comdyImgView;
		TextView comdyNameView;
		TextView comdyPriceView;
		TextView comdyEvalView;
		DealEvalDetailView detailView;
		View comdyEvalSelectorView;
		TextView comdyEvalGoodView;
		TextView comdyEvalMediumView;
		TextView comdyEvalBadView;
	}

}
