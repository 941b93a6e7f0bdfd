package com.qq.buy.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recharge (vb2c, recharge.SubChargeActivity): mobile top-up, QQ services and online games.
 * Seeded from data/recharge.json: the mobile options (amount in yuan, price in fen), the stock of
 * each mobile amount (kept as state: a mobile order takes one), the carrier of each 3-digit number
 * segment and the province of each 7-digit prefix, the QQ services (per unit: amount = face value
 * in yuan, price in fen; an order of count units pays price × count), the game list and each
 * game's sections, servers and products (a product's amount is yuan per unit; an order of bc units
 * pays amount × 100 × bc fen). Listings need no login; orders do.
 * <p>
 * An order makes a recharge deal and answers its pay token ({tokenId, bargainorId, totalFee,
 * tenpayUrl, callbackUrl, pt}); paying goes through the billing service on the phone, which
 * reports nothing here, so a deal stays unpaid. Deals are kept per user in
 * {@code store.user(uin, "rechargeDeals", ArrayList::new)}, a {@code List<JSONObject>}, newest
 * last, each:
 * <pre>
 * {"dealId":"1717171717001" (string), "dealType":1 mobile | 2 QQ service | 3 game,
 *  "itemName":"手机话费充值50元", "account":"13800138000" (number, QQ or game account),
 *  "num":1 (units), "fee":5000 (face value, fen), "payFee":4980 (to pay, fen),
 *  "dealState":1 (1 待付款 as Vb2cDealActivity names states), "dealStateDesc":"待付款",
 *  "dealGenTime":1717171717 (seconds), "tokenId":"…", "bargainorId":"…",
 *  "sellerName":"…", "svrPhone":"…"}
 * </pre>
 */
public class RechargeApi {

	private static final AtomicLong SEQ = new AtomicLong();

	static void register(final ShopServer s) {
		final Store st = s.store;

		// Mobile options: {"defaultIndex","tips","options":[{"amount","price"}]}.
		s.route("", "vb2c/listOptionsmobile.xhtml", req -> ShopServer.ok(seed(st, "mobile")));

		// Carrier and province of a number: {"province","isp"}; an unknown segment is an error.
		s.route("pp", "vb2c/mobileLocation.xhtml", req -> {
			String mo = req.get("mo", "");
			String isp = mo.matches("1\\d{10}") ? st.object("recharge").getJSONObject("mobileSegments").optString(mo.substring(0, 3), "") : "";
			if (isp.length() == 0) {
				return ShopServer.error(1, "未知号段");
			}
			String province = st.object("recharge").getJSONObject("mobileAreas").optString(mo.substring(0, 7), "");
			return ShopServer.ok(new JSONObject().put("province", province).put("isp", isp));
		});

		// Stock of an amount for a number: m, a (fen). {"stock":n}.
		s.route("", "vb2c/checkstockmobile.xhtml", req -> {
			int a = req.getInt("a", 0);
			if (!req.get("m", "").matches("1\\d{10}") || a % 100 != 0 || mobileOption(st, a / 100) == null) {
				return ShopServer.error(2, "参数错误");
			}
			return ShopServer.ok(new JSONObject().put("stock", mobileStock(st).get(Integer.toString(a / 100))));
		});

		// Mobile order: m, a (yuan). Takes one of the amount's stock.
		s.route("", "vb2c/orderDealmobile.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(1, "请先登录");
			}
			String m = req.get("m", "");
			int a = req.getInt("a", 0);
			JSONObject option = mobileOption(st, a);
			if (!m.matches("1\\d{10}") || option == null) {
				return ShopServer.error(2, "手机号码或面值有误");
			}
			Map<String, Integer> stock = mobileStock(st);
			synchronized (stock) {
				int left = stock.get(Integer.toString(a));
				if (left <= 0) {
					return ShopServer.error(3, "该面值暂时缺货");
				}
				stock.put(Integer.toString(a), left - 1);
			}
			return ShopServer.ok(deal(s, uin, 1, "手机话费充值" + a + "元", m, 1, a * 100, option.getInt("price")));
		});

		// QQ services: {"qqserviceList":[…]}.
		s.route("", "vb2c/list4cqqService.xhtml", req -> ShopServer.ok(seed(st, "qqService")));

		// QQ service order: gid, amount, bc (count), cuin (the QQ to top up).
		s.route("", "vb2c/recharge4cqqService.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(1, "请先登录");
			}
			String cuin = req.get("cuin", "");
			if (!cuin.matches("[1-9]\\d{4,10}")) {
				return ShopServer.error(2, "请输入正确的QQ号码");
			}
			JSONArray list = st.object("recharge").getJSONObject("qqService").getJSONArray("qqserviceList");
			for (int i = 0; i < list.length(); i++) {
				JSONObject service = list.getJSONObject(i);
				if (!service.getString("gid").equals(req.get("gid", ""))) {
					continue;
				}
				JSONArray options = service.getJSONArray("options");
				for (int j = 0; j < options.length(); j++) {
					JSONObject o = options.getJSONObject(j);
					if (o.getInt("amount") == req.getInt("amount", -1) && o.getInt("count") == req.getInt("bc", -1)) {
						int count = o.getInt("count");
						String label = "Q币".equals(service.getString("uint")) ? o.getInt("amount") + "Q币" : count + "月";
						return ShopServer.ok(deal(s, uin, 2, service.getString("name") + label, cuin, count,
								o.getInt("amount") * count * 100, o.getInt("price") * count));
					}
				}
			}
			return ShopServer.error(3, "该服务暂不能充值");
		});

		// Game list: {"hotGames":[{name,id}],"netGames":[{firstLetter,gameList}]}.
		s.route("", "vb2c/listonlineGame.xhtml", req -> ShopServer.ok(seed(st, "games")));

		// A game's sections, servers and products: gameId.
		s.route("", "vb2c/queryDetailonlineGame.xhtml", req -> {
			JSONObject game = gameDetail(st, req.get("gameId", ""));
			if (game == null) {
				return ShopServer.error(4, "该游戏暂不支持充值");
			}
			return ShopServer.ok(new JSONObject().put("sectionServerList", game.get("sectionServerList"))
					.put("productList", game.get("productList")));
		});

		// Game order: gameId, p (amount), ct (charge type), bc (units), ac / ac1 (account, "pass*acc"
		// for a game that needs a pass), sc / svc (section and server codes, "" for a game without).
		s.route("", "vb2c/orderDealonlineGame.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(1, "请先登录");
			}
			JSONObject game = gameDetail(st, req.get("gameId", ""));
			if (game == null) {
				return ShopServer.error(4, "该游戏暂不支持充值");
			}
			String ac = req.get("ac", "");
			boolean passOk = !game.optBoolean("needPass") || ac.matches("[^*]+\\*[^*]+");
			if (ac.length() == 0 || !ac.equals(req.get("ac1", "")) || !passOk) {
				return ShopServer.error(2, "游戏账号有误");
			}
			if (!serverOk(game.getJSONArray("sectionServerList"), req.get("sc", ""), req.get("svc", ""))) {
				return ShopServer.error(5, "请选择分区和服务器");
			}
			int p = req.getInt("p", 0), bc = req.getInt("bc", 0);
			JSONArray products = game.getJSONArray("productList");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				JSONObject info = product.getJSONObject("productInfo");
				if (product.getInt("amount") == p && info.getString("chargeType").equals(req.get("ct", ""))
						&& info.getJSONArray("chargeNum").toString().contains("\"" + bc + "\"")) {
					String name = gameName(st, req.get("gameId", ""));
					return ShopServer.ok(deal(s, uin, 3, name + info.getString("chargeType") + p + "元×" + bc, ac, bc,
							p * 100 * bc, p * 100 * bc));
				}
			}
			return ShopServer.error(3, "该面值暂不能充值");
		});

		// Stand-in of the payment page a pay token points at: it takes no payment, so it answers
		// the token's deal as unpaid.
		s.route("", "vb2c/tenpay.xhtml", req -> {
			JSONObject t = tokens(st).get(req.get("tokenId", ""));
			if (t == null) {
				return ShopServer.error(2, "支付单不存在");
			}
			return ShopServer.ok(new JSONObject().put("dealId", t.getString("dealId")).put("payState", "unpaid"));
		});
	}

	/** A copy of a seed part of recharge.json. */
	static JSONObject seed(Store st, String part) throws Exception {
		return new JSONObject(st.object("recharge").getJSONObject(part).toString());
	}

	static JSONObject mobileOption(Store st, int yuan) throws Exception {
		JSONArray options = st.object("recharge").getJSONObject("mobile").getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).getInt("amount") == yuan) {
				return options.getJSONObject(i);
			}
		}
		return null;
	}

	/** Stock left by mobile amount (yuan), from the seed on first use. */
	static Map<String, Integer> mobileStock(Store st) {
		return st.user("_recharge", "mobileStock", () -> {
			Map<String, Integer> m = new HashMap<String, Integer>();
			JSONObject seed = st.object("recharge").optJSONObject("mobileStock");
			for (Iterator<String> it = seed.keys(); it.hasNext();) {
				String k = it.next();
				m.put(k, seed.optInt(k));
			}
			return m;
		});
	}

	static JSONObject gameDetail(Store st, String gameId) throws Exception {
		return st.object("recharge").getJSONObject("gameDetails").optJSONObject(gameId);
	}

	static String gameName(Store st, String gameId) throws Exception {
		JSONObject games = st.object("recharge").getJSONObject("games");
		List<JSONArray> lists = new ArrayList<JSONArray>();
		lists.add(games.getJSONArray("hotGames"));
		JSONArray net = games.getJSONArray("netGames");
		for (int i = 0; i < net.length(); i++) {
			lists.add(net.getJSONObject(i).getJSONArray("gameList"));
		}
		for (JSONArray list : lists) {
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("id").equals(gameId)) {
					return list.getJSONObject(i).getString("name");
				}
			}
		}
		return gameId;
	}

	/** A game without sections takes empty codes; else a section of it, and one of its servers if it has any. */
	static boolean serverOk(JSONArray sections, String sc, String svc) throws Exception {
		if (sections.length() == 0) {
			return sc.length() == 0 && svc.length() == 0;
		}
		for (int i = 0; i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i);
			if (!section.getJSONObject("section").getString("code").equals(sc)) {
				continue;
			}
			JSONArray servers = section.getJSONArray("serverList");
			if (servers.length() == 0) {
				return svc.length() == 0;
			}
			for (int j = 0; j < servers.length(); j++) {
				if (servers.getJSONObject(j).getString("code").equals(svc)) {
					return true;
				}
			}
		}
		return false;
	}

	static List<JSONObject> deals(Store st, String uin) {
		return st.user(uin, "rechargeDeals", ArrayList::new);
	}

	/** Every pay token handed out: tokenId → {uin, dealId}. */
	static Map<String, JSONObject> tokens(Store st) {
		return java.util.Collections.synchronizedMap(st.<Map<String, JSONObject>>user("_recharge", "payTokens", HashMap::new));
	}

	/** Makes an unpaid recharge deal for the user and answers its pay token. */
	static JSONObject deal(ShopServer s, String uin, int type, String itemName, String account, int num, int fee, int payFee)
			throws Exception {
		Store st = s.store;
		long now = System.currentTimeMillis() / 1000;
		String dealId = now + String.format("%03d", SEQ.incrementAndGet() % 1000);
		String tokenId = Users.lskeyOf("recharge:" + uin + ":" + dealId);
		String bargainorId = st.object("recharge").getString("bargainorId");
		JSONObject seller = st.object("recharge").getJSONObject("seller");
		JSONObject deal = new JSONObject().put("dealId", dealId).put("dealType", type).put("itemName", itemName)
				.put("account", account).put("num", num).put("fee", fee).put("payFee", payFee).put("dealState", 1)
				.put("dealStateDesc", "待付款").put("dealGenTime", now).put("tokenId", tokenId)
				.put("bargainorId", bargainorId).put("sellerName", seller.getString("sellerName"))
				.put("svrPhone", seller.getString("svrPhone"));
		List<JSONObject> deals = deals(st, uin);
		synchronized (deals) {
			deals.add(deal);
		}
		tokens(st).put(tokenId, new JSONObject().put("uin", uin).put("dealId", dealId));
		return new JSONObject().put("tokenId", tokenId).put("bargainorId", bargainorId).put("totalFee", Integer.toString(payFee))
				.put("tenpayUrl", s.url() + "/vb2c/tenpay.xhtml?tokenId=" + tokenId)
				.put("callbackUrl", s.url() + "/vb2c/payDone.xhtml").put("pt", 0);
	}
}
