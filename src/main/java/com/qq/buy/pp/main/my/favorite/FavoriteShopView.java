/*
 * Shows the user's favorite shops as a paged list loaded from the server, and lets the user delete
 * shops one at a time by long-press or several at once in edit mode. GetFavoriteShopListTask
 * fetches the page given by the inherited pageNo and appends the rows to favoriteShops.
 * FavoriteAdapter draws those rows and shows each shop's credit as level icons. In edit mode,
 * tapping a row's delete control moves that shop's id from favoriteShops into shopIdListToDel.
 * After the user confirms, DelFavoriteShopAsyncTask sends those ids and, on success, clears the
 * list and reloads from page 0. onDestroy cancels whichever task is still running.
 */
package com.qq.buy.pp.main.my.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavoriteShopView extends FavoriteView {
    private ScrollToRefreshListView mListView;
    private ListEmptyView listEmptyView;

    /**
     * Rows currently shown; in edit mode, rows the user has picked for deletion are removed from
     * here while their ids wait in shopIdListToDel.
     */
    private List<FavoriteShopListResult.FavoriteShop> favoriteShops = null;
    /**
     * Shop ids waiting to be deleted: a single id after a long-press, or every id picked in edit
     * mode. DelFavoriteShopAsyncTask sends this list.
     */
    private List<String> shopIdListToDel = null;
    private FavoriteAdapter adapter = null;
    private GetFavoriteShopListTask getFavoriteShopListTask = null;
    private DelFavoriteShopAsyncTask delFavoriteShopAsyncTask = null;

    public FavoriteShopView(Activity activity, View contentView,
                            String pgid, String ptag) {
        super(activity, contentView, pgid, ptag);

        mListView = (ScrollToRefreshListView) this.contentView.findViewById(R.id.listview);
        listEmptyView = (ListEmptyView) this.contentView.findViewById(R.id.listEmptyView);

        favoriteShops = new ArrayList<FavoriteShopListResult.FavoriteShop>();
        shopIdListToDel = new ArrayList<String>();
        adapter = new FavoriteAdapter();

        // Must run after adapter is assigned, because initListView hands adapter to the list view.
        initListView();
        initListEmptyView();
    }

    @Override
    protected void initListView() {
        mListView.setListDivider();
        mListView.setAdapter(adapter);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    @Override
    protected void initListEmptyView() {
        // The empty view's left button goes home; FLAG_ACTIVITY_CLEAR_TOP closes activities above
        // an existing home instance instead of stacking a new one.
        listEmptyView.setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MainHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback() {

            // Retry from the empty, error or no-network state: shows the list and edit button
            // again, drops loaded rows and any pending deletions, and restarts paging at page 0.
            @Override
            public void onRefresh() {
                mListView.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                favoriteShops.clear();
                adapter.notifyDataSetChanged();
                if (isEditing)
                    shopIdListToDel.clear();
                pageNo = 0;
                isFinish = false;
                mListView.setHasNextPage(pageNo, !isFinish);
                startDownloadNextPage();
            }

        });
    }

    public void setEditBtnClickListener() {
        editBtn.setOnClickListener(this);
    }

    /**
     * Loads only when no rows are present, so calling it again with rows loaded does nothing;
     * DelFavoriteShopAsyncTask clears the list first to force a reload.
     */
    public void initFavoriteShop() {
        if (favoriteShops != null && favoriteShops.size() == 0) {
            pageNo = 0;
            isFinish = false;
            mListView.setHasNextPage(pageNo, !isFinish);
            startDownloadNextPage();
        }
    }

    /**
     * Turns a credit score into a level, then into an icon type (mainLevel) and an icon count
     * (subLevel). Level 0, and any mainLevel above 4, leave iconId at 0, which hides the whole
     * layout.
     */
    private void addCreditLevel(LinearLayout levelLayout, ImageView[] levelImages, int shopCredit) {
        int i = 0;
        int len = levelImages.length;
        for(; i < len; ++i) {
            // Row views are recycled, so all five icons are hidden first; otherwise icons from a
            // previous shop could still show.
            levelImages[i].setVisibility(View.GONE);
        }

        // Level is the index of the first SHOP_LEVEL threshold above the credit; a credit past
        // every threshold gets the count of thresholds.
        int level = -1;
        len = PPConstants.SHOP_LEVEL.length;
        for(i = 0; i < len; ++i) {
            if(shopCredit < PPConstants.SHOP_LEVEL[i]) {
                level = i;
                break;
            }
        }
        if(level == -1)
            level = len;

        // 从0开始
        int mainLevel = (level + 4) / 5;
        // Example: level 7 gives mainLevel (7+4)/5 = 2 (diamond) and subLevel 2. Level 10 gives
        // mainLevel 2 and subLevel 0, which becomes 5, so at most five icons are shown and index 4
        // of levelImages is the highest used.
        int subLevel = level % 5;
        // 为5的倍数时显示5个图标
        if(mainLevel > 0 && subLevel == 0)
            subLevel = 5;

        int iconId = 0;
        switch(mainLevel) {
            case 1:
                iconId = R.drawable.pp_shop_level_star;
                break;
            case 2:
                iconId = R.drawable.pp_shop_level_diamond;
                break;
            case 3:
                iconId = R.drawable.pp_shop_level_silvery_crown;
                break;
            case 4:
                iconId = R.drawable.pp_shop_level_golden_crown;
                break;
        }

        if(iconId != 0) {
            levelLayout.setVisibility(View.VISIBLE);
            for(i = 0; i < subLevel; ++i) {
                levelImages[i].setVisibility(View.VISIBLE);
                levelImages[i].setImageResource(iconId);
            }
        } else {
            levelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels an unfinished load before starting the next, so only one load at a time appends rows
     * and advances pageNo; a cancelled AsyncTask never reaches onPostExecute.
     */
    private void startDownloadNextPage() {
        if (getFavoriteShopListTask != null
                && getFavoriteShopListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFavoriteShopListTask.cancel(true);
            getFavoriteShopListTask = null;
        }
        getFavoriteShopListTask = new GetFavoriteShopListTask();
        getFavoriteShopListTask.execute();
    }

    /**
     * Unlike loading, a delete request made while another is still running is ignored, so
     * confirming twice sends one request.
     */
    private void delFavoriteShop() {
        if(delFavoriteShopAsyncTask == null
                || delFavoriteShopAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            delFavoriteShopAsyncTask = new DelFavoriteShopAsyncTask();
            delFavoriteShopAsyncTask.execute();
        }
    }

    @Override
    public void onRefreshing(PageInfo curPageInfo) {
        startDownloadNextPage();
    }

    // 点击列表项的回调函数
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps open the shop only outside edit mode and only for positions inside the loaded list.
        if (!isEditing && position >= 0 && position < favoriteShops.size()) {
            FavoriteShopListResult.FavoriteShop item = favoriteShops.get(position);
            if (item != null) {
                if (!StringUtils.isEmpty(item.shopId)) {
                    Intent intent = new Intent(activity, ShopActivity.class);
                    intent.putExtra("shop_id", item.shopId);
                    activity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isEditing && position >= 0 && position < favoriteShops.size()) {
            // A long-press replaces any pending ids with just this shop; deletion runs only from
            // the dialog's positive button.
            shopIdListToDel.clear();
            shopIdListToDel.add(favoriteShops.get(position).shopId);
            confirmDel(R.string.delShopTips);
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.shop_del:
                // The tag is the adapter position that getView sets on the delete control in edit
                // mode.
                int pos = (Integer)v.getTag();
                addToDelPool(pos);
                break;
            case R.id.v2_top_bar_do_btn:
                goEdit();
                break;
            default:
                break;
        }
    }

    /**
     * The row disappears at once, before the server is asked; the first pick relabels the edit
     * button to confirm. Later positions shift down, but notifyDataSetChanged makes getView tag
     * them again.
     */
    private void addToDelPool(int pos) {
        FavoriteShopListResult.FavoriteShop item = favoriteShops.get(pos);
        favoriteShops.remove(pos);
        if(shopIdListToDel.size() == 0)
            editBtn.setText(R.string.confirm);
        shopIdListToDel.add(item.shopId);
        adapter.notifyDataSetChanged();
    }

    /**
     * The top-bar button works in three ways: outside edit mode it enters edit mode; in edit mode
     * with picks it asks for confirmation; in edit mode with no picks it leaves edit mode.
     */
    private void goEdit() {
        if(isEditing) {
            if(shopIdListToDel.size() > 0) {
                confirmDel(R.string.confirm_del);
            } else {
                backFromEdit();
                adapter.notifyDataSetChanged();
            }
        } else {
            changeToEdit();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Choosing cancel only closes it:
     * picked rows stay out of favoriteShops and their ids stay in shopIdListToDel.
     */
    private void confirmDel(int msgTextId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msgTextId)
                .setCancelable(false)
                .setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delFavoriteShop();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void changeToEdit() {
        editBtn.setText(R.string.finish);
        // The flag is toggled, not set, so changeToEdit and backFromEdit must alternate.
        isEditing = !isEditing;
        shopIdListToDel.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does not refresh the adapter; goEdit and onPageSelected refresh it afterwards, and
     * DelFavoriteShopAsyncTask clears and refreshes right after.
     */
    private void backFromEdit() {
        editBtn.setText(R.string.editting);
        isEditing = !isEditing;
        shopIdListToDel.clear();
    }

    @Override
    protected void onPageSelected() {
        // When this page is selected while in edit mode, it behaves as if the edit button were
        // pressed to finish.
        if(isEditing) {
            if(shopIdListToDel.size() > 0) {
                confirmDel(R.string.confirm_del);
            } else {
                backFromEdit();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isEditing() {
        // Edit mode with nothing picked counts as not editing here.
        return isEditing && !shopIdListToDel.isEmpty();
    }

    @Override
    protected boolean isTopBarDoBtnVisible() {
        // Besides reporting visibility, this also shows or hides the edit button depending on
        // whether any rows are loaded.
        boolean visibility = false;

        if (favoriteShops.isEmpty()) {
            editBtn.setVisibility(View.INVISIBLE);
        } else {
            editBtn.setVisibility(View.VISIBLE);
            visibility = true;
        }
        return visibility;
    }

    @Override
    protected void onDestroy() {
        // Cancel both tasks if still running so neither touches views after teardown.
        if (getFavoriteShopListTask != null
                && getFavoriteShopListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFavoriteShopListTask.cancel(true);
            getFavoriteShopListTask = null;
        }
        if(delFavoriteShopAsyncTask != null
                && delFavoriteShopAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            delFavoriteShopAsyncTask.cancel(true);
            delFavoriteShopAsyncTask = null;
        }
    }

    private class GetFavoriteShopListTask extends AsyncTask<String, Integer, FavoriteShopListResult> {

        @Override
        protected void onPreExecute() {
            // With no network, shows the network-unavailable view and cancels itself before the
            // request is made.
            if(!SysUtil.isNetworkAvaliable(activity)) {
                mListView.setVisibility(View.GONE);
                editBtn.setVisibility(View.INVISIBLE);
                listEmptyView.initNetworkUnavailable();
                this.cancel(true);
            } else {
                // Only the first page shows the blocking dialog (id 0) and binds the edit button;
                // later pages load without the dialog.
                if(pageNo == 0) {
                    editBtn.setVisibility(View.VISIBLE);
                    setEditBtnClickListener();
                    activity.showDialog(0);
                }
                super.onPreExecute();
            }
        }

        @Override
        protected FavoriteShopListResult doInBackground(String... params) {
            StringBuilder url = new StringBuilder();
            // The request carries the login token, mobile key, page number, page size and the page
            // tracking values. pageNo is only read here; it is incremented in onPostExecute.
            url.append(app.getEnv().getPpServerUrl()).append("fav/getFavShopsApi.xhtml?");
            url.append("uk=").append(qqBuyUserSession.getLoginToken(activity));
            url.append("&mk=").append(qqBuyUserSession.getMoblieKey());
            url.append("&pageNo=").append(pageNo);
            url.append("&pageSize=").append(PAGE_SIZE);
            url.append("&").append("pgid=").append(pgid);
            url.append("&").append("ptag=").append(ptag);

            FavoriteShopListResult result = new FavoriteShopListResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(activity, url.toString());
            result.setJsonObj(jsonObj);
            // A parse failure returns null, which onPostExecute handles the same way as an
            // unsuccessful response.
            if (!result.parseJsonObj()) {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(FavoriteShopListResult result) {
            if (result != null && result.isSucceed()) {
                // Fewer than PAGE_SIZE rows marks the last page. Example: 10 rows, then 3 rows,
                // sets isFinish with pageNo at 2. A total of exactly 20 needs a third request that
                // returns 0 rows.
                if(result.favoriteShopList.size() < PAGE_SIZE) {
                    isFinish = true;
                }
                // pageNo advances only on success, so a failed page is retried with the same
                // number.
                mListView.setHasNextPage(++pageNo, !isFinish);
                favoriteShops.addAll(result.favoriteShopList);
                if (favoriteShops.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    listEmptyView.initEmptyView();
                    editBtn.setVisibility(View.INVISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // On failure with nothing loaded, the error view is shown (retry goes through
                // onRefresh); with rows already loaded, they are kept and a toast is shown.
                if (favoriteShops.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    listEmptyView.initErrorView();
                    editBtn.setVisibility(View.INVISIBLE);
                } else {
                    showToast(activity.getResources().getString(R.string.network_timeout));
                }
            }

            // Runs on both success and failure: ends the list's refresh state and removes dialog
            // 0.
            mListView.onFinishUpdate();
            activity.removeDialog(0);
        }
    }

    /**
     * Caches a row's child views; the five level images match the most icons addCreditLevel shows.
     */
    static class ViewHolder {
        TextView shopTitleTv;
        TextView shopGoodRatioTv;
        TextView shopFavHeatTv;
        LinearLayout shopLevelLL;
        ImageView[] shopLevelImages = new ImageView[5];
        TextView shopDelTv;
        ImageView arrowImage;
    }

    private class FavoriteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favoriteShops.size();
        }

        @Override
        public Object getItem(int position) {
            return favoriteShops.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteShopListResult.FavoriteShop shopItem = favoriteShops.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.pp_favorite_shop_item_layout, null);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.shop_to_details_arrow);
                holder.shopTitleTv = (TextView)convertView.findViewById(R.id.shop_title);
                holder.shopGoodRatioTv = (TextView)convertView.findViewById(R.id.shop_good_ratio);
                holder.shopFavHeatTv = (TextView)convertView.findViewById(R.id.shop_favorite_heat);
                holder.shopLevelLL = (LinearLayout)convertView.findViewById(R.id.shop_credit_ll);
                holder.shopLevelImages[0] = (ImageView)convertView.findViewById(R.id.shop_level_1);
                holder.shopLevelImages[1] = (ImageView)convertView.findViewById(R.id.shop_level_2);
                holder.shopLevelImages[2] = (ImageView)convertView.findViewById(R.id.shop_level_3);
                holder.shopLevelImages[3] = (ImageView)convertView.findViewById(R.id.shop_level_4);
                holder.shopLevelImages[4] = (ImageView)convertView.findViewById(R.id.shop_level_5);
                holder.shopDelTv = (TextView)convertView.findViewById(R.id.shop_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.shopTitleTv.setText(shopItem.shopName);
            holder.shopGoodRatioTv.setText(shopItem.shopGoodRate);
            holder.shopFavHeatTv.setText(shopItem.favoriteHeat + "");
            addCreditLevel(holder.shopLevelLL, holder.shopLevelImages, shopItem.shopCredit);

            // Views are recycled, so the delete control's position tag and click listener are set
            // again on every bind while editing.
            if (isEditing) {
                holder.arrowImage.setVisibility(View.INVISIBLE);
                holder.shopDelTv.setVisibility(View.VISIBLE);
                holder.shopDelTv.setTag(position);
                holder.shopDelTv.setOnClickListener(FavoriteShopView.this);
            } else {
                holder.arrowImage.setVisibility(View.VISIBLE);
                holder.shopDelTv.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    /**
     * The constructor casts activity to BaseActivity, so the host must be a BaseActivity.
     */
    private class DelFavoriteShopAsyncTask extends AsyncTaskWithProgress {
        public DelFavoriteShopAsyncTask(){
            super((BaseActivity) activity, true);
        }

        @Override
        protected Object doInBackground(Object... params) {
            String retCode = null;

            // With nothing pending, this returns null, which onPostExecute reports as a failed
            // delete.
            if(shopIdListToDel == null || shopIdListToDel.isEmpty())
                return retCode;

            // Joins ids with commas: ["a", "b"] becomes "a,b".
            String items = "";
            for(String shopId : shopIdListToDel) {
                if(!StringUtils.isEmpty(items)) {
                    items += ("," + shopId);
                } else {
                    items += shopId;
                }
            }

            StringBuilder url = new StringBuilder();
            url.append(app.getEnv().getPpServerUrl()).append("fav/delFavShopsApi.xhtml?");
            url.append("uk=").append(qqBuyUserSession.getLoginToken(activity));
            url.append("&mk=").append(qqBuyUserSession.getMoblieKey());
            url.append("&items=").append(items);
            url.append("&").append("pgid=").append(pgid);
            url.append("&").append("ptag=").append(ptag);

            JSONObject jsonObj = HttpUtils.downloadJsonByGet(activity, url.toString());
            // A missing response, a missing data object (the resulting exception is caught) or a
            // missing ret all give "-1"; only ret "1" counts as success.
            if (jsonObj != null) {
                retCode = "-1";
                try {
                    JSONObject data = jsonObj.optJSONObject("data");
                    retCode = data.optString("ret", "-1");
                } catch (Exception e) {}
            } else {
                retCode = "-1";
            }

            return retCode;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On success, leaves edit mode, empties the list and reloads from page 0;
            // initFavoriteShop loads only because the list was just cleared.
            if (result != null && result instanceof String && "1".equals(result)) {
                if(isEditing) {
                    backFromEdit();
                }
                favoriteShops.clear();
                adapter.notifyDataSetChanged();
                initFavoriteShop();
            } else {
                Util.showToastInCenter(activity, activity.getString(R.string.del_fav_fail));
            }
        }
    }
}
