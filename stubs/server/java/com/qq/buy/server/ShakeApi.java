package com.qq.buy.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shake-tree game (plain base): the user's activity, joining it (a shake) with the signed
 * request, exchanging points for a chance, the tree announcement, the prize records, and claiming
 * a prize with an SMS code. Seeded from data/shaketree.json:
 * <ul>
 * <li>one activity ({@code actId}) with {@code dailyShakes} chances a day, {@code giftNums} gifts
 * on the tree, exchanges of {@code gradeUnit} points for a chance, at most {@code maxExTimes} a
 * day;</li>
 * <li>tree levels by growth ({@code levels}, 1 to 5), and the growth of the other players
 * ({@code others}) that the rank counts;</li>
 * <li>a user's tree when first seen ({@code users}, else all 0 with a full day's chances): growth,
 * points, joins so far, chances and exchanges left today, and earlier records (gift keys, the
 * claimable gifts' state, address, days ago);</li>
 * <li>the gifts, and the draws: each join of a user takes the next draw of the list (the user's
 * join count modulo its length), the gifts of that draw, or an empty round.</li>
 * </ul>
 * A join must carry {@code q_g_t}, the HMAC-MD5 (lowercase hex) of the whole request URL keyed by
 * the current time in seconds written in base 24 (as the native jni.CFileApi.sign computes it); a
 * key within {@link #SIGN_WINDOW} seconds of the server's clock is accepted. Growth (type 7) and
 * points (type 8) count at once; coupons (1), physical prizes (3), codes (5) and red envelopes (6)
 * wait in the records with state 2 until claimed with the SMS code that activity/smsAct "sent"
 * (kept here, see {@link #sentCode}). Picture paths are served under the static base.
 */
public class ShakeApi {

	/** Seconds that a signature's time may lie from the server's clock. */
	static final int SIGN_WINDOW = 300;

	static final AtomicLong JOIN_IDS = new AtomicLong(880000);

	/** A user's tree. */
	static class Tree {
		String day = "";
		int shakesLeft, exchangesLeft;
		int growth, points, joins, harvest;
		long planted;
		/** The records, newest first. */
		List<JSONObject> packages = new ArrayList<JSONObject>();
		/** SMS codes sent, by join id: {mobile, code}. */
		Map<Long, String[]> codes = new HashMap<Long, String[]>();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(now() * 1000));
	}

	static void register(final ShopServer s) {
		final Store st = s.store;
		final JSONObject seed = st.object("shaketree");

		s.route("", "tree/queryActivity.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				return ShopServer.ok(actInfo(st, seed, uin, t));
			}
		});

		s.route("", "tree/joinActivity.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			if (!signed(s.url() + "/" + req.path + "?" + req.query, req.get("q_g_t", ""))) {
				return ShopServer.error(-5, "签名错误");
			}
			if (req.getInt("actId", 0) != seed.optInt("actId")) {
				return ShopServer.error(-2, "活动不存在");
			}
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				if (t.shakesLeft <= 0) {
					return ShopServer.error(-3, "今天的摇树机会已用完");
				}
				t.shakesLeft--;
				JSONArray draws = seed.optJSONArray("draws");
				JSONArray draw = draws == null || draws.length() == 0 ? new JSONArray()
						: draws.optJSONArray(t.joins % draws.length());
				t.joins++;
				long joinId = JOIN_IDS.incrementAndGet();
				JSONArray gifts = new JSONArray();
				for (int i = 0; draw != null && i < draw.length(); i++) {
					JSONObject g = gift(s, seed, draw.optString(i), joinId);
					gifts.put(g);
					if (g.optInt("type") == 7) {
						t.growth += g.optInt("per");
					} else if (g.optInt("type") == 8) {
						t.points += g.optInt("per");
					}
				}
				if (gifts.length() > 0) {
					t.harvest++;
				}
				JSONObject pkg = new JSONObject();
				pkg.put("actId", seed.optInt("actId"));
				pkg.put("joinId", joinId);
				pkg.put("name", "");
				pkg.put("mobile", "");
				pkg.put("addr", "");
				pkg.put("recordTime", now());
				pkg.put("gifts", gifts);
				t.packages.add(0, pkg);
				JSONObject data = new JSONObject();
				data.put("joinId", joinId);
				data.put("nextAct", actInfo(st, seed, uin, t));
				data.put("gifts", new JSONArray(gifts.toString()));
				return ShopServer.ok(data);
			}
		});

		s.route("", "tree/doGrade.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				int grade = req.getInt("grade", 0);
				if (grade != seed.optInt("gradeUnit")) {
					return ShopServer.error(-2, "兑换积分不对");
				}
				if (t.exchangesLeft <= 0) {
					return ShopServer.error(-3, "今天的兑换次数已用完");
				}
				if (t.points < grade) {
					return ShopServer.error(-4, "积分不足");
				}
				t.points -= grade;
				t.exchangesLeft--;
				t.shakesLeft++;
				return ShopServer.ok(null);
			}
		});

		s.route("", "t/showAct.xhtml", req -> {
			JSONArray items = seed.optJSONObject("pages") == null ? null
					: seed.optJSONObject("pages").optJSONArray(req.get("tid", ""));
			if (items == null) {
				return ShopServer.error(-404, "没有这个页面");
			}
			JSONArray out = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i);
				out.put(new JSONObject().put("url", picture(s, it.optString("url"))).put("jump", it.optString("jump")));
			}
			return ShopServer.ok(new JSONObject().put("items", out));
		});

		s.route("", "tree/queryGiftRecords.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			int pn = Math.max(1, req.getInt("pn", 1)), ps = Math.max(1, req.getInt("ps", 5));
			int actId = req.getInt("actId", 0);
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				List<JSONObject> mine = new ArrayList<JSONObject>();
				for (JSONObject p : t.packages) {
					if (actId == 0 || p.optInt("actId") == actId) {
						mine.add(p);
					}
				}
				JSONArray page = new JSONArray();
				for (int i = (pn - 1) * ps; i < Math.min(mine.size(), pn * ps); i++) {
					page.put(new JSONObject(mine.get(i).toString()));
				}
				return ShopServer.ok(new JSONObject().put("packages", page));
			}
		});

		s.route("", "activity/smsAct.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			String mo = req.get("mo", "").trim();
			if (!mo.matches("1\\d{10}")) {
				return ShopServer.error(-2, "手机号不对");
			}
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				long joinId = Long.parseLong(req.get("joinId", "0"));
				if (find(t, joinId) == null) {
					return ShopServer.error(-1, "没有这次摇树记录");
				}
				Map<String, Integer> sent = st.user("", "shaketree.sms." + today(), HashMap::new);
				int n = sent.containsKey(mo) ? sent.get(mo) : 0;
				if (n >= seed.optInt("smsPerDay", 5)) {
					return ShopServer.error(-14, "该手机号验证次数超过限制");
				}
				sent.put(mo, n + 1);
				String code = String.format("%06d", new Random().nextInt(1000000));
				t.codes.put(joinId, new String[] { mo, code });
				return ShopServer.ok(null);
			}
		});

		s.route("", "activity/checkTreeAct.xhtml", req -> {
			String uin = req.uin();
			if (uin == null) {
				return ShopServer.error(-100, "请先登录");
			}
			synchronized (st) {
				Tree t = tree(s, seed, uin);
				long joinId = Long.parseLong(req.get("joinId", "0"));
				JSONObject pkg = find(t, joinId);
				if (pkg == null || pkg.optInt("actId") != req.getInt("actId", 0)) {
					return ShopServer.error(-1, "没有这次摇树记录");
				}
				JSONObject award = null;
				JSONArray gifts = pkg.getJSONArray("gifts");
				for (int i = 0; i < gifts.length(); i++) {
					if (gifts.getJSONObject(i).optString("id").equals(req.get("awardId", ""))) {
						award = gifts.getJSONObject(i);
					}
				}
				if (award == null || award.optInt("state") != 2) {
					return ShopServer.error(-3, "奖品已领取或不存在");
				}
				String[] sent = t.codes.get(joinId);
				if (sent == null || !sent[0].equals(req.get("checkMoblie", "").trim())
						|| !sent[1].equals(req.get("code", "").trim())) {
					return ShopServer.error(-2, "验证码不对");
				}
				String na = req.get("na", ""), mo = req.get("mo", ""), adr = req.get("adr", "");
				if (award.optInt("type") == 3 && (na.isEmpty() || mo.isEmpty() || adr.isEmpty())) {
					return ShopServer.error(-4, "请填写收货地址");
				}
				t.codes.remove(joinId);
				for (int i = 0; i < gifts.length(); i++) {
					if (gifts.getJSONObject(i).optInt("state") == 2) {
						gifts.getJSONObject(i).put("state", 1);
					}
				}
				if (award.optInt("type") == 3) {
					pkg.put("name", na).put("mobile", mo).put("addr", adr);
				}
				return ShopServer.ok(null);
			}
		});
	}

	/** The SMS code last sent for a join of the user, or null (read by tests in place of a phone). */
	public static String sentCode(ShopServer s, String uin, long joinId) {
		synchronized (s.store) {
			String[] sent = trees(s.store).computeIfAbsent(uin, k -> new Tree()).codes.get(joinId);
			return sent == null ? null : sent[1];
		}
	}

	/**
	 * The user's tree, planted on first use from the seed (growth, points, joins so far, today's
	 * chances and exchanges left, and the records, newest first), with each new day's chances.
	 */
	static Tree tree(ShopServer s, JSONObject seed, String uin) throws Exception {
		Tree t = trees(s.store).computeIfAbsent(uin, k -> new Tree());
		if (t.planted == 0) {
			t.planted = now();
			t.day = today();
			JSONObject u = seed.optJSONObject("users") == null ? null : seed.optJSONObject("users").optJSONObject(uin);
			u = u == null ? new JSONObject() : u;
			t.growth = u.optInt("growthValue");
			t.points = u.optInt("totalGrade");
			t.joins = u.optInt("joins");
			t.shakesLeft = u.optInt("shakesLeft", seed.optInt("dailyShakes"));
			t.exchangesLeft = u.optInt("exchangesLeft", seed.optInt("maxExTimes"));
			JSONArray records = u.optJSONArray("records");
			for (int i = 0; records != null && i < records.length(); i++) {
				JSONObject r = records.getJSONObject(i);
				long joinId = JOIN_IDS.incrementAndGet();
				JSONArray gifts = new JSONArray();
				for (int j = 0; j < r.getJSONArray("gifts").length(); j++) {
					JSONObject g = gift(s, seed, r.getJSONArray("gifts").getString(j), joinId);
					if (g.optInt("state") == 2 && r.has("state")) {
						g.put("state", r.getInt("state"));
					}
					gifts.put(g);
				}
				t.packages.add(new JSONObject().put("actId", seed.optInt("actId")).put("joinId", joinId)
						.put("name", r.optString("name")).put("mobile", r.optString("mobile"))
						.put("addr", r.optString("addr")).put("recordTime", now() - 86400L * r.optInt("daysAgo"))
						.put("gifts", gifts));
			}
		}
		if (!t.day.equals(today())) {
			t.day = today();
			t.shakesLeft = seed.optInt("dailyShakes");
			t.exchangesLeft = seed.optInt("maxExTimes");
		}
		return t;
	}

	/** The user's activity and tree, in the queryActivity / nextAct shape. */
	static JSONObject actInfo(Store st, JSONObject seed, String uin, Tree t) throws Exception {
		JSONArray levels = seed.getJSONArray("levels");
		int level = 1;
		while (level < levels.length() && t.growth >= levels.getJSONObject(level).optInt("growth")) {
			level++;
		}
		int next = levels.getJSONObject(Math.min(level, levels.length() - 1)).optInt("growth");
		// The rank counts the others with more growth: the seeded players and the users with a tree.
		JSONArray others = seed.optJSONArray("others");
		long ahead = 0, users = 1;
		for (int i = 0; others != null && i < others.length(); i++, users++) {
			if (others.optInt(i) > t.growth) {
				ahead++;
			}
		}
		for (Map.Entry<String, Tree> o : trees(st).entrySet()) {
			if (!o.getKey().equals(uin)) {
				users++;
				ahead += o.getValue().growth > t.growth ? 1 : 0;
			}
		}
		JSONObject a = new JSONObject();
		a.put("actId", seed.optInt("actId"));
		a.put("shakeTimes", t.shakesLeft);
		a.put("giftNums", seed.optInt("giftNums"));
		a.put("tips", seed.optString("tips"));
		a.put("giftImgs", seed.getJSONArray("giftImgs"));
		a.put("regulationPage", seed.optString("regulationPage"));
		a.put("growthLevel", level);
		a.put("growthValue", t.growth);
		a.put("nextGrowthValue", next);
		a.put("totalGrade", t.points);
		a.put("maxExTimes", t.exchangesLeft);
		a.put("rank", ahead + 1);
		a.put("gradeUnit", seed.optInt("gradeUnit"));
		a.put("totalUser", users);
		a.put("age", (now() - t.planted) / 86400 + 1);
		a.put("height", 1 + t.growth / 100);
		a.put("treeLevelName", levels.getJSONObject(level - 1).optString("name"));
		a.put("throughput", t.harvest);
		return a;
	}

	/** The users' trees, by account (kept server-wide, for the rank). */
	static Map<String, Tree> trees(Store st) {
		return st.user("", "shaketree.trees", HashMap::new);
	}

	/** A drawn gift: the seed's gift with its id, state and absolute picture URLs. */
	static JSONObject gift(ShopServer s, JSONObject seed, String key, long joinId) throws Exception {
		JSONObject g = new JSONObject(seed.getJSONObject("gifts").getJSONObject(key).toString());
		int type = g.optInt("type");
		g.put("id", key);
		g.put("state", type == 1 || type == 3 || type == 5 || type == 6 ? 2 : 1);
		g.put("imgUrl", picture(s, g.optString("imgUrl")));
		if (type == 5) {
			g.put("tip", "CK" + joinId);
		}
		if (type == 9 && g.optString("desc").contains(",")) {
			StringBuilder urls = new StringBuilder();
			for (String p : g.optString("desc").split(",")) {
				urls.append(urls.length() > 0 ? "," : "").append(picture(s, p));
			}
			g.put("desc", urls.toString());
			g.put("tip", urls.toString());
		}
		return g;
	}

	static String picture(ShopServer s, String path) {
		return s.url() + "/static/" + path;
	}

	static JSONObject find(Tree t, long joinId) {
		for (JSONObject p : t.packages) {
			if (p.optLong("joinId") == joinId) {
				return p;
			}
		}
		return null;
	}

	/** Whether the sign is the URL's HMAC-MD5 keyed by a time near the server's, in base 24. */
	static boolean signed(String url, String sign) throws Exception {
		long now = now();
		Mac mac = Mac.getInstance("HmacMD5");
		for (long t = now - SIGN_WINDOW; t <= now + SIGN_WINDOW; t++) {
			mac.init(new SecretKeySpec(Long.toString(t, 24).getBytes("UTF-8"), "HmacMD5"));
			byte[] d = mac.doFinal(url.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : d) {
				hex.append(String.format("%02x", b & 0xff));
			}
			if (hex.toString().equals(sign)) {
				return true;
			}
		}
		return false;
	}
}
