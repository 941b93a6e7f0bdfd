/*
 * Builds the spec-and-quantity panel of a goods detail page. Attribute strings such as "颜色:红|尺码:L"
 * from each stock entry are parsed into propers (each name with its distinct values), and one
 * GoodsSkuItem row is rendered per name. The joined selection is reported through the externally
 * set callback. There are two parallel paths: SkuPo with a numeric order and PPStock without one,
 * each with its own province list and address lookup. propers and goodsSkuItems persist between
 * calls.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.common.ui.PlusAndMinus;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.common.ui.SpinnerPlusCallback;
import com.qq.buy.goods.po.SkuItemPo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.pp.goods.PPStock;
import com.qq.buy.util.RegionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 商品详情的规格和数量选择
 */
public class GoodsDetailsSku extends LinearLayout {
	private LinearLayout sku;
	private TextView maxNum;
	private SpinnerPlus provinceSpinner;
	private PlusAndMinus plusAndMinus;
	private LinearLayout countLL;
	private TextView skuResult;
	private TextView deliverLabel;
	private GoodsDetailsSkuCallBack callback;
	private RegionManager ppRegionManager;

	/**
	 * Maps each attribute name to its distinct values, with names kept in first-seen order because
	 * this is a LinkedHashMap; initSku and ppInitSku fill it, and only refresh() empties it.
	 */
	private Map<String, List<SkuItemPo>> propers = new LinkedHashMap<String, List<SkuItemPo>>();
	/**
	 * Holds the rows currently shown, in the same order as propers' keys; setSku, ppSetSku and the
	 * summary callback iterate it.
	 */
	private List<GoodsSkuItem> goodsSkuItems = new ArrayList<GoodsSkuItem>();
	/**
	 * Passed to every GoodsSkuItem.setSelected call; only forVoiceSnap sets it, and nothing here
	 * resets it.
	 */
	private boolean isSnap = false;

	public GoodsDetailsSku(Context context) {
		super(context);
		init(context, null, null);
	}

	public GoodsDetailsSku(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	private void init(Context context, AttributeSet attrs, Object defStyle) {
		LayoutInflater
				.from(context)
				.inflate(R.layout.goods_details_sku, this);
		maxNum = (TextView) findViewById(R.id.maxNum);
		provinceSpinner = (SpinnerPlus) findViewById(R.id.provinceSpinner);
		plusAndMinus = (PlusAndMinus) findViewById(R.id.plusAndMinus);
		countLL = (LinearLayout) findViewById(R.id.countLL);
		deliverLabel = (TextView) findViewById(R.id.deliverLabel);
		skuResult = (TextView) findViewById(R.id.skuResult);
		sku = (LinearLayout) findViewById(R.id.sku);

		// The spinner's inner text view is looked up by id inside SpinnerPlus and fixed at 15
		// scaled pixels.
		TextView tv = (TextView) provinceSpinner.findViewById(R.id.fakeSpinner);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		provinceSpinner.setTitle("选择送货地区");
	}
	
	public PlusAndMinus getPlusAndMinus() {
		return plusAndMinus;
	}
	/**
	 * 初始化省份信息
	 */
	public void initProvinceData() {
		// Province labels come from the app-wide address manager; index 0 is passed to setData as
		// the initial selection.
		RegionManager rm = ((App)getContext().getApplicationContext()).getAddrMgr();
		List<RegionVo> regionVos = rm.getProvinceList();
		String [] regions = new String[regionVos.size()];
		for (int i = 0, len = regionVos.size(); i < len; i++) {
			regions[i] = regionVos.get(i).toString();
		}
		// The listener is detached while the data is replaced and attached afterwards, so any
		// selection event setData raises is not forwarded to callback.
		provinceSpinner.setCallback(null);
		provinceSpinner.setData(regions, 0, false);
		provinceSpinner.setCallback(new SpinnerPlusCallback() {
			@Override
			public void handler(String currentItemValue) {
				if (callback != null) {
					// Converts the chosen label into a province id before reporting it, unlike the
					// PP variant, which reports the label itself.
					callback.getProvice(((App)getContext().getApplicationContext()).getAddrMgr().getProvinceId(currentItemValue));
				}
			}
		});
	}

	/**
	 * 初始化拼拼省份信息
	 */
	public void ppInitProvinceData() {
		// Keeps the PP region manager in a field, whereas initProvinceData looks its manager up on
		// each call.
		ppRegionManager = App.getApp().getPPAddrMgr();
		List<RegionVo> regionVos = ppRegionManager.getProvinceList();
		String [] regions = new String[regionVos.size()];
		for (int i = 0, len = regionVos.size(); i < len; i++) {
			regions[i] = regionVos.get(i).toString();
		}
		provinceSpinner.setCallback(null);
		provinceSpinner.setData(regions, 0, false);
		provinceSpinner.setCallback(new SpinnerPlusCallback() {
			@Override
			public void handler(String currentItemValue) {
				if (callback != null) {
					callback.getProvice(currentItemValue);
				}
			}
		});
	}

	/**
	 * 初始化SKU规格
	 */
	public void initSku(List<SkuPo> skuSet) {

		// Each entry's saleAttrDesc pairs by position with saleAttrOrder. For "颜色:红|尺码:L" with
		// "2|1", 红 gets order 2 under 颜色 and L gets order 1 under 尺码, so orderList needs at least
		// as many segments as propList.
		for (SkuPo sp : skuSet) {
			String [] propList = sp.saleAttrDesc.split("\\|");
			//排序
			String order = sp.saleAttrOrder;
			String [] orderList = order.split("\\|");

			for (int i = 0; i < propList.length; i++) {
				if (!propList[i].contains(":")) {
					// A segment without ':' ends the whole method, so no rows are built and any
					// values already merged stay in propers.
					return;
				}
				// Only the first two colon-separated parts are used; "a:b:c" yields the name "a"
				// and the value "b".
				String [] s = propList[i].split("\\:");
				if (s == null || s.length < 2) {
					return;
				}
				String keyName = s[0];
				SkuItemPo po = new SkuItemPo();
				po.setDesc(s[1]);
				po.setOrder(orderList[i]);

				if (propers.containsKey(keyName)) {
					List<SkuItemPo> value = propers.get(keyName);
					// Whether a repeated value is skipped depends on SkuItemPo's equals; when
					// equals matches, a value seen in several stock entries is kept once.
					if (value != null && (!value.contains(po))) {
						value.add(po);
					}
				} else {
					List<SkuItemPo> value = new LinkedList<SkuItemPo>();
					value.add(po);
					propers.put(keyName, value);
				}
			}
		}

		Iterator<String> it = propers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<SkuItemPo> values = propers.get(key);
			// Sorts each value list in place by its numeric order, so rows list values in
			// saleAttrOrder order rather than stock order.
			Collections.sort(values, new SkuOrderComparator());
		}

		initSkuComponents(propers);
	}

	/**
	 * 初始化SKU规格控件
	 */
	public void initSkuComponents(Map<String, List<SkuItemPo>> propers) {

		//加上sku
		sku = (LinearLayout) findViewById(R.id.sku);
		// Old rows and their references are dropped first, so goodsSkuItems mirrors exactly the
		// rows added below.
		sku.removeAllViews();
		goodsSkuItems.clear();

		for (String key : propers.keySet()) {
			List<SkuItemPo> values = propers.get(key);
			GoodsSkuItem item = new GoodsSkuItem(getContext());
			item.initValues(key, values);
			item.setCallback(new GoodsDetailsSkuCallBack() {
				@Override
				public void handler() {
					// On every change the summary is rebuilt from all rows, joining each row's
					// getSelectedInfo with "|" in row order (for example "红|L"), and passed to
					// callback.refresh.
					String skuResultStr = "";
					for (GoodsSkuItem ii : goodsSkuItems) {
						if (skuResultStr.equals("")) {
							skuResultStr = ii.getSelectedInfo();
						} else {
							skuResultStr += "|" + ii.getSelectedInfo();
						}
					}
					if (callback != null) {
						callback.refresh(skuResultStr);
					}
				}
				// The row-level callback only uses handler; refresh and getProvice are required by
				// the interface and do nothing here.
				public void refresh(String skuSummary) {
				}

				@Override
				public void getProvice(String provice) {
				}
			});
			sku.addView(item);
			goodsSkuItems.add(item);
		}
	}

	/**
	 * 根据地区设置选中的省份
	 */
	public void setAddress(String province) {
		try {
			RegionManager rm = ((App)getContext().getApplicationContext()).getAddrMgr();
			// Takes the first space-separated token of the manager's Chinese address as the
			// province label. Any exception, including one from a null address, selects 广东省
			// instead.
			String adds = rm.getAddressInChinese(province).trim();
			String provice = adds.split(" ")[0];
			provinceSpinner.setItemSelected(provice);
		} catch (Exception e) {
			provinceSpinner.setItemSelected("广东省");
		}
	}

	/**
	 * 根据地区设置选中的拼拼省份
	 */
	public void setPPAddress(String province) {
		try {
			RegionManager rm = App.getApp().getPPAddrMgr();
			String adds = rm.getAddressInChinese(province).trim();
			// Uses the whole trimmed address as the label, and on failure falls back to 广东 rather
			// than 广东省.
			String provice = adds;
			provinceSpinner.setItemSelected(provice);
		} catch (Exception e) {
			provinceSpinner.setItemSelected("广东");
		}
	}

	/**
	 * 设置发货地址
	 * @param address
	 */
	public void setSellerAddress(String address) {
		deliverLabel.setText(address + " 送至");
	}

	/**
	 * 根据sku设置相关信息
	 */
	public void setSku(SkuPo pro) {
		if (pro != null) {
			// Each name:value segment selects that value in the row whose title equals the name;
			// rows with no matching segment keep their current selection.
			String [] propList = pro.saleAttrDesc.split("\\|");
			for (String prop : propList) {
				if (!prop.contains(":")) {
					// Stops at the first malformed segment; segments before it have already been
					// applied.
					return;
				}
				String [] s = prop.split("\\:");
				if (s.length < 2) {
					return;
				}
				String keyName = s[0];
				String keyValue = s[1];
				for (GoodsSkuItem i : goodsSkuItems) {
					if (i.getTitle().equals(keyName)) {
						i.setSelected(keyValue, isSnap);
					}
				}
			}
		}
	}

	/**
	 * 设置callback
	 */
	public void setCallback(GoodsDetailsSkuCallBack callback) {
		this.callback = callback;
	}

	/**
	 * 设置sku选中结果
	 */
	public void setSkuResult(String s) {
		skuResult.setText(s);
	}

	/**
	 * 获取省份
	 */
	public String getProvice() {
		// Always maps through the regular address manager, not the PP one held in ppRegionManager.
		return ((App)getContext().getApplicationContext()).getAddrMgr().getProvinceId(provinceSpinner.getSelectedItem());
	}

	/**
	 * 获取购买数量
	 */
	public int getNum() {
		return plusAndMinus.getText();
	}

	/**
	 * 设置选择购买的最大数量
	 */
	public void setMaxNum(int num) {
		// For example, num 7 caps the stepper at 7 and shows "剩余7件".
		plusAndMinus.setMaxNum(num);
		maxNum.setText("剩余" + num +"件");
	}

	/**
	 * 设置快抢选择购买的最大数量
	 */
	public void setMaxNumForSnap(int num) {
		// The stepper limit is set to 0 while the label still shows the real remaining count.
		plusAndMinus.setMaxNum(0);
		maxNum.setText("剩余" + num +"件");
	}

	/**
	 * 设置选择购买的最大数量，最小数量，限购提示
	 */
	public void setMaxAndMinNum(int max, int min) {
		// With max 3 and min 3 the label reads "3件起抢"; with both at 0 it is cleared; with max 5
		// and min 1 it reads "1件起抢，限购5件". Both branches pass the same limits to the stepper.
		if (max == min) {
			plusAndMinus.setMaxAndMinNum(max, min);
			if (min > 0) {
				maxNum.setText(min + "件起抢");
			} else {
				maxNum.setText("");
			}
		} else {
			plusAndMinus.setMaxAndMinNum(max, min);
			maxNum.setText(min + "件起抢，限购"+max+"件");
		}
	}

	/**
	 * 规格数量控制区域重置
	 */
	public void refresh() {
		// Clearing propers stops the next init from merging stale values.
		sku.removeAllViews();
		propers.clear();
		goodsSkuItems.clear();
	}

	/**
	 * 语音快抢时的对控件做显示修改
	 */
	public void forVoiceSnap() {
		// Must run before setSku or ppSetSku, since those read isSnap when selecting values.
		isSnap = true;
		deliverLabel.setVisibility(View.GONE);
		provinceSpinner.setVisibility(View.GONE);
		countLL.setVisibility(View.GONE);
	}

	/**
	 * Hides only the stepper, leaving the count row, the spinner and the deliver label visible.
	 */
	public void forSnap() {
		plusAndMinus.setVisibility(View.GONE);
	}

	/**
	 * 初始化拼拼SKU数据
	 */
	public void ppInitSku(List<PPStock> ppStockSet) {

		// Same merge as initSku but without saleAttrOrder: values keep first-seen order and are
		// not sorted.
		for (PPStock sp : ppStockSet) {
			String [] propList = sp.stockAttr.split("\\|");
			for (int i = 0; i < propList.length; i++) {
				if (!propList[i].contains(":")) {
					return;
				}
				String [] s = propList[i].split("\\:");
				if (s == null || s.length < 2) {
					return;
				}
				String keyName = s[0];
				SkuItemPo po = new SkuItemPo();
				po.setDesc(s[1]);
				if (propers.containsKey(keyName)) {
					List<SkuItemPo> value = propers.get(keyName);
					if (value != null && (!value.contains(po))) {
						value.add(po);
					}
				} else {
					List<SkuItemPo> value = new LinkedList<SkuItemPo>();
					value.add(po);
					propers.put(keyName, value);
				}
			}
		}

		initSkuComponents(propers);
	}


	/**
	 * 设置拼拼SKU
	 */
	public void ppSetSku(PPStock pro) {
		String [] propList = pro.stockAttr.split("\\|");
		for (String prop : propList) {
			// A segment without ':' stops the loop; later segments are ignored, while earlier ones
			// stay applied.
			if (!prop.contains(":")) {
				break;
			}
			String [] s = prop.split("\\:");
			String keyName = s[0];
			String keyValue = s[1];
			for (GoodsSkuItem i : goodsSkuItems) {
				if (i.getTitle().equals(keyName)) {
					i.setSelected(keyValue, isSnap);
				}
			}
		}
	}
	/**
	 * Orders values by parsing their order strings as integers, so "10" sorts after "9". A
	 * non-numeric order makes Integer.parseInt throw NumberFormatException out of initSku.
	 */
	private class SkuOrderComparator implements Comparator<SkuItemPo> {
		@Override
		public int compare(SkuItemPo o1, SkuItemPo o2) {
			int num1 = Integer.parseInt(o1.getOrder());
			int num2 = Integer.parseInt(o2.getOrder());
			if (num1 > num2) {
				return 1;
			} else if (num1 == num2) {
				return 0;
			} else return -1;
		}
	}
}
