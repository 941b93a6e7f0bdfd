/*
 * Shows the signed-in user's shopping cart and handles its actions: load, change quantity, delete
 * and add to favourites. Each action runs as a background task kept in its own field, and a new
 * task cancels an unfinished one of the same kind. Load, quantity and delete results come back as
 * a shop list that goes through updateCart into PPCartListAdapter. The adapter reports selection
 * changes back through onSelectionChanged, which sets the toolbar text, the delete and favourite
 * buttons, the bottom bar and the total price. A quantity dialog is built once, reused, and keeps
 * the item being edited in a DialogHolder until the edit is cancelled or the request returns.
 */
package com.qq.buy.pp.cart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.MainActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.cart.PPCartJsonResult.PPCartCmdy;
import com.qq.buy.pp.cart.PPCartJsonResult.PPCartShop;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderV2Activity;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPCartActivity extends MainActivity implements
		View.OnClickListener, PPCartCallback, Handler.Callback {

	public static final String TAG = "PPCartActivity";

	private V2TopToolBar topToolBar;

	// 去结算按钮
	private View mMakeOrderBtn;
	// 删除按钮
	private TextView mdeleteBtn;
	// 加入收藏按钮
	private TextView mAddFavBtn;
	// 总价区域的右边内容区
	private View mTotalPriceLayout;

    /**
     * Only switchBottomView changes the visibility of bottomBarView and mTotalPriceLayout, and it
     * returns early when asked for the state stored here, so this value must match what is on
     * screen.
     */
    private int bottomViewState = 0;	//bottomViewState 每次修改必须更新。

	/**
	 * Created in onCreate, before onResume can start any task, so every later callback can rely on
	 * it being non-null.
	 */
	protected PPCartListAdapter mCartAdapter = null;

	/**
	 * Each task field keeps the latest instance of its kind, so a new request can cancel an
	 * unfinished one and onDestroy can cancel whatever is still running.
	 */
	private GetCartAsyncTask mGetCartTask = null;
	private ModifyCmdyNumberAsyncTask mModcmdyNumTask = null;
	private DeleteCmdyAsyncTask mdelCmdyTask = null;
	private AddFavCmdyAsyncTask mAddFavCmdyTask = null;
	// UIhandler
	private Handler mMsgHandler;

	/**
	 * Built on the first onStartModifyCmdyNum and reused afterwards; mModifyDialogHolder is
	 * created at the same time, so both are null until the first quantity edit.
	 */
	private AlertDialog mModifyNumDialog;
	private DialogHolder mModifyDialogHolder;

	private TextView mTotalPriceView;

	private View mEmptyView;

	private TextView desc;

	private TextView goBuyBtn;
	
	private View bottomBarView;
	private View emptyline;

	/**
	 * Only wires views and listeners here; the cart itself is requested in onResume, which runs
	 * after this and again each time the screen returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pp_cart_layout);

		topToolBar = (V2TopToolBar) this.findViewById(R.id.topbar);

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listview);

		mMakeOrderBtn = findViewById(R.id.to_confirm_deal);
		mdeleteBtn = (TextView) findViewById(R.id.cartDelete);
		mAddFavBtn = (TextView) findViewById(R.id.cartAddFav);
		mCmdyNumView = (CountImageView) findViewById(R.id.counter);
		mTotalPriceView = (TextView) findViewById(R.id.total_price);
		mTotalPriceLayout = findViewById(R.id.total_price_area);
		mEmptyView = findViewById(R.id.noListLayout);
		desc = (TextView) findViewById(R.id.description);
		goBuyBtn = (TextView) findViewById(R.id.goBuyBtn);
		bottomBarView = findViewById(R.id.bottombar);
		emptyline = findViewById(R.id.emptyLayout);
		
		topToolBar.setDoBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toolbar button toggles selection: when everything is selected it clears the
				// selection, otherwise it selects all. onSelectionChanged then updates the button
				// text.
				boolean isAllSelected = mCartAdapter.isAllSelected();
				mCartAdapter.setAllSelected(!isAllSelected);
			}
		});

		mMakeOrderBtn.setOnClickListener(this);
		mdeleteBtn.setOnClickListener(this);
		mAddFavBtn.setOnClickListener(this);

		// 设置分割线的颜色
		int dividerColor = getResources().getColor(R.color.pp_divider_color);
		listView.setChildDivider(new ColorDrawable(dividerColor));

		mCartAdapter = new PPCartListAdapter();
		mCartAdapter.setCallback(this);
		listView.setAdapter(mCartAdapter);

		// One controller both handles clicks and observes the adapter, so every data change
		// re-expands all groups.
		ListViewController controller = new ListViewController(listView);
		listView.setOnGroupClickListener(controller);
		listView.setOnChildClickListener(controller);
		mCartAdapter.registerDataSetObserver(controller);

		// The activity is its own Handler.Callback, so any message posted to this handler is shown
		// as a toast by handleMessage.
		mMsgHandler = new Handler(this);
		
		// When not logged in, onResume skips the cart request, so this empty view with its login
		// button is what stays visible.
		if (!isLogin()) {
			mEmptyView.setVisibility(View.VISIBLE);
			topToolBar.hideDoBtn();
			desc.setText("您还未登录");
			goBuyBtn.setVisibility(View.VISIBLE);
			goBuyBtn.setText(getString(R.string.click_to_login));
			goBuyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login();
				}
			});
		}
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
	 * Any unfinished load is cancelled first, so only the newest result reaches updateCart. The
	 * toolbar button stays hidden until updateCart shows it again for a non-empty cart.
	 */
	private void requestCartCmdyList() {
		if (mGetCartTask != null
				&& mGetCartTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetCartTask.cancel(true);
		}

		mGetCartTask = new GetCartAsyncTask();
		mGetCartTask.execute();

		topToolBar.hideDoBtn();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.selectBottomBar(2);
		// Offline, the list is not reloaded: the action buttons are disabled and updateCart's
		// error path either shows the retry view or keeps the current list with the buttons off.
		if (!SysUtil.isNetworkAvaliable(this)) {
			mMakeOrderBtn.setEnabled(false);
			delBtnDisable();
			AddFavBtnDisable();
			updateCart(null, true);
		}else{
			// Online and logged in, the cart is reloaded on every resume, so changes made on other
			// screens are picked up.
			if (isLogin()) {
				requestCartCmdyList();
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the login started from this screen does not return RESULT_OK, the cart closes instead
		// of staying in the logged-out state.
		if (requestCode == PPConstants.REQ_CODE_LOGIN
				&& resultCode != RESULT_OK) {
			finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending messages are removed and the handler is dropped before the tasks are cancelled.
		// AsyncTask.cancel(true) means onPostExecute is not called for a cancelled task, so no
		// result reaches the views after this.
		if (mMsgHandler != null) {
			mMsgHandler.removeMessages(111);
			mMsgHandler = null;
		}

		if (mGetCartTask != null
				&& mGetCartTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetCartTask.cancel(true);
		}

		if (mModcmdyNumTask != null
				&& mModcmdyNumTask.getStatus() != AsyncTask.Status.FINISHED) {
			mModcmdyNumTask.cancel(true);
		}

		if (mdelCmdyTask != null
				&& mdelCmdyTask.getStatus() != AsyncTask.Status.FINISHED) {
			mdelCmdyTask.cancel(true);
		}

		if (mAddFavCmdyTask != null
				&& mAddFavCmdyTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAddFavCmdyTask.cancel(true);
		}

		if (mCartAdapter != null)
			mCartAdapter.destroy();
	}

	/**
	 * Enable and disable change the look and also attach or remove the click listener, so a
	 * disabled button ignores taps without relying on setEnabled.
	 */
	private void AddFavBtnEnable(){
		mAddFavBtn.setBackgroundResource(R.drawable.cart_add_fav_normal);
		mAddFavBtn.setTextColor(getResources().getColor(R.color.black));
		mAddFavBtn.setOnClickListener(this);
	}
	
	private void AddFavBtnDisable(){
		mAddFavBtn.setBackgroundResource(R.drawable.cart_add_fav_disable);
		mAddFavBtn.setTextColor(getResources().getColor(R.color.label_light_light));
		mAddFavBtn.setOnClickListener(null);
	}
	
	private void delBtnEnable(){
		mdeleteBtn.setBackgroundResource(R.drawable.cart_delete_normal);
		mdeleteBtn.setTextColor(getResources().getColor(R.color.black));
		mdeleteBtn.setOnClickListener(this);
	}
	
	private void delBtnDisable(){
		mdeleteBtn.setBackgroundResource(R.drawable.cart_delete_disable);
		mdeleteBtn.setTextColor(getResources().getColor(R.color.label_light_light));
		mdeleteBtn.setOnClickListener(null);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches every view that uses this activity as its listener: the bottom buttons, the
		// four controls in the quantity dialog, and the empty view in its network-failure state.
		switch (v.getId()) {
		case R.id.to_confirm_deal:
			boolean isGoOldConfirm = false;
			// When app.getFunProperty(3) returns '1' the older order screen opens; any other value
			// opens the V2 screen.
			if(app.getFunProperty(3)=='1'){
				isGoOldConfirm = true;
			}
			
			Intent intent ;
			if(isGoOldConfirm){
				intent = new Intent(this, PPCartMakeOrderActivity.class);
			}else{
				intent = new Intent(this, PPCartMakeOrderV2Activity.class);
			}
			
			// Only selected items that are still available go to the order screen.
			List<PPCartCmdy> list = mCartAdapter.getSelectedAvailableCmdy();
			
			// comdysType is 1 when every item supports cash on delivery, 2 when none does, and 3
			// when the list is mixed. For example, one COD item plus one non-COD item clears both
			// flags and gives 3. An empty list leaves isAllCod and isAllWx true, which gives 1.
			boolean isAllCod = true;
			boolean isAllOnline = true;
			boolean isAllWx = true;
			for(PPCartCmdy cmdy :list){
				isAllWx = isAllWx && cmdy.isSupportWX;
				if(cmdy.supportCod){
					isAllOnline = false;
				}else{
					isAllCod = false;
				}
			}
			
			int comdysType = -1;
			if(isAllCod){
				comdysType = 1;
			}else if(isAllOnline){
				comdysType = 2;
			}else{
				comdysType = 3;
			}
			
			// The item list uses the "code$attr$num~" format and is passed without URL encoding,
			// because it goes into an Intent rather than a URL.
			String itemStr = getItemStr(list);
			
			intent.putExtra("item_list_str", itemStr);
			intent.putExtra("pay_type_str", "0");
			intent.putExtra("comdys_type", comdysType);
			intent.putExtra("order_from_type",1);
			intent.putExtra("is_support_wx", isAllWx);
			startActivity(intent);
			break;
		// The dialog's buttons share this listener, so their ids are routed here.
		case R.id.cancel:
		case R.id.ok:
		case R.id.minus_btn:
		case R.id.plus_btn:
			onOperateModifyNumDialog(v.getId());
			break;
			
		case R.id.cartAddFav:{
			// Favourites use only the selected available items. This matches onSelectionChanged,
			// which disables the button when only unbuyable items are selected.
			List<PPCartCmdy> addFavCmdyList = mCartAdapter
					.getSelectedAvailableCmdy();

			if (mAddFavCmdyTask != null
					&& mAddFavCmdyTask.getStatus() != AsyncTask.Status.FINISHED) {
				mAddFavCmdyTask.cancel(true);
			}

			mAddFavCmdyTask = new AddFavCmdyAsyncTask();
			mAddFavCmdyTask.execute(addFavCmdyList);
			
		}
			
			
			break;
		case R.id.cartDelete: {
			// Delete uses every selected item, including unavailable ones, and asks for
			// confirmation before any request is sent.
			List<PPCartCmdy> delCmdyList = mCartAdapter.getSelectedCmdy();
			confirmDel(R.string.delTips, delCmdyList);
		}
			break;
		default:
			// Among the views given this listener, only the empty view in its network-failure
			// state reaches this branch, so tapping it retries the load.
			requestCartCmdyList();
			break;
		}
	}

	/**
	 * Reached only from the positive button of confirmDel.
	 */
	private void deleteCmdyList(List<PPCartCmdy> delCmdyList) {
		if (mdelCmdyTask != null
				&& mdelCmdyTask.getStatus() != AsyncTask.Status.FINISHED) {
			mdelCmdyTask.cancel(true);
		}
		mdelCmdyTask = new DeleteCmdyAsyncTask();
		mdelCmdyTask.execute(delCmdyList);
	}

	/**
	 * 弹框确认删除
	 */
	private void confirmDel(int msgTextId, final List<PPCartCmdy> delCmdyList) {
		// setCancelable(false) means back or a tap outside does not close the dialog; only its two
		// buttons do.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgTextId)
				.setCancelable(false)
				.setPositiveButton(R.string.del,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteCmdyList(delCmdyList);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Each item adds code, attribute and count joined by "$" and ending in "~". For example, item
	 * A with attribute x and count 2 followed by item B with attribute y and count 1 gives
	 * "A$x$2~B$y$1~". A null or empty list gives an empty string.
	 */
	private String getItemStr(List<PPCartCmdy> cmdyList) {
		StringBuilder sb = new StringBuilder();
		if (cmdyList != null) {
			for (PPCartCmdy cmdy : cmdyList) {
				sb.append(cmdy.itemCode).append("$");
				sb.append(cmdy.itemAttr).append("$");
				sb.append(cmdy.buyNum).append("~");
			}
		}

		return sb.toString();
	}

	private void showMessage(int resId) {
		Toast.makeText(this, resId, 2000).show();
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, 2000).show();
	}

	/**
	 * 选中的商品改变回调函数
	 */
	@Override
	public void onSelectionChanged() {
		// Implements the PPCartCallback hook and is also called at the end of updateCart. It
		// brings the toolbar text, buttons, bottom view and total price in line with the adapter's
		// selection.
		boolean isAllSelected = mCartAdapter.isAllSelected();

		if (isAllSelected) {
			topToolBar.setDoBtnText(R.string.all_unselect);
		} else {
			topToolBar.setDoBtnText(R.string.all_select);
		}

		List<PPCartCmdy> selectedCmdyList = mCartAdapter.getSelectedCmdy();

		/*
		 * state 说明：
		 * 0，没有选中商品，显示全选操作栏
		 * 1，有选中商品（有货或无货），显示结算信息
		 */

		boolean hasBuyable = false;
		// An item counts as buyable when its shop has a non-null sellerUin and as unbuyable
		// otherwise. Each item's own selected flag is checked again as well.
		boolean hasUnbuyable = false;		
		int state = 0;

		if (selectedCmdyList != null && selectedCmdyList.size() > 0) {
			for (PPCartCmdy cmdy : selectedCmdyList) {
				if (cmdy.selected) {
					if(cmdy.shop.sellerUin != null){
						hasBuyable = true;
					}else{
						hasUnbuyable = true;
					}
				}
			}
		}
		
		//只选中了不可购买的商品时，不能加入收藏夹
		//选中的商品中有可购买的商品时，才可以进行加入收藏夹
		if (!hasBuyable && hasUnbuyable) {
			delBtnEnable();
			AddFavBtnDisable();
		}else if(hasBuyable){
			delBtnEnable();
			AddFavBtnEnable();
		}
		
		if (hasBuyable || hasUnbuyable) {
			state = 1;
		}

		switchBottomView(state);

		// The array is used as selected count, total count and total price, in the order
		// setTotalPrice takes them.
		int[] priceInfo = mCartAdapter.getCurrentTotalPrice();
		setTotalPrice(priceInfo[0], priceInfo[1], priceInfo[2]);
		// setTotalPrice enables the favourite button whenever the cart is non-empty and the
		// network is up, so it is disabled again here when the selection holds only unbuyable
		// items.
		if (!hasBuyable && hasUnbuyable) {
			AddFavBtnDisable();
		}
	}

    /**
     * 切换bottom view，使得显示结算信息或显示全选全不选。
     * @param state
     *         0:显示全选op，1：显示结算
     */
	private void switchBottomView(int state) {
        // Without this check, a repeated call would replay the slide animations on views that are
        // already in place.
        if(state == bottomViewState){
            return;
        }

		if (state == 1) {
            /*把竖线调到总价区域上面*/
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyline.getLayoutParams();
            // The rule is set on the same RelativeLayout verb in both branches, so the new anchor
            // replaces the previous one.
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.total_price_area);
            emptyline.setLayoutParams(layoutParams);
			// The Y offset goes from 0 to 1 of the view's own height over 250 ms, so the bottom
			// bar slides down out of sight while the totals area slides up from one height below
			// into place.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			translateAnimation.setDuration(250);
			bottomBarView.startAnimation(translateAnimation);
			bottomBarView.setVisibility(View.GONE);
			
			TranslateAnimation translateAnimation2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			translateAnimation2.setDuration(250);
			
			mTotalPriceLayout.startAnimation(translateAnimation2);
			mTotalPriceLayout.setVisibility(View.VISIBLE);
			


		} else if (state == 0) {

            /*把竖线调到bottombar上面*/
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyline.getLayoutParams();
            // The divider moves back above the bottom bar before the totals slide out and the
            // bottom bar slides in.
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottombar);
            emptyline.setLayoutParams(layoutParams);

			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			translateAnimation.setDuration(250);
			mTotalPriceLayout.startAnimation(translateAnimation);
			mTotalPriceLayout.setVisibility(View.GONE);
			
			
			TranslateAnimation translateAnimation2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			translateAnimation2.setDuration(250);
			bottomBarView.startAnimation(translateAnimation2);
			bottomBarView.setVisibility(View.VISIBLE);
			

		}

        // Recorded after the views change, so the next call compares against what is now shown.
        bottomViewState = state;
	}

	/**
	 * The first call builds the dialog and its holder and routes its four controls to onClick.
	 * Every call shows cmdy.newBuyNum and its line price. For example, newBuyNum 3 at price 1250
	 * shows Util.getCurrency(3750).
	 */
	@Override
	public void onStartModifyCmdyNum(PPCartCmdy cmdy) {
		if (mModifyNumDialog == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.pp_modify_num_layout, null);

			View minusView = view.findViewById(R.id.minus_btn);
			View plusView = view.findViewById(R.id.plus_btn);
			TextView numView = (TextView) view
					.findViewById(R.id.modified_cmdy_num);
			TextView priceView = (TextView) view
					.findViewById(R.id.modified_cmdy_price);
			View confirmBtn = view.findViewById(R.id.ok);
			View cancelBtn = view.findViewById(R.id.cancel);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.modify_cmdy_num);
			builder.setView(view);

			mModifyNumDialog = builder.create();

			DialogHolder holder = new DialogHolder();
			holder.numView = numView;
			holder.priceView = priceView;
			this.mModifyDialogHolder = holder;

			minusView.setOnClickListener(this);
			plusView.setOnClickListener(this);
			confirmBtn.setOnClickListener(this);
			cancelBtn.setOnClickListener(this);
		}

		mModifyDialogHolder.numView.setText("" + cmdy.newBuyNum);
		int price = cmdy.newBuyNum * cmdy.price;
		String priceStr = Util.getCurrency(price);
		mModifyDialogHolder.priceView.setText(priceStr);

		mModifyDialogHolder.cmdy = cmdy;

		mModifyNumDialog.show();
	}

	private void onOperateModifyNumDialog(int viewId) {
		// Only the dialog's controls call this, and the dialog exists only after
		// onStartModifyCmdyNum has created the holder.
		PPCartCmdy cmdy = mModifyDialogHolder.cmdy;
		TextView numView = mModifyDialogHolder.numView;
		TextView priceView = mModifyDialogHolder.priceView;

		switch (viewId) {
		case R.id.minus_btn:
		case R.id.plus_btn:
			if (viewId == R.id.plus_btn) {
				// The item enforces the limits: a failed increment shows maxNum, and a failed
				// decrement warns that the count cannot be 0. Either way the dialog then shows the
				// unsaved count and its price.
				boolean success = cmdy.cmdyNumPlusOne();
				if (!success) {
					showMessage("本商品仅剩" + cmdy.maxNum + "件");
				}
			} else if (viewId == R.id.minus_btn) {
				boolean success = cmdy.cmdyNumMinusOne();
				if (!success) {
					showMessage("数量不能设置为0件");
				}
			}

			// 数量变化后，更新数量框和总价
			int newNum = cmdy.getUnsavedNum();
			numView.setText("" + newNum);
			int price = newNum * cmdy.price;
			priceView.setText(Util.getCurrency(price));
			mModifyDialogHolder.cmdy = cmdy;

			break;
		case R.id.cancel:
			// Cancelling throws away the unsaved count and refreshes the list, so rows show the
			// stored value again.
			cmdy.cancenEdit();
			mCartAdapter.notifyDataSetChanged();

			String msg = new StringBuilder().append("confirm cart delete. cmdy=")
					.append((cmdy.itemTitle == null) ? "null" : cmdy.itemTitle)
					.toString();
			Log.d(TAG, msg);

			mModifyDialogHolder.cmdy = null;
			mModifyNumDialog.dismiss();
			break;
		case R.id.ok:

			// 若有修改，提交修改
			if (cmdy.getUnsavedNum() != cmdy.newBuyNum) {
				cmdy.confirmEdit();

				// 提交网络请求
				mModifyNumDialog.dismiss();

				if (mModcmdyNumTask != null
						&& mModcmdyNumTask.getStatus() != AsyncTask.Status.FINISHED) {
					mModcmdyNumTask.cancel(true);
				}

				mModcmdyNumTask = new ModifyCmdyNumberAsyncTask();

				List<PPCartCmdy> list = new ArrayList<PPCartCmdy>();
				list.add(cmdy);
				mModcmdyNumTask.execute(list);

			} else {
				// 若无修改，直接关闭当前对话框。
				mModifyDialogHolder.cmdy = null;
				mModifyNumDialog.dismiss();
			}
			break;
		}
	}

	/**
	 * Used by updateCart to push corrected counts for items over their limit. Like the other
	 * loaders, it hides the toolbar button until the result arrives.
	 */
	private void requestModification(List<PPCartCmdy> cmdyList){
		//改数量
		if ( mModcmdyNumTask != null
				&& mModcmdyNumTask.getStatus() != AsyncTask.Status.FINISHED){
			mModcmdyNumTask.cancel(true);
		}
		mModcmdyNumTask = new ModifyCmdyNumberAsyncTask();
		mModcmdyNumTask.execute(cmdyList);

		topToolBar.hideDoBtn();

	}
	
	
	@Override
	public boolean handleMessage(Message msg) {
		// A message without obj is consumed silently; returning true marks every message as
		// handled.
		if (msg.obj != null) {
			showMessage(msg.obj.toString());
		}
		return true;
	}

	/**
	 * There are five outcomes. An error with an empty adapter shows the retry view. An error over
	 * a shown list keeps the list and disables the actions. A successful empty result shows the
	 * empty-cart view. A single shop without a sellerUin skips the range check. Anything else runs
	 * the range check.
	 */
	public void updateCart(List<PPCartShop> shopList, boolean error) {
		if (error) {
			Log.d(TAG, "error occured when call updateCart");
			// The empty view is made clickable with this activity as its listener, so a tap falls
			// into onClick's default branch and reloads the cart.
			if (mCartAdapter.getGroupCount() == 0) {
				setTotalPrice(0, 0, 0);
				mEmptyView.setVisibility(View.VISIBLE);
				topToolBar.hideDoBtn();
				goBuyBtn.setVisibility(View.INVISIBLE);
				goBuyBtn.setOnClickListener(null);
				desc.setText(R.string.network_fail_need_retry);
				mEmptyView.setClickable(true);
				mEmptyView.setOnClickListener(this);
				
			} else {
				// onSelectionChanged runs before the buttons are disabled, because it would
				// otherwise enable delete and favourites again.
				topToolBar.showDoBtn();
				onSelectionChanged();
				mMakeOrderBtn.setVisibility(View.VISIBLE);
				mMakeOrderBtn.setOnClickListener(null);
				mMakeOrderBtn.setEnabled(false);
				delBtnDisable();
				AddFavBtnDisable();
				return;
			}
		} else {
			// The adapter gets the new list before any view is updated, so getGroupCount and
			// getCurrentTotalPrice below read the new data.
			mCartAdapter.setPPCartPo(shopList);

			if (shopList == null || shopList.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
				topToolBar.hideDoBtn();
				desc.setText(R.string.empty_cart_desc);
				goBuyBtn.setVisibility(View.VISIBLE);
				goBuyBtn.setText(R.string.go_buy);
				goBuyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PPCartActivity.this, NewCategoryListActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing category
						// screen instead of stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PPCartActivity.this.startActivity(intent);
					}
				});
				setTotalPrice(0, 0, 0);
			} else {
				// A single shop with no sellerUin holds only unbuyable items, so no count needs
				// correcting.
				if (shopList.size() == 1 && shopList.get(0).sellerUin == null) {
					mEmptyView.setVisibility(View.INVISIBLE);
					topToolBar.showDoBtn();
					
					int[] priceInfo = mCartAdapter.getCurrentTotalPrice();
					setTotalPrice(priceInfo[0], priceInfo[1], priceInfo[2]);
				} else {
					
					
					//补丁，验正商品的数量是否超过范围
					ArrayList<PPCartCmdy> errorCmdyList = new ArrayList<PPCartCmdy>();
					// Only shops with a sellerUin are checked. An item whose buyNum exceeds a maxNum
					// of at least 1 gets newBuyNum set to maxNum, and the whole batch is sent back as one
					// modification. For example, buyNum 5 with maxNum 3 sends "code$attr$3~". A
					// successful modification calls updateCart again, so this check runs on every
					// list it returns.
					for(PPCartShop shop:shopList){
						if(shop.sellerUin!=null){
							for(PPCartCmdy cmdy:shop.cmdyList){
								if(cmdy.buyNum > cmdy.maxNum && cmdy.maxNum >= 1){
									Log.d(TAG,"cmdy ["+cmdy.itemTitle +"], buyNum=" + cmdy.buyNum +", maxNum=" + cmdy.maxNum);
									cmdy.newBuyNum = cmdy.maxNum;
									errorCmdyList.add(cmdy);
								}
							}
						}
					}
					
					if(errorCmdyList.size()>0){
						Toast.makeText(this, R.string.pp_cart_cmdy_num_error, 2000).show();
						requestModification(errorCmdyList);
					}
					
					//补丁验证结束
					
					mEmptyView.setVisibility(View.INVISIBLE);
					topToolBar.showDoBtn();
					int[] priceInfo = mCartAdapter.getCurrentTotalPrice();
					setTotalPrice(priceInfo[0], priceInfo[1], priceInfo[2]);
				}
			}
		}

		// This runs on every path except a failed reload over a shown list, which calls it before
		// disabling the buttons. Afterwards the toolbar text, the delete and
		// favourite buttons and the bottom view follow the adapter's current selection.
		onSelectionChanged();
	}

	/**
	 * The order button is enabled only when the cart has at least one item and the network is up;
	 * for example, setTotalPrice(0, 0, 0) disables it. Its listener is attached again each time,
	 * which undoes updateCart's removal of it. This path can only enable delete and favourites,
	 * never disable them. The selected count also goes to the shared CartCounter and the counter
	 * view.
	 */
	private void setTotalPrice(int selectedCmdyNum, int allCmdyNum,
			int totalPrice) {
		String priceStr = Util.getCurrency(totalPrice);
		mTotalPriceView.setText(priceStr);
		boolean enable = allCmdyNum > 0;
		enable = enable && SysUtil.isNetworkAvaliable(this);
		mMakeOrderBtn.setEnabled(enable);
		mMakeOrderBtn.setOnClickListener(this);
		
		if(enable){
			AddFavBtnEnable();
			delBtnEnable();
		}


		CartCounter.count = selectedCmdyNum;
		mCmdyNumView.refreshCart();
	}

	/**
	 * Holds the reused dialog's views and the item being edited. cmdy is null whenever no edit is
	 * in progress.
	 */
	static class DialogHolder {
		PPCartCmdy cmdy;
		TextView numView;
		TextView priceView;
	}

	/**
	 * Loads the whole cart. Cancelling the progress dialog is treated the same as a failed load.
	 */
	class GetCartAsyncTask extends AsyncTaskWithProgress {

		public GetCartAsyncTask() {
			super(PPCartActivity.this, true);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			updateCart(null, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The query carries uk and mk, the page id, a ptag built with action 0, and pv=0.
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("cart/viewCmdy.xhtml");
			url.append("?");
			url.append("uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&pgid=").append(Integer.toString(iPgid));
			//用户行为统计相关
			url.append("&ptag=");
			url.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			url.append("&pv=0");
			JSONObject json = HttpUtils.downloadJsonByGet(
					PPCartActivity.this, url.toString());

			PPCartJsonResult jsonResult = new PPCartJsonResult();
			jsonResult.setJsonObj(json);
			// Returns the shop list only when PPCartJsonResult parses the response. Anything else
			// returns null, which onPostExecute reports as a timeout.
			if (jsonResult.parseJsonObj()) {
				return jsonResult.getCartPo();
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A null result also fails the instanceof check. Any non-list result takes the error
			// path, which shows either the retry view or the list with actions disabled.
			if (result != null && result instanceof List) {
				Log.d(TAG, "GetCartAsyncTASK success load cmdy list");
				@SuppressWarnings("unchecked")
				List<PPCartShop> shopList = (List<PPCartShop>) result;
				updateCart(shopList, false);
			} else {
				Log.d(TAG, "GetCartAsyncTASK fail load cmdy list, list is NULL");
				showMessage(R.string.network_timeout);
				updateCart(null, true);
			}
		}
	}

	/**
	 * Adds items to favourites. It returns a Boolean, or null when there is nothing to send or no
	 * response, and it only shows a toast without reloading the cart.
	 */
	class AddFavCmdyAsyncTask extends AsyncTaskWithProgress {

		public AddFavCmdyAsyncTask() {
			super(PPCartActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (params != null && params.length >= 1) {
				List<PPCartCmdy> addFavCmdyList = (List<PPCartCmdy>) params[0];
				if (addFavCmdyList != null && addFavCmdyList.size() > 0) {
					StringBuilder url = new StringBuilder();
					url.append(app.getEnv().getPpServerUrl()).append(
							"fav/addFavItemsApi.xhtml?");
					url.append("uk=").append(getUk());
					url.append("&mk=").append(getMk());
					// The items are sent as codes joined by commas, with a trailing comma and no
					// URL encoding. For example, codes A and B give "A,B,".
					url.append("&items=").append(spliceItemListString(addFavCmdyList));
					//用户行为统计相关
					url.append("&").append("pgid=").append(pgid);
					url.append("&").append("ptag=");
					url.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 3));
					
					JSONObject json = HttpUtils.downloadJsonByGet(
							PPCartActivity.this, url.toString());
					if (json != null) {
						return parseJsonResult(json);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null && result instanceof Boolean) {
				boolean success = ((Boolean) result).booleanValue();
				if (success) {
					Toast.makeText(PPCartActivity.this, "已收藏", 2000).show();
				} else {
					Toast.makeText(PPCartActivity.this, "抱歉，网络请求失败，请重试！", 2000)
							.show();
				}
			} else {
				Toast.makeText(PPCartActivity.this, "抱歉，网络请求失败，请重试！", 2000)
						.show();
			}
		}

		/**
		 * A null list gives an empty string.
		 */
		private String spliceItemListString(List<PPCartCmdy> cmdyList) {
			if (cmdyList == null)
				return "";

			StringBuilder sb = new StringBuilder();
			for (PPCartCmdy cmdy : cmdyList) {
				sb.append(cmdy.itemCode).append(",");
			}
			return sb.toString();
		}

		/**
		 * Success requires errCode 0 (a missing errCode also counts as 0) and every entry of
		 * data.result equal to 0 or 0x10f. An empty result array counts as success. A missing data
		 * object or result array throws inside the try and gives false.
		 */
		private boolean parseJsonResult(JSONObject json) {
			boolean success = false;
			if (json != null) {
				try {
					int errCode = json.optInt("errCode", 0);
					JSONObject data = json.optJSONObject("data");
					JSONArray ja = data.optJSONArray("result");

					boolean res = true;
					int length = ja.length();
					for (int i = 0; i < length; i = i + 1) {
						int tmp = ja.getInt(i);
						if (tmp != 0 && tmp != 0x10f) {
							res = false;
						}
					}

					if (errCode == 0) {
						success = res;
					}
				} catch (Exception e) {
				}
			}
			return success;
		}
	}
	
	/**
	 * Deletes the items and takes the updated cart from the same response. Failure only shows a
	 * toast and leaves the list as it was.
	 */
	class DeleteCmdyAsyncTask extends AsyncTaskWithProgress {

		public DeleteCmdyAsyncTask() {
			super(PPCartActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (params != null && params.length >= 1) {
				List<PPCartCmdy> delCmdyList = (List<PPCartCmdy>) params[0];
				if (delCmdyList != null && delCmdyList.size() > 0) {
					StringBuilder url = new StringBuilder();
					url.append(app.getEnv().getPpServerUrl());
					url.append("cart/rmvCmdy.xhtml");
					url.append("?");
					url.append("uk=").append(getUk());
					url.append("&mk=").append(getMk());

					// The list carries each item's stored buyNum and is URL-encoded before it goes
					// into the query.
					String itemStr = spliceItemListString(delCmdyList);
					url.append("&itemList=").append(itemStr);
					url.append("&payType=").append("0");
					
					//用户行为统计相关
					url.append("&pgid=").append(Integer.toString(iPgid));
					url.append("&ptag=");
					url.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 2));
					url.append("&pv=0");
					
					JSONObject json = HttpUtils.downloadJsonByGet(PPCartActivity.this,
							url.toString());
					if (json != null) {
						return parseJsonResult(json);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null && result instanceof List) {
				Log.d(TAG, "ModifyCmdyNumberAsyncTASK success load cmdy list");
				@SuppressWarnings("unchecked")
				List<PPCartShop> shopList = (List<PPCartShop>) result;
				updateCart(shopList, false);
			} else {
				Log.d(TAG, "ModifyCmdyNumberAsyncTASK fail load cmdy list");
				Toast.makeText(PPCartActivity.this, "抱歉，网络请求失败，请重试！", 2000)
						.show();
			}
		}

		private String spliceItemListString(List<PPCartCmdy> cmdyList) {
			if (cmdyList == null)
				return "";

			StringBuilder sb = new StringBuilder();
			for (PPCartCmdy cmdy : cmdyList) {
				sb.append(cmdy.itemCode).append("$");
				sb.append(cmdy.itemAttr).append("$");
				sb.append(cmdy.buyNum).append("~");
			}

			String str = sb.toString();
			try {
				str = URLEncoder.encode(str, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return str;
		}

		/**
		 * Parsed with the same PPCartJsonResult as a full load, so the result goes straight into
		 * updateCart.
		 */
		private List<PPCartShop> parseJsonResult(JSONObject json) {
			PPCartJsonResult jsonResult = new PPCartJsonResult();
			jsonResult.setJsonObj(json);
			if (jsonResult.parseJsonObj()) {
				return jsonResult.getCartPo();
			} else {
				return null;
			}
		}
	}

	/**
	 * Sends quantity changes and takes the updated cart from the response. When that list goes
	 * back through updateCart, the range check there can start another request of this kind.
	 */
	class ModifyCmdyNumberAsyncTask extends AsyncTaskWithProgress {

		public ModifyCmdyNumberAsyncTask() {
			super(PPCartActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (params != null && params.length >= 1) {
				List<PPCartCmdy> modCmdyList = (List<PPCartCmdy>) params[0];
				if (modCmdyList != null && modCmdyList.size() > 0) {
					StringBuilder url = new StringBuilder();
					url.append(app.getEnv().getPpServerUrl());
					url.append("cart/modifyCmdy.xhtml");
					url.append("?");
					url.append("uk=").append(getUk());
					url.append("&itemList=").append(
							spliceItemListString(modCmdyList));
					url.append("&mk=").append(getMk());
					//用户行为统计相关
					url.append("&pgid=").append(pgid);
					url.append("&ptag=");
					url.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
					url.append("&pv=0");
					
					JSONObject json = HttpUtils.downloadJsonByGet(PPCartActivity.this,
							url.toString());
					if (json != null) {
						return parseJsonResult(json);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null && result instanceof List) {
				Log.d(TAG, "ModifyCmdyNumberAsyncTASK success load cmdy list");
				@SuppressWarnings("unchecked")
				List<PPCartShop> shopList = (List<PPCartShop>) result;
				updateCart(shopList, false);
			} else {
				Log.d(TAG, "ModifyCmdyNumberAsyncTASK fail load cmdy list");
				Toast.makeText(PPCartActivity.this, "抱歉，网络请求失败，请重试！", 2000)
						.show();
			}

			// The edited item is released whatever the outcome, which ends the edit that the OK
			// button started.
			if (mModifyDialogHolder != null) {
				mModifyDialogHolder.cmdy = null;
			}
		}

		private List<PPCartShop> parseJsonResult(JSONObject json) {
			PPCartJsonResult jsonResult = new PPCartJsonResult();
			jsonResult.setJsonObj(json);
			if (jsonResult.parseJsonObj()) {
				return jsonResult.getCartPo();
			} else {
				return null;
			}
		}

		/**
		 * Only items whose newBuyNum differs from buyNum and is at least 1 are sent. For example,
		 * buyNum 2 with newBuyNum 4 gives "A$x$4~", which is encoded as "A%24x%244%7E". If no item
		 * passes the filter, the parameter is empty.
		 */
		private String spliceItemListString(List<PPCartCmdy> cmdyList) {
			if (cmdyList == null)
				return "";

			StringBuilder sb = new StringBuilder();
			for (PPCartCmdy cmdy : cmdyList) {
				if (cmdy.buyNum != cmdy.newBuyNum && cmdy.newBuyNum >= 1) {
					sb.append(cmdy.itemCode).append("$");
					sb.append(cmdy.itemAttr).append("$");
					sb.append(cmdy.newBuyNum).append("~");
				}
			}

			String str = sb.toString();
			try {
				str = URLEncoder.encode(str, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return str;
		}
	}

	/**
	 * Keeps the list fully expanded: group clicks are consumed so tapping a header does nothing,
	 * and each adapter change expands every group again.
	 */
	private class ListViewController extends DataSetObserver implements
			ExpandableListView.OnGroupClickListener,
			ExpandableListView.OnChildClickListener {

		private ExpandableListView listView;

		ListViewController(ExpandableListView list) {
			listView = list;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// The row's tag is expected to be the adapter's CmdyHolder, and its item code opens
			// the goods detail screen.
			PPCartListAdapter.CmdyHolder holder = (PPCartListAdapter.CmdyHolder) v.getTag();

			Intent intent = new Intent(PPCartActivity.this,
					V2GoodsDetailActivity.class);

			intent.putExtra("itemCode", holder.cmdyPo.itemCode);
			startActivity(intent);
			return true;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			return true;
		}

		@Override
		public void onChanged() {
			super.onChanged();
			// Runs after every notifyDataSetChanged, including the one after setPPCartPo, so
			// groups added by a reload are expanded too.
			int len = mCartAdapter.getGroupCount();
			for (int i = 0; i < len; i = i + 1) {
				listView.expandGroup(i);
			}
		}
	}
}
