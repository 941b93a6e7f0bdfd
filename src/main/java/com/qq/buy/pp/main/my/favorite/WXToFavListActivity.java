/*
 * Answers a WeChat request for content with one of the user's favourite goods. onCreate either
 * starts login or fetches the first page of favourites straight away in GetFavoriteGoodListTask.
 * onLogin starts the same fetch once login succeeds, and onLoginCancel closes the screen.
 * onPostExecute fills favoriteGoods and the list adapter in the same order, so onItemClick can map
 * a tapped row back to its good and send a GetMessageFromWX response built from it. onDestroy
 * cancels a fetch that is still running.
 */
package com.qq.buy.pp.main.my.favorite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 微信向本应用索取内容时打开（WXEntryActivity 转来微信请求的全部 extras）：
 * 列出用户收藏的商品，选中的商品作为 GetMessageFromWX 的应答交回微信，然后关闭。
 * 未登录时先登录，取消登录则关闭。
 */
public class WXToFavListActivity extends SubActivity implements AdapterView.OnItemClickListener {

	private IWXAPI api;
	private ListView listView;
	/**
	 * Holds only the rows being shown, and adapter positions index straight into it.
	 */
	private List<FavoriteGoodListResult.FavoriteGood> favoriteGoods = new ArrayList<FavoriteGoodListResult.FavoriteGood>();
	/**
	 * Kept so that onDestroy can cancel a fetch that is still running when the screen closes; it
	 * stays null until a fetch starts.
	 */
	private GetFavoriteGoodListTask getFavoriteGoodListTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_pp_fav_layout);
		initBackButton();

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);

		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);

		// If the user cancels login, onLoginCancel closes this screen.
		if (!isLogin()) {
			login();
		} else {
			getFavoriteGoodListTask = new GetFavoriteGoodListTask();
			getFavoriteGoodListTask.execute();
		}
	}

	@Override
	public void onLogin(String account, String nickName, String uk, String mk) {
		super.onLogin(account, nickName, uk, mk);
		getFavoriteGoodListTask = new GetFavoriteGoodListTask();
		getFavoriteGoodListTask.execute();
	}

	@Override
	protected void onLoginCancel() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is valid for favoriteGoods because this list and the adapter's titles are
		// filled by the same loop in onPostExecute.
		FavoriteGoodListResult.FavoriteGood favoriteGood = favoriteGoods.get(position);

		// The item travels as the app's own content; extInfo carries its item code.
		WXAppExtendObject appObject = new WXAppExtendObject();
		appObject.extInfo = favoriteGood.itemCode;
		WXMediaMessage msg = new WXMediaMessage(appObject);
		msg.title = favoriteGood.itemTitle;
		// The cast truncates price to a whole int before Util.getCurrency formats it.
		msg.description = Util.getCurrency((int) favoriteGood.price);

		// The answer carries the transaction of the request WXEntryActivity passed on.
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(getIntent().getExtras());
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = req.transaction;
		resp.message = msg;
		api.sendResp(resp);
		// The screen finishes after one send, so each request gets a single answer.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task that has not FINISHED is cancelled. cancel(true) also interrupts its
		// background thread, and AsyncTask then skips onPostExecute, so the finished activity's
		// views are not touched.
		if (getFavoriteGoodListTask != null && getFavoriteGoodListTask.getStatus() != AsyncTask.Status.FINISHED) {
			getFavoriteGoodListTask.cancel(true);
		}
	}

	/**
	 * 获取已收藏的商品（第一页）
	 */
	private class GetFavoriteGoodListTask extends AsyncTask<String, Integer, FavoriteGoodListResult> {
		@Override
		protected void onPreExecute() {
			// Dialog id 0 stays up for the whole fetch, and onPostExecute removes the same id.
			showDialog(0);
		}

		@Override
		protected FavoriteGoodListResult doInBackground(String... params) {
			StringBuilder url = new StringBuilder();
			// Asks for page 0 with 10 items, identified by the user's uk and mk; pgid and ptag tag
			// the request with this screen's page id fields.
			url.append(app.getEnv().getPpServerUrl()).append("fav/getFavItemsApi.xhtml?");
			url.append("uk=").append(getUk())
					.append("&mk=").append(getMk())
					.append("&pageNo=").append(0)
					.append("&pageSize=").append(10);
			url.append("&").append("pgid=").append(pgid);
			url.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			FavoriteGoodListResult fResult = new FavoriteGoodListResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(WXToFavListActivity.this, url.toString());
			fResult.setJsonObj(jsonObj);
			// A reply that fails to parse becomes null. onPostExecute treats that like an
			// unsuccessful reply: it shows a timeout toast and leaves the list unchanged.
			if (!fResult.parseJsonObj()) {
				fResult = null;
			}
			return fResult;
		}

		@Override
		protected void onPostExecute(FavoriteGoodListResult result) {
			removeDialog(0);
			if (result != null && result.isSucceed()) {
				// Only goods on shelf (state 0) are offered, as in the favourites list.
				favoriteGoods.clear();
				List<String> titles = new ArrayList<String>();
				// Null entries are skipped, as well as goods whose state is not 0.
				for (FavoriteGoodListResult.FavoriteGood favoriteGood : result.favoriteGoodList) {
					if (favoriteGood != null && favoriteGood.state == 0) {
						favoriteGoods.add(favoriteGood);
						titles.add(favoriteGood.itemTitle);
					}
				}
				listView.setAdapter(new ArrayAdapter<String>(WXToFavListActivity.this,
						android.R.layout.simple_list_item_1, titles));
			} else {
				showToast(R.string.network_timeout);
			}
		}
	}
}
