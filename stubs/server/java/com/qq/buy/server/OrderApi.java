package com.qq.buy.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order and payment endpoints (PP base): the receiving addresses list (recvaddr/list), confirming
 * cart lines (cart/confirmOrderV2, the older cart/confirmOrder; lines must be in the user's cart)
 * and a single item (deal/submitV2Order), favours (promote/queryPromote), placing orders
 * (cart/makeOrder, deal/submitOrder), cash on delivery (shippingfee/getCod), pay tokens
 * (pay/gettksApi: the payment page only; pay/getTokenApi: the billing service, else the page),
 * the payment report that a token's tenPayUrl names (pay/notify), the payment page's stand-in
 * (pay/h5Pay, which takes no payment) and confirm receipt (deal/cfmRecv).
 *
 * Favours come from data/promotions.json: shop promotions and shop coupons per seller, cash coupons
 * and red packets for any shop, each usable from its "limit" (fen). Shipping comes from the
 * seller's template in data/freight.json (rule "默认"; base + add per further piece), flat fees of
 * promotions.json "shipping" without one, free when every item has freeMail 1. Cash on delivery
 * adds shipping.codService and drops coupons and red packets.
 *
 * A user's deals: store.user(uin, "deals") is a List&lt;JSONObject&gt;, newest last, each:
 * <pre>
 * {"dealCode":"20001-20240101-1001","buyerUin":10001,"sellerUin":20001,"sellerName":"…",
 *  "dealState":"DS_WAIT_BUYER_PAY","dealStateDesc":"等待买家付款",
 *  "dealPayType":"TENPAY"|"OFF_LINE"|"WXPAY","dealPayTypeDesc":"…",
 *  "dealRateState":"DEAL_RATE_BUYER_NO_SELLER_NO","dealRateStateDesc":"…","dealType":"1",
 *  "createTime":"yyyy-MM-dd HH:mm:ss","lastUpdateTime":…,"payTime":"","recvfeeTime":"",
 *  "transportType":"2","transportTypeDesc":"快递","freight":1000,"couponFee":500,
 *  "totalCouponFee":500,"totalFee":…,"dealPayFeeTotal":…,"totalCash":…,"buyerRemark":"…",
 *  "receiverName":…,"receiverMobile":…,"receiverPhone":…,"receiverPostcode":…,"receiverAddress":…,
 *  "addressId":12,"promId":"0","couponId":"0","cashId":"0","tenpayCode":"",
 *  "itemList":[{"itemCode":…,"skuId":"1","stockAttr":"颜色:白色","itemName":…,"itemPic80":…,
 *     "itemRetailPrice":3900,"itemDealPrice":3900,"itemDealCount":2,"itemDiscountFee":0,
 *     "dealSubCode":"<dealCode>-1","redPkgId":"0","itemDealState":…,"itemDealStateDesc":…}]}
 * </pre>
 * All money is int fen; totalFee = goods − couponFee + freight (cash on delivery: its fee included).
 * States: DS_WAIT_BUYER_PAY (to pay online or by WeChat) → DS_WAIT_SELLER_DELIVERY on the payment
 * report; COD_WAIT_SHIP (cash on delivery); DS_WAIT_BUYER_RECEIVE or COD_SHIP_OK →
 * DS_DEAL_END_NORMAL on deal/cfmRecv (shipping is the seller's: nothing here moves a deal there). {@link #setState} keeps the
 * descriptions in step. A user's addresses are read from store.user(uin, "addresses"), entries in
 * the recvaddr/list shape {addressId, name, mobile, phone, postcode, address, regionId, lastUsedTime}.
 */
public class OrderApi {

	static final String[][] STATES = {
		{ "DS_WAIT_BUYER_PAY", "等待买家付款" },
		{ "DS_WAIT_SELLER_DELIVERY", "买家已付款，等待卖家发货" },
		{ "COD_WAIT_SHIP", "货到付款，等待卖家发货" },
		{ "DS_WAIT_BUYER_RECEIVE", "卖家已发货，等待买家确认收货" },
		{ "COD_SHIP_OK", "货到付款，卖家已发货" },
		{ "DS_DEAL_END_NORMAL", "交易成功" },
		{ "DS_DEAL_CANCELLED", "交易已取消" } };

	private static final AtomicLong SEQ = new AtomicLong(1000);

	static void register(final ShopServer s) {
		final Store st = s.store;

		// The user's receiving addresses (the order screens take the latest used).
		s.signedIn("pp", "recvaddr/list.xhtml", (req, uin) -> {
			List<JSONObject> addrs = st.user(uin, "addresses", ArrayList::new);
			JSONArray list = new JSONArray();
			synchronized (addrs) {
				for (JSONObject a : addrs) {
					list.put(a);
				}
			}
			JSONObject recv = new JSONObject().put("addressList", list);
			return ShopServer.ok(new JSONObject().put("recvAddrs", recv).put("regions", new JSONObject()));
		});

		// Cart lines → deals per shop, with favours and shipping; unbuyable lines in a last deal
		// with sellerUin 0.
		s.signedIn("pp", "cart/confirmOrderV2.xhtml", (req, uin) -> {
			String payType = req.get("payType", "0");
			List<Deal> deals = group(st, CartApi.lines(req.get("itemList", "")), payType, HomeApi.cart(st, uin));
			if (deals.isEmpty()) {
				return ShopServer.error(2, "没有要结算的商品");
			}
			String bad = codRefused(deals, payType);
			if (bad != null) {
				return ShopServer.error(3, bad);
			}
			JSONArray list = new JSONArray();
			int total = 0;
			for (Deal d : deals) {
				if (d.valid()) {
					d.promId = best(st, d);
					total += d.goods();
				}
				list.put(v2Deal(s, d));
			}
			return ShopServer.ok(new JSONObject().put("totalPrice", total).put("dealList", list));
		});

		// The older confirm: packages with promotion rules, and the red packets and coupons the
		// client matches itself.
		s.signedIn("pp", "cart/confirmOrder.xhtml", (req, uin) -> {
			return oldConfirm(s, CartApi.lines(req.get("itemList", "")), req.get("payType", "0"), HomeApi.cart(st, uin));
		});

		// The older screen's single-item confirm: it, sa (attr), ic (count), pt.
		s.signedIn("pp", "deal/submitV2Order.xhtml", (req, uin) -> {
			List<String[]> one = new ArrayList<String[]>();
			one.add(new String[] { req.get("it", ""), req.get("sa", ""), req.get("ic", "0") });
			return oldConfirm(s, one, req.get("pt", "0"), null);
		});

		// dealList: per deal "dealId~sellerUin~payType~promotion~mailFee~shopType~totalType;favorId$…~
		// itemCode;num;priceType;attr;redPkgId$…", joined by ",". The picks come back checked;
		// reqsource=1 (a first query) picks the best promotion itself.
		s.signedIn("pp", "promote/queryPromote.xhtml", (req, uin) -> {
			JSONArray list = new JSONArray();
			int total = 0;
			for (String ds : req.get("dealList", "").split(",")) {
				String[] f = ds.split("~", -1);
				if (f.length < 8) {
					continue;
				}
				Deal d = new Deal();
				d.dealId = CartApi.toInt(f[0]);
				d.seller = f[1];
				d.payType = f[2];
				for (String fav : f[6].split("\\$")) {
					String[] tf = fav.split(";", -1);
					if (tf.length == 2) {
						d.pick(tf[0].trim(), tf[1].trim());
					}
				}
				for (String is : f[7].split("\\$")) {
					String[] itf = is.split(";", -1);
					if (itf.length < 5) {
						continue;
					}
					Line l = line(st, itf[0], itf[3], CartApi.toInt(itf[1]));
					l.redId = itf[4].trim();
					d.lines.add(l);
				}
				if (!d.valid()) {
					return ShopServer.error(2, "商品已无法购买");
				}
				if ("1".equals(req.get("reqsource"))) {
					d.promId = best(st, d);
				}
				total += d.goods();
				JSONObject o = v2Deal(s, d);
				JSONArray ships = new JSONArray();
				int mailFee = CartApi.toInt(f[4]);
				ships.put(new JSONObject().put("name", "1".equals(d.payType) ? "货到付款" : "快递")
						.put("fee", "1".equals(d.payType) ? mailFee + codService(st) : mailFee));
				o.put("shipCalcInfos", ships);
				list.put(o);
			}
			if (list.length() == 0) {
				return ShopServer.error(2, "没有要结算的商品");
			}
			return ShopServer.ok(new JSONObject().put("totalPrice", total).put("dealList", list));
		});

		// orderStrList (ver 3): per deal "payType~promId~sellerUin~mailType~cashId~" +
		// "code$attr$num$orderPriceType$redPkgId~"… + "memo~couponId,"; ver 2 has no cashId. One
		// dealList entry per deal string, blank dealCode for a deal that could not be made.
		s.signedIn("pp", "cart/makeOrder.xhtml", (req, uin) -> {
			JSONObject addr = address(st, uin, req.get("adid", ""));
			if (addr == null) {
				return ShopServer.error(2, "收货地址不存在");
			}
			boolean v3 = req.getInt("ver", 2) >= 3;
			JSONArray list = new JSONArray();
			StringBuilder made = new StringBuilder();
			for (String ds : req.get("orderStrList", "").split(",")) {
				String[] f = ds.split("~", -1);
				int first = v3 ? 5 : 4;
				if (f.length < first + 2) {
					continue;
				}
				Deal d = new Deal();
				d.payType = req.get("payType", f[0]);
				d.promId = f[1];
				d.seller = f[2];
				d.mailType = f[3];
				d.cashId = v3 ? f[4] : "0";
				for (int i = first; i < f.length - 2; i++) {
					String[] itf = f[i].split("\\$", -1);
					if (itf.length >= 5) {
						Line l = line(st, itf[0], itf[1], CartApi.toInt(itf[2]));
						l.redId = itf[4];
						d.lines.add(l);
					}
				}
				d.memo = f[f.length - 2];
				d.couponId = f[f.length - 1];
				JSONObject deal = create(s, uin, addr, d);
				list.put(new JSONObject().put("dealCode", deal == null ? "" : deal.optString("dealCode")));
				if (deal != null) {
					made.append(made.length() == 0 ? "" : ",").append(deal.optString("dealCode"));
				}
			}
			if (list.length() == 0) {
				return ShopServer.error(3, "没有要下单的商品");
			}
			return ShopServer.ok(new JSONObject().put("deals", made.toString()).put("dealList", list));
		});

		// The single fixed-price item's order: it, ic, adid, sa, prt, cashId, coupId, prId, pkgid,
		// bn (memo), et (mail type), pt (pay type). Answers the new deal.
		s.signedIn("pp", "deal/submitOrder.xhtml", (req, uin) -> {
			JSONObject addr = address(st, uin, req.get("adid", ""));
			if (addr == null) {
				return ShopServer.error(103, "收货地址不存在");
			}
			Deal d = new Deal();
			Line l = line(st, req.get("it", ""), req.get("sa", ""), req.getInt("ic", 0));
			l.redId = req.get("pkgid", "0");
			d.lines.add(l);
			d.seller = l.item == null ? "" : l.item.optString("sellerUin");
			d.payType = req.get("pt", "0");
			d.mailType = req.get("et", "");
			d.promId = req.get("prId", "0");
			d.couponId = req.get("coupId", "0");
			d.cashId = req.get("cashId", "0");
			d.memo = req.get("bn", "");
			if ("1".equals(d.payType) && codAmountRefused(st, d.goods())) {
				return ShopServer.error(2082, "货到付款订单金额区间应在5元至10000元");
			}
			JSONObject deal = create(s, uin, addr, d);
			if (deal == null) {
				return ShopServer.error(103, "订单提交失败");
			}
			return ShopServer.ok(deal);
		});

		// Cash on delivery for one seller's deal: shipping (codShip) and the service fee; the deal
		// must come to 5 to 10000 yuan.
		s.route("pp", "shippingfee/getCod.xhtml", req -> {
			if (codAmountRefused(st, req.getInt("dealTotalFee", 0))) {
				return ShopServer.error(2082, "货到付款订单金额区间应在5元至10000元");
			}
			int fee = codShip(st, req.get("sellerUin", ""), req.getInt("buyNum", 1));
			JSONObject detail = new JSONObject().put("mailType", 2).put("name", "货到付款").put("fee", fee)
					.put("codCountFee", codService(st)).put("codShipFree", fee == 0 ? 1 : 0);
			return ShopServer.ok(new JSONObject().put("sftplDetail", detail));
		});

		// Merged pay token for the deals a cart order made: paid on the payment page (H5).
		s.signedIn("pp", "pay/gettksApi.xhtml", (req, uin) -> {
			List<String> codes = new ArrayList<String>();
			for (String code : req.get("deals", "").split(",")) {
				JSONObject deal = deal(st, uin, code.trim());
				if (deal != null && "DS_WAIT_BUYER_PAY".equals(deal.optString("dealState"))) {
					codes.add(code.trim());
				}
			}
			if (codes.isEmpty()) {
				return ShopServer.error(2, "没有待支付的订单");
			}
			return ShopServer.ok(token(s, uin, codes, 2, "1"));
		});

		// One deal's pay token (sellerUin, dealCode, payDesc): the billing service decides, the
		// payment page is the fallback.
		s.signedIn("pp", "pay/getTokenApi.xhtml", (req, uin) -> {
			JSONObject deal = deal(st, uin, req.get("dealCode", ""));
			if (deal == null || !deal.optString("sellerUin").equals(req.get("sellerUin", ""))) {
				return ShopServer.error(2, "订单不存在");
			}
			if (!"DS_WAIT_BUYER_PAY".equals(deal.optString("dealState"))) {
				return ShopServer.error(3, "该订单无需支付");
			}
			List<String> codes = new ArrayList<String>();
			codes.add(deal.optString("dealCode"));
			return ShopServer.ok(token(s, uin, codes, 0, "1"));
		});

		// The payment report (the token's tenPayUrl): pay_result=0 in msg marks its deals paid.
		s.signedIn("pp", "pay/notify.xhtml", (req, uin) -> {
			JSONObject t = tokens(st).get(req.get("token", ""));
			if (t == null || !t.optString("uin").equals(uin)) {
				return ShopServer.error(2, "支付单不存在");
			}
			if (!("&" + req.get("msg", "") + "&").contains("&pay_result=0&")) {
				return ShopServer.error(3, "未支付");
			}
			JSONArray codes = t.getJSONArray("deals");
			for (int i = 0; i < codes.length(); i++) {
				JSONObject deal = deal(st, uin, codes.getString(i));
				if (deal != null && "DS_WAIT_BUYER_PAY".equals(deal.optString("dealState"))) {
					setState(deal, "DS_WAIT_SELLER_DELIVERY");
					deal.put("payTime", now());
				}
			}
			return ShopServer.ok(null);
		});

		// Stand-in of the payment page the pay tokens point at: it takes no payment, so it
		// answers the token's deals as unpaid.
		s.route("pp", "pay/h5Pay.xhtml", req -> {
			JSONObject t = tokens(st).get(req.get("token", ""));
			if (t == null) {
				return ShopServer.error(2, "支付单不存在");
			}
			return ShopServer.ok(new JSONObject().put("deals", t.get("deals")).put("payState", "unpaid"));
		});

		// Confirm receipt: dealCode, subDealCodeList "A|B", token from the payment page.
		s.signedIn("pp", "deal/cfmRecv.xhtml", (req, uin) -> {
			JSONObject deal = deal(st, uin, req.get("dealCode", ""));
			if (deal == null || req.get("token", "").trim().length() == 0) {
				return ShopServer.error(2, "确认收货失败");
			}
			String state = deal.optString("dealState");
			if (!state.equals("DS_WAIT_BUYER_RECEIVE") && !state.equals("COD_SHIP_OK")) {
				return ShopServer.error(3, "订单当前状态不能确认收货");
			}
			JSONArray items = deal.getJSONArray("itemList");
			for (String sub : req.get("subDealCodeList", "").split("\\|")) {
				boolean known = false;
				for (int i = 0; i < items.length(); i++) {
					known |= items.getJSONObject(i).optString("dealSubCode").equals(sub);
				}
				if (!known) {
					return ShopServer.error(4, "子订单不存在");
				}
			}
			setState(deal, "DS_DEAL_END_NORMAL");
			deal.put("recvfeeTime", now());
			return ShopServer.ok(new JSONObject().put("result", "0"));
		});
	}

	// ---------------------------------------------------------------- the user's deals

	/** A user's deals, oldest first (see the class comment for the shape). */
	public static List<JSONObject> deals(Store st, String uin) {
		return st.user(uin, "deals", ArrayList::new);
	}

	public static JSONObject deal(Store st, String uin, String dealCode) {
		List<JSONObject> deals = deals(st, uin);
		synchronized (deals) {
			for (JSONObject d : deals) {
				if (d.optString("dealCode").equals(dealCode)) {
					return d;
				}
			}
		}
		return null;
	}

	/** Moves a deal (and its items) to a state, with the state's description and update time. */
	public static void setState(JSONObject deal, String state) throws Exception {
		String desc = state;
		for (String[] sd : STATES) {
			if (sd[0].equals(state)) {
				desc = sd[1];
			}
		}
		deal.put("dealState", state).put("dealStateDesc", desc).put("lastUpdateTime", now());
		JSONArray items = deal.optJSONArray("itemList");
		for (int i = 0; items != null && i < items.length(); i++) {
			items.getJSONObject(i).put("itemDealState", state).put("itemDealStateDesc", desc);
		}
	}

	static JSONObject address(Store st, String uin, String adid) {
		List<JSONObject> addrs = st.user(uin, "addresses", ArrayList::new);
		synchronized (addrs) {
			for (JSONObject a : addrs) {
				if (a.optString("addressId").equals(adid)) {
					return a;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- confirming

	/** One order line: the catalogue item and SKU (null when gone) and the red packet picked. */
	static class Line {
		String code, attr, redId = "0";
		int num;
		JSONObject item, sku;

		boolean valid() {
			return sku != null && num >= 1 && sku.optInt("stock") >= num;
		}

		int price() {
			return sku == null ? 0 : sku.optInt("price");
		}
	}

	/** A deal being confirmed or made: one shop's lines and the favours and shipping picked. */
	static class Deal {
		long dealId;
		String seller = "0", payType = "0", mailType = "", memo = "";
		String promId = "0", couponId = "0", cashId = "0";
		List<Line> lines = new ArrayList<Line>();

		boolean valid() {
			if (lines.isEmpty()) {
				return false;
			}
			for (Line l : lines) {
				if (!l.valid() || !seller.equals(l.item.optString("sellerUin"))) {
					return false;
				}
			}
			return true;
		}

		int goods() {
			int sum = 0;
			for (Line l : lines) {
				sum += l.price() * l.num;
			}
			return sum;
		}

		int pieces() {
			int n = 0;
			for (Line l : lines) {
				n += l.num;
			}
			return n;
		}

		/** A pick from queryPromote's list, by totalType (1 promotion, 2 shop coupon, 3 cash). */
		void pick(String totalType, String favorId) {
			if (totalType.equals("1")) {
				promId = favorId;
			} else if (totalType.equals("2")) {
				couponId = favorId;
			} else if (totalType.equals("3")) {
				cashId = favorId;
			}
		}
	}

	static Line line(Store st, String code, String attr, int num) {
		Line l = new Line();
		l.code = code;
		l.attr = attr;
		l.num = num;
		l.item = st.item(code);
		l.sku = l.item == null ? null : CartApi.skuByAttr(l.item, attr);
		return l;
	}

	/**
	 * Lines grouped into deals by seller, in order; lines that can't be bought go last, seller 0.
	 * With a cart (the cart's confirms), a line must be in it to be bought.
	 */
	static List<Deal> group(Store st, List<String[]> lines, String payType, List<JSONObject> cart) {
		Map<String, Deal> bySeller = new LinkedHashMap<String, Deal>();
		Deal bad = new Deal();
		for (String[] f : lines) {
			Line l = line(st, f[0], f[1], CartApi.toInt(f[2]));
			boolean inCart = true;
			if (cart != null) {
				synchronized (cart) {
					inCart = CartApi.find(st, cart, f[0], f[1]) != null;
				}
			}
			if (!l.valid() || !inCart) {
				bad.lines.add(l);
				continue;
			}
			String seller = l.item.optString("sellerUin");
			Deal d = bySeller.get(seller);
			if (d == null) {
				d = new Deal();
				d.seller = seller;
				d.payType = payType;
				bySeller.put(seller, d);
			}
			d.lines.add(l);
		}
		List<Deal> out = new ArrayList<Deal>(bySeller.values());
		if (!bad.lines.isEmpty()) {
			bad.payType = payType;
			out.add(bad);
		}
		for (int i = 0; i < out.size(); i++) {
			out.get(i).dealId = i + 1;
		}
		return out;
	}

	/** Why cash on delivery can't be had for these deals, or null. */
	static String codRefused(List<Deal> deals, String payType) {
		if (!"1".equals(payType)) {
			return null;
		}
		for (Deal d : deals) {
			for (Line l : d.lines) {
				if (l.item != null && l.item.optInt("cod") != 1) {
					return "商品“" + l.item.optString("title") + "”不支持货到付款";
				}
			}
		}
		return null;
	}

	static boolean codAmountRefused(Store st, int amount) {
		JSONObject ship = st.object("promotions").optJSONObject("shipping");
		return amount < ship.optInt("codMin") || amount > ship.optInt("codMax");
	}

	/** Cash on delivery ships by express at the template's "默认" price (free without a template). */
	static int codShip(Store st, String seller, int pieces) {
		JSONObject tpl = st.object("freight").optJSONObject(seller);
		return tpl == null ? 0 : rulePrice(tpl, "Express", Math.max(1, pieces));
	}

	static int codService(Store st) {
		return st.object("promotions").optJSONObject("shipping").optInt("codService");
	}

	/** The seed favours of a kind open to this seller (those without a sellerUin: every seller). */
	static List<JSONObject> offers(Store st, String kind, String seller) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = st.object("promotions").optJSONArray(kind);
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject o = all.optJSONObject(i);
			if (!o.has("sellerUin") || o.optString("sellerUin").equals(seller)) {
				out.add(o);
			}
		}
		return out;
	}

	/** The usable favour of a kind with this id, or null ("0" or an id not usable: none). */
	static JSONObject usable(Store st, String kind, Deal d, String id, int amount) {
		for (JSONObject o : offers(st, kind, d.seller)) {
			if (o.optString("favorId").equals(id) && amount >= o.optInt("limit")) {
				return o;
			}
		}
		return null;
	}

	/** The promotion taking most off (free shipping counts as the shipping fee), or "0". */
	static String best(Store st, Deal d) {
		String id = "0";
		int most = 0;
		for (JSONObject o : offers(st, "shopPromotions", d.seller)) {
			int off = o.optInt("minus") + (o.optInt("freeShip") == 1 ? shipFee(st, d) : 0);
			if (d.goods() >= o.optInt("limit") && off > most) {
				most = off;
				id = o.optString("favorId");
			}
		}
		return id;
	}

	/** Most that red packets may take off a line: the largest usable packet, up to the line. */
	static int allowFee(Store st, Deal d, Line l) {
		int most = 0;
		if (!"1".equals(d.payType)) {
			for (JSONObject o : offers(st, "redPackets", d.seller)) {
				if (l.price() * l.num >= o.optInt("limit")) {
					most = Math.max(most, Math.min(o.optInt("value"), l.price() * l.num));
				}
			}
		}
		return most;
	}

	/** What the picked favours take off the deal's goods. */
	static int favour(Store st, Deal d) {
		int goods = d.goods();
		int off = 0;
		boolean cod = "1".equals(d.payType);
		if (!cod) {
			for (Line l : d.lines) {
				JSONObject red = usable(st, "redPackets", d, l.redId, l.price() * l.num);
				off += red == null ? 0 : Math.min(red.optInt("value"), allowFee(st, d, l));
			}
			JSONObject coupon = usable(st, "shopCoupons", d, d.couponId, goods);
			off += coupon == null ? 0 : coupon.optInt("value");
			JSONObject cash = usable(st, "cashCoupons", d, d.cashId, goods);
			off += cash == null ? 0 : cash.optInt("value");
		}
		JSONObject prom = usable(st, "shopPromotions", d, d.promId, goods);
		off += prom == null ? 0 : prom.optInt("minus");
		return Math.min(off, goods);
	}

	static boolean freeShipPromotion(Store st, Deal d) {
		JSONObject prom = usable(st, "shopPromotions", d, d.promId, d.goods());
		return prom != null && prom.optInt("freeShip") == 1 && !"1".equals(d.payType);
	}

	/** The deal's shipping choices: [mailType, name, fee]; one free choice when all ship free. */
	static List<Object[]> shipChoices(Store st, Deal d) {
		List<Object[]> out = new ArrayList<Object[]>();
		boolean free = true;
		for (Line l : d.lines) {
			free &= l.item != null && l.item.optInt("freeMail") == 1;
		}
		if (free) {
			out.add(new Object[] { "0", "卖家包邮", 0 });
			return out;
		}
		JSONObject tpl = st.object("freight").optJSONObject(d.seller);
		JSONObject flat = st.object("promotions").optJSONObject("shipping");
		int n = Math.max(1, d.pieces());
		int express = tpl == null ? flat.optInt("express") : rulePrice(tpl, "Express", n);
		int mail = tpl == null ? flat.optInt("mail") : rulePrice(tpl, "Normal", n);
		int ems = tpl == null ? flat.optInt("ems") : rulePrice(tpl, "Ems", n);
		out.add(new Object[] { "2", "快递", express });
		if (mail > 0) {
			out.add(new Object[] { "1", "平邮", mail });
		}
		if (ems > 0) {
			out.add(new Object[] { "3", "EMS", ems });
		}
		return out;
	}

	/** The template's "默认" rule price of a kind (Normal, Express, Ems) for n pieces. */
	static int rulePrice(JSONObject tpl, String kind, int n) {
		JSONArray rules = tpl.optJSONArray("rules");
		for (int i = 0; rules != null && i < rules.length(); i++) {
			JSONObject r = rules.optJSONObject(i);
			JSONArray region = r.optJSONArray("region");
			for (int j = 0; region != null && j < region.length(); j++) {
				if (region.optString(j).equals("默认")) {
					return r.optInt("price" + kind) + r.optInt("price" + kind + "Add") * (n - 1);
				}
			}
		}
		return 0;
	}

	/** The shipping fee of the deal's mail type (the cheapest when not given or not offered). */
	static int shipFee(Store st, Deal d) {
		List<Object[]> choices = shipChoices(st, d);
		int fee = -1;
		for (Object[] c : choices) {
			if (c[0].equals(d.mailType)) {
				fee = (Integer) c[2];
			}
		}
		if (fee < 0) {
			for (Object[] c : choices) {
				fee = fee < 0 ? (Integer) c[2] : Math.min(fee, (Integer) c[2]);
			}
		}
		return fee;
	}

	/** Ship entries as the confirm parsers read them; cash on delivery: one entry with its fee. */
	static JSONArray ships(Store st, Deal d, boolean withMailFee) throws Exception {
		JSONArray out = new JSONArray();
		if (!d.valid()) {
			out.put(ship("2", "0", "快递", 0, 0, withMailFee));
		} else if ("1".equals(d.payType)) {
			int fee = codShip(st, d.seller, d.pieces());
			out.put(ship("2", "1", "货到付款", fee + codService(st), fee, withMailFee));
		} else {
			for (Object[] c : shipChoices(st, d)) {
				out.put(ship((String) c[0], "0", (String) c[1], (Integer) c[2], (Integer) c[2], withMailFee));
			}
		}
		return out;
	}

	static JSONObject ship(String mailType, String payType, String name, int fee, int mailFee, boolean withMailFee)
			throws Exception {
		JSONObject o = new JSONObject().put("mailType", mailType).put("payType", payType).put("name", name).put("fee", fee);
		return withMailFee ? o.put("mailFee", mailFee) : o;
	}

	/** A favour entry; checkStat 1 when it is the pick. */
	static JSONObject favor(JSONObject o, String picked, int totalType, int price) throws Exception {
		return new JSONObject().put("favorId", o.optString("favorId")).put("favorDesc", o.optString("favorDesc"))
				.put("favorPrice", price).put("checkStat", o.optString("favorId").equals(picked) ? 1 : 0)
				.put("postStat", o.optInt("freeShip")).put("totalType", totalType);
	}

	/** The usable favours of a kind for an amount, the pick checked. */
	static JSONArray favors(Store st, String kind, Deal d, String picked, int totalType, int amount) throws Exception {
		JSONArray out = new JSONArray();
		if ("1".equals(d.payType) && totalType != 1) {
			return out;
		}
		for (JSONObject o : offers(st, kind, d.seller)) {
			if (amount >= o.optInt("limit")) {
				out.put(favor(o, picked, totalType, totalType == 1 ? o.optInt("minus") : o.optInt("value")));
			}
		}
		return out;
	}

	/** A deal as cart/confirmOrderV2 and promote/queryPromote answer it. */
	static JSONObject v2Deal(ShopServer s, Deal d) throws Exception {
		Store st = s.store;
		boolean valid = d.valid();
		JSONObject shop = valid ? ItemApi.shop(st, d.seller) : null;
		JSONArray items = new JSONArray();
		for (Line l : d.lines) {
			JSONObject o = new JSONObject();
			o.put("itemId", l.code).put("attr", l.attr);
			o.put("itemName", l.item == null ? "" : l.item.optString("title"));
			o.put("mainLogo", l.item == null ? "" : HomeApi.picUrl(s, l.item));
			o.put("num", l.num).put("price", l.price()).put("priceType", 0).put("orderPriceType", 0).put("priceDesc", "");
			o.put("totalMoney", l.price() * l.num);
			int allow = valid ? allowFee(st, d, l) : 0;
			o.put("allowFee", allow);
			JSONArray reds = new JSONArray();
			if (allow > 0) {
				for (JSONObject r : offers(st, "redPackets", d.seller)) {
					if (l.price() * l.num >= r.optInt("limit")) {
						reds.put(favor(r, l.redId, 4, Math.min(r.optInt("value"), allow)));
					}
				}
			}
			o.put("redPackages", reds);
			items.put(o);
		}
		int goods = valid ? d.goods() : 0;
		int off = valid ? favour(st, d) : 0;
		JSONObject o = new JSONObject();
		o.put("dealId", d.dealId).put("sellerUin", valid ? Long.parseLong(d.seller) : 0);
		o.put("shopName", shop == null ? "" : shop.optString("shopName")).put("shopType", 0);
		o.put("tradeFee", goods - off).put("favorFee", off).put("promotion", valid && !"0".equals(d.promId) ? 1 : 0);
		o.put("postStat", valid && freeShipPromotion(st, d) ? 1 : 0);
		o.put("itemPromoteResult", items);
		o.put("cashCoupons", valid ? favors(st, "cashCoupons", d, d.cashId, 3, goods) : new JSONArray());
		o.put("shopCoupons", valid ? favors(st, "shopCoupons", d, d.couponId, 2, goods) : new JSONArray());
		o.put("shopPromotions", valid ? favors(st, "shopPromotions", d, d.promId, 1, goods) : new JSONArray());
		o.put("shipCalcInfos", ships(st, d, true));
		return o;
	}

	/** The older confirm's answer: packages, problem packages and the favours to match. */
	static JSONObject oldConfirm(ShopServer s, List<String[]> lines, String payType, List<JSONObject> cart)
			throws Exception {
		Store st = s.store;
		List<Deal> deals = group(st, lines, payType, cart);
		if (deals.isEmpty()) {
			return ShopServer.error(2, "没有要结算的商品");
		}
		String bad = codRefused(deals, payType);
		if (bad != null) {
			return ShopServer.error(3, bad);
		}
		JSONArray packages = new JSONArray();
		JSONArray problems = new JSONArray();
		JSONArray reds = new JSONArray();
		int total = 0;
		for (Deal d : deals) {
			JSONArray items = new JSONArray();
			for (Line l : d.lines) {
				JSONObject price = new JSONObject().put("priceValue", l.price()).put("priceType", 0).put("priceTypeDesc", "");
				items.put(new JSONObject().put("itemCode", l.code).put("itemTitle", l.item == null ? "" : l.item.optString("title"))
						.put("itemAttr", l.attr).put("buyNum", l.num).put("redPacketValue", d.valid() ? allowFee(st, d, l) : 0)
						.put("mainLogoUrl", l.item == null ? "" : HomeApi.picUrl(s, l.item)).put("mostLowPrice", price));
			}
			if (!d.valid()) {
				problems.put(new JSONObject().put("items", items));
				continue;
			}
			total += d.goods();
			JSONArray rules = new JSONArray();
			for (JSONObject o : offers(st, "shopPromotions", d.seller)) {
				rules.put(new JSONObject().put("ruleId", o.optString("favorId")).put("limitNum", 0)
						.put("limitPrice", o.optInt("limit")).put("freeMoney", o.optInt("minus")).put("discount", 0)
						.put("desc", o.optString("favorDesc")).put("barterMoney", 0).put("present", false)
						.put("freeCarriage", o.optInt("freeShip") == 1));
			}
			JSONObject shop = ItemApi.shop(st, d.seller);
			packages.put(new JSONObject().put("sellerUin", d.seller).put("shopName", shop == null ? "" : shop.optString("shopName"))
					.put("shopType", "0").put("totalPrice", d.goods()).put("promotionRules", rules)
					.put("shipCalcInfos", ships(st, d, false)).put("items", items));
			if (!"1".equals(payType)) {
				for (JSONObject c : offers(st, "shopCoupons", d.seller)) {
					reds.put(packet(c, new JSONArray().put(d.seller)));
				}
			}
		}
		if (!"1".equals(payType)) {
			for (JSONObject r : offers(st, "redPackets", "")) {
				reds.put(packet(r, new JSONArray()));
			}
		}
		return ShopServer.ok(new JSONObject().put("totalPrice", total).put("normalPackages", packages)
				.put("problemPackages", problems).put("redPackages", reds));
	}

	static JSONObject packet(JSONObject o, JSONArray validShop) throws Exception {
		return new JSONObject().put("packetId", o.optString("favorId")).put("value", o.optInt("value"))
				.put("low", o.optInt("limit")).put("name", o.optString("favorDesc")).put("validShop", validShop);
	}

	// ---------------------------------------------------------------- making deals

	/**
	 * Makes a deal of d for the user, sent to addr: prices, favours and shipping recomputed here.
	 * The lines leave the cart (by the ordered count). Null when a line can't be bought.
	 */
	static JSONObject create(ShopServer s, String uin, JSONObject addr, Deal d) throws Exception {
		Store st = s.store;
		if (!d.valid() || ("1".equals(d.payType) && codRefused(java.util.Collections.singletonList(d), "1") != null)) {
			return null;
		}
		int goods = d.goods();
		int off = favour(st, d);
		int freight = freeShipPromotion(st, d) ? 0 : shipFee(st, d);
		if ("1".equals(d.payType)) {
			freight = codShip(st, d.seller, d.pieces()) + codService(st);
		}
		String transport = "快递";
		for (Object[] c : shipChoices(st, d)) {
			if (c[0].equals(d.mailType)) {
				transport = (String) c[1];
			}
		}
		String code = d.seller + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + SEQ.incrementAndGet();
		JSONObject shop = ItemApi.shop(st, d.seller);
		JSONObject deal = new JSONObject();
		deal.put("dealCode", code).put("buyerUin", Long.parseLong(uin)).put("sellerUin", Long.parseLong(d.seller));
		deal.put("sellerName", shop == null ? "" : shop.optString("shopName"));
		String pay = "1".equals(d.payType) ? "OFF_LINE" : "2".equals(d.payType) ? "WXPAY" : "TENPAY";
		deal.put("dealPayType", pay).put("dealPayTypeDesc", "1".equals(d.payType) ? "货到付款" : "2".equals(d.payType) ? "微信支付" : "财付通");
		deal.put("dealType", "1").put("dealTypeDesc", "一口价");
		deal.put("dealRateState", "DEAL_RATE_BUYER_NO_SELLER_NO").put("dealRateStateDesc", "买家未评价");
		deal.put("createTime", now()).put("payTime", "").put("recvfeeTime", "");
		deal.put("transportType", d.mailType).put("transportTypeDesc", "1".equals(d.payType) ? "货到付款" : transport);
		deal.put("freight", freight).put("couponFee", off).put("totalCouponFee", off);
		deal.put("totalFee", goods - off + freight).put("dealPayFeeTotal", goods - off + freight).put("totalCash", goods - off + freight);
		deal.put("buyerRemark", d.memo).put("tenpayCode", "");
		deal.put("receiverName", addr.optString("name")).put("receiverMobile", addr.optString("mobile"));
		deal.put("receiverPhone", addr.optString("phone")).put("receiverPostcode", addr.optString("postcode"));
		deal.put("receiverAddress", addr.optString("address")).put("addressId", addr.optInt("addressId"));
		deal.put("promId", d.promId).put("couponId", d.couponId).put("cashId", d.cashId);
		JSONArray items = new JSONArray();
		for (int i = 0; i < d.lines.size(); i++) {
			Line l = d.lines.get(i);
			items.put(new JSONObject().put("itemCode", l.code).put("skuId", l.sku.optString("skuId")).put("stockAttr", l.attr)
					.put("itemName", l.item.optString("title")).put("itemPic80", HomeApi.picUrl(s, l.item))
					.put("itemRetailPrice", l.price()).put("itemDealPrice", l.price()).put("itemDealCount", l.num)
					.put("itemDiscountFee", 0).put("dealSubCode", code + "-" + (i + 1)).put("redPkgId", l.redId));
		}
		deal.put("itemList", items);
		setState(deal, "1".equals(d.payType) ? "COD_WAIT_SHIP" : "DS_WAIT_BUYER_PAY");
		List<JSONObject> deals = deals(st, uin);
		synchronized (deals) {
			deals.add(deal);
		}
		List<JSONObject> cart = HomeApi.cart(st, uin);
		synchronized (cart) {
			for (Line l : d.lines) {
				JSONObject line = CartApi.find(st, cart, l.code, l.attr);
				if (line != null) {
					int left = line.optInt("num") - l.num;
					if (left > 0) {
						line.put("num", left);
					} else {
						cart.remove(line);
					}
				}
			}
		}
		return deal;
	}

	// ---------------------------------------------------------------- paying

	/** Every pay token handed out: token → {uin, deals:[dealCode…]}. */
	static Map<String, JSONObject> tokens(Store st) {
		return st.<Map<String, JSONObject>>user("_pay", "payTokens", java.util.concurrent.ConcurrentHashMap::new);
	}

	/** A pay token for these deals: pt 2 = the payment page only, 0 = the service or the page. */
	static JSONObject token(ShopServer s, String uin, List<String> codes, int pt, String t) throws Exception {
		Store st = s.store;
		String token = Users.lskeyOf("pay:" + uin + ":" + codes + ":" + SEQ.incrementAndGet());
		JSONObject rec = new JSONObject().put("uin", uin).put("deals", new JSONArray(codes));
		tokens(st).put(token, rec);
		String seller = codes.get(0).split("-")[0];
		JSONObject data = new JSONObject();
		data.put("pt", pt).put("t", t).put("token", token).put("bargainorId", "12" + seller);
		data.put("h5PayUrl", s.url() + "/pp/pay/h5Pay.xhtml?token=" + token);
		data.put("callbackUrl", s.url() + "/pp/pay/h5PayDone.xhtml");
		data.put("tenPayUrl", "pay/notify.xhtml?token=" + token);
		return data;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
