/*
 * Shows a paged list of item comments under a header with the good-rate and user count.
 * initViewData stores a base URL and starts a CommentsTask, which builds the page URL from pageNo
 * and PAGE_SIZE, downloads and parses JSON in the background, then on the UI thread appends the
 * page to commentPos and refreshes CommentAdapter. A touch listener requests the next page when
 * the user lifts a finger at the bottom of the list, and a scroll listener tracks the last visible
 * row and shows an end-of-data label once isFinish is set. The listeners and the task share
 * pageNo, isFinish, lastItem, adapter.count and commentPos. The view must be created inside a
 * SubActivity, and onDestroy should be called to cancel loading and recycle the default avatar
 * bitmap.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ListEmptyView;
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
 * 
 * 详情-评论
 *
 */
public class GoodsDetailsCommentsView extends RelativeLayout {
    
    /**
     * Used both as the requested page size and as the end-of-data test: a page with fewer items
     * than this sets isFinish.
     */
    private static final int PAGE_SIZE = 10;
    
    //当前页码
    private int pageNo = 0;
    /**
     * Cast from getContext in init, so creating this view in any other kind of Context throws
     * ClassCastException; it supplies the HTTP download and dialog 0.
     */
    private SubActivity activity;
    private ListEmptyView listEmptyView;
    private TextView commentsGoodRateTV;
    private TextView commentsTotalUserTV;
    private ListView commentsListView;
    private Context context;
    /**
     * Base query URL set by initViewData; CommentsTask appends parameters that begin with '&', so
     * the stored URL is expected to already carry a query part.
     */
    private String url = "";
    /**
     * Most recent task, kept only so onDestroy can cancel it; each new request overwrites it.
     */
    private AsyncTask<String, Integer, GoodsCommentsJsonResult> commentsTask;
    
    /**
     * Every comment loaded so far, in page order; it backs the adapter and only grows.
     */
    private List<CommentPo> commentPos = new ArrayList<CommentPo>();
    private List<CommentPo> tempPos = null;
    /**
     * Created eagerly, but attached to the ListView only after the first successful page.
     */
    private CommentAdapter adapter = new CommentAdapter();
    
    /**
     * Both containers are hidden on error or when no comments exist, letting listEmptyView show
     * instead.
     */
    private LinearLayout listViewOutter;
    private LinearLayout commentsTitleOutter;
    
    //分页参数
    private int lastItem = 0;
    //刷新提示语
    private TextView bottomTv;
    
    /**
     * Footer spinner and container built in initComponents; paging toggles them to show loading or
     * the end label.
     */
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;
    
    /**
     * Created lazily in initViewData; asynloadImage uses it without a null check, which works
     * because rows are only drawn after the adapter is attached by a task started there.
     */
    private AsyncImageLoader asyncImageLoader = null;
    //默认用户头像
    private BitmapDrawable defaultDrawable;
    
    /**
     * Set once a page returns fewer than PAGE_SIZE items and never reset; it stops the touch
     * listener from requesting more pages.
     */
    private boolean isFinish = false;

    /**
     * Every constructor routes into init, which inflates the layout and wires the listeners.
     */
    public GoodsDetailsCommentsView(Context context) {
        super(context);
        init(context, null, null);
    }
    
    public GoodsDetailsCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }
    
    public GoodsDetailsCommentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    /** 
     * 初始化控件 . <br> 
     *      
     * @param context 上下文  
     * @param attrs 属性  
     * @param defStyle 样式表  
     */ 
    private void init(Context context, AttributeSet attrs, Object defStyle) {
        // Default avatar is decoded once per view and later recycled and nulled by onDestroy.
        if(defaultDrawable == null){
            defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_user_image));
        }
        this.activity = (SubActivity)getContext();
        this.context = getContext();
        
        final LayoutInflater factory = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below find them.
        factory.inflate(R.layout.goods_details_comments_2, this);
        this.commentsTitleOutter = (LinearLayout) findViewById(R.id.detailCommentsTitle);
        this.commentsGoodRateTV = (TextView) findViewById(R.id.detailCommentsRate);
        this.commentsTotalUserTV = (TextView) findViewById(R.id.detailCommentsTotalUser);
        this.listViewOutter = (LinearLayout) findViewById(R.id.listViewOutter);
        this.commentsListView = (ListView) findViewById(R.id.commentsListView);
        this.listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
        // Must run after the lookups, since it uses commentsListView and listEmptyView.
        initComponents();
    }
    
    /** 
     * 绑定listview控件、添加刷新按钮.<br> 
     */ 
    private void initComponents() {
        // Footer is a horizontal row of spinner and label, wrapped in the centred loadingLayout
        // added below the list rows.
        LinearLayout outterLayout = new LinearLayout(this.context);
        outterLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        this.progressBar = new ProgressBar(this.context);
        this.progressBar.setPadding(0, 0, 15, 0);
        outterLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        this.bottomTv = new TextView(this.context);
        bottomTv.setText("加载中...");
        bottomTv.setTextColor(getResources().getColor(R.color.lightgray));
        bottomTv.setGravity(Gravity.CENTER_VERTICAL);
        outterLayout.addView(bottomTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        outterLayout.setGravity(Gravity.CENTER);
        
        this.loadingLayout = new LinearLayout(this.context);
        this.loadingLayout.addView(outterLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.loadingLayout.setGravity(Gravity.CENTER);
        // 列表底部的加载提示
        this.commentsListView.addFooterView(loadingLayout);
        // Label starts hidden so only the spinner shows while the first page loads.
        this.bottomTv.setVisibility(View.GONE);
        // Retry from the empty, error or no-network view requests the current pageNo again.
        this.listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback() {
            @Override
            public void onRefresh() {
                commentsTask = new CommentsTask().execute();
            }
        });
        
        // 评论Listview的监听，负责加载分页
        commentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //最后项置成可视的最后一项
                lastItem = firstVisibleItem + visibleItemCount - 1;
                // On the first page the label stays hidden; the touch listener shows it when the
                // user reaches the bottom.
                if (pageNo==0) {
                    //初始化加载中...隐藏
                    bottomTv.setVisibility(View.GONE);
                }
                // 当数据全部加载完毕，设置更多的提示语
                if (isFinish) {
                    // Runs on every scroll callback once isFinish is set, swapping the spinner for
                    // the end label.
                    bottomTv.setText(R.string.pull_to_refresh_over_label);
                    bottomTv.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        
        // 评论Listview的触屏监听
        commentsListView.setOnTouchListener(new OnTouchListener() {
            
            //滑动事件结束时Scrollbar的Y坐标
            int mLastY = 0;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                // mLastY默认是0，执行完第一次onTouch事件后变成一个具体数值
                if (event.getAction() == MotionEvent.ACTION_UP && !isFinish) {
                    // 是否滚动到底部
                    mLastY = commentsListView.getScrollY();
                    
                    // Bottom test: the scroll offset must match the height difference of the outer
                    // container and the list, and the last visible position must equal
                    // adapter.count. With 10 comments at positions 0–9 the footer sits at 10, so
                    // seeing it gives lastItem 10 and triggers page 1.
                    if (mLastY == listViewOutter.getHeight() - commentsListView.getHeight() && lastItem == adapter.count) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Moves the threshold with the page: after this the footer must reach
                        // position 20 before page 2 is requested.
                        adapter.count += PAGE_SIZE;
                        pageNo++;
                        commentsTask = new CommentsTask().execute();
                        // 组装viewCount页之后的数据
                        bottomTv.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    //第一也数据加载完毕，刷新提示语提示已加载完毕
                    if (mLastY == listViewOutter.getHeight() - commentsListView.getHeight() && pageNo == 0) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        bottomTv.setVisibility(View.VISIBLE);
                        bottomTv.setText(R.string.pull_to_refresh_over_label);
                        progressBar.setVisibility(View.GONE);
                    }
                }
                
                // Returning false leaves the ListView's own scrolling and clicks intact.
                return false;
            }
        });
        
    }
    
    /**
     * goodRate is shown as a percentage, e.g. 95 becomes "95%"; totalUser is formatted into a
     * string resource that must hold an integer specifier.
     */
    public void setCommentTitle(int goodRate, int totalUser) {
        if (commentsGoodRateTV != null) {
            commentsGoodRateTV.setText(goodRate + "%");
        }
        if (commentsTotalUserTV != null) {
            commentsTotalUserTV.setText(String.format(context.getText(R.string.comment_detail_total_user).toString(), totalUser));
        }
    }
    
    /** 
     * 初始化数据. <br> 
     */ 
    public void initViewData(String url) {
        // Only the first call with no loaded comments starts a load; later calls neither reload
        // nor replace the URL.
        if (commentPos.size() == 0) {
            this.url  = url;
            commentsTask = new CommentsTask().execute();
            // Created after execute returns but before onPostExecute can run on the UI thread, so
            // rows always find a loader.
            if (this.asyncImageLoader == null) {
                this.asyncImageLoader = new AsyncImageLoader();
            }
        }
    }
    
    /** 
     * 异步加载图片. <br> 
     *      
     * @param url 地址  
     * @param imageView 显示图片控件  
     */ 
    private void asynloadImage(final String url, ImageView imageView) {
        //本地下载图片
        Drawable cacheDrawable = asyncImageLoader.loadDrawable(url, imageView, new IImageLoadedCallBack() {
            @Override
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
                if (imageDrawable != null) {
                    Object object = imageView.getTag();
                    // A recycled row may now show a different comment; comparing the tag with this
                    // url drops stale images, while untagged views take the image unconditionally.
                    if (object != null && object instanceof String) {
                        if (url.equals(object)) {
                            imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
                        }
                    }
                    else {
                        imageView.setImageBitmap(Util.toRoundCorner(imageDrawable, 6));
                    }
                }
            }
        });
        
        //缓存中没有时先显示默认头像
        if (cacheDrawable == null) {
            // Until the download finishes the default avatar is shown, with corners rounded at
            // radius 6 like the loaded images.
            imageView.setImageBitmap(Util.toRoundCorner(defaultDrawable, 6));
        }
        else {
            // A cached image is shown at once rather than waiting for the callback.
            imageView.setImageBitmap(Util.toRoundCorner(cacheDrawable, 6));
        }
    }
    
    /** 
     * 销毁数据. <br> 
     */ 
    public void onDestroy() {
        //取消评论加载任务
        if (commentsTask != null && (commentsTask.getStatus() != AsyncTask.Status.FINISHED)) {
            // cancel(true) interrupts the download; a cancelled AsyncTask gets onCancelled instead
            // of onPostExecute.
            commentsTask.cancel(true);
        }
        
        if(asyncImageLoader != null){
            asyncImageLoader.destroy();        
        }
        
        // Runs after the loader is destroyed, so no further callbacks use the default avatar.
        recycleImage();
    }
    
    /** 
     * 回收图片. <br> 
     */ 
    private void recycleImage() {
        // 回收默认头像
        if (defaultDrawable != null) {
            Bitmap b = defaultDrawable.getBitmap();
            // Guards against recycling the shared bitmap twice.
            if (!b.isRecycled()) {
                b.recycle();
            }
            // Nulling it makes a repeated onDestroy skip the recycle.
            defaultDrawable = null;
        }
    }
    
    /************************************************************************************************************************************************** 
     ********************************************************* 内部类. *******************************************************************************
     **************************************************************************************************************************************************/
    /** ViewHolder. */
    static class ViewHolder {
        /**
         * Child views looked up once per inflated row and kept as the row's tag for reuse.
         */
        TextView commentNameTV;
        TextView commentDateTV;
        TextView commentContentTV;
        LinearLayout replayCommentLL;
        ImageView photeImage;
    }
    
    /** CommentAdapter. */
    class CommentAdapter extends BaseAdapter {
        //初始化填充每页数据
        int count = PAGE_SIZE;
        
        /**
         * The size of the loaded data, not the count field, which only serves as the paging
         * threshold.
         */
        @Override
        public int getCount() {
            return commentPos.size();
        }
        
        @Override
        public Object getItem(int pos) {
            // Returns the position itself rather than a CommentPo.
            return pos;
        }
        
        @Override
        public long getItemId(int pos) {
            return pos;
        }
        
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            
            CommentPo cPo = commentPos.get(pos);
            //convertView为空，设置viewholder
            ViewHolder holder = null;
            // A new row is inflated only when the ListView has no view to recycle.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.goods_details_coments_item, null);
                holder.commentNameTV = (TextView) convertView.findViewById(R.id.commentName);
                holder.commentDateTV = (TextView) convertView.findViewById(R.id.commentDate);
                holder.commentContentTV = (TextView) convertView.findViewById(R.id.commentContent);
                holder.photeImage = (ImageView) convertView.findViewById(R.id.commentPhoto);
                holder.replayCommentLL = (LinearLayout) convertView.findViewById(R.id.replyCommentLayout);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Tagging with the picture URL before loading lets the image callback reject results
            // for a row that has been reused.
            holder.photeImage.setTag(cPo.picUrl);
            
            holder.commentNameTV.setText(cPo.nickName);
            holder.commentDateTV.setText(cPo.time);
            // A trailing "<br/>" is stripped and whitespace trimmed before the content is rendered
            // as HTML.
            holder.commentContentTV.setText(Html.fromHtml(StringUtils.stripEnd(cPo.content,"<br/>").trim()));
            
            asynloadImage(cPo.picUrl, holder.photeImage);
            
            List<String> replies = cPo.replies;
            if (replies != null) {
                // convertview可能会多次复用应该先移除views再添加
                holder.replayCommentLL.removeAllViews();
                // Each reply becomes a vertical block holding a 1-pixel divider and the reply
                // text.
                for (String replyComment : replies) {
                    LinearLayout outterLayout = new LinearLayout(context);
                    outterLayout.setOrientation(LinearLayout.VERTICAL);
                    
                    //第n行是一条横线分隔评论和商家回复
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.comment_line);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // A height of 1 with FIT_XY stretches the line image into a full-width
                    // divider.
                    outterLayout.addView(imageView, new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1));
                    
                    //商家回复
                    TextView replyCommentTextView = new TextView(context);
                    replyCommentTextView.setTextColor(getResources().getColor(R.color.label_light_light));
                    //行间距
                    replyCommentTextView.setLineSpacing(getResources().getDimension(R.dimen.line_space), 1);
                    // The reply prefix resource is joined before HTML parsing, so it is rendered
                    // with the reply's markup.
                    replyCommentTextView.setText(Html.fromHtml(getResources().getString(R.string.comment_reply) + StringUtils.stripEnd(replyComment,"<br/>").trim()));
                    replyCommentTextView.setPadding(15, 10, 15, 0);
                    outterLayout.addView(replyCommentTextView, new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    
                    holder.replayCommentLL.addView(outterLayout);
                }
            }
            
            return convertView;
        }
        
    }
    
    /** 
     * 评论异步加载. <br>
     */ 
    protected class CommentsTask extends AsyncTask<String, Integer, GoodsCommentsJsonResult> {
        @Override
        protected GoodsCommentsJsonResult doInBackground(String... params) {
            // For example, on the second page this yields url + "&pageNo=1&pageSize=10".
            String commentUrl = url + "&pageNo=" + pageNo + "&pageSize=" + PAGE_SIZE;
            GoodsCommentsJsonResult rab = new GoodsCommentsJsonResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(activity, commentUrl);
            rab.setJsonObj(jsonObj);
            // A failed parse yields null, which onPostExecute treats as an error.
            boolean flag = rab.parseJsonObj();
            if (!flag) {
                rab = null;
            }
            return rab;
        }
        
        @Override
        protected void onPreExecute() {
            // With no network the no-network view is shown and the task cancelled, so
            // onPostExecute does not run.
            if (!SysUtil.isNetworkAvaliable(context)) {
                //显示网络不可用提示
                listEmptyView.initNetworkUnavailable();
                this.cancel(true);
            }
            else if (pageNo == 0) {
                loadingLayout.setVisibility(View.GONE);
                activity.showDialog(0);
            }
            
        }
        
        @Override
        public void onPostExecute(GoodsCommentsJsonResult data) {
            if (data != null && data.isSucceed()) {
                commentsTitleOutter.setVisibility(View.VISIBLE);
                listViewOutter.setVisibility(View.VISIBLE);
                // Attached only on the first page; the footer was already added in initComponents,
                // before setAdapter, which older ListView versions require.
                if (pageNo == 0) {
                    commentsListView.setAdapter(adapter);
                }
                
                tempPos = data.comments;
                if (tempPos != null) {
                    // For example, 7 items end paging; a full last page of 10 leaves isFinish
                    // false until a later page comes back short.
                    if (tempPos.size() < PAGE_SIZE) {
                        isFinish = true;
                    }
                    commentPos.addAll(tempPos);
                    
                    //如果commentPos没有数据则显示暂无评论
                    if(commentPos.size() == 0){
                        listEmptyView.initEmptyView();
                        commentsTitleOutter.setVisibility(View.GONE);
                        listViewOutter.setVisibility(View.GONE);
                    }
                    
                    adapter.notifyDataSetChanged();
                }
            }
            else { // 失败处理
                // A null or unsuccessful result hides the list even if earlier pages were shown.
                listEmptyView.initErrorView();
                commentsTitleOutter.setVisibility(View.GONE);
                listViewOutter.setVisibility(View.GONE);
            }
            // dismissDialog throws when dialog 0 was never shown, as on later pages, and that
            // exception is ignored.
            try {
                activity.dismissDialog(0);
            }
            catch (Exception e) {
            }
        }
    }
}
