/*
 * Shows the signed-in user's receiving addresses and, when the Intent's "need_result" extra is
 * "true", lets the user pick one to return to the caller. Each onResume either switches to the
 * login prompt or downloads the list with ListAddressAsyncTask, which rebuilds one
 * PPAddressItemView per address and records it in viewTable by addrId. Add and edit open
 * PPEditAddressActivity, and any RESULT_OK from it triggers a fresh download. Delete asks for
 * confirmation, then posts through DeleteAddressAsyncTask and removes the row. curState is shared
 * by all of these and decides what the new_address button does when clicked.
 */
package com.qq.buy.pp.main.my.address;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.JsonResult;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.util.PPRegionManager;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PPMyAddressActivity extends SubActivity implements View.OnClickListener
{

	// Member
	protected String uk;
	protected String mk;
	
	// Const state
	public static final int NEED_LOGIN = 0;
	public static final int LIST_DOWNLOADING = 1;
	public static final int LIST_NEED_RETRY = 2;
	public static final int LIST_FINISHED = 3;
	public static final int LIST_EMPTY = 4;

	/**
	 * Starts at -1 so that the first switchPageState call always applies, because that method does
	 * nothing when the state is unchanged.
	 */
	protected int curState = -1;

	private LinearLayout mAddrLayout;
	private ListEmptyView listEmptyView;
	/**
	 * Maps addrId to the row view shown for it. It is cleared on every reload, and its size after
	 * a delete decides whether the page becomes LIST_EMPTY.
	 */
	private SparseArray<View> viewTable;

	private ListAddressAsyncTask addressInfoDownloader;

	/**
	 * Stays 0 when the Intent has no "default_selected_id" extra, and is set to -1 when the
	 * selected address is deleted.
	 */
	private int selAddrId; // 当前选择的地址ID
	private boolean addressChoosable; // 地址是否可以被选择，如果页面被调用时
										// "需要返回" 的Flag为true

	private EditText bookmarkET;
	private LinearLayout bookmarkLL;
	private View scrollView;
	private boolean isBookmark = false; // 是否需要显示备忘

	private DeleteAddressAsyncTask deleteTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address);
		initBackButton();
		topToolBarv2 = (V2TopToolBar) findViewById(R.id.topbar);
		mAddrLayout = (LinearLayout) findViewById(R.id.address_list);
		View newAddressBtn = findViewById(R.id.new_address);
		bookmarkET = (EditText) findViewById(R.id.bookmarkET);
		bookmarkLL = (LinearLayout) findViewById(R.id.bookmarkLL);
		scrollView = findViewById(R.id.scroll_view_layout);
		listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
		topToolBarv2.setDoBtnClickListener(this);
		newAddressBtn.setOnClickListener(this);

		viewTable = new SparseArray<View>(3);
		// 页面初始化根据Intent的内容做不同初始化，如果是携带了就返回的flag，那么就将该Activity变成选择地址Activity
		initFromIntent(getIntent());
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
     * 请求地址列表
     */
	protected void requestAddrList() {
		// Old rows and ids are dropped before downloading so a reload never mixes stale views with
		// new ones. A running download is cancelled, which stops its onPostExecute, so two
		// downloads cannot both insert rows.
		viewTable.clear();
		mAddrLayout.removeAllViews();
		if (addressInfoDownloader != null
				&& addressInfoDownloader.getStatus() != AsyncTask.Status.FINISHED) {
			addressInfoDownloader.cancel(true);
		}
		switchPageState(LIST_DOWNLOADING);
		addressInfoDownloader = new ListAddressAsyncTask();
		addressInfoDownloader.execute();
	}

	/**
	 * 每次Activity重新resume的时候都需要请求地址列表
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uk = getUk();
		mk = getMk();
		if (uk == null || uk.length() <= 0) {
			switchPageState(NEED_LOGIN);
		} else {
			mk = getMk();
			requestAddrList();
		}
	}
	
	/**
	 * 页面的一些显示逻辑
	 * 
	 * @param newState
	 */
	protected void switchPageState(int newState) {
		// Skipping a repeated state avoids redoing the visibility work, but it also means curState
		// must always reflect what is on screen, since onClick reads it.
		if (curState != newState) {
			TextView loginTips = (TextView) findViewById(R.id.address_need_login);
			TextView newAddrBtn = (TextView) findViewById(R.id.new_address);
			// The empty view replaces the scroll view only for LIST_EMPTY; every other state shows
			// the scroll view again.
			if (newState == LIST_EMPTY) {
				scrollView.setVisibility(View.GONE);
				listEmptyView.setVisibility(View.VISIBLE);
				listEmptyView.initEmptyView();
			} else {
				scrollView.setVisibility(View.VISIBLE);
				listEmptyView.setVisibility(View.GONE);
			}
			// The same new_address button serves as the login button, the retry button and, by
			// onClick's curState check, the add button in LIST_FINISHED.
			switch (newState) {
			case NEED_LOGIN:
				topToolBarv2.hideDoBtn();
				loginTips.setVisibility(View.VISIBLE);
				loginTips.setText(R.string.address_need_login);
				newAddrBtn.setVisibility(View.VISIBLE);
				newAddrBtn.setText(R.string.address_not_login_btn);
				break;
			case LIST_DOWNLOADING:
				topToolBarv2.showDoBtn();
				loginTips.setVisibility(View.GONE);
				newAddrBtn.setVisibility(View.GONE);
				break;
			case LIST_NEED_RETRY:
				topToolBarv2.hideDoBtn();
				loginTips.setVisibility(View.VISIBLE);
				loginTips.setText(R.string.address_list_error);
				newAddrBtn.setVisibility(View.VISIBLE);
				newAddrBtn.setText(R.string.click_to_retry);
				break;
			case LIST_FINISHED:
				topToolBarv2.showDoBtn();
				loginTips.setVisibility(View.GONE);
				newAddrBtn.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			curState = newState;
		}
	}

	// ===================================================
	/**
	 * 页面初始化根据Intent的内容做不同初始化，如果是携带了就返回的flag，那么就将该Activity变成选择地址Activity
	 */
	private void initFromIntent(Intent intent) {
		if (intent != null) {
			// 缺省值
			String addressId = intent
					.getStringExtra("default_selected_id");
			if (addressId != null) {
				// Stored as a number so it can be matched against the addrId keys of viewTable
				// once the list has loaded.
				this.selAddrId = Util.parseNum(addressId);
			}
			// 是否可以选择
			String choosableStr = intent
					.getStringExtra("need_result");
			// Only the exact string "true" turns a flag on; a missing extra or any other value
			// leaves it false.
			if (choosableStr != null && choosableStr.equals("true")) {
				addressChoosable = true;
			}
			// 是否需要显示备忘
			String bookMarkStr = intent
					.getStringExtra("need_bookmark");
			if (bookMarkStr != null && bookMarkStr.equals("true")) {
				isBookmark = true;
			}
			// 如果需要选择，修改Title提示用户
			if (addressChoosable) {
				CharSequence title = getText(R.string.choose_address_title);
				topToolBarv2.setTitle(title.toString());
			}
			if (isBookmark) {
				bookmarkLL.setVisibility(View.VISIBLE);
			} else {
				bookmarkLL.setVisibility(View.GONE);
			}
		}
	}

	// ===================================================
	/**
	 * 处理Back Key，如果返回Key按下，设置选择地址
	 */
	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity. setReturnResult does not check
		// addressChoosable, so a result is set whenever selAddrId matches a shown row.
		setReturnResult();
		super.onBackPressed();
	}

	/**
	 * 编辑或新建地址返回成功后重新请求地址列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code (1 for edit, 2 for new) is not checked, so any successful edit or
		// creation reloads the whole list.
		if (resultCode == RESULT_OK) {
			requestAddrList();
		}
	}

	protected void insertAddress(PPAddressVo addrVo) {
		PPAddressItemView view = new PPAddressItemView(this, addrVo,
				addressChoosable);
		view.setOnClickListener(this);
		// Inserting at index 0 reverses the server order. For example, a server list A, B, C is
		// shown as C, B, A.
		mAddrLayout.addView(view, 0);
		viewTable.put(addrVo.addrId, view);
	}

	private void clickAddBtn() {
		if (mAddrLayout != null
				&& mAddrLayout.getChildCount() >= 10) {
			Toast.makeText(this,
					getResources().getString(R.string.too_many_address), 2000)
					.show();
			return;
		}
		clickEditBtn(null);
	}

	private void clickEditBtn(PPAddressVo bean) {
		Intent intent = new Intent();
		intent.setClass(this, PPEditAddressActivity.class);
		if (bean != null) {
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("PAY_ADDRESS", bean);
			intent.putExtras(mBundle);
			startActivityForResult(intent, 1);
		} else {
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * 处理按下地址选择的逻辑，只有在可以选择的时候，所点击提交的地址才有效，否则不会有任何逻辑
	 * 
	 * @param addrVo
	 */
	private void chooseAddress(PPAddressVo addrVo) {
		// Outside choose mode a tap only highlights the row (done in onClick) and nothing is
		// returned.
		if (addressChoosable && addrVo != null) {
			setSelected(addrVo.addrId);
			setReturnResult();
			finish();
		}
	}

	/**
	 * 设置当前选择的地址
	 * 
	 * @param addrId
	 */
	private void setSelected(int addrId) {
		// The old row is cleared first so that at most one row shows as selected. The new row is
		// marked even when the id is unchanged, because after a reload the rebuilt views start
		// unselected.
		if (selAddrId != addrId) {
			PPAddressItemView oldSelected = getAddressItemView(selAddrId);
			if (oldSelected != null) {
				oldSelected.setSelected(false);
			}
		}
		PPAddressItemView itemView = getAddressItemView(addrId);
		if (itemView != null) {
			itemView.setSelected(true);
		}
		this.selAddrId = addrId;
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	/**
	 * 设置返回结果
	 */
	private void setReturnResult() {
		// The row's tag holds its PPAddressVo. The bookmark text is written into that same object
		// before it is placed in the result Intent.
		PPAddressItemView itemView = getAddressItemView(selAddrId);
		if (itemView != null) {
			Object tag = itemView.getTag();
			if (tag != null) {
				PPAddressVo addrVo = (PPAddressVo) tag;
				addrVo.bookmark = bookmarkET.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("PAY_ADDRESS", addrVo);
				setResult(RESULT_OK, intent);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Running tasks are cancelled so that their onPostExecute does not touch views of a
		// destroyed activity.
		if (addressInfoDownloader != null
				&& addressInfoDownloader.getStatus() != AsyncTask.Status.FINISHED) {
			addressInfoDownloader.cancel(true);
		}
		if (deleteTask != null
				&& deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
			deleteTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * 删除地址，先提示用户进行确认操作
	 * 
	 * @param address
	 */
	private void deleteAddress(final PPAddressVo address) {
		Resources res = getResources();
		String title = res.getString(R.string.delete_address_title);
		String msg = res.getString(R.string.delete_address_msg);
		String ok = res.getString(R.string.delete_address_label);
		String cancel = res.getString(R.string.cancel);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// Only the confirm button acts. A second confirmation while a delete is still
					// running is ignored, so one address is never posted twice at once.
					if (deleteTask == null
							|| deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
						deleteTask = new DeleteAddressAsyncTask();
						deleteTask.execute(address);
					}
				}
			}
		};
		showYesNoDialog(title, msg, ok, cancel, clickListener, null);
	}

	private PPAddressItemView getAddressItemView(int addressId) {
		if (viewTable != null) {
			View view = viewTable.get(addressId);
			if (view != null) {
				return (PPAddressItemView) view;
			}
		}
		return null;
	}

	/**
	 * 按钮按下事件
	 */
	public void onClick(View v) {
		// For address rows and their buttons, the tag is the PPAddressVo that the cases below cast
		// and use.
		Object tag = v.getTag();
		switch (v.getId()) {
		case R.id.new_address:
			if (curState == NEED_LOGIN) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			} else if (curState == LIST_NEED_RETRY) {
				requestAddrList();
			} else if (curState == LIST_FINISHED) {	// 新建地址
				clickAddBtn();
			}
			break;
		case R.id.v2_top_bar_do_btn:
			clickAddBtn();
			break;
		case R.id.address_info:
			// tag为地址信息VO
			PPAddressItemView item = (PPAddressItemView) v.getParent()
					.getParent();
			item.setSelected(true);
			chooseAddress((PPAddressVo) tag);
			break;
		case R.id.delete_address:
			deleteAddress((PPAddressVo) tag);
			break;
		case R.id.edit_address:
			clickEditBtn((PPAddressVo) tag);
			break;
		case R.id.set_default_address:
			Toast.makeText(this, "功能开发中~~", 2000).show();
			break;
		default:
			break;
		}
	}

	class ListAddressAsyncTask extends AsyncTaskWithProgress {

		ListAddressAsyncTask() {
			super(PPMyAddressActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			StringBuilder sb = new StringBuilder();
			// The query also carries the latest local region version as rver, so the response can
			// bring province data that onPostExecute stores.
			sb.append(app.getEnv().getPpServerUrl()).append(
					"recvaddr/list.xhtml");
			sb.append("?uk=").append(uk);
			sb.append("&mk=").append(mk);
			sb.append("&pgid=").append(pgid);
			sb.append("&ptag=").append(
					PageIds
							.getPtag(sourcePgid, prePgid, iPgid,
									0));
			PPRegionManager mRegionMgr = (PPRegionManager) app.getPPAddrMgr();
			sb.append("&rver=").append(mRegionMgr.getLatestRegionVersion());
			sb.append("&ver=2");

			JSONObject result = HttpUtils.downloadJsonByGet(PPMyAddressActivity.this,
					sb.toString());
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null or non-JSON response, meaning no usable download, offers a retry.
			if (result == null || !(result instanceof JSONObject)) {
				switchPageState(LIST_NEED_RETRY);
			} else {
				JSONObject json = (JSONObject) result;
				PPAddressJsonResult jsonResult = new PPAddressJsonResult();
				jsonResult.setJsonObj(json);
				if (jsonResult.parseJsonObj()) {
					List<PPAddressVo> addrList = jsonResult.addrList;
					PPRegionManager mRegionMgr = (PPRegionManager) app
							.getPPAddrMgr();
					// The region file is updated before the rows are filtered, so the regionId
					// check below uses the freshly received province data.
					mRegionMgr.updateRegionFile(jsonResult.provinces);
					if (addrList == null || addrList.size() == 0) {
						switchPageState(LIST_EMPTY);
						return;
					} else {
						switchPageState(LIST_FINISHED);
						for (PPAddressVo addrVo : addrList) {
							// 判断地址是否有问题
							String regionId = addrVo.regionId;
							// Addresses whose region cannot be resolved to a name are not shown.
							// If every address is skipped, the state is still LIST_FINISHED but no
							// rows appear.
							if (regionId == null
									|| mRegionMgr.getAddressInChinese(regionId) == null) {
								continue;
							}
							insertAddress(addrVo);
						}
					}
				} else {
					switchPageState(LIST_NEED_RETRY);
				}
				mAddrLayout.invalidate();
			}
			// Runs for every outcome so the preselected or last chosen address is highlighted
			// again once the rows are rebuilt.
			setSelected(selAddrId);
		}
	}

	// ==============================================================================
	class DeleteAddressAsyncTask extends AsyncTaskWithProgress {
		private PPAddressVo addrVo;
		private DialogInterface.OnClickListener listener;

		public DeleteAddressAsyncTask() {
			super(PPMyAddressActivity.this, true);
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			// uk mk addrId
			JSONObject object = null;
			// Expects exactly one argument, the address to delete. Any other call returns null,
			// which onPostExecute reports as a failed delete.
			if (params != null && params.length == 1) {
				this.addrVo = (PPAddressVo) params[0];
				String token = getUk();
				String mkey = getMk();
				// Sized for the seven form fields added below.
				List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(
						7);
				paramList.add(new BasicNameValuePair("uk", token));
				paramList.add(new BasicNameValuePair("mk", mkey));
				paramList.add(new BasicNameValuePair("pgid", pgid));
				paramList.add(new BasicNameValuePair("pv", "0"));
				paramList.add(new BasicNameValuePair("addrId", ""
						+ this.addrVo.addrId));
				paramList.add(new BasicNameValuePair("ptag", PageIds.getPtag(
						sourcePgid, prePgid, iPgid, 0)));
				paramList.add(new BasicNameValuePair("ver", "2"));
				String url = app.getEnv().getPpServerUrl()
						+ "recvaddr/del.xhtml";
				object = HttpUtils.downloadJsonByPost(PPMyAddressActivity.this, url,
						paramList);
			}
			return object;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null || !(result instanceof JSONObject)) {
				String msg = "抱歉，删除失败！";
				Toast.makeText(PPMyAddressActivity.this, msg, 2000).show();
			} else {
				JSONObject json = (JSONObject) result;
				handleDeleteResult(json);
			}
		}

		private int getResultCode(JSONObject returnJSON) {
			int resultCode = -1;
			if (returnJSON != null) {
				resultCode = returnJSON.optInt("errCode", -1);
			}
			return resultCode;
		}

		private void handleDeleteResult(JSONObject json) {
			JsonResult jsonResult = new JsonResult();
			jsonResult.setJsonObj(json);
			// The boolean returned by the parse is not used; success is decided only by errCode
			// below.
			jsonResult.parseJsonObj();
			String title = getText(R.string.info_dialog_title).toString();
			String buttonText = getText(R.string.ok).toString();
			if (jsonResult.errCode == 0) {
				getText(R.string.add_address_success).toString();
				int addrId = this.addrVo.addrId;
				View itemView = getAddressItemView(addrId);
				// The row is removed only if it is still attached, and viewTable is kept in step
				// with the layout.
				if (itemView != null && itemView.getParent() != null) {
					mAddrLayout.removeView(itemView);
					viewTable.remove(addrId);
				}
				// Clearing the selection stops setReturnResult from returning an address that no
				// longer exists.
				if (selAddrId == addrId) {
					selAddrId = -1;
				}
				// Deleting the last row moves the page to the empty state.
				if (viewTable.size() == 0) {
					switchPageState(LIST_EMPTY);
				}
			} else {
				String msg = PPMyAddressActivity.this.getText(R.string.delete_address_fail)
						.toString();
				// The server's reason is appended on a new line only when it is not blank.
				if (!StringUtils.isBlank(jsonResult.errMsg2)) {
					msg += "\n错误原因:" + jsonResult.errMsg2;
				}
				PPMyAddressActivity.this.showAlertDialog(title, msg, buttonText, listener, null);
			}
		}
	}
}
