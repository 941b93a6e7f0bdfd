/*
 * Lets the user pick extra collocation packages to buy with a main SKU, then adds the bundle, plus
 * any gifts, to the cart. onCreate reads the main SKU, package list, gift list, item code, area
 * and quantity from the intent, seeds running totals, and then builds the views. The isSelected
 * flag on each CollocationPo in packages is the shared record of choice: the adapter draws rows
 * from it, onClick flips it and adjusts the totals, and addCart reads it. AddCartTask checks
 * network and login before its GET request and passes the errCode to addCartHandler; a login that
 * returns RESULT_OK retries addCart.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.cart.CartListItem;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.goods.po.CollocationPo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageSelectActivity extends SubActivity implements View.OnClickListener {

	private static final String TAG = "PackageSelectActivity";
	private Context context;
	private Button addCartBtn;
	
	private ImageView currentViewSkuImg;
	private TextView currentViewSkuTitleTV;
	private TextView currentViewSkuPriceTV;
	
	/**
	 * Replaced by the intent's PackageList extra when one is present; otherwise it stays empty and
	 * the list shows no rows.
	 */
	private ArrayList<CollocationPo> packages = new ArrayList<CollocationPo>();
	private ArrayList<CollocationPo> gifts = new ArrayList<CollocationPo>();

	/**
	 * Scratch buffer rebuilt on each addCart call: the selected packages first, then every gift.
	 */
	private List<CollocationPo> selectedPkgs = new ArrayList<CollocationPo>();

	private ListView packageListView;
	private LinearLayout selectedPkgImgLL;
	private TextView selectedPkgNumTV;
	private TextView savedMoneyInfoTV;
	private TextView totalPkgPriceTV;
	/**
	 * Counts the main SKU as well as the selected packages.
	 */
	private int selectedPkgNum = 0;
	/**
	 * Sum of deltaPrice over selected packages.
	 */
	private long savedMoney = 0;
	/**
	 * Main SKU price plus the dispPrice of each selected package.
	 */
	private long totalPkgPrice = 0;
	
	private SkuPo currentViewSkuPo;
	private String itemCode = "";
	private String areaId = "";
	private int itemNum = 0;
	private AsyncTask<String, String, String> addCartTask;
	private PackageListAdapter packageListAdapter = new PackageListAdapter();
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private BitmapDrawable defaultDrawable;

	/**
	 * Destroyed in onDestroy; in this class only asyncImageLoader is added, and that happens
	 * inside recycle itself.
	 */
	private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_select_layout);
		initParams();
		setUpViews();
		initBackButton();
	}

	/**
	 * Reads the intent extras and seeds the totals. An itemCode that fails Util.isItemCode
	 * finishes the activity and returns before the totals are seeded. Example: a main stock price
	 * of "5000" and one preselected package with dispPrice 3000 and deltaPrice 500 give
	 * selectedPkgNum 2, totalPkgPrice 8000 and savedMoney 500.
	 */
	private void initParams() {
		context = this;
		Intent intent = getIntent();
		if (intent != null) {
			Serializable mainGoodObj = intent.getSerializableExtra("MainGood");
			if (mainGoodObj != null) {
				currentViewSkuPo = (SkuPo) mainGoodObj;
				Log.d(TAG, "currentViewSku Title:" + currentViewSkuPo.title);
			}
			
			Serializable packageObj = intent.getSerializableExtra("PackageList");
			if (packageObj != null) {
				packages = (ArrayList<CollocationPo>) packageObj;
				Log.d(TAG, "PackageList Size:" + packages.size());
			}
			Serializable giftObj = intent.getSerializableExtra("GiftList");
			if (giftObj != null) {
				gifts = (ArrayList<CollocationPo>) giftObj;
				Log.d(TAG, "GiftList Size:" + gifts.size());
			}
			
			itemCode = intent.getStringExtra("itemCode");
			if (!Util.isItemCode(itemCode)) {
				finish();
				return ;
			}
			itemCode = itemCode.trim();
			areaId = intent.getStringExtra("areaId");
			itemNum = intent.getIntExtra("itemNum", 0);
		}
		
		selectedPkgNum = 0;
		savedMoney = 0;
		totalPkgPrice = 0;
		
		selectedPkgNum ++;
		// Only the first stock's price counts, parsed from a string; an empty stocks list or a
		// non-numeric price throws here.
		totalPkgPrice += Long.parseLong(currentViewSkuPo.stocks.get(0).price);
		
		// Packages that arrive with isSelected already set count toward the totals from the start.
		for (CollocationPo collocationPo : packages) {
			if (collocationPo.isSelected) {
				selectedPkgNum ++;
				savedMoney += collocationPo.deltaPrice;
				totalPkgPrice += collocationPo.dispPrice;
			}
		}
		// Shared placeholder shown while any image loads; its bitmap is recycled in onDestroy.
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.loading100));
		}
	}

	private void setUpViews() {
		topToolBarv2 = (V2TopToolBar) findViewById(R.id.topbar);
		// The top bar's action button and the add-cart button both route to this activity's
		// onClick.
		topToolBarv2.setDoBtnClickListener(this);
		addCartBtn = (Button) findViewById(R.id.addCart);
		addCartBtn.setOnClickListener(this);
		
		
		currentViewSkuImg = (ImageView) findViewById(R.id.main_good_img);
		currentViewSkuTitleTV = (TextView) findViewById(R.id.main_good_title);
		currentViewSkuPriceTV = (TextView) findViewById(R.id.main_good_price);
		
		this.asynloadImage(currentViewSkuPo.mainLogoUrl120x120, currentViewSkuImg);
		currentViewSkuTitleTV.setText(currentViewSkuPo.title);
		currentViewSkuPriceTV.setText(Util.getCurrency(currentViewSkuPo.stocks.get(0).price));
		
		packageListView = (ListView) findViewById(R.id.packageListView);
		packageListView.setAdapter(packageListAdapter);
		
		selectedPkgImgLL = (LinearLayout) findViewById(R.id.selectedPackageImgs);
		selectedPkgNumTV = (TextView) findViewById(R.id.selectedPackageNum);
		savedMoneyInfoTV = (TextView) findViewById(R.id.savedMoneyInfo);
		totalPkgPriceTV = (TextView) findViewById(R.id.totalPackagePrice);
		
		setUpSelectedPkgInfos();
	}

	/**
	 * Rebuilds the thumbnail strip from scratch and rewrites the three summary texts. It runs at
	 * setup and after every toggle, so the strip always matches the isSelected flags, with the
	 * main SKU image first.
	 */
	private void setUpSelectedPkgInfos() {
		selectedPkgImgLL.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dip2px(context, 53), Util.dip2px(context, 53));
		lp.setMargins(0, 0, Util.dip2px(context, 10), Util.dip2px(context, 10));
		ImageView imgvView = new ImageView(context);
		imgvView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Strip images get no tag, so the load callback sets them without a URL check. Only this
		// first image gets FIT_CENTER; the package thumbnails keep the default scale type.
		this.asynloadImage(currentViewSkuPo.mainLogoUrl120x120, imgvView);
		selectedPkgImgLL.addView(imgvView, lp);
		
		for (CollocationPo collocationPo : packages) {
			if (collocationPo.isSelected) {
				imgvView = new ImageView(context);
				this.asynloadImage(collocationPo.mainLogoUrl80, imgvView);
				// All thumbnails share one LayoutParams: 53dp square, with a 10dp right and bottom
				// margin.
				selectedPkgImgLL.addView(imgvView, lp);
			}
		}
		
		selectedPkgNumTV.setText(String.format(getText(R.string.select_pkg_num).toString(), selectedPkgNum));
		savedMoneyInfoTV.setText(String.format(getText(R.string.saved_money_info).toString(), Util.getCurrency((int)savedMoney)));
		totalPkgPriceTV.setText(Util.getCurrency((int)totalPkgPrice));
	}

	@Override
	protected void onDestroy() {
		recycleImage();
		recycle();
		clearTask();
		super.onDestroy();
	}

	private void clearTask() {
		// Only a task that is not yet FINISHED is cancelled; cancel(true) may interrupt the thread
		// running the request.
		if (addCartTask != null
				&& addCartTask.getStatus() != AsyncTask.Status.FINISHED) {
			addCartTask.cancel(true);
		}
	}

	private void recycleImage() {
		Bitmap bitmap;
		if (defaultDrawable != null) {
			bitmap = defaultDrawable.getBitmap();
			// The guard avoids recycling twice, and clearing the field makes later calls skip this
			// block.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			defaultDrawable = null;
		}
	}

	private void recycle() {
		needRecycleResource.add(asyncImageLoader);
		for (IDestroy res : needRecycleResource) {
			res.destroy();
		}
	}
	
	/**
	 * Shows a drawable at once when loadDrawable returns one, otherwise the shared placeholder;
	 * the callback later swaps in the loaded image. If the view carries a String tag, the image is
	 * applied only when the tag equals the loaded URL, so a recycled list row now showing another
	 * package keeps its own picture. Untagged views take any result, and a null drawable leaves
	 * the view unchanged.
	 */
	private void asynloadImage(String imageHost, ImageView imageView) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageHost,
				imageView, new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView2,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							Object tag = imageView2.getTag();
							if (tag != null && tag instanceof String) {
								if (imageUrl.equals(tag)) {
									imageView2
											.setImageDrawable(imageDrawable);
								}
							} else {
								imageView2.setImageDrawable(imageDrawable);
							}
						}
					}
				});
		if (cachedImage == null) {
			imageView.setImageDrawable(defaultDrawable);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
	}
	
	/**
	 * Builds the cart request from the intent values and the current selection. Any exception
	 * while filling the base fields, such as a null or non-numeric areaId, drops the add without a
	 * message.
	 */
	private void addCart() {
		CartListItem cartItem = new CartListItem();
		try {
			cartItem.setRegion(Integer.parseInt(areaId));
			cartItem.setCommodityId(itemCode);
			cartItem.setStockAtrr(currentViewSkuPo.saleAttr);
			cartItem.setNum(itemNum);
		} catch (Exception e) {
			return ;
		}
		
		this.selectedPkgs.clear();
		for (CollocationPo collocationPo : packages) {
			if (collocationPo.isSelected) {
				this.selectedPkgs.add(collocationPo);
			}
		}
		
		// pkgNum counts only selected packages; the gifts added below are excluded, and when no
		// package is selected pkgNum is not set here.
		if (selectedPkgs.size() > 0){
			cartItem.setPkgNum(selectedPkgs.size());
		}
		
		if (gifts != null) {
			if (gifts.size() > 0) {
				selectedPkgs.addAll(gifts);
			}
		}
		
		if (selectedPkgs != null) {
			if (selectedPkgs.size() > 0) {
				String reId = "";
				String reType = "";
				String reCid = "";
				String reAttr = "";
				String reNum = "";
				int i=0;
				
				// Builds five parallel comma-joined lists, one entry per non-null package or gift,
				// each with quantity 1. Example: ids 7 and 9 give reId "7,9" and reNum "1,1".
				// Because i counts only non-null entries, a skipped null never causes a leading
				// comma.
				for (CollocationPo cPo : selectedPkgs) {
					if (cPo == null) {
						continue;
					}
					
					if (i == 0) {
						reId += cPo.id;
						reType += cPo.type;
						reCid += cPo.itemCode;
						reAttr += cPo.skuSaleAttr;
						reNum += "1";
					} else {
						reId += "," + cPo.id;
						reType += "," + cPo.type;
						reCid += "," + cPo.itemCode;
						reAttr += "," + cPo.skuSaleAttr;
						reNum += ",1";
					}
					i++;
				}
				
				// Any selected package or any gift marks the item as a collocation, which switches
				// AddCartTask to the addActCmdy endpoint.
				cartItem.setWithCollocation(true);
				cartItem.setReId(reId);
				cartItem.setReType(reType);
				cartItem.setReCid(reCid);
				cartItem.setReAttr(reAttr);
				cartItem.setReNum(reNum);
			}
		}
		
		// Kept so that onDestroy can cancel it.
		addCartTask = new AddCartTask(cartItem).execute();
	}
	
	/**
	 * Caches one package row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout packageInfoLL;
		ImageView packageImg;
		TextView packageTitleTV;
		TextView stockPriceTV;
		TextView dispPriceTV;
		LinearLayout selectLL;
		ImageView selectImg;
	}

	/**
	 * Rows mirror packages by position; getItem and getItemId both return the position, not the
	 * package.
	 */
	private class PackageListAdapter extends BaseAdapter {
		public int getCount() {
			return packages.size();
		}

		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			CollocationPo currPackage = packages.get(position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.package_select_item, null);
				holder.packageInfoLL = (LinearLayout) convertView.findViewById(R.id.packageInfoOutter);
				holder.packageImg = (ImageView) convertView.findViewById(R.id.package_img);
				holder.packageTitleTV = (TextView) convertView.findViewById(R.id.package_title);
				holder.dispPriceTV = (TextView) convertView.findViewById(R.id.package_disp_price);
				holder.stockPriceTV = (TextView) convertView.findViewById(R.id.package_stock_price);
				// Strike-through is set only when the row is inflated; the flag stays on the
				// TextView when the row is recycled.
				holder.stockPriceTV.setPaintFlags(holder.stockPriceTV.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
				holder.selectLL = (LinearLayout) convertView.findViewById(R.id.package_select_layout);
				holder.selectImg = (ImageView) convertView.findViewById(R.id.package_select_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (currPackage.isSelected) {
				holder.selectImg.setImageResource(R.drawable.package_selected);
			} else {
				holder.selectImg.setImageResource(R.drawable.package_unselected);
			}
			
			// The row image is tagged with its URL before loading, so asynloadImage's callback
			// drops late results meant for an earlier package.
			holder.packageImg.setTag(currPackage.mainLogoUrl80);

			PackageSelectActivity.this.asynloadImage(currPackage.mainLogoUrl80, holder.packageImg);
			
			holder.packageTitleTV.setText(currPackage.skuTitle);
			holder.dispPriceTV.setText(Util.getCurrency((int)currPackage.dispPrice));
			holder.stockPriceTV.setText(Util.getCurrency((int)currPackage.stockPrice));
			
			// Both clickable areas carry the package itself as their tag, and onClick reads it
			// back to toggle the selection or open the details.
			holder.packageInfoLL.setTag(currPackage);
			holder.packageInfoLL.setOnClickListener(PackageSelectActivity.this);
			holder.selectLL.setTag(currPackage);
			holder.selectLL.setOnClickListener(PackageSelectActivity.this);
			
			return convertView;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addCart:
			addCart();
			break;

		// Returns the packages list, with its current selection flags, under result code 11 and
		// closes.
		case R.id.v2_top_bar_do_btn:
			Intent intent = new Intent();
			intent.putExtra("PackageList", packages);
			setResult(11, intent);
			finish();
			break;
			
		case R.id.package_select_layout:
			// change select status
			LinearLayout layout = (LinearLayout) v;
			// Treats the select layout's first child as the check ImageView and swaps its image
			// directly instead of refreshing the adapter.
			View childView = layout.getChildAt(0);
			ImageView imageView = (ImageView) childView;
			
			CollocationPo collocationPo = (CollocationPo) v.getTag();
			// Toggling applies or reverses the same three deltas that initParams used, keeping the
			// totals in step with the flags. Example: unselecting a package with dispPrice 3000
			// and deltaPrice 500 takes the total from 8000 to 5000 and the saving from 500 to 0.
			if (collocationPo.isSelected) {
				imageView.setImageResource(R.drawable.package_unselected);
				collocationPo.isSelected = false;
				selectedPkgNum --;
				savedMoney -= collocationPo.deltaPrice;
				totalPkgPrice -= collocationPo.dispPrice;
			} else {
				imageView.setImageResource(R.drawable.package_selected);
				collocationPo.isSelected = true;
				selectedPkgNum ++;
				savedMoney += collocationPo.deltaPrice;
				totalPkgPrice += collocationPo.dispPrice;
			}
			setUpSelectedPkgInfos();
			break;

		case R.id.packageInfoOutter:
			CollocationPo cPo = (CollocationPo) v.getTag();
			if (cPo != null) {
				// Opens the package detail, passing its item code and its display price as
				// collocationPrice.
				Intent intentPD = new Intent(this, PackageDetailsActivity.class);
				intentPD.putExtra("itemCode", cPo.itemCode);
				intentPD.putExtra("collocationPrice", cPo.dispPrice);
				startActivity(intentPD);
			}
			
			break;
			
		default:
			break;
		}
	}

	/**
	 * A null result (no response, or no errCode) does nothing. "0" adds the main quantity plus the
	 * selected-package count to CartCounter, so itemNum 1 with 2 packages adds 3, and then offers
	 * a dialog. Its positive button sets RESULT_OK and stays on this screen; its negative button
	 * sets RESULT_OK and opens PPCartActivity. Code "2057" and any other value each show their own
	 * toast.
	 */
	private void addCartHandler(String result, CartListItem cartItem) {
		if (result != null) {
			if ("0".equals(result)) {
				CartCounter.count += (cartItem.getNum() + cartItem.getPkgNum());
				Resources res = getResources();
				String title = "";
				String msg = res.getString(R.string.g_add_cart_success);
				String okText = res.getString(R.string.g_shopping_more);
				String cancelText = res.getString(R.string.g_pay_the_bill);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							setResult(RESULT_OK);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							setResult(RESULT_OK);
							Intent intent = new Intent(PackageSelectActivity.this, com.qq.buy.pp.cart.PPCartActivity.class);
							PackageSelectActivity.this.startActivity(intent);
							break;
						}
					}
				};
				showYesNoDialog(title, msg, okText, cancelText, listener, null);
			} else if ("2057".equals(result)) {
				showToast("购买超过限制");
			} else {
				showToast("库存不足");
			}
		}
	}

	private void toLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivityForResult(intent, com.qq.buy.pp.PPConstants.REQ_CODE_LOGIN);
	}

	/**
	 * Any RESULT_OK retries addCart whatever the request code; this is how a successful login
	 * started by toLogin resumes the add.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_CANCELED:
			break;
		case RESULT_OK:
			addCart();
			break;
		}
	}

	/**
	 * Carries the prepared item across threads: onPreExecute gates the request, doInBackground
	 * returns the server errCode or null, and onPostExecute hands it on.
	 */
	protected class AddCartTask extends AsyncTask<String, String, String> {

		protected CartListItem cartItem = null;

		public AddCartTask(CartListItem cartItem) {
			super();
			this.cartItem = cartItem;
		}

		@Override
		protected void onPreExecute() {
			// Cancelling here means onPostExecute is not called, so addCartHandler never runs for
			// this attempt. Without a login, the user goes to LoginActivity instead of seeing
			// progress dialog 0.
			if (!SysUtil.isNetworkAvaliable(PackageSelectActivity.this)) {
				showNetworkUnavailableToast(2000);
				this.cancel(true);
			} else if (isLogin()) {
				showDialog(0);
			} else {
				toLogin();
				this.cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String errCode = null;
			if (cartItem != null) {
				StringBuilder addCartUrl = new StringBuilder();
				// The URL is the server base, then the endpoint chosen by the collocation flag,
				// then uk, mk, pgid and ptag, then the item's own query part from toHttpUrl.
				addCartUrl.append(app.getEnv().getServerUrl());

				if (cartItem.isWithCollocation()) {
					addCartUrl.append("cart/addActCmdy.xhtml?");
				} else {
					addCartUrl.append("cart/addCmdy.xhtml?").append("&fa=1");
				}
				addCartUrl.append("&uk=").append(getUk())
						.append("&mk=").append(getMk())
						.append("&").append("pgid=").append(pgid)
						.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0))
						.append(cartItem.toHttpUrl());
				JSONObject jsonObj = HttpUtils.downloadJsonByGet(
						PackageSelectActivity.this, addCartUrl.toString());
				// A missing response and a missing errCode both yield null.
				if (jsonObj != null) {
					try {
						errCode = jsonObj.getString("errCode");
					} catch (JSONException e) {
						errCode = null;
					}
				}
			}
			return errCode;
		}

		@Override
		public void onPostExecute(String re) {
			addCartHandler(re, cartItem);
			// Errors from dismissing dialog 0 are swallowed; the result has already been handled
			// above.
			try {
				dismissDialog(0);
			} catch (Exception e) {
			}
		}
	}
}
