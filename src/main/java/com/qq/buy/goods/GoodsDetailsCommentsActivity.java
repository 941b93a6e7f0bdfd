/*
 * Shows a paged list of buyer comments for one item, identified by spuId and coopId from the
 * launching intent, under a header with the good rate and reviewer count. onCreate reads the
 * extras, binds the views and starts the first fetch. Each page is downloaded by CommentsTask in
 * the background, appended to commentPos in onPostExecute and drawn by CommentAdapter. Both the
 * list's refresh callback and the empty view's retry go through startDownloadNextPage, which runs
 * one task at a time. pageNo, isFinish and commentPos are shared between the UI callbacks and the
 * task.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.goods.json.GoodsCommentsJsonResult;
import com.qq.buy.goods.po.CommentPo;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 商品评论页面
 */
public class GoodsDetailsCommentsActivity extends SubActivity implements OnRefreshListener {
	/**
	 * Overwritten from the list's latest page info at the start of each fetch and incremented
	 * after each successful page; while it is 0 the loading dialog is shown.
	 */
	private int pageNo = 0;// 查询页码 底层api要求的参数，标识当前是第几页。 页码

	/**
	 * Comes from the intent and is shown in the header. It is also the paging limit, and 0 turns
	 * the count check off, so then only an empty page stops paging.
	 */
	private int totalCount = 0;

	private int goodRate = 0;

	private String spuId = "";

	private String coopId = "";

	private Context context;

	private LinearLayout titleViewOutter;

	private TextView detailCommentsRate;

	private TextView detailCommentsTotalUser;

	private ListEmptyView listEmptyView;

	private ScrollToRefreshListView listView;

	private List<CommentPo> commentPos = new ArrayList<CommentPo>();

	/**
	 * Holds the last page's comments between the null check and the append in onPostExecute.
	 */
	private List<CommentPo> tempPos = null;

	private CommentAdapter adapter = new CommentAdapter();

	private AsyncTask<String, Integer, GoodsCommentsJsonResult> commentsTask;

	private BitmapDrawable defaultDrawable;

	private AsyncImageLoader asyncImageLoader;

	/**
	 * Set once paging should stop, and reset to false by the empty view's retry.
	 */
	private boolean isFinish = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_details_coments);
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
					R.drawable.default_user_image));
		}
		asyncImageLoader = new AsyncImageLoader();
		initBackButton();
		initParams();
		init();
	}

	private void initParams() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				spuId = bundle.getString("spuId");
				coopId = bundle.getString("coopId");
				totalCount = bundle.getInt("totalCount", 0);
				goodRate = bundle.getInt("goodRate", 0);
			}
		}
	}

	private void init() {
		context = this;
		titleViewOutter = (LinearLayout) findViewById(R.id.titleViewOutter);
		detailCommentsRate = (TextView) findViewById(R.id.detailCommentsRate);
		detailCommentsTotalUser = (TextView) findViewById(R.id.detailCommentsTotalUser);
		listView = (ScrollToRefreshListView) findViewById(R.id.listview);
		listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);

		detailCommentsRate.setText(goodRate + "%");
		detailCommentsTotalUser.setText(String.format(getText(R.string.comment_detail_total_user).toString(),
				totalCount));
		listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback() {

			@Override
			public void onRefresh() {
				// A retry restarts from page 0. The list is cleared and the adapter notified
				// before the fetch, so old rows are not shown alongside the reloaded ones.
				pageNo = 0;
				commentPos.clear();
				adapter.notifyDataSetChanged();
				isFinish = false;
				listView.setHasNextPage(pageNo, !isFinish);
				startDownloadNextPage();
			}
		});

		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		// Seeds the list with page 0 and a next page, so the first fetch asks for the first page.
		listView.setHasNextPage(0, true);
		startDownloadNextPage();
	}

	class CommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return commentPos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the CommentPo; rows read commentPos directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			CommentPo cPo = commentPos.get(pos);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.goods_details_coments_item, null);
				holder.commentNameTV = (TextView) convertView.findViewById(R.id.commentName);
				holder.commentDateTV = (TextView) convertView.findViewById(R.id.commentDate);
				holder.commentContentTV = (TextView) convertView.findViewById(R.id.commentContent);
				holder.photeImage = (ImageView) convertView.findViewById(R.id.commentPhoto);
				holder.replayCommentLL = (LinearLayout) convertView.findViewById(R.id.replyCommentLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The tag lets the image callback check that a recycled row still shows this comment's
			// avatar before it sets the image.
			holder.photeImage.setTag(cPo.picUrl);
			holder.commentNameTV.setText(cPo.nickName);
			holder.commentDateTV.setText(cPo.time);
			String mixComment = genMixComment(cPo);
			holder.commentContentTV.setText(Html.fromHtml(mixComment));
			asynloadImage(cPo.picUrl, holder.photeImage);

			List<String> replies = cPo.replies;

			// Recycled rows can still hold reply views from an earlier comment, so they are
			// removed before this comment's replies are added.
			holder.replayCommentLL.removeAllViews();
			if (replies != null) {
				for (String replyComment : replies) {
					// Each reply gets a 1-pixel divider image stretched to full width, with the
					// reply text below it, prefixed by the comment_reply string and rendered as
					// HTML.
					LinearLayout outterLayout = new LinearLayout(context);
					outterLayout.setOrientation(LinearLayout.VERTICAL);

					ImageView imageView = new ImageView(context);
					imageView.setImageResource(R.drawable.comment_line);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					outterLayout.addView(imageView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1));

					TextView replyCommentTextView = new TextView(context);
					replyCommentTextView.setTextColor(getResources().getColor(R.color.label_light_light));
					replyCommentTextView.setLineSpacing(getResources().getDimension(R.dimen.line_space), 1.0F);
					replyCommentTextView.setText(Html.fromHtml(getResources().getString(R.string.comment_reply)
							+ StringUtils.stripEnd(replyComment, "<br/>").trim()));

					replyCommentTextView.setPadding(15, 10, 15, 0);
					outterLayout.addView(replyCommentTextView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					holder.replayCommentLL.addView(outterLayout);
				}
			}

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView photeImage;

		TextView commentNameTV;

		TextView commentDateTV;

		TextView commentContentTV;

		LinearLayout replayCommentLL;
	}

	protected class CommentsTask extends AsyncTask<String, Integer, GoodsCommentsJsonResult> {

		@Override
		protected GoodsCommentsJsonResult doInBackground(String... params) {
			// The list's latest page index is read again here, so the request uses the list's view
			// of the page rather than whatever pageNo held before.
			pageNo = listView.getLatestPageInfo().getPageIndex();
			// 拼接url
			StringBuilder goodsCommentsUrl = new StringBuilder();
			goodsCommentsUrl.append(app.getEnv().getServerUrl()).append("item/itemComments.xhtml").append("?spuId=")
					.append(spuId).append("&coopId=").append(coopId).append("&pageNo=").append(pageNo).append("&uk=")
					.append(getUk()).append("&mk=").append(getMk()).append("&").append("pgid=").append(pgid).append("&")
					.append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			GoodsCommentsJsonResult result = new GoodsCommentsJsonResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(GoodsDetailsCommentsActivity.this,
					goodsCommentsUrl.toString());
			result.setJsonObj(jsonObj);
			boolean success = result.parseJsonObj();
			// A failed parse becomes null, which onPostExecute treats as an error and answers with
			// the error view.
			if (!success) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// With no network, the header and list are hidden behind the network-unavailable view.
			// The task is then cancelled, so its result never reaches onPostExecute.
			if (!SysUtil.isNetworkAvaliable(context)) {
				titleViewOutter.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				listEmptyView.initNetworkUnavailable();
				cancel(true);
			} else {
				// Only the first page shows the blocking dialog; later pages rely on the list's
				// own loading state.
				if (pageNo == 0) {
					showDialog(0);
				}
				super.onPreExecute();
			}
		}

		@Override
		public void onPostExecute(GoodsCommentsJsonResult result) {
			if (result != null && result.isSucceed()) {
				tempPos = result.comments;
				if (tempPos != null) {
					commentPos.addAll(tempPos);
					// Paging stops when the loaded count reaches the totalCount passed in the
					// intent, or when a page comes back empty.
					if ((totalCount > 0 && commentPos.size() >= totalCount) || tempPos.isEmpty()) {
						isFinish = true;
					}
					// pageNo is incremented before it is passed on. For example, with totalCount
					// 25 and 10 comments per page, page 0 gives setHasNextPage(1, true), and page
					// 2 brings the count to 25, which gives setHasNextPage(3, false).
					listView.setHasNextPage(++pageNo, isFinish == true ? false : true);
					// A successful response with no comments at all swaps the header and list for
					// the empty view.
					if (commentPos.size() == 0) {
						listEmptyView.initEmptyView();
						titleViewOutter.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			} else {
				listEmptyView.initErrorView();
				titleViewOutter.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			// The list is told the update ended whether the fetch succeeded or failed.
			listView.onFinishUpdate();
			try {
				// Dialog 0 is shown only for the first page, and dismissing a dialog that was
				// never shown throws, so the exception is swallowed.
				dismissDialog(0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Recycles the shared default avatar bitmap and drops the reference; it runs from onDestroy
	 * after the image loader is destroyed.
	 */
	private void recycleImage() {
		if (defaultDrawable != null) {
			Bitmap bitmap = defaultDrawable.getBitmap();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			defaultDrawable = null;
		}
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so it does not update views of a destroyed activity.
		if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
			commentsTask.cancel(true);
		}
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
		}
		recycleImage();
		super.onDestroy();
	}

	/**
	 * Sets the cached avatar at once if the loader has one, otherwise the default avatar, both
	 * with rounded corners of 6. When the download finishes, the callback replaces the image only
	 * if the view's tag still equals this url. An ImageView with no String tag takes the image
	 * unconditionally.
	 */
	private void asynloadImage(final String url, final ImageView imageView) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, imageView, new IImageLoadedCallBack() {

			@Override
			public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					Object tag = imageView.getTag();
					if (tag != null && tag instanceof String) {
						if (url.equals(tag)) {
							imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
						}
					} else {
						imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
					}
				}
			}
		});
		if (cachedImage == null) {
			imageView.setImageBitmap(Util.toRoundCorner(defaultDrawable, 6));
		} else {
			imageView.setImageBitmap(Util.toRoundCorner(cachedImage, 6));
		}
	}

	/**
	 * Builds the HTML for the comment body: a red label and the content, then the virtue and
	 * defect, each on a new line under its own red label and only when non-empty. Trailing "<br/>"
	 * is run through stripEnd and the text trimmed so no blank lines are added. A null comment
	 * gives an empty string.
	 */
	private String genMixComment(CommentPo commentPo) {
		if (commentPo == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("<font color='#ff0000'>心得：</font>").append(
					StringUtils.stripEnd(commentPo.content, "<br/>").trim());
			if (!StringUtils.isEmpty(commentPo.virtue)) {
				sb.append("<br/><font color='#ff0000'>优点：</font>").append(
						StringUtils.stripEnd(commentPo.virtue, "<br/>").trim());
			}
			if (!StringUtils.isEmpty(commentPo.defect)) {
				sb.append("<br/><font color='#ff0000'>缺点：</font>").append(
						StringUtils.stripEnd(commentPo.defect, "<br/>").trim());
			}
			return sb.toString();
		}
	}

	/**
	 * Starts a fetch only when no task exists or the last one has finished, and returns whether
	 * one was started. Repeated refresh callbacks during a load therefore do not start parallel
	 * requests.
	 */
	private boolean startDownloadNextPage() {
		boolean job = false;
		if (commentsTask == null || commentsTask.getStatus() == AsyncTask.Status.FINISHED) {
			commentsTask = new CommentsTask().execute();
			job = true;
		}
		return job;
	}

	@Override
	public void onRefreshing(PageInfo curPageInfo) {
		startDownloadNextPage();
	}
}
