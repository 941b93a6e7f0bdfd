package com.qq.buy.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snap-up and discount sales (PP base): the voice snap list and its stock, the discount sessions,
 * the snap stock of an item, and making a snap deal through the queue. Seeded from
 * data/snaps.json: "voice" snaps (by activity pool) and "discount" sessions holding snaps. A
 * snap's start and end are seconds from the server's start (its clock is the one of
 * snapup/getTime); its price is in fen; title, picture,
 * seller and market price come from the item in items.json. Each snap has its own stock, which
 * successful snaps consume. An item's snap "in effect" is its running one, else the next one to
 * start, else the last one that ended. A buyer gets one deal per snap; a made deal goes into the
 * buyer's "deals" (the deal/dealInfoQuery shape).
 */
public class SnapApi {

	/** One snap: its seed and the stock left. */
	static class Snap {
		JSONObject seed;
		long start, end;
		int stock;
		/** The buyers that made a deal on it. */
		List<String> buyers = new ArrayList<String>();

		String itemCode() {
			return seed.optString("itemCode");
		}

		/** 0 not started, 1 running, 2 ended. */
		int state(long now) {
			return now < start ? 0 : now < end ? 1 : 2;
		}
	}

	/** A queued deal: the order asked for and, once handled, the answer. */
	static class Queued {
		String uin;
		Snap snap;
		ShopServer.Request order;
		JSONObject answer;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static void register(final ShopServer s) {
		final Store st = s.store;
		final List<Snap> voice = new ArrayList<Snap>();
		// Sessions by name, in the name order that the app's tabs follow.
		final TreeMap<String, List<Snap>> sessions = new TreeMap<String, List<Snap>>();
		final List<Snap> all = new ArrayList<Snap>();
		final Map<Long, Queued> queue = new HashMap<Long, Queued>();
		final long[] seq = { 0 };
		final long base = now();

		JSONObject seeds = st.object("snaps");
		JSONArray v = seeds.optJSONArray("voice");
		for (int i = 0; v != null && i < v.length(); i++) {
			voice.add(snap(v.optJSONObject(i), v.optJSONObject(i), base));
		}
		all.addAll(voice);
		JSONArray d = seeds.optJSONArray("discount");
		for (int i = 0; d != null && i < d.length(); i++) {
			JSONObject session = d.optJSONObject(i);
			List<Snap> list = new ArrayList<Snap>();
			JSONArray snaps = session.optJSONArray("snaps");
			for (int j = 0; snaps != null && j < snaps.length(); j++) {
				list.add(snap(snaps.optJSONObject(j), session, base));
			}
			sessions.put(session.optString("name"), list);
			all.addAll(list);
		}

		// The voice snaps of the pool asked for (aid).
		s.route("pp", "bargain/getVoiceItems.xhtml", req -> {
			JSONArray items = new JSONArray();
			synchronized (all) {
				for (Snap sn : voice) {
					if (!sn.seed.optString("pool").equals(req.get("aid", ""))) {
						continue;
					}
					JSONObject it = st.item(sn.itemCode());
					JSONObject o = new JSONObject();
					o.put("comdyId", sn.itemCode());
					o.put("uploadTime", sn.seed.optString("uploadTime"));
					o.put("startTime", sn.start);
					o.put("endTime", sn.end);
					o.put("state", sn.state(now()));
					o.put("recmdShortName", it.optString("title"));
					o.put("img200x200", HomeApi.picUrl(s, it));
					o.put("orgStock", sn.stock);
					o.put("activePrice", sn.seed.optInt("price") / 100.0);
					o.put("marketPrice", it.optInt("marketPrice") / 100.0);
					o.put("word", sn.seed.optString("word"));
					o.put("qqUin", Long.parseLong(it.optString("sellerUin")));
					items.put(o);
				}
			}
			return ShopServer.ok(new JSONObject().put("items", items));
		});

		// The stock left of each voice snap.
		s.route("pp", "bargain/getStocks.xhtml", req -> {
			JSONArray items = new JSONArray();
			synchronized (all) {
				for (Snap sn : voice) {
					items.put(new JSONObject().put("comdyId", sn.itemCode()).put("restStock", sn.stock));
				}
			}
			return ShopServer.ok(new JSONObject().put("items", items));
		});

		// Discount sessions by name. pos -1: the sessions that have started are filled, the later
		// ones are listed empty; pos n: the n-th session (in name order) is filled.
		s.route("pp", "bargain/specail.xhtml", req -> {
			int pos = req.getInt("pos", -1);
			long now = now();
			JSONObject data = new JSONObject();
			int i = 0;
			synchronized (all) {
				for (Map.Entry<String, List<Snap>> e : sessions.entrySet()) {
					JSONArray list = new JSONArray();
					boolean fill = pos == -1 ? e.getValue().isEmpty() || e.getValue().get(0).start <= now : pos == i;
					for (Snap sn : fill ? e.getValue() : new ArrayList<Snap>()) {
						JSONObject it = st.item(sn.itemCode());
						JSONObject o = new JSONObject();
						o.put("comdyId", sn.itemCode());
						o.put("restStock", sn.stock);
						o.put("img200x200", HomeApi.picUrl(s, it));
						o.put("img120x120", HomeApi.picUrl(s, it));
						o.put("comdyType", 0);
						o.put("saleType", 0);
						o.put("marketPrice", it.optInt("marketPrice") / 100.0);
						o.put("activePrice", sn.seed.optInt("price") / 100.0);
						o.put("recmdShortName", it.optString("title"));
						o.put("state", sn.stock == 0 ? 2 : sn.state(now));
						list.put(o);
					}
					data.put(e.getKey(), list);
					i++;
				}
			}
			return ShopServer.ok(data);
		});

		// The snap price and stock of items (itemCodes, comma separated).
		s.route("pp", "snapup/getStocksApi.xhtml", req -> {
			JSONArray items = new JSONArray();
			synchronized (all) {
				for (String code : req.get("itemCodes", "").split(",")) {
					Snap sn = inEffect(all, code.trim());
					if (sn == null) {
						continue;
					}
					JSONObject o = new JSONObject();
					o.put("uploadTime", sn.seed.optString("uploadTime"));
					o.put("price", sn.seed.optInt("price"));
					o.put("attr", sn.seed.optString("attr"));
					o.put("remainNum", sn.stock);
					o.put("stocks", new JSONArray());
					items.put(o);
				}
			}
			if (items.length() == 0) {
				return ShopServer.error(1, "不是抢购商品");
			}
			return ShopServer.ok(new JSONObject().put("items", items));
		});

		// Make a snap deal: the order is checked and queued. Failures keep "data", because the app
		// reads errCode only when data is there. Codes as the app's texts (util.Constant.ERR_MSG).
		s.route("pp", "snapup/snapUpApi.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return refused(1, "未登录");
			}
			synchronized (all) {
				Snap sn = inEffect(all, req.get("itemCode", ""));
				if (sn == null) {
					return refused(7059, "商品没找到");
				}
				if (sn.state(now()) != 1) {
					return refused(7017, "不在抢购时间");
				}
				if (req.getInt("addressId", 0) <= 0) {
					return refused(7069, "没有收货地址");
				}
				if (req.getInt("buyNum", 0) != 1) {
					return refused(7047, "每人限抢1件");
				}
				if (req.getInt("price", 0) != sn.seed.optInt("price")) {
					return refused(7016, "价格不符");
				}
				if (sn.buyers.contains(uin)) {
					return refused(7054, "已经抢购过");
				}
				if (sn.stock <= 0) {
					return refused(7022, "已抢光");
				}
				Queued q = new Queued();
				q.uin = uin;
				q.snap = sn;
				q.order = req;
				long qid = ++seq[0];
				queue.put(qid, q);
				return ShopServer.ok(new JSONObject().put("dealQueueId", qid));
			}
		});

		// The queued deal's answer: orders are handled in queue order, when one of them is first asked for.
		s.route("pp", "snapup/getQDealApi.xhtml", req -> {
			String uin = req.uin();
			long qid = req.getInt("qid", 0);
			synchronized (all) {
				Queued q = queue.get(qid);
				if (uin == null || q == null || !q.uin.equals(uin)) {
					return ShopServer.error(1, "没有这个排队");
				}
				// Earlier orders are handled first.
				for (long id = 1; id <= qid; id++) {
					Queued e = queue.get(id);
					if (e != null && e.answer == null) {
						e.answer = handle(s, e, id);
					}
				}
				return q.answer;
			}
		});
	}

	/** A queued order's answer, by the stock left: a deal, or the reason there is none. */
	static JSONObject handle(ShopServer s, Queued q, long qid) throws Exception {
		JSONObject data = new JSONObject().put("pos", 0).put("dealCode", "");
		String msg = "";
		if (q.snap.buyers.contains(q.uin)) {
			data.put("dealRet", 7054);
			msg = "已经抢购过";
		} else if (q.snap.stock <= 0) {
			data.put("dealRet", 7022);
			msg = "已抢光";
		} else {
			q.snap.stock--;
			q.snap.buyers.add(q.uin);
			data.put("dealRet", 0);
			data.put("dealCode", makeDeal(s, q.uin, q.snap, q.order, qid));
		}
		return new JSONObject().put("errCode", 0).put("msg", msg).put("data", data);
	}

	static Snap snap(JSONObject seed, JSONObject times, long base) {
		Snap sn = new Snap();
		sn.seed = seed;
		sn.start = base + times.optLong("start");
		sn.end = base + times.optLong("end");
		sn.stock = seed.optInt("stock");
		return sn;
	}

	/** The item's running snap, else its next one, else the last one that ended. */
	static Snap inEffect(List<Snap> all, String itemCode) {
		long now = now();
		Snap best = null;
		for (Snap sn : all) {
			if (!sn.itemCode().equals(itemCode)) {
				continue;
			}
			if (best == null || rank(sn, now) < rank(best, now)) {
				best = sn;
			}
		}
		return best;
	}

	private static long rank(Snap sn, long now) {
		int state = sn.state(now);
		return state == 1 ? Long.MIN_VALUE : state == 0 ? sn.start - now : Long.MAX_VALUE / 2 + (now - sn.end);
	}

	static JSONObject refused(int code, String msg) throws Exception {
		JSONObject o = ShopServer.error(code, msg);
		o.put("data", new JSONObject().put("dealQueueId", 0));
		return o;
	}

	/** The buyer's new deal, waiting for payment, in the shape of the user's deals (see OrderApi); gives its code. */
	static String makeDeal(ShopServer s, String uin, Snap sn, ShopServer.Request order, long qid) throws Exception {
		Store st = s.store;
		JSONObject it = st.item(sn.itemCode());
		int price = sn.seed.optInt("price");
		Date now = new Date();
		String code = it.optString("sellerUin") + "-" + new SimpleDateFormat("yyyyMMdd").format(now) + "-" + (1000000 + qid);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		String shopName = "";
		JSONArray shops = st.array("shops");
		for (int i = 0; i < shops.length(); i++) {
			if (shops.getJSONObject(i).optString("sellerUin").equals(it.optString("sellerUin"))) {
				shopName = shops.getJSONObject(i).optString("shopName");
			}
		}
		JSONObject item = new JSONObject();
		item.put("itemCode", sn.itemCode());
		item.put("skuId", "");
		item.put("stockAttr", order.get("stockAttr", ""));
		item.put("itemName", it.optString("title"));
		item.put("itemPic80", HomeApi.picUrl(s, it));
		item.put("itemRetailPrice", it.optInt("price"));
		item.put("itemDealPrice", price);
		item.put("itemDealCount", 1);
		item.put("itemDiscountFee", 0);
		item.put("dealSubCode", code + "-1");
		item.put("redPkgId", "0");
		item.put("itemDealState", "DS_WAIT_BUYER_PAY");
		item.put("itemDealStateDesc", "等待买家付款");
		JSONObject deal = new JSONObject();
		deal.put("dealCode", code);
		deal.put("buyerUin", Long.parseLong(uin));
		deal.put("sellerUin", Long.parseLong(it.optString("sellerUin")));
		deal.put("sellerName", shopName);
		deal.put("dealState", "DS_WAIT_BUYER_PAY");
		deal.put("dealStateDesc", "等待买家付款");
		deal.put("dealPayType", "TENPAY");
		deal.put("dealPayTypeDesc", "财付通");
		deal.put("dealRateState", "DEAL_RATE_BUYER_NO_SELLER_NO");
		deal.put("dealRateStateDesc", "买家未评价，卖家未评价");
		deal.put("dealType", "1");
		deal.put("createTime", time);
		deal.put("lastUpdateTime", time);
		deal.put("payTime", "");
		deal.put("recvfeeTime", "");
		deal.put("transportType", "2");
		deal.put("transportTypeDesc", "快递");
		deal.put("freight", 0);
		deal.put("couponFee", 0);
		deal.put("totalCouponFee", 0);
		deal.put("totalFee", price);
		deal.put("dealPayFeeTotal", price);
		deal.put("totalCash", price);
		deal.put("buyerName", order.get("buyerName", ""));
		deal.put("buyerRemark", order.get("buyerRemark", ""));
		deal.put("receiverName", order.get("buyerName", ""));
		deal.put("receiverMobile", order.get("mobile", ""));
		deal.put("receiverPhone", order.get("phone", ""));
		deal.put("receiverPostcode", order.get("postCode", ""));
		deal.put("receiverAddress", order.get("address", ""));
		deal.put("addressId", order.getInt("addressId", 0));
		deal.put("promId", "0");
		deal.put("couponId", "0");
		deal.put("cashId", "0");
		deal.put("tenpayCode", "");
		deal.put("itemList", new JSONArray().put(item));
		List<JSONObject> deals = st.user(uin, "deals", ArrayList::new);
		synchronized (deals) {
			deals.add(deal);
		}
		return code;
	}
}
