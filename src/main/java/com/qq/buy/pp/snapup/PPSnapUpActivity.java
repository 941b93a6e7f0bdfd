/*
 * Runs one flash-sale purchase. onCreate checks the item details in the Intent and copies them
 * into a PPSnapUpOrder. It then either places the order at once with an address supplied in the
 * Intent, or opens the address picker and places the order when a valid address comes back. A
 * reply with a positive deal queue id starts polling a second endpoint with that id until the deal
 * succeeds, fails, or the retries counted by failCount run out. Each of these outcomes ends in
 * goActivity, which closes the progress dialog, opens the success or failure screen and finishes
 * this one.
 */
package com.qq.buy.pp.snapup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.IRemoteWorkerCallBack;
import com.qq.buy.base.RemoteResult;
import com.qq.buy.base.RemoteWorkTask;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.snap_up.SnapUpFailActivity;
import com.qq.buy.snap_up.bean.SnapUpGetDealResult;
import com.qq.buy.snap_up.bean.SnapUpMakeDealResult;
import com.qq.buy.util.Constant;
import com.qq.buy.util.StringUtils;

import org.json.JSONObject;

/**
 * 个性化商品秒杀
 * 
 * 
 */
public class PPSnapUpActivity extends SubActivity implements
		IRemoteWorkerCallBack {

	private static final String TAG = "PPSnapUpActivity";
	/*
	 * 页面上的购买过程需要的信息
	 */
	private PPSnapUpOrder filter = new PPSnapUpOrder();;

	/**
	 * Holds the request in flight; each new request cancels the old one before replacing it, and
	 * onDestroy cancels whatever is left.
	 */
	private RemoteWorkTask task = null;// 远程调用异步任务

	/**
	 * Passed on to the success screen; InitAndCheck replaces it with the Intent's "backClassName"
	 * when that is not blank.
	 */
	private String backClassName = "com.qq.buy.discount.DiscountHomeActivity2";

	/**
	 * Deal queue id from a successful place-order reply, reused by every retry of the result
	 * query.
	 */
	protected long dqid = 0;
	/**
	 * Counts down once per retry. Starting at 10, the result query can run up to eleven times (the
	 * first query plus ten retries) before a still-pending answer is treated as a failure.
	 */
	protected int failCount = 10;// 失败重试次数
	private PPAddressVo address;// 收货人地址
	private static final String DEFAULT_BACK_HOME = "com.qq.buy.discount.DiscountHomeActivity2";

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	/**
	 * 清空一个异步工作任务
	 * 
	 * @param workTask
	 */
	protected void clearWorkTask(AsyncTask<?, ?, ?> workTask) {
		// Accepts null. A task that has already finished is left alone, and any other is cancelled
		// with interruption allowed.
		if (workTask != null && workTask.getStatus() != AsyncTask.Status.FINISHED) {
			workTask.cancel(true);
		}
	}

	/**
	 * Returns false, so onCreate finishes the screen, when the Intent lacks an item code or upload
	 * time, or gives a sellerUin below 10000 or a price below 1. The maximum buy number is set
	 * equal to the requested number, which defaults to 1.
	 */
	private boolean InitAndCheck() {
		boolean success = false;
		Intent intent = getIntent();
		do {
			if (intent == null) {
				break;
			}
			String tmp = intent.getStringExtra("itemCode");
			if (StringUtils.isBlank(tmp)) {
				break;
			}
			filter.setItemCode(tmp);
			filter.setSellerUin(intent.getLongExtra("sellerUin", 0));
			if (filter.getSellerUin() < 10000L) {
				break;
			}
			filter.setBuyNum(intent.getIntExtra("itemNum", 1));// 购买数量
			filter.setMaxBuyNum(filter.getBuyNum());
			filter.setPrice(intent.getLongExtra("itemPrice", 0));
			if (filter.getPrice() < 1L) {
				break;
			}

			filter.setUploadTime(intent.getStringExtra("itemUploadTime"));

			if (StringUtils.isBlank(filter.getUploadTime())) {
				break;
			}
			filter.setStockAttr(intent.getStringExtra("itemStockAttr"));
			// 标识为批量审核
			if (StringUtils.isEmpty(filter.getStockAttr())) {
				filter.setProperty("0");
			} else {
				filter.setProperty("1");
			}

			tmp = intent.getStringExtra("backClassName");
			if (StringUtils.isBlank(tmp)) {
				tmp = DEFAULT_BACK_HOME;
			}
			backClassName = tmp;

			// When the Intent already carries an address, the order is placed here, before
			// onCreate sets up the views; without one, onCreate opens the address picker instead.
			this.address = (PPAddressVo) intent
					.getSerializableExtra("itemSnapAddress");
			if (this.address != null) {
				filter.setAddress(address.addrStr);
				filter.setAddressId(address.addrId);
				filter.setPostCode("" + address.postCode);
				filter.setMobile(address.mobile);
				filter.setBuyerName(address.name);
				filter.setPhone(address.phone);
				snapUpMakeDeal(this.filter);
			}
			success = true;
		} while (false);

		return success;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBackButton();
		// 1.check intent.
		if (!InitAndCheck()) {
			finish();
		} else {
			setUpViews();
			setUpListeners();
			if (this.address == null)
				startAddressActivity();
		}
	}

	private void setUpViews() {
		setContentView(R.layout.pp_snap_up_fail);
		ImageView tipsImg = (ImageView) this.findViewById(R.id.tipsImg);
		tipsImg.setImageResource(android.R.drawable.presence_away);
		TextView failTitleTv = (TextView) this.findViewById(R.id.failTitleTv);
		failTitleTv.setText(R.string.snap_up_init_title);

		this.findViewById(R.id.tipsTitleTv).setVisibility(View.GONE);
		this.findViewById(R.id.errMsgTv).setVisibility(View.GONE);

	}

	private void setUpListeners() {
		initBackButton();
	}

	public void goSnapupHome(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		do {
			// 111 is the request code that startAddressActivity uses.
			if (requestCode != 111 || data == null) {
				break;
			}
			PPAddressVo address = (PPAddressVo) data
					.getSerializableExtra("PAY_ADDRESS");
			// An address without a positive id or with blank text is handled like a cancelled
			// picker: a toast is shown and the screen closes. Unlike the Intent path, this path
			// also copies the address bookmark into the buyer remark.
			if (address == null || address.addrId <= 0
					|| StringUtils.isBlank(address.addrStr)) {
				break;
			}
			filter.setAddress(address.addrStr);
			filter.setAddressId(address.addrId);
			filter.setPostCode("" + address.postCode);
			filter.setMobile(address.mobile);
			filter.setBuyerName(address.name);
			filter.setPhone(address.phone);
			filter.setBuyerRemark(address.bookmark);
			snapUpMakeDeal(filter);
			return;
		} while (false);

		Toast.makeText(this, R.string.snap_cancel, Toast.LENGTH_LONG).show();
		finish();
	}

	private void startAddressActivity() {
		Intent intent = new Intent();
		// set which class will be start.
		intent.setClass(this, PPMyAddressActivity.class);
		intent.putExtra("need_result", "true");
		intent.putExtra("need_bookmark", "true");
		startActivityForResult(intent, 111);
	}

	@Override
	protected void onDestroy() {
		clearWorkTask(this.task);
		super.onDestroy();
	}

	// ////////内部工作逻辑

	/**
	 * 下订单(秒杀)的远程调用
	 * 
	 * @param order
	 */
	protected void snapUpMakeDeal(PPSnapUpOrder order) {
		// Shows dialog 0, which goActivity dismisses when the flow ends, so the dialog stays up
		// while the result is polled.
		showDialog(0);
		clearWorkTask(this.task);
		this.task = new RemoteWorkTask(this, this);
		String uk = getUk();
		String mk = getMk();
		// The query string carries page tracking (ptag with step 1), the keys from getUk and
		// getMk, then the order fields rendered by toHttpUrl.
		String url = app.getEnv().getPpServerUrl() + "snapup/snapUpApi.xhtml"
				+ "?pgid=" + pgid + "&ptag="
				+ PageIds.getPtag(this.sourcePgid, this.prePgid, this.iPgid, 1)
				+ "&uk=" + uk + "&mk=" + mk + "&" + order.toHttpUrl();
		this.task.execute(new String[] { "0", url });

	}

	/**
	 * 查询下单结果的远程调用
	 * 
	 * @param qid
	 */
	private void snapUpGetDeal(long qid) {
		clearWorkTask(this.task);
		// Built with a long argument instead of the callback form used for placing the order; ptag
		// step 2 marks the result query.
		this.task = new RemoteWorkTask(this, 1000L);
		String uk = getUk();
		String mk = getMk();
		String url = app.getEnv().getPpServerUrl() + "snapup/getQDealApi.xhtml"
				+ "?pgid=" + pgid + "&ptag="
				+ PageIds.getPtag(this.sourcePgid, this.prePgid, this.iPgid, 2)
				+ "&uk=" + uk + "&mk=" + mk + "&" + "qid=" + qid;
		this.task.execute(new String[] { "1", url });
	}

	/**
	 * 下单(秒杀)接口调用返回的处理逻辑
	 */
	@Override
	public boolean callBack(RemoteResult ret) {
		// Replies that are null or carry no data are ignored without leaving the screen; type 0
		// goes to MakeDealCallBack and type 1 to getDealCallBack.
		do {
			if (ret == null || ret.getDatas() == null) {
				break;
			}
			switch (ret.getType()) {
			case 0:
				// 下单
				MakeDealCallBack(ret.getDatas());
				break;

			case 1:
				// 秒下单取结果
				getDealCallBack(ret.getDatas());
				break;

			default:
				break;
			}
		} while (false);
		return false;
	}

	/**
	 * 下单的回调处理逻辑
	 * 
	 * @param json
	 * @return
	 */
	protected SnapUpMakeDealResult MakeDealCallBack(JSONObject json) {
		SnapUpMakeDealResult ret = new SnapUpMakeDealResult();

		if (json != null) {
			try {
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					// errCode and msg come from the top level of the reply and dealQueueId from
					// its "data" object; a missing errCode reads as -1.
					ret.setResult(json.optLong("errCode", -1));
					ret.setDealQueueId(data.optLong("dealQueueId", 0));
					ret.setErrmsg(json.optString("msg", ""));
				}
			} // 捕获异常
			catch (Exception e) {
				if (e != null) {
					Log.e(TAG, e.getMessage());
				}
			}
		}// end json!=null

		Log.e(TAG, "MakeDealCallBack:" + ret);

		// Success needs both errCode 0 and a queue id above zero. Anything else, including a zero
		// code with no id, goes to the failure screen.
		if (ret.result == 0 && ret.getDealQueueId() > 0) {
			MakeDealSucessCallback(ret);
		} else {
			MakeDealFailCallback(ret);
		}

		return ret;
	}

	/**
	 * 下单成功的后续操作
	 * 
	 */
	protected void MakeDealSucessCallback(SnapUpMakeDealResult ret) {
		dqid = ret.getDealQueueId();
		snapUpGetDeal(dqid);
	}

	/**
	 * 下单失败的后续操作<br/>
	 * 没有拿到正确的订单id
	 */
	protected void MakeDealFailCallback(SnapUpMakeDealResult ret) {
		// Looks up a message by the result code. For a code with no entry it falls back to entry 0
		// or 1, picked by whether the current time in milliseconds is even or odd.
		String errMsg = Constant.ERR_MSG.get((int) ret.result);
		if (errMsg == null) {
			int index = (int) (System.currentTimeMillis() % 2) == 0 ? 0 : 1;
			errMsg = Constant.ERR_MSG.get(index);
		}
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", errMsg);
		goActivity(SnapUpFailActivity.class, bundle);
	}

	/********************* getDealCallBack begin *******************/
	/**
	 * 获取下单结果的回调处理逻辑
	 * 
	 * @param json
	 * @return
	 */
	protected SnapUpGetDealResult getDealCallBack(JSONObject json) {
		SnapUpGetDealResult ret = new SnapUpGetDealResult();
		if (json != null) {
			try {
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					// dealRet, pos and dealCode are all read from "data"; a missing pos reads as
					// -1, which the branch below treats as still pending.
					ret.setResult(data.optLong("dealRet", -1));
					ret.setProcState(data.optLong("pos", -1));
					ret.setDisBDealId(data.optString("dealCode", ""));
					ret.setErrmsg(json.optString("msg", ""));
				}
				// 捕获异常
			} catch (Exception e) {
				if (e != null) {
					Log.e(TAG, e.getMessage());
				}
			}
		}// end json!=null
		// The checks run in order: result 0 with pos 0 is success, pos -1 is a retry whatever the
		// result, and every other combination is a failure.
		if (ret.getResult() == 0 && ret.getProcState() == 0) {
			getDealSuccessCallBack(ret);
		}
		// 重试
		else if (ret.getProcState() == -1) {
			getDealRetryCallBack(ret);
		}

		else {
			getDealFailCallBack(ret);
		}
		return ret;
	}

	/**
	 * 获取下单结果的成功回调
	 * 
	 */
	protected void getDealSuccessCallBack(SnapUpGetDealResult ret) {
		// Zeroing failCount here and in getDealFailCallBack stops any further retries.
		failCount = 0;
		Bundle bundle = new Bundle();
		bundle.putString("dealCode", ret.getDisBDealId());
		bundle.putString("backClassName", backClassName);
		bundle.putLong("sellerUin", filter.getSellerUin());
		goActivity(PPSnapUpSuccesslActivity.class, bundle);
	}

	/**
	 * 查询结果的重试逻辑,如果此前一直出错,需要条件跳转失败页面
	 * 
	 */
	protected void getDealRetryCallBack(SnapUpGetDealResult ret) {
		// Each retry uses up one unit of failCount and reuses dqid. When none are left, the
		// pending answer is reported as a failure.
		if (failCount > 0) {
			failCount--;
			snapUpGetDeal(dqid);
		} else {
			getDealFailCallBack(ret);
		}
	}

	/**
	 * 查询下单结果,返回错误的时后,调转到失败页面或产生其它动作
	 */
	protected void getDealFailCallBack(SnapUpGetDealResult ret) {

		failCount = 0;
		String errMsg = Constant.ERR_MSG.get((int) ret.result);
		if (errMsg == null) {
			int index = (int) (System.currentTimeMillis() % 2) != 0 ? 1 : 0;
			errMsg = Constant.ERR_MSG.get(index);
		}
		Bundle bundle = new Bundle();
		bundle.putString("errMsg", errMsg);
		goActivity(SnapUpFailActivity.class, bundle);
	}

	protected void goActivity(Class<?> cls, Bundle bundle) {
		// Finishes after starting the target, so going back does not return to this screen.
		dismissDialog(0);
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		finish();
	}

}
