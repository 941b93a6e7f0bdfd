/*
 * Builds a product purchase panel from an inflated layout. The panel holds one selectable row per
 * sale attribute, a delivery-province spinner, a quantity control and labels for stock, price and
 * seller location. initSku and ppInitSku read attribute strings shaped like "key:value|key:value"
 * into the shared propers map. initSkuComponents then turns each key of that map into a
 * GoodsSkuItem row. When a row's selection changes, the selected values of all rows are joined
 * with "|" and passed to the callback from setCallback. propers keeps growing across calls until
 * refresh() clears it.
 */
package com.qq.buy.v2.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.common.ui.PlusAndMinus;
import com.qq.buy.common.ui.SpinnerPlusCallback;
import com.qq.buy.common.ui.SpinnerPlusPlus;
import com.qq.buy.goods.GoodsDetailsSkuCallBack;
import com.qq.buy.goods.po.SkuItemPo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.pp.goods.PPStock;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoodsDetailsSku extends LinearLayout {

    /**
     * Maps each attribute name to its distinct values. Because the map is a LinkedHashMap, keys
     * keep the order they were first seen in, and that order sets the order of the rows.
     */
    private Map<String, List<SkuItemPo>> propers = new LinkedHashMap<String, List<SkuItemPo>>();
    /**
     * Holds the rows in the order they were added to the sku container. The selection handler and
     * setSku walk this list.
     */
    private List<GoodsSkuItem> goodsSkuItems = new ArrayList<GoodsSkuItem>();
    private LinearLayout sku;
    private TextView maxNum;
    private SpinnerPlusPlus provinceSpinner;
    private PlusAndMinus plusAndMinus;
    private View deliverSrcLayout;
    private View deliverdestLayout;
    private TextView skuResult;
    private TextView totalPrice;
    private TextView deliverSrc;
    private GoodsDetailsSkuCallBack callback;
    private RegionManager ppRegionManager;
    private LinearLayout countLL;
    /**
     * Set by forVoiceSnap and passed to each row's setSelected.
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

    /**
     * Every other method uses the views looked up here, so the inflate call has to run before any
     * findViewById call.
     */
    private void init(Context context, AttributeSet attrs, Object defStyle) {
        LayoutInflater.from(context).inflate(R.layout.v2_goods_detail_sku_layout, this);
        maxNum = (TextView) findViewById(R.id.maxNum);
        provinceSpinner = (SpinnerPlusPlus) findViewById(R.id.provinceSpinner);
        plusAndMinus = (PlusAndMinus) findViewById(R.id.plusAndMinus);
        countLL = (LinearLayout) findViewById(R.id.countLL);
        deliverSrcLayout = findViewById(R.id.deliver_source_layout);
        deliverdestLayout = findViewById(R.id.provinceLL);
        deliverSrc = (TextView) findViewById(R.id.deliver_source_text);
        skuResult = (TextView) findViewById(R.id.skuResult);
        sku = (LinearLayout) findViewById(R.id.sku);
        // 选择送货地区
        provinceSpinner.setTitle("选择送货地区");
        // 价钱显示
        totalPrice = (TextView) findViewById(R.id.price_text);
    }


    public PlusAndMinus getPlusAndMinus() {
        return plusAndMinus;
    }


    /**
     * Fills the spinner with province names from the app's address manager, with the first entry
     * selected. The callback is detached while the data is loaded and attached again afterwards.
     * When a user picks a name, the handler converts it to a province id with getProvinceId before
     * passing it on.
     */
    public void initProvinceData() {

        App app = (App) getContext().getApplicationContext();
        List<RegionVo> provinceList = app.getAddrMgr().getProvinceList();
        String[] datas = new String[provinceList.size()];
        for (int i = 0, len = provinceList.size(); i < len; i++) {
            datas[i] = provinceList.get(i).toString();
        }
        provinceSpinner.setCallback(null);
        provinceSpinner.setData(datas, 0, false);
        provinceSpinner.setCallback(new SpinnerPlusCallback() {
            @Override
            public void handler(String currentItemValue) {
                if (callback != null) {
                    App app = (App) getContext().getApplicationContext();
                    String provice = app.getAddrMgr().getProvinceId(currentItemValue);
                    callback.getProvice(provice);
                }
            }
        });

    }

    /**
     * Does the same as initProvinceData but uses the PP region manager. It also passes the chosen
     * display string to callback.getProvice unchanged, with no id lookup.
     */
    public void ppInitProvinceData() {

        App app = App.getApp();
        ppRegionManager = app.getPPAddrMgr();
        List<RegionVo> provinceList = ppRegionManager.getProvinceList();
        String[] datas = new String[provinceList.size()];
        for (int i = 0, len = provinceList.size(); i < len; i++) {
            datas[i] = provinceList.get(i).toString();
        }
        provinceSpinner.setCallback(null);
        provinceSpinner.setData(datas, 0, false);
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
     * Every saleAttrDesc segment is paired by index with the segment at the same position in
     * saleAttrOrder. For example, SKUs "color:red" with order "2" and "color:blue" with order "1"
     * give color → [blue, red] after sorting. A segment without a colon, or one that splits into
     * fewer than two parts, returns from the method before any rows are built.
     */
    public void initSku(List<SkuPo> skus) {
        // 有sku信息的话，则处理SKU的可选信息
        for (SkuPo skuPo : skus) {
            String[] saleAttrDescs = skuPo.saleAttrDesc.split("\\|");
            String[] saleAttrOrders = skuPo.saleAttrOrder.split("\\|");
            for (int i = 0; i < saleAttrDescs.length; i++) {
                if (!saleAttrDescs[i].contains(":")) {
                    return;
                }
                String[] pro = saleAttrDescs[i].split("\\:");
                if (pro == null || pro.length < 2) {
                    return;
                }
                String key = pro[0];
                SkuItemPo item = new SkuItemPo();
                item.setDesc(pro[1]);
                item.setOrder(saleAttrOrders[i]);
                if (propers.containsKey(key)) {
                    List<SkuItemPo> proSet = propers.get(key);
                    // Duplicates are detected with List.contains, which relies on SkuItemPo's
                    // equals.
                    if (proSet != null && !proSet.contains(item)) {
                        proSet.add(item);
                    }
                } else {
                    List<SkuItemPo> proSet = new LinkedList<SkuItemPo>();
                    proSet.add(item);
                    propers.put(key, proSet);
                }
            }
        }
        Iterator<String> ite = propers.keySet().iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            Collections.sort(propers.get(key), new SkuOrderComparator());
        }

        initSkuComponents(propers);
    }


    /**
     * Sorts values in ascending numeric order of their order strings. Each order string must be
     * integer text, because Integer.parseInt throws NumberFormatException otherwise.
     */
    private class SkuOrderComparator implements Comparator<SkuItemPo> {

        @Override
        public int compare(SkuItemPo o1, SkuItemPo o2) {
            int o1Num = Integer.parseInt(o1.getOrder());
            int o2Num = Integer.parseInt(o2.getOrder());
            if (o1Num > o2Num) {
                return 1;
            } else if (o1Num == o2Num) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Rebuilds all rows from scratch. Views and the row list are cleared first, so calling this
     * again replaces the rows instead of adding to them.
     */
    public void initSkuComponents(
            Map<String, List<SkuItemPo>> propers) {
        sku = (LinearLayout) findViewById(R.id.sku);
        sku.removeAllViews();
        goodsSkuItems.clear();
        for (String key : propers.keySet()) {
            final GoodsSkuItem gss = new GoodsSkuItem(getContext());
            gss.initValues(key, propers.get(key));
            gss.setCallback(new GoodsDetailsSkuCallBack() {
                @Override
                public void handler() {
                    // Joins each row's getSelectedInfo() in row order, so two rows reporting "red"
                    // and "L" give "red|L".
                    String str = "";
                    for (GoodsSkuItem i : goodsSkuItems) {
                        if (str.equals("")) {
                            str = i.getSelectedInfo();
                        } else {
                            str += "|" + i.getSelectedInfo();
                        }
                    }
                    if (callback != null) {
                        callback.refresh(str);
                    }
                }

                @Override
                public void refresh(String attr) {
                }

                @Override
                public void getProvice(String attr) {
                }
            });
            sku.addView(gss);
            goodsSkuItems.add(gss);
        }
    }

    /**
     * Looks up the Chinese name for the address and selects its first space-separated word, the
     * province part. If anything along the way throws, the spinner falls back to "广东省".
     */
    public void setAddress(String address) {
        String addressName;
        try {
            App app = (App) getContext().getApplicationContext();
            RegionManager addrMgr = app.getAddrMgr();
            addressName = addrMgr.getAddressInChinese(address)
                    .trim();
            provinceSpinner.setItemSelected(addressName.split(" ")[0]);
        } catch (Exception e) {
            addressName = "广东省";
            provinceSpinner.setItemSelected(addressName);
        }
    }

    /**
     * Unlike setAddress, the whole trimmed name is selected without splitting. The fallback here
     * is "广东".
     */
    public void setPPAddress(String address) {
        String addressName;
        try {
            App app = App.getApp();
            RegionManager addrMgr = app.getPPAddrMgr();
            addressName = addrMgr.getAddressInChinese(address)
                    .trim();
            provinceSpinner.setItemSelected(addressName);
        } catch (Exception e) {
            addressName = "广东";
            provinceSpinner.setItemSelected(addressName);
        }
    }

    public void setSellerAddress(String address) {
        deliverSrc.setText(address);
    }

    /**
     * A quantity of 0 forces the displayed total to 0, whatever price is passed in. The text is
     * formatted with Util.getCurrency.
     */
    public void setTotalPrice(int price) {
        if (getNum() == 0)
            price = 0;
        totalPrice.setText(Util.getCurrency(price));
    }

    /**
     * Preselects rows from an SKU's "key:value" segments by matching each key against the row
     * titles. The loop stops at the first segment without a colon.
     */
    public void setSku(SkuPo po) {
        if (po == null)
            return;
        String[] ps = po.saleAttrDesc.split("\\|");
        for (String desc : ps) {
            if (!desc.contains(":")) {
                break;
            }
            String[] pair = desc.split("\\:");
            String key = pair[0];
            String value = pair[1];
            for (final GoodsSkuItem g : goodsSkuItems) {
                if (g.getTitle().equals(key)) {
                    g.setSelected(value, isSnap);
                }
            }
        }

    }

    public void setCallback(GoodsDetailsSkuCallBack callback) {
        this.callback = callback;
    }

    public void setSkuResult(String result) {
        skuResult.setText(result);
    }

    /**
     * Always converts through the app's main address manager, even after ppInitProvinceData has
     * loaded PP provinces.
     */
    public String getProvice() {
        App app = (App) getContext().getApplicationContext();
        return app.getAddrMgr().getProvinceId(provinceSpinner.getSelectedItem());
    }

    public int getNum() {
        return plusAndMinus.getText();
    }

    /**
     * The quantity cap is buyLimit only when it is positive and below the stock. For example,
     * stock 50 with limit 5 caps at 5, while stock 3 with limit 5 caps at 3. The label shows both
     * numbers whenever buyLimit is positive.
     */
    public void setMaxNum(int num, int buyLimit) {
        if (buyLimit > 0 && buyLimit < num) {
            plusAndMinus.setMaxNum(buyLimit);
        } else {
            plusAndMinus.setMaxNum(num);
        }

        if (buyLimit > 0) {
            maxNum.setText("剩余" + num + "件， 限购" + buyLimit + "件");
        } else {
            maxNum.setText("剩余" + num + "件");
        }
    }

    /**
     * Sets the selectable maximum to 0 and only shows the remaining stock.
     */
    public void setMaxNumForSnap(int num) {
        plusAndMinus.setMaxNum(0);
        maxNum.setText("剩余" + num + "件");

    }

    /**
     * When max equals min, the label shows only the minimum, or nothing if min is 0. Otherwise it
     * shows both, for example "2件起抢，限购5件".
     */
    public void setMaxAndMinNum(int max, int min) {
        if (max == min) {
            plusAndMinus.setMaxAndMinNum(max, min);
            if (min > 0)
                maxNum.setText(min + "件起抢");
            else
                maxNum.setText("");
        } else {
            plusAndMinus.setMaxAndMinNum(max, min);
            maxNum.setText(min + "件起抢，限购" + max + "件");
        }
    }

    /**
     * Clears propers as well as the rows. initSku and ppInitSku add to the existing map, so call
     * this before loading a different product.
     */
    public void refresh() {
        sku.removeAllViews();
        propers.clear();
        goodsSkuItems.clear();
    }

    /**
     * Hides the seller-location, delivery-province and quantity sections. It also sets isSnap,
     * which later setSku and ppSetSku calls pass to each row.
     */
    public void forVoiceSnap() {
        isSnap = true;
        deliverSrcLayout.setVisibility(View.GONE);
        deliverdestLayout.setVisibility(View.GONE);
        countLL.setVisibility(View.GONE);
    }

    public void forSnap() {
        plusAndMinus.setVisibility(View.GONE);
    }

    /**
     * Works like initSku but reads PPStock.stockAttr and records no order values. Values therefore
     * stay in first-seen order without sorting.
     */
    public void ppInitSku(List<PPStock> sku) {
        for (PPStock skuPo : sku) {
            String[] saleAttrDescs = skuPo.stockAttr.split("\\|");
            for (int i = 0; i < saleAttrDescs.length; i++) {
                if (!saleAttrDescs[i].contains(":")) {
                    return;
                }
                String[] pro = saleAttrDescs[i].split("\\:");
                if (pro == null || pro.length < 2) {
                    return;
                }
                String key = pro[0];
                SkuItemPo item = new SkuItemPo();
                item.setDesc(pro[1]);
                if (propers.containsKey(key)) {
                    List<SkuItemPo> proSet = propers.get(key);
                    if (proSet != null && !proSet.contains(item)) {
                        proSet.add(item);
                    }
                } else {
                    List<SkuItemPo> proSet = new LinkedList<SkuItemPo>();
                    proSet.add(item);
                    propers.put(key, proSet);
                }
            }
        }
        initSkuComponents(propers);
    }

    /**
     * Works like setSku for PP stock: keys are matched to row titles, and processing stops at the
     * first segment without a colon.
     */
    public void ppSetSku(PPStock po) {
        String[] ps = po.stockAttr.split("\\|");
        for (String desc : ps) {
            if (!desc.contains(":")) {
                break;
            }
            String[] pair = desc.split("\\:");
            String key = pair[0];
            String value = pair[1];
            for (final GoodsSkuItem g : goodsSkuItems) {
                if (g.getTitle().equals(key)) {
                    g.setSelected(value, isSnap);
                }
            }
        }

    }


}
