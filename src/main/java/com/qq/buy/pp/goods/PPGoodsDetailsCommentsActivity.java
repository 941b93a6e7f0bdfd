/*
 * Shows a paged list of buyer comments for one item. A CommentsTask builds a GET URL from the item
 * code, seller uin and current page, downloads JSON and, on success, appends the parsed comments
 * to commentPos, which CommentAdapter renders. pageNo, isFinish and commentPos are shared between
 * the task, the adapter and the two refresh paths: the list view's refresh and the empty view's
 * retry. Both paths go through startDownloadNextPage, which starts a task only when none is
 * running. Avatars load through AsyncImageLoader, with a rounded default bitmap shown until they
 * arrive. onDestroy cancels the task, stops the loader and recycles that bitmap.
 */
package com.qq.buy.pp.goods;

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
 * 拍拍商品详情---评论页
 *
 */
public class PPGoodsDetailsCommentsActivity extends SubActivity implements OnRefreshListener
{
	/** 每页评论数 */
    protected static final int PAGE_SIZE = 10;
    /**
     * Set in init; the adapter inflates rows with it and the task checks the network with it.
     */
    private Context context;
    /**
     * One-based page number sent as pn; raised after each successful page and reset to 1 by the
     * empty view's retry.
     */
    private int pageNo = 1;
    /**
     * Server-reported comment total; isFinish is set when commentPos.size() equals it.
     */
    private int totalCount = 0;
    
    private String itemCode = "";
    private String sellerUin = "";
    /**
     * Prefixed to the participant count label, so initParams keeps it non-null to avoid showing
     * "null".
     */
    private String totalBuyCount = "";
    
    // 满意度
    private TextView manyi;
    // 评论成功率
    private TextView detailCommentsRate;
    // 总评论人
    private TextView detailCommentsTotalUser;
    
    private ListEmptyView listEmptyView;
    private ScrollToRefreshListView listView;
    /**
     * Hidden together with listView whenever the empty, error or no-network view takes over.
     */
    private LinearLayout titleViewOutter;
    
    
    /** 异步加载评论数据 */
    private AsyncTask<String, Integer, PPGoodsCommentsJsonResult> commentsTask;
    /**
     * Holds the comments of every page loaded so far; the adapter reads it directly, and only the
     * retry callback clears it.
     */
    private List<CommentPo> commentPos = new ArrayList<CommentPo>();
    private List<CommentPo> tempPos = null;
    private CommentAdapter adapter = new CommentAdapter();
    
    /**
     * Becomes true once every comment the server reports has been loaded.
     */
    private boolean isFinish = false;
    
    /** 异步加载中间件 */
    private AsyncImageLoader asyncImageLoader;
    /**
     * Placeholder avatar, rounded and shown until a real image arrives; its bitmap is recycled in
     * onDestroy.
     */
    private BitmapDrawable defaultDrawable;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_details_coments);
        
        if(defaultDrawable == null)
        {
        	defaultDrawable = new BitmapDrawable(
        			BitmapFactory.decodeResource(getResources(), R.drawable.default_user_image));
        }
        
        asyncImageLoader = new AsyncImageLoader();
        initBackButton();
        // initParams must run before init, because init starts the first download and its URL uses
        // itemCode and sellerUin.
        initParams();
        init();
    }
    
    /**
     * 初始化参数 
     */
    private void initParams(){
    	Intent intent = getIntent();
        // Without an intent or extras, the fields keep their empty-string defaults.
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                itemCode = bundle.getString("itemCode");
                sellerUin = bundle.getString("sellerUin");
                sellerUin = bundle.getString("sellerUin");
                totalBuyCount = bundle.getString("totalCount");
                if(totalBuyCount == null){
                	totalBuyCount = "";
                }
            }
        }
    }
    
    /**
     * 初始化
     */
    private void init()
    {
        context = this;
        
        titleViewOutter = (LinearLayout) findViewById(R.id.titleViewOutter);
        detailCommentsRate = (TextView) findViewById(R.id.detailCommentsRate);
        detailCommentsTotalUser = (TextView) findViewById(R.id.detailCommentsTotalUser);
        manyi = (TextView) findViewById(R.id.manyi);
        listView = (ScrollToRefreshListView) findViewById(R.id.listview);
        listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
        // Only the total-participants line is filled in; the satisfaction and rate views stay
        // hidden.
        manyi.setVisibility(View.GONE);
        detailCommentsRate.setVisibility(View.GONE);
        // Retry from the empty view resets paging and finish state, empties the list, makes the
        // list visible again and requests page 1.
        listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback()
		{
			@Override
			public void onRefresh()
			{
				pageNo = 1;
				isFinish = false;
				commentPos.clear();
				adapter.notifyDataSetChanged();
				titleViewOutter.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.setHasNextPage(pageNo, !isFinish);
				startDownloadNextPage();
			}
		});
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        // Marks the list as having more data before the first request starts.
        listView.setHasNextPage(0, true);
        startDownloadNextPage();
    }
    
    /**
     * 生成混合内容
     * @param commentPo
     * @return
     */
    private String genMixComment(CommentPo commentPo)
    {
    	// A null comment renders as empty text.
    	if(commentPo == null)
    	{
    		return "";
    	}
    	StringBuilder sb = new StringBuilder();
    	// Builds HTML for Html.fromHtml: the content, then optional virtue and defect lines, each
    	// after a red label. For example, content "Good", virtue "cheap" and an empty defect give
    	// "<font color='#ff0000'></font>Good<br/><font color='#ff0000'>优点：</font>cheap".
    	sb.append("<font color='#ff0000'></font>").append(StringUtils.stripEnd(commentPo.content, "<br/>").trim());
    	if(!StringUtils.isEmpty(commentPo.virtue)){
			sb.append("<br/>").append("<font color='#ff0000'>优点：</font>").append(StringUtils.stripEnd(commentPo.virtue, "<br/>").trim());
		}
		if(!StringUtils.isEmpty(commentPo.defect)){
			sb.append("<br/>").append("<font color='#ff0000'>缺点：</font>").append(StringUtils.stripEnd(commentPo.defect, "<br/>").trim());
		}
    	return sb.toString();
    }
    
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView commentNameTV;
        TextView commentDateTV;
        TextView commentContentTV;
        ImageView photeImage;
    	LinearLayout replayCommentLL;
    }
    
    class CommentAdapter extends BaseAdapter
    {
    	public int getCount()
        {
            return commentPos.size();
        }
    	
        /**
         * Returns the position itself, not the CommentPo.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			CommentPo cPo = commentPos.get(pos);
		    ViewHolder holder;
	        // A row is inflated only when no recycled view is offered; otherwise the holder comes
	        // back from its tag.
	        if(convertView == null)
	        {
	            holder = new ViewHolder();
	            convertView = LayoutInflater.from(context).inflate(R.layout.goods_details_coments_item, null);
	            holder.commentNameTV = (TextView) convertView
	                                            .findViewById(R.id.commentName);
	            holder.commentDateTV = (TextView) convertView
	                                            .findViewById(R.id.commentDate);
	            holder.commentContentTV = (TextView) convertView
	                                        .findViewById(R.id.commentContent);
	            holder.photeImage = (ImageView) convertView.findViewById(R.id.commentPhoto);
	            holder.replayCommentLL = (LinearLayout)convertView.findViewById(R.id.replyCommentLayout);
	            convertView.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // The image URL is stored as the tag so the load callback can tell whether this
	        // recycled view now shows another row.
	        holder.photeImage.setTag(cPo.picUrl); // 防止重用对象，错位现象。
	        holder.commentNameTV.setText(cPo.nickName);
	        holder.commentDateTV.setText(cPo.time);
            String mixComment = genMixComment(cPo);
            holder.commentContentTV.setText(Html.fromHtml(mixComment));
            asynloadImage(cPo.picUrl, holder.photeImage);
            // The reply block is rebuilt on every bind: a 1-pixel divider image above the reply
            // text. Old children are removed first because a recycled row may still hold another
            // comment's reply.
            if(!StringUtils.isBlank(cPo.reply))
            {
            	holder.replayCommentLL.removeAllViews();
            	LinearLayout outterLayout = new LinearLayout(context);
            	outterLayout.setOrientation(LinearLayout.VERTICAL);
            	
            	ImageView imageView = new ImageView(context);
        		imageView.setImageResource(R.drawable.comment_line);
        		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        		outterLayout.addView(imageView, new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT, 1));
            	
        		TextView replyCommentTextView = new TextView(context);
        		
        		replyCommentTextView.setTextColor(getResources().getColor(R.color.label_light_light));
        		replyCommentTextView.setLineSpacing(getResources().getDimension(R.dimen.line_space), 1);
        		replyCommentTextView.setText(cPo.reply);
        		replyCommentTextView.setPadding(15, 10, 15, 0);
        		
        		outterLayout.addView(replyCommentTextView, new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        		holder.replayCommentLL.addView(outterLayout);
            }
            else
            {
            	// Clears a reply left over from the row's previous use.
            	holder.replayCommentLL.removeAllViews();
            }
	        return convertView;
		}
    }
    
    /**
     * Frees the placeholder bitmap and drops the field, so it is recycled at most once.
     */
    private void recycleImage(){
    	if(defaultDrawable !=null){
    		Bitmap bm = defaultDrawable.getBitmap();
    		if(!bm.isRecycled()) {
    			bm.recycle();
    		}
    		defaultDrawable = null;
    	}
    }
    
    @Override
    public void onDestroy() {
    	// Cancels an unfinished load so it does not update views after the activity is gone.
    	if(commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
    		commentsTask.cancel(true);
    	}
    	
    	if(asyncImageLoader != null){
    		asyncImageLoader.destroy();
    	}
    	
    	recycleImage();
    	super.onDestroy();
    }
    
    /**
     * When loadDrawable returns a drawable, it is drawn at once; when it returns null, the rounded
     * default is shown. The callback later draws the loaded image, with corner radius 6, only if
     * the view's tag still equals this URL or the tag is not a String.
     */
    private void asynloadImage(final String url, final ImageView imageView) {
    	Drawable d = asyncImageLoader.loadDrawable(url, imageView, new IImageLoadedCallBack() {
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
                if(imageDrawable != null){
                	Object imageViewTag = imageView.getTag();
                    if (imageViewTag != null && imageViewTag instanceof String)
                    {
                        if (url.equals(imageViewTag))
                        {
                            imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
                        }
                    }
                    else
                    {
                    	imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
                    }
                }
            }
        });
    	
    	if(d == null){
    		imageView.setImageBitmap(Util.toRoundCorner(defaultDrawable, 6));
    	}else{
    		imageView.setImageBitmap(Util.toRoundCorner(d, 6));
    	}
    }
    
    /**
     * Allows one running task at a time; a refresh during a load is ignored, and the return value
     * tells whether a request started.
     */
    private boolean startDownloadNextPage(){
    	boolean startRequest = false;
    	if(commentsTask == null || commentsTask.getStatus() == AsyncTask.Status.FINISHED){
    		commentsTask = new CommentsTask().execute();
    		startRequest = true;
    	}
    	return startRequest;
    }
    
    /**
     * Called by the list view to load more; curPageInfo is not used because paging comes from
     * pageNo.
     */
    @Override
	public void onRefreshing(PageInfo curPageInfo) {
		startDownloadNextPage();
	}
    
    /**
     * 评论列表异步任务
     *
     */
    protected class CommentsTask extends AsyncTask<String, Integer, PPGoodsCommentsJsonResult>
    {
        @Override
        protected PPGoodsCommentsJsonResult doInBackground(String... params)
        {
        	StringBuilder goodsCommentsUrl = new StringBuilder();
        	
        	// With pageNo 3, the query carries pn=3&ps=10, so the server returns comments 21 to
        	// 30.
        	goodsCommentsUrl.append(app.getEnv().getPpServerUrl()).append("item/getCmt.xhtml").append("?");
        	goodsCommentsUrl.append("ic=").append(itemCode);
        	goodsCommentsUrl.append("&suin=").append(sellerUin);
        	goodsCommentsUrl.append("&pn=").append(pageNo);
        	goodsCommentsUrl.append("&ps=").append(PAGE_SIZE);
        	goodsCommentsUrl.append("&uk=").append(getUk());
        	goodsCommentsUrl.append("&mk=").append(getMk());
        	goodsCommentsUrl.append("&").append("pgid=").append(pgid);
        	goodsCommentsUrl.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

        	PPGoodsCommentsJsonResult result = new PPGoodsCommentsJsonResult();
        	JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPGoodsDetailsCommentsActivity.this, goodsCommentsUrl.toString());
            result.setJsonObj(jsonObj);
            // A failed parse becomes null, which onPostExecute treats as a failure.
            if (!result.parseJsonObj(0))
            {
                result = null;
            }
            return result;
        }
        
        @Override
        protected void onPreExecute()
        {
        	// With no network, the list is swapped for the no-network view and the task is
        	// cancelled; the view's retry can start loading again.
        	if(!SysUtil.isNetworkAvaliable(context))
        	{ 
        		// 没网时，直接提示网络不可用，取消任务。
        		titleViewOutter.setVisibility(View.GONE);
        		listView.setVisibility(View.GONE);
    			listEmptyView.initNetworkUnavailable();
    			this.cancel(true);
    		}
        	else
        	{
            // The blocking dialog is shown only for the first page.
            if (pageNo == 1)
            {
                showDialog(0);
            }
            super.onPreExecute();}
        }
        
        @Override
        public void onPostExecute(PPGoodsCommentsJsonResult result)
        {
            if (result != null && result.isSucceed())
            {
                totalCount = result.total;
                // For example, totalBuyCount "" and total 25 give "25人参与评论".
                detailCommentsTotalUser.setText(totalBuyCount + totalCount + "人参与评论");
                tempPos = result.comments;
                if (tempPos != null)
                {
                    commentPos.addAll(tempPos);
                    // The test is equality: with total 25, pages of 10, 10 and 5 set isFinish
                    // after the third page.
                    if(commentPos.size() == totalCount)
                    {
                    	isFinish = true;
                    }
                    // pageNo is advanced before being passed on, so the next request asks for the
                    // following page.
                    listView.setHasNextPage(++pageNo, isFinish ? false : true);
                    // A successful first page with no comments shows the empty view instead of the
                    // list.
                    if (commentPos.size() == 0)
                    {
                    	// 没有评论时，显示空界面。
                    	listEmptyView.initEmptyView();
                    	titleViewOutter.setVisibility(View.GONE);
                    	listView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
            	// A failure after the first page leaves the list and pageNo unchanged, so the next
            	// refresh asks for the same page again.
            	if (pageNo == 1)
                {
            		// 首页加载失败时，显示错误。
            		listEmptyView.initErrorView();
            		titleViewOutter.setVisibility(View.GONE);
            		listView.setVisibility(View.GONE);
                }
            }
            // Runs on both success and failure, ending the list's loading state and dismissing the
            // dialog.
            listView.onFinishUpdate();
            removeDialog(0);
        }
    }
}
