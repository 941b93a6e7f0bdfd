/*
 * Drives the game top-up screen: a flipper that moves between a game list (child 0), an order form
 * for the chosen game (child 1) and a result page (child 2). The game list is built from cached
 * server JSON plus the user's recently used games read from the recharge content provider. Picking
 * a game loads its sections, servers and products in a background task, fills the spinners and
 * prefills the form from the newest saved order. Submitting builds an order URL from the selected
 * values and hands it to RechargeTask. Later the base class calls back into showResult and
 * saveInfoToDB.
 */
package com.qq.buy.recharge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.bean.game.ProductInfo;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.ui.EditTextPlus;
import com.qq.buy.common.ui.RechargeResultView;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.common.ui.SpinnerPlusCallback;
import com.qq.buy.recharge.contentprovider.RechargeContentProvider;
import com.qq.buy.recharge.util.GameCountValidator;
import com.qq.buy.util.JsonResultVo;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRechargeView extends RechargeView {

	/**
	 * Cache key under which the game list response is stored by InitDataGameListTask and read back
	 * by setTypeContent.
	 */
	private static final String DYNAMIC_URL="game_type.json";
	private ViewFlipper gameViewFlipper;
	private GameListView gameListView;
	private SpinnerPlus gameNameSpinner;
	private SpinnerPlus rechargeGameFeeSpinner;
	private SpinnerPlus rechargeGameTypeSpinner;
	private SpinnerPlus rechargeGameNumSpinner;
	private SpinnerPlus rechargeGameSectionSpinner;
	private SpinnerPlus rechargeGameServerSpinner;
	private EditTextPlus rechargeGameAcountEdit;
	/** 战网通行证 **/
	private EditTextPlus gameZWAcountTxt;
	private View rechargeGameSubmitBtn;
	private RechargeResultView rechargeResultGame;
	private AsyncTask<String, String, String> initDataGameListTask;

	/**
	 * Rows for the list adapter, built once by setTypeContent: recent games first, then hot games,
	 * then games grouped by first letter; showInitPage only fetches again while this is empty.
	 */
	private List<ContentValues> gameList = new ArrayList<ContentValues>();

	/**
	 * Game name to game id, filled while parsing the list; a name that appears twice keeps the id
	 * seen last.
	 */
	private Map<String, String> gameMap = new HashMap<String, String>();

	/**
	 * Section name to section code, filled by GetGameDetailTask and looked up by the selected
	 * section text when an order is built.
	 */
	private Map<String, String> sectionCodeMap = new HashMap<String, String>();
	/**
	 * Keyed by section name followed directly by server name, e.g. section "A" with server "1"
	 * gives key "A1", so equal server names in different sections stay apart.
	 */
	private Map<String, String> serverCodeMap = new HashMap<String, String>();

	/**
	 * Saved accounts for the current game, newest first, offered as history in the account field.
	 */
	private List<String> historyList = new ArrayList<String>();
	/**
	 * Saved fee, type, number, section and server for each entry of historyList, keyed the same
	 * way.
	 */
	private Map<String, ContentValues> historyMap = new HashMap<String, ContentValues>();
	
	/**
	 * Names of games this QQ number has ordered, newest first, without duplicates.
	 */
	private List<String> historyGameList=new ArrayList<String>();

	private String sum;

	private String service;

	private String acount;

	private String fee;

	private String num;

	private String section;

	private String server;

	private String type;

	private String currentGameId;

	private String currentGameName;
	
	/**
	 * Index of the flipper child last shown, so showInitPage can return to the same page.
	 */
	private int currentFlipper=0;

	protected DynamicCache dynamicCache = new DynamicCache();

	public GameRechargeView(BaseActivity activity, View contentview,
			int pgId, String pTag) {
		super(activity, contentview, pgId, pTag);
	}

	/**
	 * Must run before the other methods here, since it binds every view they use. It also loads
	 * the recent game list and wires the listeners that move between flipper pages.
	 */
	public void initGameRecharge() {
		gameListView = (GameListView) mContentView
				.findViewById(R.id.gameListView);
		gameViewFlipper = (ViewFlipper)mContentView;
		gameNameSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.gameNameLabel);
		ListView gameRealListView = (ListView) gameListView
				.findViewById(R.id.totalGameListView);
		rechargeGameFeeSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.rechargeGameFee);
		rechargeGameTypeSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.rechargeGameType);
		rechargeGameNumSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.rechargeGameNum);
		rechargeGameSectionSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.rechargeGameSection);
		rechargeGameServerSpinner = (SpinnerPlus) mContentView
				.findViewById(R.id.rechargeGameServer);
		rechargeGameAcountEdit = (EditTextPlus) mContentView
				.findViewById(R.id.gameAcountTxt);
		gameZWAcountTxt = (EditTextPlus) mContentView
				.findViewById(R.id.gameZWAcountTxt);
		rechargeGameSubmitBtn = mContentView
				.findViewById(R.id.rechargeGameSubmitBtn);
		rechargeResultGame = (RechargeResultView) mContentView
				.findViewById(R.id.rechargeResultGame);
		rechargeGameFeeSpinner.setTitle("请选择需要充值的面值");
		rechargeGameTypeSpinner.setTitle("请选择需要充值的类型");
		rechargeGameNumSpinner.setTitle("请选择需要充值的数量");
		rechargeGameSectionSpinner.setTitle("请选择分区");
		rechargeGameServerSpinner.setTitle("请选择服务器");
		// Loaded here so backReturn and setTypeContent see the recent games before the list is
		// built.
		getGameHistory();
		rechargeGameAcountEdit.setCallback(new SpinnerPlusCallback() {
			public void handler(String currentItemValue) {
				// Picking a saved account restores the spinner choices recorded with it; typed
				// text that matches no saved account leaves the spinners alone.
				ContentValues cv = historyMap.get(currentItemValue);
				if (cv != null) {
					rechargeGameFeeSpinner.setItemSelected(cv
							.getAsString("Ffee"));
					rechargeGameTypeSpinner.setItemSelected(cv
							.getAsString("Ftype"));
					rechargeGameNumSpinner.setItemSelected(cv
							.getAsString("Fnum"));
					rechargeGameSectionSpinner.setItemSelected(cv
							.getAsString("Fsection"));
					rechargeGameServerSpinner.setItemSelected(cv
							.getAsString("Fserver"));
				}

			}

		});
		gameRealListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						// The row's ViewHolder holds the shown game name, which is the key into
						// gameMap.
						setGameItem(((ViewHolder)view.getTag()).getName().getText().toString());
						
						
					}

					
				});
		gameNameSpinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the game name goes back to the list so another game can be chosen.
				gameViewFlipper.setDisplayedChild(0);
				currentFlipper=0;
				addTopbarListener();

			}
		});
		rechargeGameSubmitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				rerecharge();

			}
		});
		rechargeResultGame.findViewById(R.id.rechargeSubmitBtn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						toPay();

					}
				});
		rechargeResultGame.findViewById(R.id.rechargeContinueSubmitBtn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Continue starts over from the game list rather than the form.
						gameViewFlipper.setDisplayedChild(0);
						currentFlipper=0;
						addTopbarListener();

					}
				});

	}

	/**
	 * Builds the list from whatever the dynamic cache holds at call time, so a failed or missing
	 * parse leaves gameList empty and no adapter is set. Recent games are added with the id from
	 * gameMap, which is null for a recent game not in the current response.
	 */
	private void setTypeContent() {
		String str = dynamicCache.get(DYNAMIC_URL,activity);
		List<ContentValues> tempList = new ArrayList<ContentValues>();
		JSONObject hotGameOB;
		try {
			JSONObject result = new JSONObject(str);
			JSONArray gameArray = result.getJSONObject("data")
					.getJSONArray("hotGames");
			int i = 0;
			for (; i < gameArray.length(); i++) {
				hotGameOB = gameArray.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("name", hotGameOB.getString("name"));
				// Hot games share one fixed section key, while net games use their group's
				// firstLetter as the key.
				cv.put("sort_key", "hotGame");
				cv.put("id", hotGameOB.getString("id"));
				gameMap.put(hotGameOB.getString("name"), hotGameOB.getString("id"));
				tempList.add(cv);
			}
			JSONObject netGameOB;
			 gameArray = result.getJSONObject("data")
			.getJSONArray("netGames");
			for (i = 0; i < gameArray.length(); i++) {
				netGameOB = gameArray.getJSONObject(i);
				String firstLetter=netGameOB.getString("firstLetter");
				JSONArray gameListArray = netGameOB
				.getJSONArray("gameList");
				JSONObject gameItemOb;
				for(int j = 0; j < gameListArray.length(); j++){
					gameItemOb = gameListArray.getJSONObject(j);
					ContentValues cv = new ContentValues();
					cv.put("name", gameItemOb.getString("name"));
					cv.put("sort_key",firstLetter);
					cv.put("id", gameItemOb.getString("id"));
					gameMap.put(gameItemOb.getString("name"), gameItemOb.getString("id"));
					tempList.add(cv);
					
				}
				
			}
			
			ContentValues cv;
			// Recent games go in before tempList, so they head the adapter's rows.
			for (String gameName: historyGameList){
				  cv = new ContentValues();
				  cv.put("id", gameMap.get(gameName) );
				  cv.put("name", gameName);
				  cv.put("sort_key", "recentGame");
				  gameList.add(cv);
			}
			
			gameList.addAll(tempList);

		} catch (JSONException e) {
			Log.e("resultCode", "error", e);
		}
		if (gameList.size() > 0) {
			gameListView.setAdapter(gameList);

		}
		addTopbarListener();
		// Reread so the most recent game can be opened straight away, skipping the list for
		// returning users.
		getGameHistory();
		if(historyGameList.size()>0){
			setGameItem(historyGameList.get(0));
		}


	}

	
    @Override
	protected void showResult(boolean succ) {
		// totalFee is in fen: "1050" becomes 10.5, formatted with two decimals as "10.50" followed
		// by the yuan sign.
		BigDecimal money = new BigDecimal(Integer.parseInt(totalFee) * 0.01);
		DecimalFormat df = new DecimalFormat("0.00");
		sum = df.format(money) + "元";
		gameViewFlipper.setDisplayedChild(2);
		currentFlipper=2;
		addTopbarListener();
		// acount here is the account as typed, without any combined second account.
		rechargeResultGame.setContent(succ, acount, service, sum, selfQqNum,
				"game");
	}

	@Override
	protected void showInitPage() {
		if (gameList.size() == 0) {
			// Only when the list is still empty, so returning to this page does not refetch or
			// append duplicate rows.
			initDataGameListTask = new InitDataGameListTask().execute();
		}
		gameViewFlipper.setDisplayedChild(currentFlipper);

	}

	@Override
	protected void saveInfoToDB() {
		ContentValues contentvalues = new ContentValues();
		ContentResolver contentresolver = activity.getContentResolver();
		contentvalues.put("Fgame_name", currentGameName);
		contentvalues.put("Facount", acount);
		contentvalues.put("Ffee", fee);
		contentvalues.put("Ftype", type);
		contentvalues.put("Fnum", num);
		contentvalues.put("Fsection", section);
		contentvalues.put("Fserver", server);
		contentvalues.put("Fself_qq_num", selfQqNum);
		contentvalues.put("Fgame_modify_time",
				new Date().getTime());
		
		try {
			int deleteRet = contentresolver.delete(
					RechargeContentProvider.RechargeColumns.CONTENT_URI_GAME,
					"Facount = ? AND Fself_qq_num = ? AND Fgame_name=?"
							, new String[] { acount, selfQqNum, currentGameName});
			if (deleteRet > -1) {
				contentresolver.insert(RechargeContentProvider.RechargeColumns.CONTENT_URI_GAME,
						contentvalues);

			}
		} catch (Exception e) {
			Log.e("sql", "sql error");
		}

	}

	@Override
	protected void getHistory() {

		historyMap.clear();
		historyList.clear();
		ContentResolver contentresolver = activity.getContentResolver();
		Cursor cursor = contentresolver.query(
				RechargeContentProvider.RechargeColumns.CONTENT_URI_GAME,
				null, "Fself_qq_num = ? AND Fgame_name=?", new String[] { selfQqNum,currentGameName },
				"Fgame_modify_time DESC");
		while (cursor.moveToNext()) {
			historyList.add(cursor.getString(0));
			ContentValues cv = new ContentValues();
			cv.put("Fgame_name", cursor.getString(1));
			cv.put("Ffee", cursor.getString(2));
			cv.put("Ftype", cursor.getString(3));
			cv.put("Fnum", cursor.getString(4));
			cv.put("Fsection", cursor.getString(5));
			cv.put("Fserver", cursor.getString(6));
			historyMap.put(cursor.getString(0), cv);

		}
		cursor.close();
		rechargeGameAcountEdit.setHistoryData(Util.arrayList2Aarry(historyList),
				0);

	}

	/**
	 * Reads only the game-name column for this QQ number, ordered by modification time, so one
	 * game ordered several times yields many rows.
	 */
	private void getGameHistory(){
		historyGameList.clear();
		// keeps the most recently used games first
		Set<String> historySet=new LinkedHashSet<String>();
		ContentResolver contentresolver = activity.getContentResolver();
		Cursor cursor = contentresolver.query(
				RechargeContentProvider.RechargeColumns.CONTENT_URI_GAME,
				new String[]{"Fgame_name"}, "Fself_qq_num=?", new String[] { selfQqNum }, "Fgame_modify_time DESC");
		while (cursor.moveToNext()) {
			// A LinkedHashSet ignores later duplicates, so each game keeps the position of its
			// newest order.
			historySet.add(cursor.getString(0));
		}
		for(String item:historySet){
			historyGameList.add(item);
		}
		cursor.close();
		
	}
	
	@Override
	public void backReturn() {
		Util.hideKeyboard(activity);
		View currentView=gameViewFlipper.getCurrentView();
		// From the list, back returns to the order form only if a game could already have been
		// opened; every other case closes the activity.
		if (currentView.getId()==R.id.gameListView && historyGameList.size()>0){
			gameViewFlipper.setDisplayedChild(1);
			currentFlipper=1;
			
		}else if(currentView.getId()==R.id.gameMain){
			activity.finish();
		}else{
			activity.finish();
		}
	}

	@Override
	public void rerecharge() {
		String bc = rechargeGameNumSpinner.getSelectedItem();
		num=rechargeGameNumSpinner.getSelectedItem();
		String ac = rechargeGameAcountEdit.getText().trim();
		String pattern = currentGameId == null ? null
				: GameCountValidator.getGameValidatePattern(Integer.parseInt(currentGameId));
		if(ac.length()==0){
			showToast("请输入游戏账号");	
		}else if(pattern!=null && !ac.matches(pattern)){
			showToast("请输入正确的游戏账号");
		}else{
			// Stored before the combine step, so the result page and saved history keep the bare
			// account.
			acount=ac;
			if ("2220".equals(currentGameId)){
				String wp =gameZWAcountTxt.getText().trim();
				if(wp.length()==0){
					showToast("请输入战网通行证");
					return ;
				}
				// For game 2220 the two fields are sent joined as "second*account"; onPostExecute
				// splits saved values at the first "*" in the same way.
				ac=wp+"*"+ac;
			}

			// Taken after the combine step, so for game 2220 it equals ac as well.
			String ac1 = ac;
			String sc = sectionCodeMap.get(rechargeGameSectionSpinner.getSelectedItem());
			section=rechargeGameSectionSpinner.getSelectedItem();
			server=rechargeGameServerSpinner.getSelectedItem();
			// Server codes are keyed by section plus server text, matching how GetGameDetailTask
			// filled serverCodeMap.
			String svc = serverCodeMap.get(rechargeGameSectionSpinner
					.getSelectedItem()
					+ rechargeGameServerSpinner.getSelectedItem());
			String p = rechargeGameFeeSpinner.getSelectedItem();
			fee=rechargeGameFeeSpinner.getSelectedItem();
			String ct = URLEncoder.encode(rechargeGameTypeSpinner
					.getSelectedItem());
			type=rechargeGameTypeSpinner.getSelectedItem();
			// With no section data the spinners hold a single empty string, which maps to no code,
			// so empty codes are sent instead of "null".
			if (sc == null) {
				sc = "";
			}
			if (svc == null) {
				svc = "";
			}
			StringBuilder url=new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("vb2c/orderDealonlineGame.xhtml");
			// bc and p are appended unencoded; the account, codes and charge type are URL-encoded.
			url.append("?bc=").append(bc);
			url.append("&ac=").append(URLEncoder.encode(ac));
			url.append("&ac1=").append(URLEncoder.encode(ac1));
			url.append("&sc=").append(URLEncoder.encode(sc));
			url.append("&svc=").append(URLEncoder.encode(svc));
			url.append("&p=").append(p);
			url.append("&ct=").append(ct);
			url.append("&gameId=").append(currentGameId);
			url.append("&s=").append("4_10_102_12352_2");
			url.append("&pgid=").append(pgId);
			url.append("&ptag=").append(pTag);
			service= gameNameSpinner.getSelectedItem();

			new RechargeTask().execute(url.toString());
		}
	}
	
	/**
	 * Opens the order form for a game. The name is set before getHistory, which filters by it. The
	 * account fields are cleared so onPostExecute can prefill from history, and GetGameDetailTask
	 * then fills the spinners for the new game id.
	 */
	private void  setGameItem(String gameName){
		currentGameName=gameName;
		getHistory();
		currentGameId = gameMap.get(currentGameName);
		String[] gameNames={currentGameName};
		gameNameSpinner.setData(gameNames, 0,true);
		gameViewFlipper.setDisplayedChild(1);
		currentFlipper=1;
		rechargeGameAcountEdit.setText("");
		gameZWAcountTxt.setText("");
		addTopbarListener();
		new GetGameDetailTask().execute();
	}

	/**
	 * Fetches the game list and stores a successful response in the dynamic cache for later calls
	 * of setTypeContent.
	 */
	private class InitDataGameListTask extends AsyncTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {
			StringBuilder url=new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("vb2c/listonlineGame.xhtml");
			url.append("?uk=").append(qQBuyUserSession.getLoginToken(activity));
			url.append("&mk=").append(qQBuyUserSession.getMoblieKey());
			url.append("&pgid=").append(pgId);
			url.append("&ptag=").append(pTag);
			JsonResultVo resultVo = Util.returnForJson(activity, url.toString());
			if ("success".equals(resultVo.getResultMsg())) {
				dynamicCache.add(DYNAMIC_URL,resultVo.getData());
			} 
			return resultVo.getResultMsg();
		}

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(activity)) {
				activity.showNetworkUnavailableToast(2000);
				this.cancel(true);
			}
			// Runs on the UI thread before the fetch starts, even after the cancel above, so the
			// list is built from data already cached.
			setTypeContent();
		}

	}

	/**
	 * Loads sections, servers and products for currentGameId in the background. It fills the
	 * spinners on the UI thread and then prefills the form from the newest saved order. Its own
	 * lists and maps belong to one run; sectionCodeMap and serverCodeMap are shared with
	 * rerecharge.
	 */
	private class GetGameDetailTask extends AsyncTask<String, String, String> {

		/**
		 * Distinct product amounts in response order; they become the fee spinner's items after
		 * sorting.
		 */
		List<String> valueList = new ArrayList<String>();
		List<String> sectionList = new ArrayList<String>();
		/**
		 * Section name to its server names, used to refill the server spinner when the section
		 * changes.
		 */
		Map<String, List<String>> sectionMap = new HashMap<String, List<String>>();
		/**
		 * Amount to product. Products with the same amount merge their charge types, e.g. amounts
		 * 10 (type A, nums 1 and 2), 10 (type B) and 50 give 10 with types A and B and nums 1 and
		 * 2, plus 50.
		 */
		Map<String, ProductInfo> productMap = new TreeMap<String, ProductInfo>();

		/**
		 * Linear search; returns true if value is already in arr.
		 */
		private boolean singleRepeat(List<String> arr, String value) {
			boolean reBool = false;
			for (int i = 0; i < arr.size(); i++) {
				if (arr.get(i).equals(value)) {
					reBool = true;
					break;
				}
			}
			return reBool;
		}

		@Override
		protected String doInBackground(String... params) {
			String mk = qQBuyUserSession.getMoblieKey();
			String uk = qQBuyUserSession.getLoginToken(activity);
			StringBuilder url=new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("vb2c/queryDetailonlineGame.xhtml");
			url.append("?uk=").append(uk);
			url.append("&mk=").append(mk);
			url.append("&gameId=").append(currentGameId);
			url.append("&pgid=").append(pgId);
			url.append("&ptag=").append(pTag);
			JsonResultVo resultVo = Util.returnForJson(activity, url.toString());
			String retStr = resultVo.getResultMsg();
			JSONObject retObj = resultVo.getResultObj();
			if ("success".equals(retStr)) {
				try {
					JSONArray sectionServerListArray = retObj.getJSONObject(
							"data").getJSONArray("sectionServerList");
					for (int i = 0; i < sectionServerListArray.length(); i++) {
						JSONObject section = sectionServerListArray
								.getJSONObject(i);
						String key = section.getJSONObject("section")
								.getString("name");
						sectionList.add(key);
						sectionCodeMap.put(key, section.getJSONObject("section")
								.getString("code"));
						JSONArray serverListJSON = section
								.getJSONArray("serverList");
						List<String> serverList = new ArrayList<String>();
						for (int j = 0; j < serverListJSON.length(); j++) {
							serverList.add(serverListJSON.getJSONObject(j)
									.getString("name"));
							serverCodeMap.put(key
									+ serverListJSON.getJSONObject(j).getString(
											"name"), serverListJSON
									.getJSONObject(j).getString("code"));
						}
						sectionMap.put(key, serverList);
					}

					JSONArray productListArray = retObj.getJSONObject("data")
							.getJSONArray("productList");
					int productListArrayLen = productListArray.length();
					for (int i = 0; i < productListArrayLen; i++) {
						ProductInfo productInfo = new ProductInfo();
						JSONObject currentProduct = productListArray
								.getJSONObject(i);
						String key = currentProduct.getString("amount");
						if (!singleRepeat(valueList, key)) {
							valueList.add(key);
						}
						String type = currentProduct.getJSONObject("productInfo")
								.getString("chargeType");
						JSONArray jsonChargeNum = currentProduct
								.getJSONObject("productInfo").getJSONArray(
										"chargeNum");
						productInfo.setAmount(key);
						productInfo.getChargeType().add(type);
						List<String> chargeNum = new ArrayList<String>();
						for (int j = 0; j < jsonChargeNum.length(); j++) {
							chargeNum.add(jsonChargeNum.getString(j));
						}
						// Only the first product seen for an amount keeps its charge numbers;
						// later ones with the same amount add just their charge type.
						productInfo.setChargeNum(Util.arrayList2Aarry(chargeNum));
						if (productMap.containsKey(key) == false) {
							productInfo.setChargeType(productInfo
									.getChargeType());
							productMap.put(key, productInfo);
						} else {
							productMap.get(key).getChargeType().add(type);
						}
					}

				} catch (JSONException e) {
					Log.e("resultCode", "error", e);
				}
			}

			return retStr;
		}

		@Override
		protected void onPreExecute() {

			activity.showDialog(0);

		}

		@Override
		public void onPostExecute(String re) {
			// This result replaces the loading dialog with dialog 1 and skips filling and
			// prefilling.
			if ("serviceUnavaliable".equals(re)) {
				activity.dismissDialog(0);
				activity.showDialog(1);
			} else {
				// An empty fee list means no product was parsed, and the result message is shown
				// as a toast.
				if (valueList.size() > 0) {
					// Numeric ascending order, e.g. "100", "20", "5" becomes "5", "20", "100", so
					// the first item is the smallest fee.
					Collections.sort(valueList, new FeeComparator());
					rechargeGameFeeSpinner.setData(Util
							.arrayList2Aarry(valueList), 0, false);
					String sectionList0 = null;
					if (sectionList.size() > 0) {
						sectionList0 = sectionList.get(0);
					}
					rechargeGameFeeSpinner
							.setCallback(new SpinnerPlusCallback() {
								// A new fee refills the type and number spinners from that fee's
								// merged product.
								public void handler(String currentItemValue) {
									if (productMap.get(currentItemValue) == null) {

									} else {
										rechargeGameTypeSpinner
												.setData(Util
														.arrayList2Aarry(productMap
																.get(
																		currentItemValue)
																.getChargeType()),
														0, false);
										rechargeGameNumSpinner.setData(
                                               productMap.get(currentItemValue).getChargeNum(), 0, false
										);      
									}
								}

							});
					// Only game 2220 shows the second account field that rerecharge requires for
					// it.
					if ("2220".equals(currentGameId)){
						gameZWAcountTxt.setVisibility(View.VISIBLE);
					}else{
						gameZWAcountTxt.setVisibility(View.GONE);
					}
					
					
					if (sectionList.size() == 0) {
						rechargeGameSectionSpinner.setVisibility(View.GONE);
						rechargeGameServerSpinner.setVisibility(View.GONE);
						// Hidden spinners get one empty item so getSelectedItem still returns a
						// value, which rerecharge maps to an empty code.
						rechargeGameSectionSpinner.setData(new String[]{""}, 0, false);
						rechargeGameServerSpinner.setData(new String[]{""}, 0, false);
					} else {
						rechargeGameSectionSpinner.setVisibility(View.VISIBLE);
						rechargeGameServerSpinner.setVisibility(View.VISIBLE);
						rechargeGameSectionSpinner.setData(Util
								.arrayList2Aarry(sectionList), 0, false);
						rechargeGameSectionSpinner
								.setCallback(new SpinnerPlusCallback() {
									// A new section refills the server spinner; a section with no
									// servers hides it and leaves one empty item.
									public void handler(String currentItemValue) {
										if (sectionMap.get(currentItemValue) == null) {

										} else {
											if (sectionMap.get(currentItemValue)
													.size() > 0) {
												rechargeGameServerSpinner
														.setData(
																Util
																		.arrayList2Aarry(sectionMap
																				.get(
																						currentItemValue)),
																0, false);
											} else {
												rechargeGameServerSpinner
														.setVisibility(View.GONE);

												rechargeGameServerSpinner
														.setData(new String[]{""}, 0, false);
											}

										}
									}

								});
					}
					

					// Fills the server, type and number spinners for the first section and the
					// smallest fee.
					initAllSpinner(sectionList0, valueList.get(0));

				} else {
					showToast(re);
				}
				activity.dismissDialog(0);

				// Reloaded here because the account field's history must match the game just
				// loaded.
				getHistory();
				String account = rechargeGameAcountEdit.getText();
			
				// Prefills only when the user has not typed an account yet, using the newest saved
				// account for this game.
				if (account.length() == 0 && historyList.size() > 0) {
					String recent=historyList.get(0);
					if ("2220".equals(currentGameId)){
						// A saved "second*account" value is split at the first "*": "p*acc" puts
						// "p" in the second field and "acc" in the account field.
						int index=recent.indexOf("*");
						if (index>=0){
							gameZWAcountTxt.setText(recent.substring(0, index));
							rechargeGameAcountEdit.setText(recent.substring(index+1,recent.length()));
						}else{
						    rechargeGameAcountEdit.setText(recent);	
						}
					}else{
						rechargeGameAcountEdit.setText(recent);
					}
					ContentValues cv = historyMap.get(recent);
					// Restores the spinner choices saved with that account.
					rechargeGameFeeSpinner.setItemSelected(cv
							.getAsString("Ffee"));
					rechargeGameTypeSpinner.setItemSelected(cv
							.getAsString("Ftype"));
					rechargeGameNumSpinner.setItemSelected(cv
							.getAsString("Fnum"));
					rechargeGameSectionSpinner.setItemSelected(cv
							.getAsString("Fsection"));
					rechargeGameServerSpinner.setItemSelected(cv
							.getAsString("Fserver"));
				}
			}
		}

		/**
		 * Gives the dependent spinners content for the default section and fee. An empty server
		 * list hides the server spinner, as the section callback does.
		 */
		private void initAllSpinner(String sectionList0, String valueList0) {
			if (sectionList0 != null) {
				if (sectionMap.get(sectionList0).size() > 0) {
					rechargeGameServerSpinner.setData(Util
							.arrayList2Aarry(sectionMap.get(sectionList0)), 0, false);
				} else {
					rechargeGameServerSpinner.setVisibility(View.GONE);
					rechargeGameServerSpinner.setData(new String[]{""}, 0, false);
				}
			}
			if (valueList0 != null) {
				rechargeGameTypeSpinner.setData(Util
						.arrayList2Aarry(productMap.get(valueList0)
								.getChargeType()), 0, false);
				rechargeGameNumSpinner.setData(productMap.get(valueList0).getChargeNum(), 0, false
				);
			}
		}

	
	}

	public class FeeComparator implements Comparator<String> {
		@Override
		public int compare(String arg0, String arg1) {
			// Amounts are compared as integers, so a non-numeric amount throws
			// NumberFormatException.
			int valueA = Integer.parseInt(arg0);
			int valueB = Integer.parseInt(arg1);

			return valueA > valueB ? 1 : -1;
		}

	}

	/**
	 * Stops a list fetch still pending or running so it does not finish after the screen is left;
	 * the detail task is not tracked and is not cancelled here.
	 */
	public void cancel() {
		if (initDataGameListTask != null
				&& initDataGameListTask.getStatus() != AsyncTask.Status.FINISHED) {
			initDataGameListTask.cancel(true);
		}
		Util.hideKeyboard(activity);
	}
}
