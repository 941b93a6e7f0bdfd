// Stand-in for the sign-in SDK (oicq.wlogin_sdk), which can't be had here, nor can its server.
// Written from its callers (login.QQBuyLoginHelper, login.QQBuyLoginCallback, login.LoginActivity,
// login.util.QQBuyLoginUtil, splash.SplashActivity, bean.WtloginHelperAdapter).
//
// What it does:
// - Any account number (1 to 18 digits) signs in with any non-empty password; any other account
//   is refused (1, "帐号不存在"). An empty password signs in only when WUserSigInfo._userPasswdSig
//   holds the A1 saved for that account (GetA1ByAccount).
// - GetStWithoutPasswd signs in an account that has a saved A2 ticket; without one it answers 15
//   (password needed).
// - Each GetSt... returns ACCEPTED (-1001) at once; the result comes later on the main thread
//   through the listener set at that time (the seven-argument OnGetStWith[out]Passwd). Result
//   codes: 0 signed in, 15 password needed, 1 failed (GetLastErrMsg says why). No picture code
//   is ever asked for, so GetPictureData gives null and the picture calls answer 1.
// - CancelRequest drops the results still pending; the helper stays usable.
// - OnException keeps the message for GetLastErrMsg and hands the exception to the listener.
// - Every sign-in is kept (SharedPreferences "wtlogin_stand_in", newest first) with its A1 and A2,
//   for GetLastLoginInfo, GetAllLoginInfo, GetA1ByAccount, GetLocalSig and GetBasicUserInfo
//   (nick: the account; image: a picture on the shop server replacement, never another host).
//
// Keys of a successful sign-in, so the shop server replacement can check a session token
// (util.LoginTokeUtil: Base64 of "uin=<uin>&lskey=<lskey>&type=1") without this class:
// - uin: the account number itself.
// - _lsKey: the 64 lowercase hex digits of SHA-256 over the UTF-8 bytes of "lskey:" + uin.
// - _userStWebSig: "@" + the first 9 hex digits of SHA-256 over "skey:" + uin.
// - _A2 and A1: random hex tickets, kept with the account.
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import oicq.wlogin_sdk.sharemem.WloginLoginInfo;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.ErrMsg;

public class WtloginHelper {

	/** A GetSt... request was taken; its result goes to the listener. */
	public static final int ACCEPTED = -1001;

	static final int RET_OK = 0;
	static final int RET_FAILED = 1;
	static final int RET_NEED_PASSWORD = 15;

	private static final String PREFS = "wtlogin_stand_in";
	private static final String KEY_RECORDS = "records";
	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SharedPreferences prefs;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile WtloginListener listener;
	/** Raised by CancelRequest; results of requests made before are dropped. */
	private volatile int generation = 0;
	private volatile ErrMsg lastErrMsg;

	private int appClientVersion;
	private int timeOut;
	private int imgType;

	public WtloginHelper(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mainHandler.post(new Runnable() {
			public void run() {
				OnInit(0);
			}
		});
	}

	/** Called on the main thread once the helper is ready; 0 is success. */
	public void OnInit(int result) {
	}

	public void SetAppClientVersion(int version) {
		appClientVersion = version;
	}

	public void SetTimeOut(int millis) {
		timeOut = millis;
	}

	public void SetImgType(int type) {
		imgType = type;
	}

	public void SetListener(WtloginListener listener) {
		this.listener = listener;
	}

	public ErrMsg GetLastErrMsg() {
		return lastErrMsg;
	}

	public void CancelRequest() {
		generation++;
	}

	public void OnException(final Exception e, final int cmd) {
		lastErrMsg = new ErrMsg(e.getMessage());
		mainHandler.post(new Runnable() {
			public void run() {
				WtloginListener l = listener;
				if (l != null) {
					l.OnException(e, cmd);
				}
			}
		});
	}

	public boolean IsNeedLoginWithPasswd(String account, long appid) {
		JSONObject record = find(account);
		return record == null || record.optString("a2").length() == 0;
	}

	public WUserSigInfo GetLocalSig(String account, long appid) {
		JSONObject record = find(account);
		if (record == null || record.optString("a2").length() == 0) {
			return null;
		}
		WUserSigInfo sig = new WUserSigInfo();
		fillKeys(sig, record.optLong("uin"), record.optString("a2"));
		return sig;
	}

	public byte[] GetA1ByAccount(String account, long appid) {
		JSONObject record = find(account);
		if (record == null || record.optString("a1").length() == 0) {
			return null;
		}
		return record.optString("a1").getBytes(StandardCharsets.UTF_8);
	}

	public int GetStWithPasswd(final String account, final long appid, final String password,
			final WUserSigInfo sig, int flags) {
		final int ret;
		if (account == null || account.trim().length() == 0) {
			ret = fail("请输入帐号");
		} else if (!account.matches("[0-9]{1,18}")) {
			ret = fail("帐号不存在");
		} else if (password != null && password.length() > 0) {
			ret = signIn(account, sig);
		} else {
			byte[] a1 = GetA1ByAccount(account, appid);
			if (a1 != null && sig != null && java.util.Arrays.equals(a1, sig._userPasswdSig)) {
				ret = signIn(account, sig);
			} else {
				ret = fail("密码错误，请重新输入");
			}
		}
		deliver(new Delivery() {
			void to(WtloginListener l) {
				l.OnGetStWithPasswd(account, appid, 0, 0L, password, sig, ret);
			}
		});
		return ACCEPTED;
	}

	public int GetStWithoutPasswd(final String account, final long srcAppid, final long dstAppid,
			final WUserSigInfo sig, int flags) {
		final int ret;
		if (IsNeedLoginWithPasswd(account, srcAppid)) {
			lastErrMsg = new ErrMsg("登录已过期，请输入密码");
			ret = RET_NEED_PASSWORD;
		} else {
			ret = signIn(account, sig);
		}
		deliver(new Delivery() {
			void to(WtloginListener l) {
				l.OnGetStWithoutPasswd(account, srcAppid, dstAppid, 0, 0L, sig, ret);
			}
		});
		return ACCEPTED;
	}

	public byte[] GetPictureData(String account) {
		return null;
	}

	public int RefreshPictureData(final String account, int flags) {
		final int ret = fail("无需验证码");
		deliver(new Delivery() {
			void to(WtloginListener l) {
				l.OnRefreshPictureData(account, null, ret);
			}
		});
		return ACCEPTED;
	}

	public int CheckPictureAndGetSt(final String account, byte[] code, final WUserSigInfo sig, int flags) {
		final int ret = fail("无需验证码");
		deliver(new Delivery() {
			void to(WtloginListener l) {
				l.OnCheckPictureAndGetSt(account, null, sig, ret);
			}
		});
		return ACCEPTED;
	}

	public boolean ClearUserLoginData(String account, long appid) {
		synchronized (LOCK) {
			JSONArray records = load();
			JSONArray kept = new JSONArray();
			boolean found = false;
			for (int i = 0; i < records.length(); i++) {
				JSONObject r = records.optJSONObject(i);
				if (r.optString("account").equals(account)) {
					found = true;
				} else {
					kept.put(r);
				}
			}
			save(kept);
			return found;
		}
	}

	public boolean GetBasicUserInfo(String account, WloginSimpleInfo info) {
		JSONObject record = find(account);
		if (record == null) {
			return false;
		}
		info._uin = record.optLong("uin");
		info._nick = record.optString("account").getBytes();
		// The avatar is a picture of the shop server replacement (the app's one server setting),
		// URL-encoded as the SDK hands it.
		String avatar = System.getProperty("qqbuy.server", "http://127.0.0.1:8080") + "/static/avatar/"
				+ info._uin + ".png";
		try {
			info._img_url = java.net.URLEncoder.encode(avatar, "UTF-8").getBytes(StandardCharsets.UTF_8);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	public WloginLastLoginInfo GetLastLoginInfo() {
		JSONArray records = load();
		if (records.length() == 0) {
			return null;
		}
		return new WloginLastLoginInfo(records.optJSONObject(0).optString("account"));
	}

	public List<WloginLoginInfo> GetAllLoginInfo() {
		JSONArray records = load();
		List<WloginLoginInfo> list = new ArrayList<WloginLoginInfo>();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.optJSONObject(i);
			list.add(new WloginLoginInfo(r.optString("account"), r.optLong("uin")));
		}
		return list;
	}

	// ---------------------------------------------------------------- stand-in internals

	private abstract static class Delivery {
		abstract void to(WtloginListener l);
	}

	/** Runs the delivery on the main thread, unless CancelRequest came in between. */
	private void deliver(final Delivery delivery) {
		final int gen = generation;
		mainHandler.post(new Runnable() {
			public void run() {
				WtloginListener l = listener;
				if (gen == generation && l != null) {
					delivery.to(l);
				}
			}
		});
	}

	private int fail(String message) {
		lastErrMsg = new ErrMsg(message);
		return RET_FAILED;
	}

	/** Signs the account in: fills sig, keeps the account first in the history. */
	private int signIn(String account, WUserSigInfo sig) {
		lastErrMsg = null;
		long uin = uinOf(account);
		String a2 = randomTicket();
		synchronized (LOCK) {
			JSONObject old = find(account);
			String a1 = old != null && old.optString("a1").length() > 0 ? old.optString("a1") : randomTicket();
			JSONArray records = load();
			JSONArray updated = new JSONArray();
			try {
				JSONObject record = new JSONObject();
				record.put("account", account);
				record.put("uin", uin);
				record.put("a1", a1);
				record.put("a2", a2);
				updated.put(record);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			for (int i = 0; i < records.length(); i++) {
				JSONObject r = records.optJSONObject(i);
				if (!r.optString("account").equals(account)) {
					updated.put(r);
				}
			}
			save(updated);
		}
		if (sig != null) {
			fillKeys(sig, uin, a2);
		}
		return RET_OK;
	}

	private static void fillKeys(WUserSigInfo sig, long uin, String a2) {
		sig._A2 = a2.getBytes(StandardCharsets.UTF_8);
		sig._lsKey = sha256Hex("lskey:" + uin).getBytes(StandardCharsets.UTF_8);
		sig._userStWebSig = ("@" + sha256Hex("skey:" + uin).substring(0, 9)).getBytes(StandardCharsets.UTF_8);
	}

	static long uinOf(String account) {
		return Long.parseLong(account);
	}

	private JSONObject find(String account) {
		if (account == null) {
			return null;
		}
		JSONArray records = load();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.optJSONObject(i);
			if (account.equals(r.optString("account"))) {
				return r;
			}
		}
		return null;
	}

	private JSONArray load() {
		try {
			return new JSONArray(prefs.getString(KEY_RECORDS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void save(JSONArray records) {
		prefs.edit().putString(KEY_RECORDS, records.toString()).commit();
	}

	private static String randomTicket() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return hex(bytes);
	}

	private static String sha256Hex(String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
