/*
 * Lists the user's vb2c deals in two tabs of a TabPager, mobile at index 0 and game at index 1,
 * each holding a paged pull-to-refresh list. Per-tab state lives in tabObjs: the page number, an
 * end-of-data flag, a loaded flag, the running task, the views and the adapter. The adapter's
 * constructor allocates tabObjs, and each slot is filled when its page is instantiated.
 * GetVb2cDealListTask fetches one page of PAGE_SIZE deals for one tab over HTTP and parses it with
 * Vb2cDealListResult. onPostExecute appends the deals, advances pageNo and switches between the
 * list, the empty layout and the error view. Tab 0 loads when its page is created and tab 1 on its
 * first selection; refresh and retry load through initContent.
 */
package com.qq.buy.pp.main.my.vb2c;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.common.ui.TabPager;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.SubActivity;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Vb2cDealActivity extends SubActivity implements ViewPager.OnPageChangeListener,
    OnRefreshListener, View.OnClickListener {

  /**
   * Sent as ps, and also used to detect the last page: a reply with fewer than 10 deals means
   * there are no more.
   */
  private static final int PAGE_SIZE = 10;

  private TabPager tabPager;
  /**
   * Allocated in the Vb2cTabAdapter constructor; each slot stays null until its page is
   * instantiated.
   */
  private TabStateObject[] tabObjs;
  /**
   * Starts at 0 and changes only in onPageSelected; onRefreshing and the empty-view retry both act
   * on this tab.
   */
  private int currentTabId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sub_charge_layout);

    if (!isLogin()) {
      login();
    }

    initViews();

  }
  
  @Override
	protected void onLoginCancel() {
		finish ();
	}

  protected void initViews() {
    // init topbar
    topToolBarv2 = (V2TopToolBar) findViewById(R.id.topbar);
    topToolBarv2.setTitle(getText(R.string.myVb2cDeal).toString());

    initBackButton();

    // init tab head & content
    tabPager = (TabPager) findViewById(R.id.tab_pager);
    String tabTitles[] = new String[]{getText(R.string.mobileTitle).toString(),
    		getText(R.string.gameTitle).toString()};

    int tabContentIds[] = new int[]{R.layout.vb2c_deal_list_layout, 
        R.layout.vb2c_deal_list_layout};

    // Building the adapter allocates tabObjs, so this must happen before any page selection or
    // task reads the array.
    Vb2cTabAdapter vb2cTabAdapter = new Vb2cTabAdapter(this, 2, true);
    vb2cTabAdapter.setTabPages(tabTitles, tabContentIds);
    tabPager.setAdapter(vb2cTabAdapter);
    tabPager.setOnPageChangeListener(this);

  }

  /**
   * Any index other than 0 or 1 yields an empty tip.
   */
  private String getNoDealTips(int tabIndex) {
    Resources res = getResources();
    String tips = "";

    switch (tabIndex) {
      case 0:
        tips = res.getString(R.string.no_vb2c_mobile).toString();
        break;
      case 1:
        tips = res.getString(R.string.no_vb2c_game).toString();
        break;
    }

    return tips;
  }

  /**
   * Tab 0 maps to dealType 1 and tab 1 to 3; any other index falls back to 1.
   */
  private int getDealType(int tabIndex) {
    int dealType = 1;

    switch (tabIndex) {
    	case 0:
    		break;
      case 1:
        dealType = 3;
        break;
    }

    return dealType;
  }

  /**
   * Maps state codes 1 through 8 to display labels; any other code, including the parser's default
   * of 0, shows an empty string.
   */
  private String getDealStateDesc(int dealState) {
    String desc = "";

    switch (dealState) {
      case 1:
        desc = "待付款";
        break;
      case 2:
        desc = "待发货";
        break;
      case 3:
        desc = "发货中";
        break;
      case 4:
        desc = "退款中";
        break;
      case 5:
        desc = "交易成功";
        break;
      case 6:
        desc = "已退款";
        break;
      case 7:
        desc = "已取消";
        break;
      case 8:
        desc = "支付中";
        break;
    }

    return desc;
  }

  /**
   * Keeps at most one request per tab: a new task starts only if none is stored or the stored one
   * has finished, so a request made during a load is dropped.
   */
  private void initContent(int targetIndex) {
    if (tabObjs[targetIndex].getVb2cDealListTask == null ||
        tabObjs[targetIndex].getVb2cDealListTask.getStatus() == AsyncTask.Status.FINISHED) {
      GetVb2cDealListTask getVb2cDealListTask = new GetVb2cDealListTask(targetIndex);
      getVb2cDealListTask.execute();
      tabObjs[targetIndex].getVb2cDealListTask = getVb2cDealListTask;
    }

  }

  @Override
  protected boolean isSearchSupport() {
    return false;
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
  }

  @Override
  public void onPageSelected(int arg0) {
    currentTabId = arg0;
    // On a tab's first selection this resets paging to page 1 and loads it. Tab 0 was already
    // marked loaded by instantiateItem, so returning to it does not reload. A tab whose page is
    // not yet instantiated is skipped.
    if (tabObjs[arg0] != null && !tabObjs[arg0].isInited) {
      tabObjs[arg0].pageNo = 1;
      tabObjs[arg0].isFinished = false;

      initContent(arg0);

      tabObjs[arg0].isInited = true;
    }
  }

  @Override
  public void onRefreshing(PageInfo curPageInfo) {
    // Requests the current tab's stored pageNo, which onPostExecute has already moved past the
    // last loaded page, so the results are appended to the list.
    initContent(currentTabId);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.dlDealDetail:
        Object tag = v.getTag();
        // The row tag is the dealId string set in getView.
        if (tag != null && tag instanceof String) {
          goDealDetail((String)tag);
        }
        break;
      case R.id.go_charge:
        goCharge();
        break;
    }

  }

  private void goCharge() {
    Intent intent = new Intent(this, SubChargeActivity.class);
    // From the game tab (1) the charge screen gets init_tab_index "2"; from the mobile tab no
    // extra is passed.
    if (currentTabId == 1) {
      intent.putExtra("init_tab_index", "2");
    }
    
    startActivity(intent);
  }

  private void goDealDetail(String dealCode) {
    Intent intent = new Intent(this, Vb2cDetailActivity.class);
    intent.putExtra("dealCode", dealCode);
    startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Only unfinished tasks are cancelled; a cancelled AsyncTask gets onCancelled instead of
    // onPostExecute, so it does not update this activity's views.
    if (tabObjs != null) {
      for (TabStateObject tabObj : tabObjs) {
        if (tabObj != null && tabObj.getVb2cDealListTask != null &&
        tabObj.getVb2cDealListTask.getStatus() != AsyncTask.Status.FINISHED) {
          tabObj.getVb2cDealListTask.cancel(true);
          tabObj.getVb2cDealListTask = null;
        }
      }
    }
  }

  private class Vb2cTabAdapter extends TabPager.TabPagerAdapter {

    public Vb2cTabAdapter(Context context, int tabNum, boolean has2ndTab) {
      super(context, tabNum, has2ndTab);

      tabObjs = new TabStateObject[tabNum];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = (View)super.instantiateItem(container, position);

      // State is built only the first time a position is instantiated; later calls return the page
      // without rebuilding it.
      if (tabObjs[position] == null) {
        tabObjs[position] = new TabStateObject();
        tabObjs[position].listView = (ScrollToRefreshListView)view.findViewById(R.id.listview);
        tabObjs[position].emptyLL = (LinearLayout)view.findViewById(R.id.emptyLL);
        tabObjs[position].listEmptyView = (ListEmptyView)view.findViewById(R.id.listEmptyView);
        tabObjs[position].noDealTv = (TextView)view.findViewById(R.id.no_vb2c_deal);
        tabObjs[position].goChargeBtn = (Button)view.findViewById(R.id.go_charge);
        tabObjs[position].noDealTv.setText(getNoDealTips(position));
        tabObjs[position].adapter = new Vb2cDealListAdapter();
        tabObjs[position].listView.setAdapter(tabObjs[position].adapter);
        tabObjs[position].listView.setOnRefreshListener(Vb2cDealActivity.this);
        tabObjs[position].goChargeBtn.setOnClickListener(Vb2cDealActivity.this);
        // The retry acts on currentTabId rather than on this page's position. It shows the list
        // again, clears the loaded deals and resets paging to page 1 before loading.
        tabObjs[position].listEmptyView.setCallback(new ListEmptyView.ListEmptyCallback() {
          @Override
          public void onRefresh() {
            tabObjs[currentTabId].listView.setVisibility(View.VISIBLE);
            tabObjs[currentTabId].adapter.vb2cDeals.clear();
            tabObjs[currentTabId].adapter.notifyDataSetChanged();
            tabObjs[currentTabId].pageNo = 1;
            tabObjs[currentTabId].isFinished = false;
            Vb2cDealActivity.this.initContent(currentTabId);
          }
        });

        // Tab 0 loads immediately and is marked loaded, so its first onPageSelected does not load
        // it again.
        if (position == 0) {
          Vb2cDealActivity.this.initContent(position);

          tabObjs[position].isInited = true;
        }
      }

      return view;
    }

  }

  private class GetVb2cDealListTask extends AsyncTask<String, Integer, Vb2cDealListResult> {

    private int targetIndex;
    private int pageNo;
    private int dealType;

    public GetVb2cDealListTask(int targetIndex) {
      super();
      this.targetIndex = targetIndex;
      // pageNo and dealType are captured when the task is built, so later changes to the tab's
      // state do not alter a request already made.
      this.pageNo = tabObjs[targetIndex].pageNo;
      this.dealType = getDealType(targetIndex);
    }

    @Override
    protected void onPreExecute() {
      // Without a network this hides the list and the empty layout, shows the network-unavailable
      // view, and cancels the task so no result reaches onPostExecute.
      if (!SysUtil.isNetworkAvaliable(Vb2cDealActivity.this)) {
        tabObjs[targetIndex].listView.setVisibility(View.GONE);
        tabObjs[targetIndex].emptyLL.setVisibility(View.GONE);
        tabObjs[targetIndex].listEmptyView.initNetworkUnavailable();
        cancel(true);
      }
      else {
        if (pageNo == 1) {
          // The progress dialog appears only for page 1; onPostExecute removes it.
          showDialog(0);
        }
        super.onPreExecute();
      }
    }

    @Override
    protected Vb2cDealListResult doInBackground(String... params) {
      StringBuilder builder = new StringBuilder();
      builder.append(app.getEnv().getPpServerUrl()).append("vb2c/getDeals.xhtml?");
      builder.append("dealType=").append(dealType);
      builder.append("&pn=").append(pageNo).append("&ps=").append(PAGE_SIZE);
      builder.append("&uk=").append(getUk());
      builder.append("&mk=").append(getMk());
      builder.append("&").append("pgid=").append(pgid);
      builder.append("&").append("ptag=")
          .append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

      Vb2cDealListResult vb2cDealListResult = new Vb2cDealListResult();
      JSONObject jsonObject = HttpUtils.downloadJsonByGet(Vb2cDealActivity.this, builder.toString());
      vb2cDealListResult.setJsonObj(jsonObject);
      // A parse failure returns null, which onPostExecute handles the same way as a reply that did
      // not succeed.
      if (vb2cDealListResult.parseJsonObj() == false) {
        vb2cDealListResult = null;
      }

      return vb2cDealListResult;
    }

    @Override
    protected void onPostExecute(Vb2cDealListResult vb2cDealListResult) {
      if (vb2cDealListResult != null && vb2cDealListResult.isSucceed()) {
        // Example: page 1 returns 7 deals. Since 7 < 10 the tab is marked finished, pageNo goes
        // from 1 to 2, setHasNextPage(2, false) is called and the 7 deals are appended. A full
        // page of 10 would leave the next page available.
        if (vb2cDealListResult.vb2cDealList.size() < PAGE_SIZE) {
          tabObjs[targetIndex].isFinished = true;
        }
        tabObjs[targetIndex].listView.setHasNextPage(++tabObjs[targetIndex].pageNo,
            tabObjs[targetIndex].isFinished ? false : true);
        tabObjs[targetIndex].adapter.vb2cDeals.addAll(vb2cDealListResult.vb2cDealList);
        // A successful load that still leaves no deals at all shows the empty layout, with the
        // no-deal tip and the charge button.
        if (tabObjs[targetIndex].adapter.vb2cDeals.isEmpty()) {
          tabObjs[targetIndex].listView.setVisibility(View.GONE);
          tabObjs[targetIndex].emptyLL.setVisibility(View.VISIBLE);
        }
        else {
          tabObjs[targetIndex].adapter.notifyDataSetChanged();
        }
      }
      else {
        // A failure with nothing loaded yet shows the error view, which has a retry. A failure
        // while deals are already shown only raises a toast and keeps the list.
        if (tabObjs[targetIndex].adapter.vb2cDeals.isEmpty()) {
          tabObjs[targetIndex].listView.setVisibility(View.GONE);
          tabObjs[targetIndex].emptyLL.setVisibility(View.GONE);
          tabObjs[targetIndex].listEmptyView.initErrorView();
        }
        else {
          showToast("抱歉! 网络数据请求失败，请稍后再试！");
        }
      }

      // Runs on both the success and failure paths, so the list's update state and the dialog are
      // always cleared.
      tabObjs[targetIndex].listView.onFinishUpdate();
      removeDialog(0);
    }
  }

  private class Vb2cDealListAdapter extends BaseAdapter {
    /**
     * Filled by onPostExecute and cleared only by the empty-view retry.
     */
    public List<Vb2cDealListResult.Vb2cDeal> vb2cDeals = new ArrayList<Vb2cDealListResult.Vb2cDeal>();

    @Override
    public int getCount() {
      return vb2cDeals.size();
    }

    @Override
    public Object getItem(int position) {
      return vb2cDeals.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Vb2cDealListResult.Vb2cDeal vb2cDeal = vb2cDeals.get(position);


      final ViewHoler holder;

      // A row layout is inflated only when there is no recycled view; recycled rows reuse the
      // holder stored in their tag.
      if (convertView == null) {
        holder = new ViewHoler();

        convertView = LayoutInflater.from(Vb2cDealActivity.this).inflate(
            R.layout.vb2c_deal_list_item_layout, null);
        holder.dealDetailRL = (RelativeLayout)convertView.findViewById(R.id.dlDealDetail);
        holder.dealStateTv = (TextView)convertView.findViewById(R.id.dealState);
        holder.dealTitleTv = (TextView)convertView.findViewById(R.id.dealTitle);
        holder.accountTv = (TextView)convertView.findViewById(R.id.account);
        holder.dealGenTimeTv = (TextView)convertView.findViewById(R.id.dlDealGenTime);
        holder.totalPayFeeTv = (TextView)convertView.findViewById(R.id.totalFeeTv);

        convertView.setTag(holder);
      }
      else {
        holder = (ViewHoler)convertView.getTag();
      }

      // The tag carries the dealId to onClick, which opens the deal's detail screen.
      holder.dealDetailRL.setTag(vb2cDeal.dealId);
      holder.dealDetailRL.setOnClickListener(Vb2cDealActivity.this);
      holder.dealStateTv.setText(getDealStateDesc(vb2cDeal.dealState));
      holder.dealTitleTv.setText(vb2cDeal.itemName);
      holder.accountTv.setText(vb2cDeal.account);
      // dealGenTime is treated as seconds and scaled by 1000 to milliseconds before formatting.
      holder.dealGenTimeTv.setText(DateFormatUtil.getTime(
          vb2cDeal.dealGenTime * 1000, "yyyy-MM-dd HH:mm:ss"));
      holder.totalPayFeeTv.setText(Util.getCurrency(vb2cDeal.payFee));

      return convertView;
    }
  }

  static class ViewHoler {
    RelativeLayout dealDetailRL;
    TextView dealStateTv;
    TextView dealTitleTv;
    TextView accountTv;
    TextView dealGenTimeTv;
    TextView totalPayFeeTv;
  }

  /**
   * Per-tab paging, loading and view state, one instance per tab in tabObjs.
   */
  static class TabStateObject {
    /**
     * The next page to request; it starts at 1 and rises by one after each successful load.
     */
    int pageNo = 1;

    /**
     * Set once a reply has fewer than PAGE_SIZE deals; the retry resets it.
     */
    boolean isFinished = false;

    /**
     * Whether the tab's first load has been started.
     */
    boolean isInited = false;

    GetVb2cDealListTask getVb2cDealListTask;

    ScrollToRefreshListView listView;

    LinearLayout emptyLL;

    ListEmptyView listEmptyView;

    TextView noDealTv;

    Button goChargeBtn;

    Vb2cDealListAdapter adapter;
  }
}
