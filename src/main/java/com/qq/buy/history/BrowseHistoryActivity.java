/*
 * Lists browsed items read from the browse history provider and lets the user open, delete or
 * clear them. Provider work runs as HandleDatasThread tasks on a one-thread executor. A query's
 * cursor comes back through the Handler to handleMessage on the main thread, which refills
 * historyBeans and switches between the list and the empty layout. HistoryAdapter reads
 * historyBeans directly, so each change to the list is followed by notifyDataSetChanged or by
 * hiding the list.
 */
package com.qq.buy.history;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.history.contentprovider.BrowseHistoryContentProvider.BrowseHistoryColumns;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows up to HISTORY_NUM browse entries of item type "2", newest first. Every onResume reloads
 * from the content provider on a pool thread. Every onPause after a load rewrites the stored type "2"
 * rows from the in-memory list, so deletions made here reach storage only on pause.
 */
public class BrowseHistoryActivity extends SubActivity implements Handler.Callback,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Upper bound on the rows read from one cursor; it is also the list's starting capacity.
	 */
	private static final int HISTORY_NUM = 20;
	private static final String TAG = "BrowseHistoryActivity";
	private TextView clearUpBtn;
	private Button goBrowseBtn;
	private LinearLayout historyOutterLL;
	private ListView historyListView;
	private LinearLayout noHistoryLL;
	/**
	 * One thread, so a save from onPause finishes before a load that onResume submits after it.
	 */
	private static final int THREADPOOL_SIZE = 1;
	private ExecutorService executorService;

	private HistoryAdapter historyAdapter = null;
	private AsyncImageLoader asyncImageLoader = null;
	/**
	 * Resources destroyed in onDestroy; the image loader is the only one added.
	 */
	private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();
	/**
	 * Placeholder shown while a row's image is not cached. It is decoded once and recycled in
	 * onDestroy.
	 */
	private BitmapDrawable defaultDrawable = null;

	private List<BrowseHistoryBean> historyBeans = null;
	private Handler handler = null;
	/**
	 * Set after the first load that returns a cursor. Until then onPause saves nothing, so a pause
	 * before loading cannot replace the stored rows with an empty list.
	 */
	private boolean historyLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_history_layout);
		initBackButton();
		// The views must be looked up first, because listeners and the adapter are attached to
		// them.
		initViews();
		initListeners();
		initDatas();
	}

	private void initViews() {
		V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
		// The clear button is the action button inside the top bar, not a view of the activity
		// layout itself.
		clearUpBtn = (TextView) topbar.findViewById(R.id.v2_top_bar_do_btn);


		noHistoryLL = (LinearLayout) findViewById(R.id.noListLayout);
		goBrowseBtn = (Button) findViewById(R.id.goBrowse);
		historyOutterLL = (LinearLayout) findViewById(R.id.historyListViewOutter);
		historyListView = (ListView) findViewById(R.id.historyListView);
	}

	private void initListeners() {
		historyListView.setOnItemClickListener(this);
		historyListView.setOnItemLongClickListener(this);
		clearUpBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clearUp();
			}
		});

		goBrowseBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent =new Intent(BrowseHistoryActivity.this, MainHomeActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if the home activity is already in the task, the
				// activities above it are finished and it comes to the front instead of a new copy
				// being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Clearing only empties the in-memory list. The stored rows go away when onPause deletes
	 * the stored entries and reinserts the now-empty list. With no entries, confirming changes nothing.
	 */
	private void clearUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.clear_up_tips)
				.setPositiveButton(R.string.clear_up,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (historyBeans != null
										&& historyBeans.size() > 0) {
									historyBeans.clear();

									historyOutterLL
											.setVisibility(View.GONE);
									noHistoryLL
											.setVisibility(View.VISIBLE);
									// INVISIBLE keeps the button's space in the top bar, unlike
									// the GONE used elsewhere.
									clearUpBtn
											.setVisibility(View.INVISIBLE);

								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// 取消
								dialog.cancel();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * delPosition is captured when the long click happens. setCancelable(false) means the dialog
	 * closes only through its buttons, not through back or an outside touch.
	 */
	private void deleteSingle(final int delPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delTips)
				.setCancelable(false)
				.setPositiveButton(R.string.del,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// This removes the entry from memory only; the provider row goes
								// when onPause rewrites the table.
								historyBeans.remove(delPosition);
								
								// When the last entry is removed, the list is hidden instead of
								// refreshed.
								if (historyBeans.isEmpty()) {
									historyOutterLL
											.setVisibility(View.GONE);
									noHistoryLL
											.setVisibility(View.VISIBLE);
									clearUpBtn
											.setVisibility(View.GONE);
								} else {
									historyAdapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initDatas() {
		historyBeans = new ArrayList<BrowseHistoryBean>(HISTORY_NUM);
		// The Handler is created on the thread running onCreate, the main thread, so handleMessage
		// and the view changes it makes run there.
		handler = new Handler(this);

		asyncImageLoader = new AsyncImageLoader();
		needRecycleResource.add(asyncImageLoader);
		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);

		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.default_image));
		}

		historyAdapter = new HistoryAdapter();
		historyListView.setAdapter(historyAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns, so entries saved while it was away appear.
		executorService.submit(new HandleDatasThread(
				BrowseHistoryActivity.this, 1));
	}

	/**
	 * Shows the cached drawable at once, or the placeholder while the loader fetches. The callback
	 * replaces the placeholder only if the view's tag still equals the URL, because getView reuses
	 * rows and the view may now show another item. A null result leaves the placeholder in place.
	 */
	protected void loadImage(String imageUrl, ImageView imageView) {
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl,
				imageView, new IImageLoadedCallBack() {

					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable == null) {
							return;
						}
						Object tag = imageView.getTag();
						if (tag != null && tag instanceof String
								&& imageUrl.equals((String) tag)) {
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		} else {
			imageView.setImageDrawable(defaultDrawable);
		}
	}

	
	
	/**
	 * Only a query result (what 1) is handled; the message sent after a save has what 2 and falls
	 * to default. A null cursor changes no view and does not set historyLoaded.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (msg.obj != null) {
				Cursor cursor = (Cursor) msg.obj;
				handleHistoryCursor(cursor);
				historyLoaded = true;
				if (historyBeans.size() == 0) {
					noHistoryLL.setVisibility(View.VISIBLE);
					historyOutterLL.setVisibility(View.GONE);
					clearUpBtn.setVisibility(View.GONE);
				} else {
					noHistoryLL.setVisibility(View.GONE);
					historyOutterLL.setVisibility(View.VISIBLE);
					clearUpBtn.setVisibility(View.VISIBLE);
					if (historyAdapter != null) {
						historyAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * Replaces the list with at most HISTORY_NUM rows and then closes the cursor. Column indexes
	 * are looked up by name for every row.
	 */
	private void handleHistoryCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		historyBeans.clear();
		if (cursor.moveToFirst()) {
			int index = 0;
			do {
				BrowseHistoryBean browseHistoryBean = new BrowseHistoryBean();
				browseHistoryBean.itemCode = cursor
						.getString(cursor
								.getColumnIndex("Fitem_code"));

				browseHistoryBean.itemTitle = cursor
						.getString(cursor
								.getColumnIndex("Fitem_title"));

				browseHistoryBean.imgUrl = cursor
						.getString(cursor
								.getColumnIndex("Fimg_url"));

				browseHistoryBean.saleAttrDesc = cursor
						.getString(cursor
								.getColumnIndex("Fsale_attr_desc"));

				browseHistoryBean.qqPrice = cursor
						.getString(cursor
								.getColumnIndex("Fqq_price"));

				browseHistoryBean.itemType = cursor.getString(cursor
						.getColumnIndex("Fitem_type"));

				browseHistoryBean.lastModifyTime = cursor.getLong(cursor
						.getColumnIndex("Flast_modify_time"));

				historyBeans.add(browseHistoryBean);
				// The loop test calls moveToNext before it checks the count. So 25 rows yield 20
				// beans, and the list never grows past HISTORY_NUM.
				index++;
			} while (cursor.moveToNext()&&index<HISTORY_NUM);
		}
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
	}

	/**
	 * Builds the detail parameters. For example, itemCode 123 with itemType "2" gives
	 * "commodityId=123&type=1". Type "1" maps to 0, and any other type adds no type parameter.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BrowseHistoryBean bean=historyBeans.get(position);
		StringBuilder sb=new StringBuilder();
		sb.append("commodityId=").append(bean.itemCode);
		if("1".equals(bean.itemType)){
			sb.append("&type=").append("0");
		}else if("2".equals(bean.itemType)){
			sb.append("&type=").append("1");
		}
		CommonJumpUtils.goActivity(this, "detail", sb.toString());
	}

	/**
	 * Positions outside the list are ignored. Returning false reports the long click as not
	 * consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position >= 0
				&& position < historyBeans.size()) {
			deleteSingle(position);
		}
		return false;
	}

	private class HistoryAdapter extends BaseAdapter {
		public int getCount() {
			return historyBeans.size();
		}

		public Object getItem(int position) {
			return historyBeans.get(position);
		}

		/**
		 * Rows have no stable id, so every item reports 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row only when no recycled view is passed in, and keeps the row's child views
		 * in a ViewHolder stored as the row tag. The image view's tag is set to the URL before
		 * loading, so loadImage's callback can tell whether the row still shows this item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			BrowseHistoryBean bean = historyBeans.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BrowseHistoryActivity.this)
						.inflate(R.layout.browse_history_item_layout, null);
				holder.goodsImageView = (ImageView) convertView
						.findViewById(R.id.goodsImage);
				holder.goodsTitleTv = (TextView) convertView
						.findViewById(R.id.goodsTitle);
				holder.qqSaleAttrTv = (TextView) convertView
						.findViewById(R.id.qqSaleAttr);
				holder.qqPriceTv = (TextView) convertView
						.findViewById(R.id.qqPrice);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.goodsImageView.setTag(bean.imgUrl);
			BrowseHistoryActivity.this.loadImage(bean.imgUrl, holder.goodsImageView);
			holder.goodsTitleTv.setText(bean.itemTitle);
			holder.qqSaleAttrTv.setText(bean.saleAttrDesc);

			// qqPrice is stored as text and formatted only when shown.
			holder.qqPriceTv.setText(Util.getCurrency(bean.qqPrice));

			return convertView;
		}
	}

	static class ViewHolder {

		ImageView goodsImageView;
		TextView goodsTitleTv;
		TextView qqSaleAttrTv;
		TextView qqPriceTv;
	}
	/**
	 * Extends Thread but is only run as a task on the executor. Type 1 queries the provider. Type
	 * 2 rewrites the table from a copy of historyBeans taken when the task is created.
	 */
	private class HandleDatasThread extends Thread {

		private Context ctx;

		// 1:查询并显示查询结果，2：添加商品信息和删除商品信息
		private int type;

		/**
		 * This copy is made on the thread that creates the task, so a save iterates a list that
		 * later UI changes do not touch.
		 */
		private List<BrowseHistoryBean> beansToSave;

		public HandleDatasThread(Context ctx, int type) {
			this.ctx = ctx;
			this.type = type;
			this.beansToSave = new ArrayList<BrowseHistoryBean>(historyBeans);
		}

		@Override
		public void run() {
			ContentResolver contentResolver = ctx.getContentResolver();
			// what is the task type, so handleMessage can tell a query result from a save.
			Message msg = handler.obtainMessage(type);
			try {
				switch (type) {
				case 1:
					String[] projection = new String[] {
							"Fitem_code",
							"Fitem_title",
							"Fimg_url",
							"Fqq_price",
							"Fsale_attr_desc",
							"Fitem_type",
							"Flast_modify_time" };
					// Sorting newest first means the HISTORY_NUM cap in handleHistoryCursor keeps
					// the most recent entries.
					String sortOrder = "Flast_modify_time DESC";
					String selection = "Fitem_type=?";
					// Only type "2" rows are read. The save below also deletes only type "2", so
					// rows of other types are never shown or rewritten here.
					String[] selectionArgs = { "2" };
					Cursor cursor = contentResolver.query(
							BrowseHistoryColumns.CONTENT_URI, projection,
							selection, selectionArgs, sortOrder);
					// The open cursor is handed to the main thread, which reads and closes it in
					// handleHistoryCursor.
					msg.obj = cursor;
					break;
				case 2:
					// 先删除类型为2的所有记录
					contentResolver.delete(BrowseHistoryColumns.CONTENT_URI,
							"Fitem_type=?", new String[] { "2" });

					// Null entries are skipped. Each remaining bean becomes one row that keeps its
					// original lastModifyTime, which the next load sorts by.
					for (BrowseHistoryBean bean : beansToSave) {
						if (bean != null) {
							ContentValues values = new ContentValues();
							values.put("Fitem_code",
									bean.itemCode);
							values.put("Fitem_title",
									bean.itemTitle);
							values.put("Fimg_url",
									bean.imgUrl);
							values.put("Fsale_attr_desc",
									bean.saleAttrDesc);
							values.put("Fqq_price",
									bean.qqPrice);
							values.put("Fitem_type",
									bean.itemType);
							values.put("Flast_modify_time",
									bean.lastModifyTime);
							contentResolver.insert(
									BrowseHistoryColumns.CONTENT_URI, values);
						}

					}
					break;
				default:
					break;
				}
				// The message is sent only when no exception was thrown. After a failure the
				// screen keeps its current state and historyLoaded is unchanged.
				handler.sendMessage(msg);
			} catch (Exception e) {
				if (e != null) {
					Log.d("BrowseHistoryActivity", e.getMessage(), e);
				}

			}

		}
	}

	/**
	 * Frees the placeholder bitmap and clears the field.
	 */
	private void recycleImage() {
		if (defaultDrawable != null) {
			Bitmap b = defaultDrawable.getBitmap();
			if (!b.isRecycled()) {
				b.recycle();
			}
			defaultDrawable = null;
		}
	}

	/**
	 * Destroys every registered resource, which here is the image loader.
	 */
	private void recycle() {
		for (IDestroy res : needRecycleResource) {
			res.destroy();
		}
	}

	/**
	 * shutdownNow interrupts a running task and drops any tasks that have not started.
	 */
	private void clear() {
		if (executorService != null) {
			executorService.shutdownNow();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Submitted on every pause once the list has been loaded, so clearing and deletions reach the provider.
		if (historyLoaded) {
			executorService.submit(new HandleDatasThread(
					BrowseHistoryActivity.this, 2));
		}
	}

	@Override
	protected void onDestroy() {
		// Resources are released before super.onDestroy runs.
		recycleImage();
		recycle();
		clear();
		super.onDestroy();
	}
}
