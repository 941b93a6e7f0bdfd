/*
 * Shows a popup list of subscription items fetched from the server, and lets the user flip one
 * item's subscription by tapping its row. GetSubscrInfoAsyncTask fills subscrItemsList, which the
 * adapter reads directly. Only after a fetch finishes is a row click listener attached, and each
 * click starts an UpdateSubscrInfoAsyncTask that flips the item's checked state once the server
 * reports success. Both tasks raise isGettingOrUpdatingData while they run, and the touch
 * interceptor uses it to block input. Call setUkmk before getSubscrData so its value is in the
 * request URLs, and call destroy when done so running tasks are cancelled.
 */
package com.qq.buy.main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.JsonResult;
import com.qq.buy.main.SubscrJsonResult.SubscrItem;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class SubscriptionPupupWindow extends PopupWindow {
	
	Context context;
	private ArrayList<SubscrItem> subscrItemsList = new ArrayList<SubscrItem>();
	private SubscrAdapater adapter = new SubscrAdapater();
	private ListView listView ;
	private String ukmk = "";
	private UpdateSubscrInfoAsyncTask updateSubscrInfoAsyncTask;
	/**
	 * Each task sets this to true in onPreExecute and back to false in onPostExecute; the touch
	 * interceptor reads it.
	 */
	private boolean isGettingOrUpdatingData = false;
	private GetSubscrInfoAsyncTask subscrInfoAsyncTask;
	private View waitingView;
	private TextView errorView;
	/**
	 * Scale factor for text: both the header and each row name use 12 dip multiplied by this
	 * value.
	 */
	private float ratio;
	
	/**
	 * init looks up the views list, progressing_view and error_view inside contentView, so the
	 * layout passed in must contain all three.
	 */
	public SubscriptionPupupWindow(View contentView, int width, int height, float ratio) {
		super(contentView, width, height);
		context = contentView.getContext();
		this.ratio = ratio;
		init();
	}

	private void init() {
		listView = (ListView) getContentView().findViewById(R.id.list);
		waitingView = getContentView().findViewById(R.id.progressing_view);
		errorView = (TextView) getContentView().findViewById(R.id.error_view);
		errorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry handler. The error view is clickable only after a failed query (see
				// addQueryErrorHandler), so a tap here refetches and hides the error.
				getSubscrData();
				resetQueryErrorHandler();
			}
		});
		TextView headView = new TextView(getContentView().getContext());
		headView.setText("订阅消息，第一时间收到栏目最新资讯！");
		headView.setTextColor(getContentView().getContext().getResources()
				.getColor(R.color.label_light));
		headView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * ratio);
		headView.setPadding(Util.dip2px(context, 12),
				Util.dip2px(context, 5), Util.dip2px(context, 12),
				Util.dip2px(context, 10));
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		headView.setLayoutParams(params);
		// The header becomes list position 0, so every adapter index is one less than its ListView
		// position.
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		// Swallow touches while a request is in progress
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so the popup ignores touches while a fetch or
				// update is pending.
				return isGettingOrUpdatingData;
			}
		});
	}
	
	public void setUkmk(String ukmk){
		this.ukmk = ukmk;
	}
	
	public void getSubscrData() {
		// Only one fetch runs at a time: an unfinished earlier task is cancelled before the new
		// one is created.
		if (subscrInfoAsyncTask != null
				&& subscrInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			subscrInfoAsyncTask.cancel(true);
		}
		subscrInfoAsyncTask = new GetSubscrInfoAsyncTask();
		String mUrl = App.getApp().getEnv().getServerUrl();
		String url = ukmk;
		// ukmk is appended verbatim after the path, and the update URL later adds "&status=..."
		// after it, so ukmk supplies the query text that precedes those parameters.
		String sUrl = mUrl + "subscribe/fetchSubscribe.xhtml" + url;
		// Clears the old rows before the request so stale items are not shown, or clicked, while
		// loading.
		subscrItemsList.clear();
		adapter.notifyDataSetChanged();
		subscrInfoAsyncTask.execute(sUrl);
	}
	
	private void addClickListener(){
	    // Calling this again replaces the previous listener, so a fetch that runs more than once
	    // does not stack handlers.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header view
				int pos = position - 1;
				if (pos >= 0) {
					SubscrItem item = (SubscrItem) adapter.getItem(pos);
					if (item == null) {
						return;
					}
					int itemId = item.itemId;
					int checked = 0;
					// The requested state is the opposite of the current one: 0 asks for 1, and
					// any other value asks for 0.
					if (item.itemChecked == 0) {
						checked = 1;
					} else {
						checked = 0;
					}
					if (updateSubscrInfoAsyncTask != null
							&& updateSubscrInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
						updateSubscrInfoAsyncTask.cancel(true);
					}
					// The task keeps the clicked row's holder and adapter index so it can update
					// that row in place once the request succeeds.
					updateSubscrInfoAsyncTask = new UpdateSubscrInfoAsyncTask(
							(Holder) view.getTag(), pos);
					String mUrl = App.getApp().getEnv().getServerUrl();
					String url = ukmk;
					// For example, an unchecked item with itemId 7 yields "&status=1&id=7".
					String idId = "&status=" + checked + "&id=" + itemId;
					String sUrl = mUrl + "subscribe/updateSubscribe.xhtml" + url
							+ idId;
					updateSubscrInfoAsyncTask.execute(sUrl);
				}
			}

		});
	}
	
	/**
	 * Removing the click listener stops new updates from starting after teardown.
	 */
	public void destroy(){
		listView.setOnItemClickListener(null);
		if (subscrInfoAsyncTask != null
				&& subscrInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			subscrInfoAsyncTask.cancel(true);
		}
		if (updateSubscrInfoAsyncTask != null && updateSubscrInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			updateSubscrInfoAsyncTask.cancel(true);
		}
	}
	
	private void addQueryErrorHandler() {
		errorView.setText("查询出错，点击重试");
		errorView.setVisibility(View.VISIBLE);
		errorView.setClickable(true);
	}

	private void resetQueryErrorHandler() {
		errorView.setClickable(false);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * Update failures are shown for 1500 ms and are not clickable. Unlike query errors, they offer
	 * no retry.
	 */
	private void addUpdateErrorHandler() {
		errorView.setText("订阅失败，请重试");
		errorView.setVisibility(View.VISIBLE);
		errorView.setClickable(false);
		errorView.postDelayed(new Runnable() {

			@Override
			public void run() {
				errorView.setVisibility(View.GONE);
			}
		}, 1500);
	}
	
private class SubscrAdapater extends BaseAdapter{

		
		@Override
		public int getCount() {
			int count = 0;
			// The null check makes a missing list show as zero rows, for instance when a response
			// left subscrItemsList null.
			if (subscrItemsList != null) {
				count = subscrItemsList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {

			return subscrItemsList != null ? subscrItemsList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Only a fresh inflate creates a holder. Recycled views reuse the holder stored in
			// their tag.
			if (convertView == null) {
				holder = new Holder();
				LayoutInflater inflater = LayoutInflater.from(getContentView()
						.getContext());
				convertView = inflater.inflate(R.layout.subscr_item_layout,
						null);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.itemName);
				holder.itemTag = (ImageView) convertView
						.findViewById(R.id.itemTag);
				holder.itemChecked = (ImageView) convertView
						.findViewById(R.id.itemChecked);
				convertView.setTag(holder);
			}
			SubscrItem item = (SubscrItem) getItem(position);
			if (item != null) {
				holder = (Holder) convertView.getTag();
				holder.itemName.setText(item.itemName);
				// Tag 1 and tag 2 each show a badge image. Any other value hides the badge but
				// keeps its space, because it is INVISIBLE, not GONE.
				if (item.itemTag == 1) {
					holder.itemTag.setVisibility(View.VISIBLE);
					holder.itemTag.setImageResource(R.drawable.subscription_tag_rm);
				} else if (item.itemTag == 2) {
					holder.itemTag.setVisibility(View.VISIBLE);
					holder.itemTag.setImageResource(R.drawable.subscription_tag_tj);
				} else {
					holder.itemTag.setVisibility(View.INVISIBLE);
				}
				if (item.itemChecked == 1) {
					holder.itemChecked.setVisibility(View.VISIBLE);
				} else {
					holder.itemChecked.setVisibility(View.INVISIBLE);
				}
				holder.itemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * ratio);
				// The name's maximum width is the list width minus 49dp, and a further 32dp when a
				// badge is shown. In a 720px list, a badged row allows 720 minus the pixel sizes
				// of 49dp and 32dp.
				int width = parent.getWidth();
				int maxWidth = width - Util.dip2px(context, 49);
				if (item.itemTag == 1 || item.itemTag == 2) {
					maxWidth -= Util.dip2px(context, 32);
				}
				holder.itemName.setMaxWidth(maxWidth);		
			}
			return convertView;
		}
	}

	private class Holder {
		TextView itemName;
		ImageView itemTag;
		ImageView itemChecked;
	}
	
	class UpdateSubscrInfoAsyncTask extends
			AsyncTask<String, Void, JsonResult> {

		private Holder holder;
		private int position;

		public UpdateSubscrInfoAsyncTask(Holder holder, int position) {
			this.holder = holder;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			isGettingOrUpdatingData = true;
			waitingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected JsonResult doInBackground(String... params) {
			JsonResult result = null;
			// A null return means either no URL was given or the download produced no JSON.
			// onPostExecute treats both as failure.
			if ((params != null) && (params.length >= 1)) {
				String param = params[0];
				result = new JsonResult();
				JSONObject jsonObj = HttpUtils.downloadJsonByGet(
						getContentView().getContext(), param.toString());
				if (jsonObj != null) {
					result.setJsonObj(jsonObj);
					result.parseJsonObj();
				} else {
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final JsonResult result) {
			super.onPostExecute(result);
			// On success, the model and the row's check icon are changed directly with no
			// notifyDataSetChanged. Only the values 0 and 1 are flipped.
			if (result != null && result.isSucceed()) {
				SubscrItem item = (SubscrItem) adapter.getItem(position);
				if (item != null) {
					if (item.itemChecked == 0) {
						item.itemChecked = 1;
						holder.itemChecked.setVisibility(View.VISIBLE);
					} else if (item.itemChecked == 1) {
						item.itemChecked = 0;
						holder.itemChecked.setVisibility(View.INVISIBLE);
					}
				}																
			} else {
				addUpdateErrorHandler();
			}
			waitingView.setVisibility(View.GONE);
			isGettingOrUpdatingData = false;
		}
	}
	
	/**
	 * Loads the full item list. Its onPostExecute is where row clicks become possible.
	 */
	class GetSubscrInfoAsyncTask extends AsyncTask<String, Void, SubscrJsonResult> {

		@Override
		protected void onPreExecute() {
			isGettingOrUpdatingData = true;
			waitingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected SubscrJsonResult doInBackground(String... params) {
			SubscrJsonResult result = null;
			if ((params != null) && (params.length >= 1)) {
				String param = params[0];
				result = new SubscrJsonResult();
				JSONObject jsonObj = HttpUtils.downloadJsonByGet(
						getContentView().getContext(), param.toString());
				if (jsonObj != null) {
					result.setJsonObj(jsonObj);
					result.parseJsonObj();
				} else {
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final SubscrJsonResult result) {
			super.onPostExecute(result);
			if ( result != null && result.isSucceed()) {
				// Replaces the list reference instead of copying into it. This works because the
				// adapter reads the field on every call.
				subscrItemsList = result.subscrItemsList;
			} else {
				addQueryErrorHandler();
			}
			waitingView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			// The listener is attached even after a failed query. The list is then empty, so
			// clicks on the header are ignored because pos is negative.
			addClickListener();
			isGettingOrUpdatingData = false;
		}

	}
}
