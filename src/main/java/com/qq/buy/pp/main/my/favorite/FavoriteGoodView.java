/*
 * Shows the user's favourite goods as a paged list and deletes them on request.
 * GetFavoriteGoodListTask fetches pages of 10 using the inherited pageNo and isFinish.
 * addAllOnShelfGoods keeps only state-0 goods in favoriteGoods, which FavoriteAdapter draws. Codes
 * to delete collect in itemCodeListToDel, from a long press or from delete taps in edit mode.
 * confirmDel asks first, then DelFavoriteGoodAsyncTask sends them. On success the list is cleared
 * and reloaded from page 0 through initFavoriteGood, and onDestroy cancels both tasks and the
 * image loader.
 */
package com.qq.buy.pp.main.my.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <pre>
 * 描述：收藏的商品页面
 * 
 */
public class FavoriteGoodView extends FavoriteView {
    /**
     * Backing list for the adapter, so any change needs adapter.notifyDataSetChanged().
     * addToDelPool removes rows while editing, which shifts the positions of later rows.
     */
    private List<FavoriteGoodListResult.FavoriteGood> favoriteGoods = null;
    /**
     * Codes sent by the next delete request. A long press replaces the contents with a single
     * code, while delete taps in edit mode add to it.
     */
    private List<String> itemCodeListToDel = null;
    private FavoriteAdapter adapter = null;
    /**
     * Kept so a running fetch can be cancelled before a new one starts, and again in onDestroy.
     */
    private GetFavoriteGoodListTask getFavoriteGoodListTask = null;
    /**
     * Kept so delFavorite can skip a request while an earlier delete is still running.
     */
    private DelFavoriteGoodAsyncTask delFavoriteAsyncTask = null;
    private ScrollToRefreshListView mListView;
    private ListEmptyView listEmptyView;
    private AsyncImageLoader asyncImageLoader = null;

    public FavoriteGoodView(Activity activity, View layoutView, String pgid, String ptag) {
    	super(activity, layoutView, pgid, ptag);
        mListView = (ScrollToRefreshListView) layoutView.findViewById(R.id.listview);
        listEmptyView = (ListEmptyView) layoutView.findViewById(R.id.listEmptyView);
        favoriteGoods = new ArrayList<FavoriteGoodListResult.FavoriteGood>();
        itemCodeListToDel = new ArrayList<String>();
        // Must exist before initListView, which hands it to the list view.
        adapter = new FavoriteAdapter();
        asyncImageLoader = new AsyncImageLoader(3, true);
        initListView();
        initListEmptyView();
    }

    /**
     * 初始化列表，包括分割线，适配器等
     */
    @Override
    protected void initListView() {
        mListView.setListDivider();
        mListView.setAdapter(adapter);
        mListView.setOnRefreshListener(FavoriteGoodView.this);
        mListView.setOnItemClickListener(FavoriteGoodView.this);
        mListView.setOnItemLongClickListener(FavoriteGoodView.this);
    }
    
    /**
     * 无数据时，初始化列表的显示界面
     */
    @Override
    protected void initListEmptyView() {
        listEmptyView.setLeftBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, MainHomeActivity.class);
                // With CLEAR_TOP, if MainHomeActivity is already in the task, the activities above
                // it are finished instead of a new copy being stacked on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
            }
        });
        
        // Retry from the empty or error view: the list is shown again, all rows are dropped and
        // the load restarts at page 0.
        listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback() {

            @Override
            public void onRefresh() {
                mListView.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                favoriteGoods.clear();
                adapter.notifyDataSetChanged();
                // Pending deletions are dropped along with the rows they referred to.
                if (isEditing) {
                    itemCodeListToDel.clear();
                }
                // pageNo 0 makes onPreExecute show the progress dialog and wire the edit button
                // again.
                pageNo = 0;
                isFinish = false;
                // isFinish was just set to false, so this always reports that another page exists.
                mListView.setHasNextPage(pageNo, isFinish ? false : true);
                startDownloadNextPage();
            }
        });
    }
    
    /**
     * 设置右按钮“编辑”的点击监听器
     */
    public void setEditBtnClickListener () {
        // Clicks land in onClick, which routes R.id.v2_top_bar_do_btn to goEdit.
        editBtn.setOnClickListener(this);
    }
    
    /**
     * 根据商品的可用状态设置显示界面
     * @param holder
     * @param itemState
     */
    private void prepareFavoriteGoodHolder(ViewHolder holder, int itemState) {
        Resources res = activity.getResources();
        // 状态1：无库存；状态2、3：已下架
        if (itemState == 1 ||
                itemState == 2 ||
                itemState == 3) {
            // Dimmed style for unavailable goods: alpha 150 of 255 leaves the image about 59%
            // opaque.
            holder.invalidLabelTv.setVisibility(View.VISIBLE);
            ColorStateList lightLightColor = res
                    .getColorStateList(R.color.label_light_light_selector);
            holder.layout.setBackgroundResource(R.drawable.cart_invalid_cmdy_background);
            holder.comdyImage.setAlpha(150);
            holder.comdyTitleTv.setTextColor(lightLightColor);
            holder.comdyPriceTv.setTextColor(lightLightColor);
            holder.invalidLabelTv.setTextColor(lightLightColor);
            if (itemState == 1) {
                holder.invalidLabelTv.setText(R.string.favorite_good_no_stock_label);
            } else {
                holder.invalidLabelTv.setText(R.string.favorite_good_off_shelf_label);
            }
        } else {
            // Rows are recycled, so the normal background, full alpha and colours must be set
            // again to undo a dimmed style left by an earlier item.
            ColorStateList priceColor = res.getColorStateList(R.color.red_selector);
            ColorStateList labelColor = res.getColorStateList(R.color.label_selector);
            
            holder.layout.setBackgroundResource(R.drawable.listitem_selector);
            holder.comdyImage.setAlpha(255);
            holder.comdyTitleTv.setTextColor(labelColor);
            holder.comdyPriceTv.setTextColor(priceColor);
            holder.invalidLabelTv.setVisibility(View.GONE);
        }
    }
    
    /**
     * 选择出已上架的数据，加入到显示商品列表中
     * @param favoriteGoods
     */
    private void addAllOnShelfGoods (List<FavoriteGoodListResult.FavoriteGood> favoriteGoods) {
        // Only non-null goods with state 0 are kept. Goods in states 1 to 3 from the reply are
        // dropped here.
        for (FavoriteGoodListResult.FavoriteGood favoriteGood : favoriteGoods) {
            if (favoriteGood != null && favoriteGood.state == 0) {
                this.favoriteGoods.add(favoriteGood);
            }
        }
    }

    /**
     * 当列表没有数据时加载数据
     */
    public void initFavoriteGood() {
        // Loads only when nothing is shown yet, so calling it with rows on screen does nothing.
        // Callers clear the list first to force a reload.
        if (favoriteGoods != null && favoriteGoods.size() == 0) {
            pageNo = 0;
            isFinish = false;
            mListView.setHasNextPage(pageNo, isFinish ? false : true);
            startDownloadNextPage();
        }
    }

    /**
     * 开始下载下一页
     */
    private void startDownloadNextPage() {
        // An AsyncTask can run only once, so a new task is built for each page after any
        // unfinished one is cancelled.
        if (getFavoriteGoodListTask != null && getFavoriteGoodListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFavoriteGoodListTask.cancel(true);
            getFavoriteGoodListTask = null;
        }
        getFavoriteGoodListTask = new GetFavoriteGoodListTask();
        getFavoriteGoodListTask.execute();
    }

    /**
     * 删除已选择的收藏商品
     */
    private void delFavorite() {
        // A delete request is ignored while the previous one has not finished.
        if (delFavoriteAsyncTask == null
                || delFavoriteAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            delFavoriteAsyncTask = new DelFavoriteGoodAsyncTask();
            delFavoriteAsyncTask.execute();
        }
    }

    /**
     * 删除收藏商品异步线程。
     */
    private class DelFavoriteGoodAsyncTask extends AsyncTaskWithProgress {
        public DelFavoriteGoodAsyncTask() {
            super((BaseActivity) activity, true);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Stays "-1" when no request is made or the reply is missing or unreadable.
            // onPostExecute treats only "1" as success.
            String result = "-1";
            if (itemCodeListToDel != null || itemCodeListToDel.size() >= 1) {
                // Joins the codes with commas, with no comma before the first: ["a","b","c"]
                // becomes "a,b,c".
                String itemIds = "";
                for (String itemId : itemCodeListToDel) {
                    if (!StringUtils.isEmpty(itemIds))
                        itemIds += "," + itemId;
                    else {
                        itemIds += itemId;
                    }
                }
                StringBuilder url = new StringBuilder();
                url.append(app.getEnv().getPpServerUrl()).append("fav/delFavItemsApi.xhtml?");
                url.append("uk=").append(qqBuyUserSession.getLoginToken(activity));
                url.append("&mk=").append(qqBuyUserSession.getMoblieKey());
                url.append("&items=").append(itemIds);
                url.append("&").append("pgid=").append(pgid);
                url.append("&").append("ptag=").append(ptag);
                JSONObject jsonObj = HttpUtils.downloadJsonByGet(activity, url.toString());
                if (jsonObj != null) {
                    try {
                        // A reply without a data object throws here and is caught, giving "-1".
                        result = jsonObj.optJSONObject("data").optString("ret", "-1");
                    } catch (Exception e) {
                        result = "-1";
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result instanceof String) {
                if ("1".equals((String) result)) {
                    // Leaves edit mode first so the reloaded rows are drawn without delete
                    // controls; backFromEdit also empties itemCodeListToDel.
                    if (isEditing) {
                        backFromEdit();
                    }
                    // 列表中的项目会有变化，重新加载列表的数据
                    favoriteGoods.clear();
                    adapter.notifyDataSetChanged();
                    // Works only because the list was just cleared, since initFavoriteGood reloads
                    // only when favoriteGoods is empty.
                    initFavoriteGood();
                } else {
                    Util.showToastInCenter(activity, activity.getString(R.string.del_fav_fail));
                }
            } else {
                Util.showToastInCenter(activity, activity.getString(R.string.del_fav_fail));
            }
        }

    }

    /**
     * 获取已收藏的商品的数据
     */
    private class GetFavoriteGoodListTask extends
            AsyncTask<String, Integer, FavoriteGoodListResult> {
        @Override
        protected void onPreExecute() {
            // When offline, the list is swapped for the network-unavailable view. After
            // cancel(true), onPostExecute is not called for this task, so no dialog has to be
            // removed.
            if (SysUtil.isNetworkAvaliable(activity)) {
                if (pageNo == 0) {
                    editBtn.setVisibility(View.VISIBLE);
                    setEditBtnClickListener();
                    // Dialog 0 is shown only for the first page; onPostExecute removes it.
                    activity.showDialog(0);
                }
                super.onPreExecute();
            } else {
                mListView.setVisibility(View.GONE);
                editBtn.setVisibility(View.INVISIBLE);
                listEmptyView.initNetworkUnavailable();
                cancel(true);
            }
        }

        @Override
        protected FavoriteGoodListResult doInBackground(String... params) {
            StringBuilder url = new StringBuilder();
            url.append(app.getEnv().getPpServerUrl()).append("fav/getFavItemsApi.xhtml?");
            // Page size 10 must match the "fewer than 10" end-of-list test in onPostExecute.
            url.append("uk=").append(qqBuyUserSession.getLoginToken(activity))
                    .append("&mk=").append(qqBuyUserSession.getMoblieKey())
                    .append("&pageNo=").append(pageNo)
                    .append("&pageSize=").append(10);
            url.append("&").append("pgid=").append(pgid);
            url.append("&").append("ptag=").append(ptag);
            FavoriteGoodListResult fResult = new FavoriteGoodListResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(activity, url.toString());
            fResult.setJsonObj(jsonObj);
            // A failed parse returns null, which onPostExecute treats the same as a failed
            // request.
            if (!fResult.parseJsonObj()) {
                fResult = null;
            }
            return fResult;
        }

        @Override
        protected void onPostExecute(final FavoriteGoodListResult result) {
            if (result != null && result.isSucceed()) {

                // A short page marks the end: 7 items sets isFinish, while exactly 10 leaves it
                // false and allows one more request.
                if (result.favoriteGoodList.size() < 10) {
                    isFinish = true;
                }

                // pageNo is raised before the next request, so after the first successful load
                // (page 0) the next call asks for page 1.
                mListView.setHasNextPage(++pageNo, isFinish ? false : true);

                addAllOnShelfGoods(result.favoriteGoodList);

                // This repeats for each page that returns only unavailable goods, until one
                // on-shelf good appears or a page comes back empty.
                if (favoriteGoods.isEmpty() && !result.favoriteGoodList.isEmpty()) {
                    // 如果结果都是“下架”状态的，先获取下一页；第二页再没有，则显示空界面
                    startDownloadNextPage();
                } else if (favoriteGoods.isEmpty() && result.favoriteGoodList.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    editBtn.setVisibility(View.INVISIBLE);
                    listEmptyView.initEmptyView();
                } else {
                    editBtn.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A failure with no rows on screen swaps in the error view; with rows already
                // shown, only a timeout toast appears and the rows stay.
                if (favoriteGoods.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    editBtn.setVisibility(View.INVISIBLE);
                    listEmptyView.initErrorView();
                } else {
                    showToast(activity.getResources().getString(R.string.network_timeout));
                }
            }
            
            // Runs on every outcome, so the refresh indicator stops and dialog 0 is removed even
            // on pages that never showed it.
            mListView.onFinishUpdate();
            activity.removeDialog(0);
        }
    }
    
    @Override
    public void onRefreshing(PageInfo curPageInfo) {
        // Refreshing continues from the current pageNo rather than starting again at page 0.
        startDownloadNextPage();
    }
    
    /**
     * 条目的点击监听事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping does nothing in edit mode. The bounds check guards against a list that has
        // shrunk.
        if (!isEditing && position >= 0 && position < favoriteGoods.size()) {
            FavoriteGoodListResult.FavoriteGood favoriteGood = favoriteGoods.get(position);
            if (favoriteGood != null
                    && !StringUtils.isEmpty(favoriteGood.itemCode)
                    && (favoriteGood.state == 0 ||
                            favoriteGood.state == 1)) {
                Intent i = new Intent(activity, V2GoodsDetailActivity.class);
                i.putExtra("itemCode", favoriteGood.itemCode);
                activity.startActivity(i);
            }
        }
    }

    /**
     * 长按删除该项目
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isEditing && position >= 0 && position < favoriteGoods.size()) {
            // Long press deletes just this one item, so any earlier pending codes are replaced.
            itemCodeListToDel.clear();
            itemCodeListToDel.add(favoriteGoods.get(position).itemCode);
            confirmDel(R.string.delTips);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
        return false;
    }
    
    /**
     * 页面被选中时，若处于编辑状态则确认删除或退出编辑
     */
    @Override
    protected void onPageSelected() {
        // Same decision as goEdit: confirm pending deletions, or leave edit mode when there are
        // none.
        if (isEditing) {
            if (itemCodeListToDel.size() > 0) {
                confirmDel(R.string.confirm_del);
            } else {
                backFromEdit();
                adapter.notifyDataSetChanged();
            }
        }
    }

    ////////////////////// Edit Operation Area Begin //////////////////////

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cmdy_del:
                // The tag is the row position that getView set on the delete control.
                int pos = (Integer) view.getTag();
                addToDelPool(pos);
                break;
            case R.id.v2_top_bar_do_btn:
                goEdit(); // 编辑
                break;
            default:
                break;
        }
    }

    /**
     * 记下要删除的项目，并更新项目的显示。
     * @param pos
     */
    private void addToDelPool(int pos) {
        FavoriteGoodListResult.FavoriteGood favoriteGood = favoriteGoods.get(pos);
        // The row is removed on screen right away, but the server delete waits until confirmDel's
        // positive button is pressed.
        favoriteGoods.remove(pos);
        // The first pending deletion turns the button label into "confirm".
        if (itemCodeListToDel.size() == 0) {
            editBtn.setText(R.string.confirm);
        }
        itemCodeListToDel.add(favoriteGood.itemCode);
        adapter.notifyDataSetChanged();
    }

    /**
     * 确定、点击按钮时的处理
     */
    private void goEdit() {
        if (isEditing) {
            if (itemCodeListToDel.size() > 0) {
                confirmDel(R.string.confirm_del);
            } else {
                backFromEdit();
                adapter.notifyDataSetChanged();
            }
        } else {
            // 当前编辑按钮状态是editting,点击编辑按钮时，置变成finish 
            changeToEdit();
        }
    }

    /**
     * 进入编辑状态
     */
    private void changeToEdit() {
        editBtn.setText(R.string.finish);
        // Toggles the inherited flag instead of setting it, so it relies on being called only when
        // not editing.
        isEditing = !isEditing;
        itemCodeListToDel.clear();
        adapter.notifyDataSetChanged();
    }

    private void backFromEdit() {
        editBtn.setText(R.string.editting);
        // Toggles back, so callers call it only while editing. It does not refresh the adapter;
        // each caller does that itself.
        isEditing = !isEditing;
        itemCodeListToDel.clear();
    }

    private void confirmDel(int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alert;
        // Not cancelable, so only the two buttons close the dialog. Cancel keeps
        // itemCodeListToDel, and rows already removed stay hidden until the next reload.
        builder.setMessage(msgId).setCancelable(false)
                .setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        delFavorite();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }
    ////////////////////// Edit Operation Area End //////////////////////

    /**
     * 收藏的商品的适配器
     */
    private class FavoriteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favoriteGoods.size();
        }

        @Override
        public Object getItem(int position) {
            return favoriteGoods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is simply the position, since rows shift whenever favoriteGoods changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteGoodListResult.FavoriteGood favoriteGood = favoriteGoods.get(position);
            ViewHolder holder;
            // Inflates and looks up child views only once per recycled row, then caches them in
            // the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.pp_favorite_good_item_layout, null);
                holder.layout = convertView;
                holder.comdyImage = (ImageView) convertView.findViewById(R.id.comdy_image);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.comdy_to_details_arrow);
                holder.comdyTitleTv = (TextView) convertView.findViewById(R.id.comdy_title);
                holder.comdyPriceTv = (TextView) convertView.findViewById(R.id.comdy_price);
                holder.comdyDelTv = (TextView) convertView.findViewById(R.id.cmdy_del);
                holder.priceDeclineLL = (LinearLayout) convertView.findViewById(R.id.price_decline_ll);
                holder.priceDeclineTv = (TextView) convertView.findViewById(R.id.price_decline);
                holder.invalidLabelTv = (TextView) convertView.findViewById(R.id.invalid_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            prepareFavoriteGoodHolder(holder, favoriteGood.state);
            // The URL is stored on the image view so the load callback can tell whether this
            // recycled view still belongs to the same good.
            holder.comdyImage.setTag(favoriteGood.itemPicUrl);
            asyncLoadImage(holder.comdyImage, favoriteGood.itemPicUrl);
            holder.comdyTitleTv.setText(favoriteGood.itemTitle);
            holder.comdyPriceTv.setText(Util.getCurrency(favoriteGood.price + ""));
            
            // For example, oldPrice 1500 and price 1200 show a drop of 300, passed to
            // Util.getCurrency in the same units. Zero or negative differences, and goods not in
            // state 0, hide the drop.
            long priceDecline = favoriteGood.oldPrice - favoriteGood.price;
            if (priceDecline > 0 && favoriteGood.state == 0) {
                holder.priceDeclineLL.setVisibility(View.VISIBLE);
                holder.priceDeclineTv.setText(Util.getCurrency(priceDecline + ""));
            } else {
                holder.priceDeclineLL.setVisibility(View.GONE);
            }
            
            // In edit mode each row shows a delete control that carries its current position for
            // addToDelPool.
            if (isEditing) {
                holder.arrowImage.setVisibility(View.INVISIBLE);
                holder.comdyDelTv.setVisibility(View.VISIBLE);
                holder.comdyDelTv.setTag(Integer.valueOf(position));
                holder.comdyDelTv.setOnClickListener(FavoriteGoodView.this);
            } else {
                // The arrow appears only for states 0 and 1, which are the states onItemClick
                // opens.
                if (favoriteGood.state == 0
                        || favoriteGood.state == 1) {
                    holder.arrowImage.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowImage.setVisibility(View.INVISIBLE);
                }
                holder.comdyDelTv.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    static class ViewHolder {
        View layout;
        ImageView comdyImage;
        ImageView arrowImage;
        TextView comdyTitleTv;
        TextView comdyPriceTv;
        TextView comdyDelTv;
        LinearLayout priceDeclineLL;
        TextView priceDeclineTv;
        TextView invalidLabelTv;
    }

    /**
     * 显示图片
     * @param imgView
     * @param url
     */
    protected void asyncLoadImage(ImageView imgView, final String url) {
        // loadDrawable returns a cached drawable when it has one. Otherwise the callback applies
        // the image once it loads.
        Drawable cachedDraw = asyncImageLoader.loadDrawable(url, imgView,
                new IImageLoadedCallBack() {

                    @Override
                    public void imageLoaded(ImageView v, Drawable imgDrawable,
                            String picUrl) {
                        if (v != null && imgDrawable != null) {
                            String tag = (String) v.getTag();
                            // Sets the image only if the view's tag still equals this URL, so a
                            // late load does not land on a row reused for another good.
                            if (tag != null && tag.equals(url)) {
                                v.setImageDrawable(imgDrawable);
                            }
                        }
                    }
                });
        if (cachedDraw != null) {
            imgView.setImageDrawable(cachedDraw);
        } else {
            // Placeholder until the callback supplies the image.
            imgView.setImageResource(R.drawable.loading100);
        }
    }    
    
    @Override
    protected boolean isEditing() {
        // Reports editing only when deletions are pending; an edit mode with nothing chosen counts
        // as not editing.
        return isEditing && !itemCodeListToDel.isEmpty();
    }

    @Override
    protected boolean isTopBarDoBtnVisible() {
        // Also sets the edit button's visibility as a side effect, hiding it when there are no
        // rows.
        if (favoriteGoods.isEmpty()) {
            editBtn.setVisibility(View.INVISIBLE);
            return false;
        } else {
            editBtn.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * 页面关闭时执行的操作
     */
    @Override
    protected void onDestroy() {
        // Unfinished tasks are cancelled so they do not update views after the page is closed; the
        // image loader is then destroyed.
        if (getFavoriteGoodListTask != null && getFavoriteGoodListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFavoriteGoodListTask.cancel(true);
            getFavoriteGoodListTask = null;
        }
        if (delFavoriteAsyncTask != null && delFavoriteAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            delFavoriteAsyncTask.cancel(true);
            delFavoriteAsyncTask = null;
        }
        if (asyncImageLoader != null) {
            asyncImageLoader.destroy();
        }
    }
}
