package com.qq.buy.server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The My tab and the buyer's deals (PP base unless said): the summary counts (my/summary), the
 * deal lists (deal/dealListQuery, GET or POST) and their state counts (deal/statesListQuery), a
 * deal (deal/dealInfoQuery), cancelling it (deal/cancleQuery), the confirm-receipt token
 * (pay/getCfmRcvTkApi) with its page's stand-in (pay/h5CfmRecv), the evaluation
 * (deal/makeEval), the tracking of a deal (wuliu/getWuliuInfoList) and of a parcel
 * (logistic/getLogisticDealById, plain base), and the recharge deals (vb2c/getDeals,
 * vb2c/getDealInfo, vb2c/getToken).
 *
 * Deals are the user's list of {@link OrderApi#deals} (shape in OrderApi's comment); a shipped
 * deal carries "wuliu": {companyName, companyId, wuliuCode, wuliuLog:[{dealTime (ms),
 * wlStateDesc}]} oldest first, and an evaluated one "buyerEval". Recharge deals are
 * {@link RechargeApi#deals} (shape in its comment); their pay token and page are RechargeApi's.
 * data/mydeals.json seeds both for its buyers. The coupon counts are AccountApi's unused ones.
 */
public class MyApi {

	static final String[] VB2C_STATES = { "", "待付款", "待发货", "发货中", "退款中", "交易成功", "已退款", "已取消", "支付中" };

	/** The states that the "to receive" list (idx 2) goes through, in its order. */
	static final String[] TO_RECEIVE = { "DS_WAIT_SELLER_DELIVERY", "COD_WAIT_SHIP", "DS_WAIT_BUYER_RECEIVE", "COD_SHIP_OK" };

	private static final AtomicLong SEQ = new AtomicLong(5000);

	static void register(final ShopServer s) {
		final Store st = s.store;
		seed(s);

		// Counts of the My tab: "to receive" covers every state its list shows.
		s.signedIn("pp", "my/summary.xhtml", (req, uin) -> {
			JSONObject sum = new JSONObject();
			sum.put("waitBuyerPayCount", count(st, uin, "DS_WAIT_BUYER_PAY"));
			sum.put("waitBuyerReceiveCount", count(st, uin, TO_RECEIVE));
			sum.put("waitBuyerEvalCount", list(st, uin, "DS_DEAL_END_NORMAL", true).size());
			sum.put("waitUsingShopPkgCount", unusedCoupons(st, uin, "shopCoupons"));
			sum.put("waitUsingRedPkgCount", unusedCoupons(st, uin, "cashCoupons"));
			sum.put("allDealCount", OrderApi.deals(st, uin).size());
			sum.put("colorUrl", "").put("colorDesc", "");
			return ShopServer.ok(new JSONObject().put("summary", sum));
		});

		// dealType "" = every deal; rateState=100 keeps those the buyer has not evaluated. Newest first.
		s.signedIn("pp", "deal/dealListQuery.xhtml", (req, uin) -> {
			List<JSONObject> all = list(st, uin, req.get("dealType", ""), "100".equals(req.get("rateState")));
			int size = Math.max(1, req.getInt("pageSize", 10));
			int page = Math.max(1, req.getInt("pageNo", 1));
			JSONArray out = new JSONArray();
			for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
				out.put(all.get(i));
			}
			return ShopServer.ok(new JSONObject().put("countTotal", all.size()).put("pageIndex", page)
					.put("pageTotal", (all.size() + size - 1) / size).put("dealList", out));
		});

		s.signedIn("pp", "deal/statesListQuery.xhtml", (req, uin) -> {
			JSONObject c = new JSONObject();
			c.put("totalCount", OrderApi.deals(st, uin).size());
			c.put("waitBuyerPayCount", count(st, uin, "DS_WAIT_BUYER_PAY"));
			c.put("waitSellerDeliveryCount", count(st, uin, "DS_WAIT_SELLER_DELIVERY"));
			c.put("codWaitSellerDeliveryCount", count(st, uin, "COD_WAIT_SHIP"));
			c.put("waitBuyerReceiveCount", count(st, uin, "DS_WAIT_BUYER_RECEIVE"));
			c.put("codWaitBuyerReceiveCount", count(st, uin, "COD_SHIP_OK"));
			c.put("waitBuyerEvalCount", list(st, uin, "DS_DEAL_END_NORMAL", true).size());
			c.put("endNormalCount", count(st, uin, "DS_DEAL_END_NORMAL"));
			return ShopServer.ok(c);
		});

		s.signedIn("pp", "deal/dealInfoQuery.xhtml", (req, uin) -> {
			JSONObject deal = own(st, uin, req);
			return deal == null ? ShopServer.error(2, "订单不存在") : ShopServer.ok(deal);
		});

		// Only an unpaid deal can be cancelled.
		s.signedIn("pp", "deal/cancleQuery.xhtml", (req, uin) -> {
			JSONObject deal = OrderApi.deal(st, uin, req.get("dealCode", ""));
			if (deal == null) {
				return ShopServer.error(2, "订单不存在");
			}
			synchronized (deal) {
				if (!"DS_WAIT_BUYER_PAY".equals(deal.optString("dealState"))) {
					return ShopServer.error(3, "订单当前状态不能取消");
				}
				OrderApi.setState(deal, "DS_DEAL_CANCELLED");
			}
			return ShopServer.ok(null);
		});

		// Confirm receipt, step 1: the payment service's confirm page for a shipped deal; its
		// sub-deal and fee must be the deal's own.
		s.signedIn("pp", "pay/getCfmRcvTkApi.xhtml", (req, uin) -> {
			JSONObject deal = OrderApi.deal(st, uin, req.get("dealCode", ""));
			if (deal == null || !"DS_WAIT_BUYER_RECEIVE".equals(deal.optString("dealState"))) {
				return ShopServer.error(2, "订单当前状态不能确认收货");
			}
			String first = deal.getJSONArray("itemList").getJSONObject(0).optString("dealSubCode");
			if (!first.equals(req.get("minSubDealCode")) || req.getInt("sellerFee", -1) != deal.optInt("dealPayFeeTotal")) {
				return ShopServer.error(3, "确认收货参数错误");
			}
			String token = Users.lskeyOf("cfm:" + uin + ":" + deal.optString("dealCode") + ":" + SEQ.incrementAndGet());
			cfmTokens(st).put(token, new JSONObject().put("uin", uin).put("dealCode", deal.optString("dealCode")));
			String page = s.url() + "/pp/pay/h5CfmRecv.xhtml?token=" + token;
			return ShopServer.ok(new JSONObject().put("h5PayUrl", URLEncoder.encode(page, "UTF-8"))
					.put("callbackUrl", s.url() + "/pp/pay/cfmRecvDone.xhtml"));
		});

		// Stand-in of the payment service's confirm page: what it shows, and where its confirm
		// button leads (the callback with the token, which deal/cfmRecv takes).
		s.route("pp", "pay/h5CfmRecv.xhtml", req -> {
			JSONObject t = cfmTokens(st).get(req.get("token", ""));
			if (t == null) {
				return ShopServer.error(2, "确认单不存在");
			}
			JSONObject deal = OrderApi.deal(st, t.getString("uin"), t.getString("dealCode"));
			return ShopServer.ok(new JSONObject().put("dealCode", deal.optString("dealCode"))
					.put("fee", deal.optInt("dealPayFeeTotal"))
					.put("confirmUrl", s.url() + "/pp/pay/cfmRecvDone.xhtml?token=" + req.get("token")));
		});

		// evalStrList: per sub-deal "dealSubCode~text~level(3 good, 2 medium, 1 bad)~reasons", joined
		// by ","; dsr1..dsr3 the shop's stars (1..5).
		s.signedIn("pp", "deal/makeEval.xhtml", (req, uin) -> {
			JSONObject deal = own(st, uin, req);
			if (deal == null) {
				return ShopServer.error(2, "订单不存在");
			}
			JSONObject eval = new JSONObject();
			for (int i = 1; i <= 3; i++) {
				int dsr = req.getInt("dsr" + i, 0);
				if (dsr < 1 || dsr > 5) {
					return ShopServer.error(3, "请为店铺评分");
				}
				eval.put("dsr" + i, dsr);
			}
			JSONArray items = deal.getJSONArray("itemList");
			JSONArray evals = new JSONArray();
			for (String one : req.get("evalStrList", "").split(",")) {
				String[] f = one.split("~", -1);
				int level = f.length < 4 ? 0 : CartApi.toInt(f[f.length - 2]);
				String sub = f[0];
				boolean known = false;
				for (int i = 0; i < items.length(); i++) {
					known |= items.getJSONObject(i).optString("dealSubCode").equals(sub);
				}
				if (!known || level < 1 || level > 3) {
					return ShopServer.error(4, "评价内容有误");
				}
				StringBuilder text = new StringBuilder();
				for (int i = 1; i < f.length - 2; i++) {
					text.append(i > 1 ? "~" : "").append(f[i]);
				}
				evals.put(new JSONObject().put("dealSubCode", sub).put("level", level).put("text", text.toString())
						.put("reasons", f[f.length - 1]));
			}
			eval.put("items", evals);
			synchronized (deal) {
				String rate = deal.optString("dealRateState");
				if (!"DS_DEAL_END_NORMAL".equals(deal.optString("dealState")) || !rate.startsWith("DEAL_RATE_BUYER_NO")) {
					return ShopServer.error(5, "该订单不能评价");
				}
				setRate(deal, rate.endsWith("SELLER_DONE") ? "DEAL_RATE_BUYER_DONE_SELLER_DONE" : "DEAL_RATE_BUYER_DONE_SELLER_NO");
				deal.put("buyerEval", eval);
			}
			return ShopServer.ok(null);
		});

		// A deal's tracking; a deal not shipped yet has none.
		s.signedIn("pp", "wuliu/getWuliuInfoList.xhtml", (req, uin) -> {
			JSONObject deal = OrderApi.deal(st, uin, req.get("dealId", ""));
			if (deal == null) {
				return ShopServer.error(2, "订单不存在");
			}
			JSONObject wuliu = deal.optJSONObject("wuliu");
			if (wuliu == null) {
				wuliu = new JSONObject().put("companyName", "").put("wuliuCode", "").put("wuliuLog", new JSONArray());
			}
			return ShopServer.ok(new JSONObject().put("wuliuList", wuliu));
		});

		// A parcel of the user's deals by carrier id (cid) and waybill (lid); each line of its
		// tracking is "yyyy-MM-dd HH:mm:ss" followed by the text.
		s.signedIn("", "logistic/getLogisticDealById.xhtml", (req, uin) -> {
			List<JSONObject> deals = OrderApi.deals(st, uin);
			synchronized (deals) {
				for (JSONObject d : deals) {
					JSONObject w = d.optJSONObject("wuliu");
					if (w != null && w.optString("companyId").equals(req.get("cid")) && w.optString("wuliuCode").equals(req.get("lid"))) {
						JSONArray detail = new JSONArray();
						JSONArray log = w.getJSONArray("wuliuLog");
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						for (int i = 0; i < log.length(); i++) {
							JSONObject l = log.getJSONObject(i);
							detail.put(new JSONObject().put("item", f.format(new Date(l.optLong("dealTime"))) + l.optString("wlStateDesc")));
						}
						return ShopServer.ok(new JSONObject().put("companyName", w.optString("companyName"))
								.put("logisDealId", w.optString("wuliuCode")).put("logisDetail", detail));
					}
				}
			}
			return ShopServer.error(2, "没有该包裹的物流信息");
		});

		// Recharge deals of a type (1 mobile, 3 game), newest first; pn 1-based, ps the page size.
		s.signedIn("pp", "vb2c/getDeals.xhtml", (req, uin) -> {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			List<JSONObject> all = vb2cDeals(st, uin);
			synchronized (all) {
				for (JSONObject d : all) {
					if (d.optInt("dealType") == req.getInt("dealType", 1)) {
						mine.add(0, d);
					}
				}
			}
			int size = Math.max(1, req.getInt("ps", 10));
			int page = Math.max(1, req.getInt("pn", 1));
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * size; i < mine.size() && i < page * size; i++) {
				JSONObject d = mine.get(i);
				items.put(new JSONObject().put("dealId", d.optString("dealId")).put("itemName", d.optString("itemName"))
						.put("account", d.optString("account")).put("dealGenTime", d.optLong("dealGenTime"))
						.put("dealState", d.optInt("dealState")).put("payFee", d.optInt("payFee")));
			}
			return ShopServer.ok(new JSONObject().put("items", items));
		});

		// A recharge deal; the detail's dealType is 0 for mobile, else the list's type.
		s.signedIn("pp", "vb2c/getDealInfo.xhtml", (req, uin) -> {
			JSONObject d = vb2cDeal(st, uin, req.get("dealId", ""));
			if (d == null) {
				return ShopServer.error(2, "订单不存在");
			}
			JSONObject o = new JSONObject(d.toString());
			o.put("dealType", d.optInt("dealType") == 1 ? 0 : d.optInt("dealType"));
			return ShopServer.ok(o);
		});

		// Pay token of an unpaid recharge deal: the billing service decides, the payment page is the fallback.
		s.signedIn("pp", "vb2c/getToken.xhtml", (req, uin) -> {
			JSONObject d = vb2cDeal(st, uin, req.get("dealId", ""));
			if (d == null) {
				return ShopServer.error(2, "订单不存在");
			}
			if (d.optInt("dealState") != 1) {
				return ShopServer.error(3, "该订单无需支付");
			}
			synchronized (d) {
				if (d.optString("tokenId").length() == 0) {
					d.put("tokenId", Users.lskeyOf("recharge:" + uin + ":" + d.optString("dealId")));
					d.put("bargainorId", st.object("recharge").getString("bargainorId"));
					RechargeApi.tokens(st).put(d.getString("tokenId"), new JSONObject().put("uin", uin).put("dealId", d.optString("dealId")));
				}
			}
			return ShopServer.ok(new JSONObject().put("token", d.getString("tokenId")).put("bargainorId", d.getString("bargainorId"))
					.put("pt", 0).put("t", 1).put("h5PayUrl", s.url() + "/vb2c/tenpay.xhtml?tokenId=" + d.getString("tokenId"))
					.put("callbackUrl", s.url() + "/vb2c/payDone.xhtml"));
		});
	}

	// ---------------------------------------------------------------- deals

	/** Every confirm-receipt token handed out: token → {uin, dealCode}. */
	static Map<String, JSONObject> cfmTokens(Store st) {
		return java.util.Collections.synchronizedMap(st.<Map<String, JSONObject>>user("_pay", "cfmTokens", HashMap::new));
	}

	/** The user's deals in a state ("" any), newest first; unrated: only those the buyer has not evaluated. */
	static List<JSONObject> list(Store st, String uin, String state, boolean unrated) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		List<JSONObject> deals = OrderApi.deals(st, uin);
		synchronized (deals) {
			for (JSONObject d : deals) {
				if ((state.length() == 0 || state.equals(d.optString("dealState")))
						&& (!unrated || d.optString("dealRateState").startsWith("DEAL_RATE_BUYER_NO"))) {
					out.add(0, d);
				}
			}
		}
		return out;
	}

	static int count(Store st, String uin, String... states) {
		int n = 0;
		for (String state : states) {
			n += list(st, uin, state, false).size();
		}
		return n;
	}

	/** The deal of dealCode, if the request's sellerUin is its seller. */
	static JSONObject own(Store st, String uin, ShopServer.Request req) {
		JSONObject deal = OrderApi.deal(st, uin, req.get("dealCode", ""));
		return deal != null && deal.optString("sellerUin").equals(req.get("sellerUin")) ? deal : null;
	}

	/** The unused (AccountApi's state 100) favours of a kind the user holds. */
	static int unusedCoupons(Store st, String uin, String kind) throws Exception {
		int n = 0;
		for (JSONObject f : AccountApi.held(st, kind)) {
			n += AccountApi.state(st, uin, f, null) == AccountApi.UNUSED ? 1 : 0;
		}
		return n;
	}

	static void setRate(JSONObject deal, String rate) throws Exception {
		String desc = rate.equals("DEAL_RATE_BUYER_NO_SELLER_NO") ? "买家未评价"
				: rate.equals("DEAL_RATE_BUYER_NO_SELLER_DONE") ? "卖家已评价"
				: rate.equals("DEAL_RATE_BUYER_DONE_SELLER_NO") ? "买家已评价" : "双方已评价";
		deal.put("dealRateState", rate).put("dealRateStateDesc", desc);
	}

	/** A user's recharge deals, oldest first: RechargeApi's (see its comment for the shape). */
	static List<JSONObject> vb2cDeals(Store st, String uin) {
		return RechargeApi.deals(st, uin);
	}

	static JSONObject vb2cDeal(Store st, String uin, String dealId) {
		List<JSONObject> all = vb2cDeals(st, uin);
		synchronized (all) {
			for (JSONObject d : all) {
				if (d.optString("dealId").equals(dealId)) {
					return d;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- seeds

	/**
	 * The deals of data/mydeals.json's buyers, made whole in OrderApi's shape: names, pictures and
	 * prices from the catalogue, sub-deal codes, totals (goods − couponFee + freight), the
	 * receiver and the state texts.
	 */
	static void seed(ShopServer s) {
		Store st = s.store;
		JSONObject buyers = st.object("mydeals").optJSONObject("buyers");
		if (buyers == null) {
			return;
		}
		try {
			for (Iterator<String> it = buyers.keys(); it.hasNext();) {
				String uin = it.next();
				JSONObject b = buyers.getJSONObject(uin);
				JSONObject to = b.getJSONObject("receiver");
				JSONArray seeds = b.optJSONArray("deals");
				for (int i = 0; seeds != null && i < seeds.length(); i++) {
					JSONObject d = new JSONObject(seeds.getJSONObject(i).toString());
					JSONObject shop = ItemApi.shop(st, d.optString("sellerUin"));
					String code = d.getString("dealCode");
					JSONArray items = new JSONArray();
					JSONArray lines = (JSONArray) d.remove("items");
					int goods = 0;
					for (int j = 0; j < lines.length(); j++) {
						JSONArray l = lines.getJSONArray(j);
						JSONObject item = st.item(l.getString(0));
						int price = CartApi.skuByAttr(item, l.getString(1)).optInt("price");
						goods += price * l.getInt(2);
						items.put(new JSONObject().put("itemCode", l.getString(0)).put("stockAttr", l.getString(1))
								.put("itemName", item.optString("title")).put("itemPic80", HomeApi.picUrl(s, item))
								.put("itemRetailPrice", price).put("itemDealPrice", price).put("itemDealCount", l.getInt(2))
								.put("itemDiscountFee", 0).put("dealSubCode", code + "-" + (j + 1)).put("redPkgId", "0"));
					}
					d.put("itemList", items);
					d.put("buyerUin", Long.parseLong(uin)).put("sellerName", shop == null ? "" : shop.optString("shopName"));
					boolean cod = "OFF_LINE".equals(d.optString("dealPayType"));
					d.put("dealPayTypeDesc", cod ? "货到付款" : "财付通").put("dealType", "1").put("dealTypeDesc", "一口价");
					d.put("transportType", "2").put("transportTypeDesc", cod ? "货到付款" : "快递");
					int off = d.optInt("couponFee");
					d.put("couponFee", off).put("totalCouponFee", off).put("couponId", d.optString("couponId", "0")).put("cashId", "0");
					int total = goods - off + d.optInt("freight");
					d.put("totalFee", total).put("dealPayFeeTotal", total).put("totalCash", total);
					d.put("buyerRemark", d.optString("buyerRemark")).put("sellerNote", d.optString("sellerNote"));
					d.put("receiverName", to.optString("name")).put("receiverMobile", to.optString("mobile"))
							.put("receiverPhone", to.optString("phone")).put("receiverPostcode", to.optString("postcode"))
							.put("receiverAddress", to.optString("address"));
					d.put("tenpayCode", d.getString("dealCode").replace("-", "")).put("payTime", "").put("recvfeeTime", "");
					setRate(d, d.optString("dealRateState", "DEAL_RATE_BUYER_NO_SELLER_NO"));
					OrderApi.setState(d, d.getString("dealState"));
					d.put("lastUpdateTime", d.getString("createTime"));
					OrderApi.deals(st, uin).add(d);
				}
				JSONArray vb2c = b.optJSONArray("vb2cDeals");
				for (int i = 0; vb2c != null && i < vb2c.length(); i++) {
					JSONObject d = new JSONObject(vb2c.getJSONObject(i).toString());
					d.put("dealStateDesc", VB2C_STATES[d.getInt("dealState")]);
					vb2cDeals(st, uin).add(d);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad data/mydeals.json", e);
		}
	}
}
