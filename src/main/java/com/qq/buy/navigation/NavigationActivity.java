/*
 * Screen for a topic page built from template JSON that is fetched by topic id. onCreate validates
 * the topic_id extra and derives the page id. If there is no network and no cached JSON, it leaves
 * for the offline page; otherwise it sets up the downloader and view factory and starts
 * WorkAsyncTask. That task fetches the JSON in the background, builds one group of views per
 * module through NavigationViewFactory, and adds them on the UI thread. Image requests made
 * through asynloadImage wait in a queue and are loaded only after a successful result. Placeholder
 * bitmaps are decoded on first use and recycled in onDestroy.
 */
package com.qq.buy.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.NetworkUnavailableActivity;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.navigation.bean.NavigationJsonResult;
import com.qq.buy.navigation.view.NavigationView;
import com.qq.buy.navigation.view.NavigationViewFactory;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class NavigationActivity extends SubActivity implements NavigationStub {

	public final static String tag = "NavigationActivity";

	// ImageLoader
	protected AsyncImageLoader asyncImageLoader = null;

	// 预备加载图片用的容器
	class ImageLoaderBean {
		/**
		 * Holding the view lets realloadImage start the real load later, while the placeholder set
		 * in the constructor shows until then.
		 */
		String imageHost;
		ImageView imageView;

		ImageLoaderBean(String imageHost, ImageView imageView, Drawable loadingImage) {
			this.imageHost = imageHost;
			this.imageView = imageView;
			this.imageView.setImageDrawable(loadingImage);
		}
	};

	// 预备加载图片用的容器
	private Vector<ImageLoaderBean> imageWaitLoaderList = null;

	protected String topicId = "";

	protected LinearLayout navViewContainer;

	private NavigationViewFactory navViewFactory;

	protected SparseIntArray orderArray = new SparseIntArray(3);

	/**
	 * 屏幕宽度
	 */
	private static int width = 480;
	/**
	 * Filled on the first pickSuitableImg call and then reused for the life of the activity.
	 */
	private String netType = "";
	
	protected TemplateJsonDownloader jsonDownloader = null;
	/**
	 * Only the task started from onCreate is kept here, so onDestroy can cancel it; tasks started
	 * by loadTabTopic are not stored.
	 */
	protected AsyncTask workTask;

	@Override
	protected boolean isSearchSupport() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 1.判断是否有传入tid
		Intent intent = this.getIntent();
		// The screen closes at once when the intent is missing, has no topic_id extra, or the
		// extra is blank.
		if (null != intent) {
			if (intent.hasExtra("topic_id")) {
				this.topicId = intent.getStringExtra("topic_id");
				if (StringUtils.isBlank(topicId)) {
					this.finish();
					return;
				}
			} else {
				this.finish();
				return;
			}
		} else {
			this.finish();
			return;
		}
		
		//2.设置整个Activity的Layout
		this.initWidthPixels();
		this.setUpViews();
		
		//3.初始化ToolBar
		try {
			// The page id is the text after the first dot, for example "a.123456" gives 123456.
			// Without a dot, index is -1 and the whole string is parsed. A value below 100000, or
			// one that fails to parse, becomes 100000.
			int index = topicId.indexOf(".");
			iPgid = Integer.parseInt(topicId.substring(index + 1));
			if(iPgid < 100000){
				iPgid = 100000;
			}
		} catch (Exception e) {
			iPgid = 100000;
		}
		
		markAsSourcePage();
		initBackButton();

		//4.检测是否无网，如果无网则需要跳转到无网提醒页面
		if (!SysUtil.isNetworkAvaliable(this)) {
			// Offline, the page still opens when a cached JSON exists under this key. Otherwise
			// the original intent is passed to NetworkUnavailableActivity as INTENT_KEY.
			String key = getKey(topicId);
			String json = LocalFileCache.getJsonStr(key);
			if (StringUtils.isBlank(json)) {
				Intent intentClose = new Intent();
				intentClose.setClass(this, NetworkUnavailableActivity.class);
				Bundle data = new Bundle();
				data.putParcelable("INTENT_KEY", intent);
				intentClose.putExtras(data);
				finish();
				startActivity(intentClose);
				return;
			}
		}
		
		//5.初始化核心对象
		String phsStr = "&pgid=" + pgid + "&ptag=" + PageIds.getPtag(sourcePgid, prePgid, iPgid, 1) + "&uk=" + getUk()
				+ "&mk=" + getMk();
		this.jsonDownloader = new TemplateJsonDownloader(this, phsStr);
		this.navViewFactory = new NavigationViewFactory(this);
		
		//6.加载
		workTask = new WorkAsyncTask(true);
		// The parameters must be exactly the topic id and then the container, in that order,
		// because doInBackground checks for two and casts by position.
		workTask.execute(topicId, navViewContainer);
	}
	
	protected void onDestroy() {
		if(workTask != null && workTask.getStatus() != AsyncTask.Status.FINISHED){
			// cancel(true) also interrupts the background thread, so a download still running when
			// the screen closes is abandoned.
			workTask.cancel(true);
		}
		
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
		}
		
		// 释放默认图片占的内存
		if (defaultDrawable100 != null) {
			Bitmap bmp = defaultDrawable100.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			defaultDrawable100 = null;
		}
		
		if (defaultDrawable200 != null) {
			Bitmap bmp = defaultDrawable200.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			defaultDrawable200 = null;
		}
		
		if (defaultDrawable120 != null) {
			Bitmap bmp = defaultDrawable120.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			defaultDrawable120 = null;
		}
		
		if (defaultDrawable160_60 != null) {
			Bitmap bmp = defaultDrawable160_60.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			defaultDrawable160_60 = null;
		}
		super.onDestroy();
	}
	
	protected BitmapDrawable defaultDrawable100;
	protected BitmapDrawable defaultDrawable200;
	protected BitmapDrawable defaultDrawable120;
	protected BitmapDrawable defaultDrawable160_60;

	private void setUpViews() {
		setContentView(R.layout.navigation);
		navViewContainer = (LinearLayout) this.findViewById(R.id.nav_view_container);
	}

	private String getKey(String topicId) {
		// Key of the cached template JSON for a topic: the template server URL plus
		// template.xhtml?tid= and the topic id.
		return app.getEnv().getPpTemplateServerUrl() + "template.xhtml?tid=" + topicId;
	}

	/**
	 * 初始化 分辨率
	 */
	private void initWidthPixels() {
		WindowManager wm = this.getWindowManager();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;
	}

	private void asynloadImage2(String imageHost, ImageView imageView) {
		Drawable drawable = null;
		if (asyncImageLoader == null) {
			// The loader is created on the first real load and destroyed in onDestroy.
			asyncImageLoader = new AsyncImageLoader(true);
		}
		drawable = asyncImageLoader.loadDrawable(imageHost, imageView, new IImageLoadedCallBack() {
			@Override
			public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrlFlag) {
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		});
		if (drawable != null) {
			// A drawable returned at once is set here; otherwise the callback sets it when loading
			// ends. A null result leaves the placeholder in place.
			imageView.setImageDrawable(drawable);
		}
	}

	public void realloadImage() {
		if (imageWaitLoaderList != null && imageWaitLoaderList.size() > 0) {
			Vector<ImageLoaderBean> tmpImageWaitLoaderList = new Vector<ImageLoaderBean>();
			// The queue is copied and cleared under the lock, and loading runs outside it, so
			// requests queued meanwhile wait for the next call instead of blocking on the lock.
			synchronized (imageWaitLoaderList) {
				tmpImageWaitLoaderList.addAll(imageWaitLoaderList);
				imageWaitLoaderList.clear();
			}
			for (ImageLoaderBean imageWaitLoaderObj : tmpImageWaitLoaderList) {
				asynloadImage2(imageWaitLoaderObj.imageHost, imageWaitLoaderObj.imageView);
			}
		}
	}

	/**
	 * Only queues the request and shows the placeholder; no loading happens until realloadImage.
	 */
	public void asynloadImage(String imageHost, final ImageView imageView, Drawable loadingImage) {
		if (imageWaitLoaderList == null) {
			imageWaitLoaderList = new Vector<ImageLoaderBean>(64);
		}
		ImageLoaderBean imageWaitLoaderObj = new ImageLoaderBean(imageHost, imageView, loadingImage);
		synchronized (imageWaitLoaderList) {
			imageWaitLoaderList.add(imageWaitLoaderObj);
		}
	}

	private void reportItil(final int oprId, final String key) {
		if (App.sWorker != null) {
			// Runs on the shared worker thread; when App.sWorker is null, nothing is reported.
			App.sWorker.post(new Runnable() {
				@Override
				public void run() {
					try {
						StringBuilder sb = new StringBuilder();

						sb.append(app.getEnv().getPpServerUrl()).append("itil/nav.xhtml?");
						sb.append("pgid=").append(pgid);
						sb.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, oprId));
						sb.append("&uk=").append(getUk());
						sb.append("&mk=").append(getMk());

						String navValue = topToolBarv2.getTitle();

						// The current toolbar title is URL-encoded as UTF-8. Any failure, such as
						// a null title or a network error, is only logged.
						sb.append("&navValue=").append(URLEncoder.encode(navValue, "UTF-8"));
						sb.append("&navKey=").append(key);

						HttpUtils.downloadURLByGet(NavigationActivity.this, sb.toString());
					} catch (Exception e) {
						if (e != null) {
							Log.e(tag, e.getMessage(), e);
						}
					}
				}
			});
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public BitmapDrawable getDefaultDrawable100() {
		if (defaultDrawable100 == null) {
			defaultDrawable100 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading100));
		}
		return defaultDrawable100;
	}

	public BitmapDrawable getDefaultDrawable200() {
		if (defaultDrawable200 == null) {
			defaultDrawable200 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading200));
		}
		return defaultDrawable200;
	}

	public BitmapDrawable getDefaultDrawable120() {
		if (defaultDrawable120 == null) {
			defaultDrawable120 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading120));
		}
		return defaultDrawable120;
	}

	@Override
	public BitmapDrawable getDefaultDrawable160_60() {
		if (defaultDrawable160_60 == null) {
			defaultDrawable160_60 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading160_60));
		}
		return defaultDrawable160_60;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public String pickSuitableImg(String imgBig, String imgSmall) {
		// For example, on WIFI or any type containing "3g" the big image wins when present. On
		// "2g" the small one is used, unless it is blank and the big one is used instead.
		if (StringUtils.isBlank(netType)) {
			netType = SysUtil.getNetType(this);
		}
		Log.d("Dev", "netType = " + netType);
		if (netType.equals("WIFI") || netType.contains("3g")) {
			if (!StringUtils.isBlank(imgBig)) {
				imgSmall = imgBig;
			}
		} else {
			if (StringUtils.isBlank(imgSmall)) {
				imgSmall = imgBig;
			}
		}
		return imgSmall;
	}
	
	@Override
	public void loadTabTopic(final String topicId, final LinearLayout contentLayout){
		// The task is started from the UI thread, since AsyncTask must be executed there. Tab
		// tasks never change the title.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WorkAsyncTask tabWorkTask = new WorkAsyncTask();
				tabWorkTask.execute(topicId, contentLayout);
			}
		});
	}
	
	private void asyncAddView(final ViewGroup viewGroup, final List<View> views){
		// Views are built in the background but added on the UI thread. (A View.post from this
		// thread can be lost while the container is being attached.)
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int len = views.size();
				for(int i=0; i<len; i++){
					viewGroup.addView(views.get(i));
				}
			}
		});
	}
	
	private class WorkAsyncTask extends AsyncTaskWithProgress {

		/**
		 * Set only for the page's first task, so tab loads do not overwrite the page title.
		 */
		private boolean changeTitle;

		public WorkAsyncTask(boolean changeTitle) {
			super(NavigationActivity.this, true);
			this.changeTitle = changeTitle;
		}

		//for Tab topic
		public WorkAsyncTask() {
			super(NavigationActivity.this, true);
			this.changeTitle = false;
		}

		@Override
		protected void onNetworkUnavailable() {
			// Offline the task still runs: TemplateJsonDownloader serves the cached copy.
			mOwner.showNetworkUnavailableToast(2000);
		}

		@Override
		protected NavigationJsonResult doInBackground(Object... params) {
			NavigationJsonResult totalJsonResult = null;
			// Any other parameter shape returns null, which onPostExecute reports as a load error.
			if (params != null && params.length == 2) {
				String topicId = (String) params[0];
				LinearLayout container = (LinearLayout) params[1];
				// 1.取数据
				NavigationJsonResult jsonResult = jsonDownloader.getJsonResult(topicId);
				// 2.显示数据
				if (null != jsonResult) {
					if (changeTitle) {
						// Delivered to onProgressUpdate on the UI thread, which applies it to the
						// toolbar before any module views are posted.
						publishProgress(jsonResult.navTitle);
					}
					for (JSONObject moduleJsonObj : jsonResult.moduleJsonObjList) {
						NavigationView navigationView = navViewFactory.getNavigationView(moduleJsonObj);
						// Modules the factory cannot turn into a view, and modules with no views,
						// are skipped.
						if(null != navigationView){
							List<View> views = navigationView.getViews();
							if(null != views && views.size() > 0){
								asyncAddView(container, views);
							}
						}
					}
					totalJsonResult = jsonResult;
				}
			}
			return totalJsonResult;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			String title = (String) values[0];
			topToolBarv2.setTitle(title);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object ret) {
			super.onPostExecute(ret);
			NavigationJsonResult jsonResult = (NavigationJsonResult)ret;
			// Queued images load only when both error codes are 0. On failure they keep their
			// placeholders, and a long toast is shown.
			if (jsonResult != null && jsonResult.errCode == 0 && jsonResult.retCode == 0) {
				NavigationActivity.this.realloadImage();
			} else {
				Toast.makeText(NavigationActivity.this, "加载出错，请稍后再试！", 1).show();
			}
		}
	}
}
