/*
 * Shared helpers: money in fen formatted as ￥ strings, key=value parsing, number and colour
 * parsing, rounded bitmaps, date text from epoch seconds, an image quality taken from a saved
 * setting or from SysUtil.getNetType, and returnForJson, which fetches through HttpUtils and packs
 * the outcome into a JsonResultVo. The only shared state is lastClickTime, which isFastDoubleClick
 * reads and writes for every caller.
 */
package com.qq.buy.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 通用工具类。金额的单位均为分，显示为"￥x.xx"；时间参数除注明外均为秒。
 */
public class Util {

	private static final String TAG = "Util";

	// 上次点击时间，用于防止快速重复点击
	public static long lastClickTime = 0;

	private static final Pattern DIGITS = Pattern.compile("\\d+");

	private static final Pattern COLOR_HEX = Pattern.compile("^([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

	private static final Pattern ITEM_CODE = Pattern.compile("^[0-9a-fA-F]{32}$");

	/**
	 * 距上次未被拦截的点击不足ms毫秒时返回true（视为重复点击）。
	 */
	public static boolean isFastDoubleClick(long ms) {
		long time = System.currentTimeMillis();
		// One timestamp serves the whole app, and blocked clicks leave it alone: with ms = 500 and
		// an accepted click at 1000, a call at 1300 returns true, and one at 1600 returns false
		// and moves the stamp to 1600.
		if (time - lastClickTime < ms) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 分转为"￥x.xx"，如 1999 得到 "￥19.99"。
	 */
	public static String getCurrency(int fen) {
		return getCurrency(fen, false);
	}

	/**
	 * @param minus 是否在前面加负号（优惠、抵扣金额），如 500 得到 "-￥5.00"
	 */
	public static String getCurrency(int fen, boolean minus) {
		// Widening to long before Math.abs keeps Integer.MIN_VALUE positive; a negative fen gets
		// the sign even when minus is false, so -250 gives "-￥2.50".
		String str = formatFen(Math.abs((long) fen));
		if (minus || fen < 0) {
			return "-" + str;
		}
		return str;
	}

	/**
	 * 分的数字串（可带小数，如"1250.0"）转为"￥x.xx"。空串或非数字返回""。
	 */
	public static String getCurrency(String fen) {
		if (StringUtils.isBlank(fen)) {
			return "";
		}
		try {
			double value = Double.parseDouble(fen.trim());
			// Fractional fen round to the nearest whole fen: "1250.6" becomes 1251 and "￥12.51",
			// and "-50" becomes "-￥0.50".
			long f = Math.round(value);
			return f < 0 ? "-" + formatFen(-f) : formatFen(f);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * 拍拍价格（分的数字串）转为"￥x.xx"
	 */
	public static String getPPCurrency(String fen) {
		return getCurrency(fen);
	}

	private static String formatFen(long fen) {
		return "￥" + new DecimalFormat("0.00").format(fen / 100.0);
	}

	/**
	 * 价格标签，有价格类型描述时用描述，否则为"价格："。
	 */
	public static String getPriceLabel(int priceType, String priceTypeDesc) {
		// A priceType of 0 always gives the plain label, whatever the description.
		if (priceType != 0 && StringUtils.isNotBlank(priceTypeDesc)) {
			return priceTypeDesc.trim() + "：";
		}
		return "价格：";
	}

	/**
	 * 解析 "a=1&b=2" 形式的参数，值不做解码。
	 */
	public static Map<String, String> getParam(String param) {
		return getParam(param, "&");
	}

	/**
	 * 按separator拆分参数，每项在第一个'='处分为键和值，没有'='的项忽略。null返回空Map。
	 */
	public static Map<String, String> getParam(String param, String separator) {
		Map<String, String> map = new HashMap<String, String>();
		if (StringUtils.isEmpty(param)) {
			return map;
		}
		// Pattern.quote makes the separator literal, so "|" or "." split as written; split drops
		// trailing empty items.
		String[] items = param.split(Pattern.quote(separator));
		for (String item : items) {
			int index = item.indexOf('=');
			// index > 0 skips items with no '=' and items with an empty key such as "=v"; "a=b=c"
			// maps a to "b=c", "a=" maps a to "", and a repeated key keeps its last value.
			if (index > 0) {
				map.put(item.substring(0, index), item.substring(index + 1));
			}
		}
		return map;
	}

	/**
	 * 解析 "k=v&k2=v2" 形式的返回结果（如支付结果），值按utf-8解码。
	 */
	public static Map<String, String> decodeKeyValue(String str) {
		Map<String, String> map = getParam(str, "&");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			try {
				// Replacing a value through its entry is not a structural change, so it is allowed
				// during iteration; URLDecoder also turns '+' into a space.
				entry.setValue(URLDecoder.decode(entry.getValue(), "utf-8"));
			} catch (Exception e) {
				// 解码失败时保留原值
			}
		}
		return map;
	}

	/**
	 * 转为整数，null或非整数返回defaultValue。
	 */
	public static int getInt(String str, int defaultValue) {
		if (str == null) {
			return defaultValue;
		}
		try {
			// Values beyond int range, such as "3000000000", throw and give defaultValue.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 取字符串中第一段数字，如 "50元" 得到 50。没有数字返回0。
	 */
	public static int getNum(String str) {
		if (str == null) {
			return 0;
		}
		Matcher m = DIGITS.matcher(str);
		// A minus sign is not part of the match, so "-5" gives 5; a digit run too long for int
		// gives 0.
		if (m.find()) {
			return getInt(m.group(), 0);
		}
		return 0;
	}

	/**
	 * 去掉所有非数字字符后转为整数，如 "3.6.1 261" 得到 361261。没有数字或超出范围返回0。
	 */
	public static int parseNum(String str) {
		if (str == null) {
			return 0;
		}
		// Digits from every run are joined into one number, so anything above Integer.MAX_VALUE
		// gives 0.
		return getInt(str.replaceAll("\\D", ""), 0);
	}

	/**
	 * 规范颜色串供Color.parseColor使用："ff0000"、"#ff0000"、"0xff0000" 都得到 "#ff0000"，
	 * 无法识别的返回""。
	 */
	public static String parseColorString(String color) {
		if (StringUtils.isBlank(color)) {
			return "";
		}
		String c = color.trim();
		if (c.startsWith("#")) {
			c = c.substring(1);
		} else if (c.startsWith("0x") || c.startsWith("0X")) {
			c = c.substring(2);
		}
		// Only six (RRGGBB) or eight (AARRGGBB, as Color.parseColor reads it) hex digits pass;
		// "f00" or "#ff00" give "".
		if (COLOR_HEX.matcher(c).matches()) {
			return "#" + c;
		}
		return "";
	}

	public static CharSequence formatHtml(String html) {
		if (html == null) {
			return "";
		}
		return Html.fromHtml(html);
	}

	public static String[] arrayList2Aarry(List<String> list) {
		if (list == null) {
			return new String[0];
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 二维数组按keys转为SimpleAdapter使用的数据，每行第i列对应keys[i]。每行的map读的是行数组的当前值，
	 * 之后写入数组的值（如数量）在下次绑定时显示。
	 */
	public static List<Map<String, Object>> toMapList(Object[][] rows, final String[] keys) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (rows == null || keys == null) {
			return list;
		}
		for (final Object[] row : rows) {
			// Each map rebuilds its entries on every call, so get reads the current row[i] and not
			// a copy; a null row gives an empty map, and a row shorter than keys gives fewer
			// entries.
			list.add(new AbstractMap<String, Object>() {
				@Override
				public Set<Entry<String, Object>> entrySet() {
					Set<Entry<String, Object>> entries = new LinkedHashSet<Entry<String, Object>>();
					for (int i = 0; row != null && i < keys.length && i < row.length; i++) {
						entries.add(new SimpleImmutableEntry<String, Object>(keys[i], row[i]));
					}
					return entries;
				}
			});
		}
		return list;
	}

	/**
	 * 画成圆角图片
	 *
	 * @param pixels 圆角半径（像素）
	 */
	public static Bitmap toRoundCorner(Drawable drawable, int pixels) {
		if (drawable == null) {
			return null;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size, such as a plain colour, report -1 and give null.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return getRoundedCornerBitmap(bitmap, pixels);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// Only the alpha of this opaque rounded rectangle matters: SRC_IN then keeps source pixels
		// only where it was painted, which leaves the corners transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenWidth(WindowManager windowManager) {
		return windowManager.getDefaultDisplay().getWidth();
	}

	/**
	 * 图片质量（Constant.PIC_*）。设置页选了手动模式时用设置的值，
	 * 否则按网络：WIFI为高，3g为中，其他为低。
	 */
	public static int getPicQuality(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Constant.PIC_INFO,
				Context.MODE_PRIVATE);
		int mode = settings.getInt(Constant.PIC_MODE, 0);
		// A stored mode inside [PIC_LOW_QUALITY, PIC_HIGH_QUALITY] is returned as is; anything
		// else, including the 0 default when 0 lies outside that range, falls through to the
		// network rule.
		if (mode >= Constant.PIC_LOW_QUALITY && mode <= Constant.PIC_HIGH_QUALITY) {
			return mode;
		}
		String netType = SysUtil.getNetType(context);
		// "unknow" (no network) is treated like Wi-Fi; after that, any APN containing "3g" such as
		// "3gnet" gives middle, while "cmwap" gives low.
		if (Constant.NETWORK_WIFI.equals(netType) || "unknow".equals(netType)) {
			return Constant.PIC_HIGH_QUALITY;
		} else if (netType.contains("3g")) {
			return Constant.PIC_MIDDLE_QUALITY;
		}
		return Constant.PIC_LOW_QUALITY;
	}

	/**
	 * 秒数转为日期，如 "2013-05-20"。
	 */
	public static String getShowDate(long seconds) {
		// Seconds are multiplied by 1000 for Date; the text uses the device's default time zone,
		// and each call makes its own formatter.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
	}

	/**
	 * 秒数转为 "yyyy-MM-dd HH:mm"。
	 */
	public static String getTimeStr(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
	}

	/**
	 * 秒数转为 {时, 分}，如 {"10", "00"}。时间不大于0时返回null。
	 */
	public static String[] getTimeArray(long seconds) {
		if (seconds <= 0) {
			return null;
		}
		String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
		// The pattern always yields two parts, hours and minutes, each zero-padded to two digits.
		return time.split(":");
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showToastInCenter(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 是否为商品编码（32位十六进制串，前后空格不计）
	 */
	public static boolean isItemCode(String itemCode) {
		return itemCode != null && ITEM_CODE.matcher(itemCode.trim()).matches();
	}

	/**
	 * 是否为手机号码（1开头的11位数字）
	 */
	public static boolean isUserMoNumber(String number) {
		return number != null && StringUtils.isMobileNumber(number.trim());
	}

	/**
	 * 取出url中的接口名（去掉协议、主机和参数）供MTA统计，如
	 * "http://host/pp/item/getItem.xhtml?a=1" 得到 "pp/item/getItem.xhtml"。
	 */
	public static String paseUrl4MTA(String url) {
		if (url == null) {
			return "";
		}
		String api = url;
		// The query is cut first, so a "://" inside it cannot be taken for the scheme.
		int index = api.indexOf('?');
		if (index >= 0) {
			api = api.substring(0, index);
		}
		index = api.indexOf("://");
		if (index >= 0) {
			api = api.substring(index + 3);
			index = api.indexOf('/');
			api = index >= 0 ? api.substring(index + 1) : "";
		}
		return api;
	}

	/**
	 * 以GET方式请求url并解析返回的json。errCode为0（或没有）时结果为"success"；
	 * 否则为返回的msg；请求或解析失败为"serviceUnavaliable"。不返回null。
	 */
	public static JsonResultVo returnForJson(Context context, String url) {
		JsonResultVo resultVo = new JsonResultVo();
		try {
			String data = HttpUtils.downloadURLByGet(context, url);
			// A null download leaves resultMsg at its unavailable default, with data and resultObj
			// null.
			if (data != null) {
				JSONObject obj = new JSONObject(data);
				resultVo.setData(data);
				resultVo.setResultObj(obj);
				// A missing errCode, or one org.json cannot read as an int, counts as 0 and so as
				// success.
				if (obj.optInt("errCode", 0) == 0) {
					resultVo.setResultMsg(Constant.RETURN_JSON_SUCC);
				} else {
					String msg = obj.optString("msg", "");
					resultVo.setResultMsg(StringUtils.isBlank(msg) ? "服务器繁忙，请稍后再试" : msg);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "returnForJson " + url, e);
			// Parsing happens before setData, so a malformed body leaves data and resultObj null
			// and only this message set.
			resultVo.setResultMsg(Constant.SERVICE_UNAVALIABE);
		}
		return resultVo;
	}
}
