/*
 * Lets the user create a new receiving address or edit one passed in through the PAY_ADDRESS
 * extra, which is kept in mAddrVo and copied into the form. A save can come from the bottom
 * button, the top-bar button or the phone field's editor action. It goes through isModified, then
 * the validators in saveAddresToLocal, then submitAddress, which runs SubmitAddressTask to post to
 * recvaddr/add.xhtml or recvaddr/update.xhtml. The reply is shown in a dialog whose OK button, on
 * success, sets RESULT_OK and finishes. Leaving with Back while there are unsaved changes asks for
 * confirmation first.
 */
package com.qq.buy.pp.main.my.address;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.JsonResult;
import com.qq.buy.common.RegionChooser;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.UserInputUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PPEditAddressActivity extends SubActivity implements View.OnClickListener {
	public static final String TAG = "PPEditAddressActivity";

	private EditText recvNameView;
	private EditText recvAddrView;
	private EditText recvPostView;
	private EditText recvMobileView;
	private EditText recvPhoneView;

	/**
	 * regionChooser holds the chosen region as an id string. mAddrVo stays null for a new address
	 * and holds the original for an edit; isModified and clickSaveBtn branch on it.
	 */
	private RegionChooser regionChooser;
	private PPAddressVo mAddrVo;
	/**
	 * Region helper from the app, used to turn a region id into its Chinese name and to split an
	 * id into parts for the request.
	 */
	private RegionManager mRegionMgr;

	/**
	 * At most one submission task is kept; submitAddress cancels an unfinished one before starting
	 * the next.
	 */
	protected SubmitAddressTask submitTask;
	protected OperationListener conBackListener;

	/**
	 * Modify also sends the address id and posts to the update endpoint; submitAddress ignores any
	 * value other than these two.
	 */
	public static final int SUBMIT_MODIFY = 1;
	public static final int SUBMIT_ADD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.pp_edit_address_layout);

		initBackButton();
		// Must be set before the intent is read below, because displayAddressInfo uses it.
		this.mRegionMgr = app.getPPAddrMgr();

		TextView doBtn = (TextView) this.topToolBarv2.findViewById(R.id.v2_top_bar_do_btn);
		this.recvNameView = (EditText) this.findViewById(R.id.receiving_person);
		this.regionChooser = (RegionChooser) this.findViewById(R.id.address_chooser);
		this.recvAddrView = (EditText) this.findViewById(R.id.receiving_address);
		this.recvPostView = (EditText) this.findViewById(R.id.receiving_post);
		this.recvMobileView = (EditText) this.findViewById(R.id.receiving_mobile_phone);
		this.recvPhoneView = (EditText) this.findViewById(R.id.receiving_fixed_phone);

		View submitBtn = findViewById(R.id.submit);
		submitBtn.setOnClickListener(this);

		doBtn.setText(getResources().getString(R.string.save));
		doBtn.setOnClickListener(this);

		// Both the Done action and any key-down event on this last field trigger a save, and
		// returning true consumes the event in every case.
		recvPhoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clickSaveBtn();
				} else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					clickSaveBtn();
				}
				// 默认返回true。
				return true;
			}
		});

		// 传入了地址时为编辑已有地址
		Intent addrIntent = this.getIntent();
		if (addrIntent != null) {
			// Whatever is stored under this key is cast to PPAddressVo; with no extra the form
			// starts empty and the activity works in add mode.
			Serializable addr = addrIntent.getSerializableExtra("PAY_ADDRESS");
			if (addr != null) {
				this.mAddrVo = (PPAddressVo) addr;
				this.displayAddressInfo(this.mAddrVo);
			}
		}
		// Built once here and shared by both result handlers as the success dialog's OK action.
		conBackListener = new OperationListener();
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
	 * Fills the form; the street part is the full address without the region prefix.
	 * 
	 * @param addrVo
	 */
	private void displayAddressInfo(PPAddressVo addrVo) {
		if (addrVo != null) {
			recvNameView.setText(addrVo.name);

			String completeAddr = addrVo.addrStr;
			if (completeAddr != null) {
				String rgnIdDisplay = this.mRegionMgr.getAddressInChinese(addrVo.regionId);
				// The region name is cut off by length only. For example, a 3-character region
				// name and a 10-character addrStr leave the last 7 characters as the street. With
				// no name, or a name that is not shorter, the street field stays empty.
				if (rgnIdDisplay != null && rgnIdDisplay.length() < completeAddr.length()) {
					int rgnLength = rgnIdDisplay.length();
					String addrDetail = completeAddr.substring(rgnLength);
					this.recvAddrView.setText(addrDetail);
				}
			}

			String postCode = addrVo.postCode;
			// Only a six-character postcode other than 000000 is shown, so the empty default from
			// parsing leaves the field blank.
			if (postCode != null && postCode.length() == 6 && !postCode.equals("000000")) {
				this.recvPostView.setText(addrVo.postCode);
			}
			this.regionChooser.setRegionId(addrVo.regionId + "");
			this.recvMobileView.setText(addrVo.mobile);
			this.recvPhoneView.setText(addrVo.phone);
		}
	}

	@Override
	public void onBackPressed() {
		Resources res = this.getResources();
		String title = res.getString(R.string.edit_address_back_title);
		String msg = res.getString(R.string.edit_address_back_msg);
		String okStr = res.getString(R.string.confirm_back_ok);
		String noStr = res.getString(R.string.cancel);

		// With changes, the dialog's positive button closes without saving and the other button
		// keeps the form; without changes, Back behaves as usual.
		if (isModified()) {
			DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						PPEditAddressActivity.this.finish();
					}
				}
			};
			this.showYesNoDialog(title, msg, okStr, noStr, cl, null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * @param v
	 *            the onClick Task View
	 */
	public void onClick(View v) {
		// Both save buttons take the same path; other ids are ignored.
		switch (v.getId()) {
		case R.id.submit:
			clickSaveBtn();
			break;
		case R.id.v2_top_bar_do_btn:
			clickSaveBtn();
			break;
		}
	}

	/**
	 * Whether the form differs from the address passed in, or for a new
	 * address, whether any field was filled.
	 * 
	 * @return
	 */
	private boolean isModified() {
		boolean modified = false;

		// For a new address, the form counts as modified as soon as any text field is filled in or
		// a region is chosen.
		if (this.mAddrVo == null) {
			String regionId = this.regionChooser.getRegionId();
			if (!(UserInputUtils.checkIsEmpty(this.recvNameView)
					&& (regionId == null || regionId.length() == 0) && UserInputUtils
					.checkIsEmpty(this.recvAddrView)
					&& UserInputUtils.checkIsEmpty(this.recvPostView)
					&& UserInputUtils.checkIsEmpty(this.recvMobileView)
					&& UserInputUtils.checkIsEmpty(this.recvPhoneView))) {
				modified = true;
			}
		} else {
			String person = this.recvNameView.getText().toString();
			// For an edit, fields are checked in form order and the first difference decides.
			if (!person.equals(this.mAddrVo.name)) {
				modified = true;
			} else {
				String regionId = this.regionChooser.getRegionId();
				// A null region from the chooser does not count as a change.
				if (regionId != null && !regionId.equals(this.mAddrVo.regionId)) {
					modified = true;
				} else {
					String addressStr = this.recvAddrView.getText().toString();
					String address = this.mRegionMgr.getAddressInChinese(this.mAddrVo.regionId
							+ "");
					// Rebuilds the full address the way displayAddressInfo split it, as region
					// name plus trimmed street. Spaces around the street text therefore do not
					// count as an edit.
					address += addressStr.trim();
					if (!address.equals(this.mAddrVo.addrStr)) {
						modified = true;
					} else {
						String postCode = recvPostView.getText().toString();
						// Compare with what displayAddressInfo shows, which may be empty.
						String shownPostCode = this.mAddrVo.postCode;
						if (shownPostCode == null || shownPostCode.length() != 6
								|| shownPostCode.equals("000000")) {
							shownPostCode = "";
						}
						// Post codes match when both are blank or equal; for example, a stored
						// 000000 and an empty field count as the same.
						if ((StringUtils.isBlank(postCode) && StringUtils
								.isBlank(shownPostCode))
								|| (postCode != null && postCode.equals(shownPostCode))) {
							String mobilePhoneStr = this.recvMobileView.getText().toString();

							if (!mobilePhoneStr.equals(this.mAddrVo.mobile)) {
								modified = true;
							} else {
								String fixedPhoneStr = this.recvPhoneView.getText().toString();
								if (!fixedPhoneStr.equals(this.mAddrVo.phone)) {
									modified = true;
								}
							}
						} else {
							modified = true;
						}
					}
				}
			}
		}
		return modified;
	}

	/**
	 * Saving needs a change. An unchanged new form only shows a short toast, and an unchanged edit
	 * reports success and returns the original address with result code 1.
	 */
	private void clickSaveBtn() {
		if (this.isModified()) {
			PPAddressVo submitAddr = saveAddresToLocal();
			if (submitAddr != null) {
				// Update is used only when the original has a real server id; a passed-in address
				// with addrId -1 is submitted as a new one.
				if (this.mAddrVo != null && this.mAddrVo.addrId != PPAddressVo.INVALID_ADDR_ID) {
					submitAddr.addrId = this.mAddrVo.addrId;
					submitAddress(submitAddr, SUBMIT_MODIFY);
				} else {
					submitAddress(submitAddr, SUBMIT_ADD);
				}
			}
		} else {
			if (this.mAddrVo == null) {
				Toast.makeText(this, R.string.please_input_address, 2000).show();
			} else {
				String titleStr = getText(R.string.modify_address_title).toString();
				String buttonStr = getText(R.string.ok).toString();
				String infoStr = getText(R.string.modify_address_success).toString();

				this.showAlertDialog(titleStr, infoStr, buttonStr,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (DialogInterface.BUTTON_POSITIVE == which) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									// The unchanged original goes back under the same PAY_ADDRESS
									// key it came in with.
									bundle.putSerializable("PAY_ADDRESS", mAddrVo);
									intent.putExtras(bundle);
									setResult(1, intent);
									finish();
								}
							}
						}, null);
			}
		}
	}

	/**
	 * @return the AddressVo the user changed
	 */
	private PPAddressVo saveAddresToLocal() {
		PPAddressVo addrVo = null;
		// Validate name, region, street, post number, mobile and fixed phone.
		if (!(validateName() && validateRegion() && validateStreetAddress()
				&& validatePostNumber() && validateMobilePhone() && validateFixedPhone())) {
			return null;
		}

		String name = this.recvNameView.getText().toString();

		String regionId = this.regionChooser.getRegionId();
		String addrStr = this.recvAddrView.getText().toString();
		String postNumber = this.recvPostView.getText().toString();
		String mobilePhone = this.recvMobileView.getText().toString();
		String fixPhone = this.recvPhoneView.getText().toString();
		// Instantiate AddressVo.
		addrVo = new PPAddressVo();
		addrVo.name = name;
		addrVo.regionId = regionId;
		addrVo.addrStr = addrStr;
		addrVo.postCode = postNumber;
		addrVo.mobile = mobilePhone;
		addrVo.phone = fixPhone;
		return addrVo;
	}

	private boolean validateName() {
		if (!UserInputUtils.validateUserName(this.recvNameView, false)) {
			this.showToast(R.string.input_error_rec_user_name);
			this.recvNameView.requestFocus();

			return false;
		}

		return true;
	}

	private boolean validateRegion() {
		if (!UserInputUtils.validateRegionId(this.regionChooser)) {
			this.showToast(R.string.input_error_region);
			return false;
		}
		return true;
	}

	private boolean validateStreetAddress() {
		if (!UserInputUtils.validateStreetAddress(this.recvAddrView, false)) {
			this.showToast(R.string.input_error_street);
			this.recvAddrView.requestFocus();

			return false;
		}

		return true;
	}

	private boolean validatePostNumber() {
		if (!UserInputUtils.validatePostNumber(this.recvPostView, true)) {
			this.showToast(R.string.input_error_post_number);
			this.recvPostView.requestFocus();

			return false;
		}

		return true;
	}

	private boolean validateMobilePhone() {
		if (!UserInputUtils.validateMobilePhone(this.recvMobileView, false)) {
			this.showToast(R.string.input_error_mobile);
			this.recvMobileView.requestFocus();

			return false;
		}

		return true;
	}

	private boolean validateFixedPhone() {
		if (!UserInputUtils.validateFixedPhone(this.recvPhoneView, true)) {
			this.showToast(R.string.input_error_phone);
			this.recvPhoneView.requestFocus();

			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param addrVo
	 *            the address to submit.
	 * @param type
	 *            SUBMIT_ADD or SUBMIT_MODIFY.
	 */
	protected void submitAddress(PPAddressVo addrVo, int type) {
		if ((type == SUBMIT_ADD) || (type == SUBMIT_MODIFY)) {
			// A task still running is cancelled so its reply is not handled, since AsyncTask calls
			// onCancelled instead of onPostExecute after a cancel.
			if (this.submitTask != null) {
				if(this.submitTask.getStatus() != AsyncTask.Status.FINISHED) {
					this.submitTask.cancel(true);
					this.submitTask = null;
				}
			}
			this.submitTask = new SubmitAddressTask(type);
			this.submitTask.execute(addrVo);
		}
	}

	class SubmitAddressTask extends AsyncTaskWithProgress {
		private int submitType;

		SubmitAddressTask(int type) {
			super(PPEditAddressActivity.this, true);
			this.submitType = type;
		}

		protected Object doInBackground(Object... params) {
			JSONObject jsonObj = null;
			// Expects exactly one PPAddressVo; any other parameter count posts nothing and yields
			// null.
			if (params != null && params.length == 1) {
				PPAddressVo addrVo = (PPAddressVo) params[0];
				List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>(7);
				String uk = getUk();
				String mk = getMk();
				args.add(new BasicNameValuePair("uk", uk));
				args.add(new BasicNameValuePair("mk", mk));
				args.add(new BasicNameValuePair("ver", "2"));
				// Modify adds addrId and falls through into the add case, so both types send name,
				// address, mobile, postcode and phone.
				switch (this.submitType) {
				case SUBMIT_MODIFY:
					args.add(new BasicNameValuePair("addrId", addrVo.addrId + ""));
					// do not add break here, modify shares the add fields.
				case SUBMIT_ADD:
					args.add(new BasicNameValuePair("name", addrVo.name));
					args.add(new BasicNameValuePair("address", addrVo.addrStr));
					args.add(new BasicNameValuePair("mobile", addrVo.mobile));
					args.add(new BasicNameValuePair("postcode", addrVo.postCode));
					args.add(new BasicNameValuePair("phone", addrVo.phone));
					// parseRegionId returns three parts, sent as pvid, ctid and regionId, with
					// null parts sent as empty strings. When it returns null, the region
					// parameters are left out.
					String[] rgnId = mRegionMgr.parseRegionId(addrVo.regionId);
					if (rgnId != null) {
						String pvid = rgnId[0] == null ? "" : rgnId[0];
						String ctid = rgnId[1] == null ? "" : rgnId[1];
						String regionId = rgnId[2] == null ? "" : rgnId[2];
						args.add(new BasicNameValuePair("pvid", pvid));
						args.add(new BasicNameValuePair("ctid", ctid));
						args.add(new BasicNameValuePair("regionId", regionId));
					}
					break;
				default:
					break;
				}
				String url = null;
				switch (this.submitType) {
				case SUBMIT_MODIFY:
					url = app.getEnv().getPpServerUrl() + "recvaddr/update.xhtml";
					break;
				case SUBMIT_ADD:
					url = app.getEnv().getPpServerUrl() + "recvaddr/add.xhtml";
					break;
				}
				// Runs on the worker thread; the JSON reply is handed to onPostExecute on the UI
				// thread.
				jsonObj = HttpUtils.downloadJsonByPost(PPEditAddressActivity.this, url, args);
			}
			return jsonObj;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null reply is passed on as null and judged by JsonResult inside the handlers.
			JSONObject rlt = null;
			if (result != null) {
				rlt = (JSONObject) result;
			}
			switch (this.submitType) {
			case SUBMIT_MODIFY:
				this.handleModifyResult(rlt);
				break;
			case SUBMIT_ADD:
				this.handleAddResult(rlt);
				break;
			default:
				break;
			}

		}

		private void handleAddResult(JSONObject result) {
			JsonResult rlt = new JsonResult();
			rlt.setJsonObj(result);
			rlt.parseJsonObj();

			String titleStr = PPEditAddressActivity.this.getText(R.string.add_address_title)
					.toString();
			String buttonStr = PPEditAddressActivity.this.getText(R.string.ok).toString();
			String infoStr;

			// errCode 0 means success, and the dialog's OK runs conBackListener, which closes the
			// form. Otherwise the server's errMsg2 is appended when it is not blank, and the form
			// stays open for another try.
			if (rlt.errCode == 0) {
				infoStr = PPEditAddressActivity.this.getText(R.string.add_address_success).toString();
				PPEditAddressActivity.this.showAlertDialog(titleStr, infoStr, buttonStr,
						conBackListener, null);
			} else {
				infoStr = PPEditAddressActivity.this.getText(R.string.add_address_fail).toString();
				if (!StringUtils.isBlank(rlt.errMsg2)) {
					infoStr = infoStr + "\n错误原因:" + rlt.errMsg2;
				}
				PPEditAddressActivity.this.showAlertDialog(titleStr, infoStr, buttonStr, null, null);
			}
		}

		private void handleModifyResult(JSONObject result) {
			JsonResult rlt = new JsonResult();
			rlt.setJsonObj(result);
			rlt.parseJsonObj();
			String titleStr;
			String buttonStr;
			String infoStr;
			Resources res = PPEditAddressActivity.this.getResources();
			titleStr = res.getString(R.string.modify_address_title);
			buttonStr = res.getString(R.string.ok);

			// Same outcome handling as handleAddResult, using the modify texts.
			if (rlt.errCode == 0) {
				infoStr = res.getString(R.string.modify_address_success);
				PPEditAddressActivity.this.showAlertDialog(titleStr, infoStr, buttonStr,
						conBackListener, null);
			} else {
				infoStr = res.getString(R.string.modify_address_fail);
				if (!StringUtils.isBlank(rlt.errMsg2)) {
					infoStr = infoStr + "\n错误原因:" + rlt.errMsg2;
				}
				PPEditAddressActivity.this.showAlertDialog(titleStr, infoStr, buttonStr, null, null);
			}

		}
	}

	class OperationListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button finishes, returning RESULT_OK with no data, unlike the
			// unchanged-edit path, which returns the address.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
