/*
 * Adapter for the order-confirmation list, with one row per deal in mOrderVo.dealList. A deal
 * whose sellerUin is 0 is drawn as invalid: its commodities show but its price and option rows are
 * hidden. Other deals show their price, their commodities, and selector rows for cash coupon, shop
 * coupon, shop promotion and shipping. A selector with more than one option becomes clickable, and
 * the click is forwarded by view id to the PPMakeOrderOnClickListener. Memo text is written back
 * into the deal when the memo field loses focus, and the order and promotion strings are
 * serialized from the same value object.
 */
package com.qq.buy.pp.dealfromcart;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderV2Activity.PSHolder;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Vo;
import com.qq.buy.pp.dealfromcart.po.ShipInfo;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.Util;

import java.util.List;

public class PPCartMakeOrderV2ListAdapter extends BaseAdapter implements OnClickListener, IDestroy, OnFocusChangeListener, OnEditorActionListener {

    /**
     * Source of all rows, replaced through setMakeOrderVo. When it or its dealList is null,
     * getCount reports zero rows.
     */
    private PPConfirmedOrderV2Vo mOrderVo;
    private Context mContext;
    /**
     * Shared by every commodity view built in displayCmdyList, and released in destroy.
     */
    private AsyncImageLoader mImageLoader;
    /**
     * Receives the forwarded clicks. While it is null, onClick ignores every click.
     */
    private PPMakeOrderOnClickListener mListener;

    /**
     * Caches the child views of one inflated package layout. It is stored as the row's tag so that
     * recycled rows skip the findViewById lookups.
     */
    static class PackageHolder {
        // title
        View pkgTitle;
        TextView shopName;
        View totalPriceLabel;
        TextView totalPrice;
        // cmdy
        LinearLayout cmdyLayout;
        // select coupon/promotion/ship
        View cashLayout;
        TextView cashLabel;
        TextView cashValue;
        View cashArrow;
        View couponLayout;
        TextView couponLabel;
        TextView couponValue;
        View couponArrow;
        View promLayout;
        TextView promLabel;
        TextView promValue;
        View promArrow;
        View shipLayout;
        TextView shipLabel;
        TextView shipValue;
        View shipArrow;
        View memoLayout;
        TextView memoLabel;
        EditText memoView;
    }

    /**
     * The context inflates layouts and reads resources. onEditorAction casts it to Activity, so it
     * must be an Activity for keyboard hiding to work.
     */
    public PPCartMakeOrderV2ListAdapter(Context context) {
        mContext = context;
        mImageLoader = new AsyncImageLoader(true);
    }

    public void setMakeOrderVo(PPConfirmedOrderV2Vo vo) {
        mOrderVo = vo;
        notifyDataSetChanged();
    }

    public void setPPMakeOrderOnClickListener(PPMakeOrderOnClickListener listener) {
        mListener = listener;
    }

    public int getCount() {
        return mOrderVo != null && mOrderVo.dealList != null ? mOrderVo.dealList.size() : 0;
    }
    
    public int getTotalPrice(){
    	return mOrderVo == null ? 0 : mOrderVo.getTotalPriceToPay();
    }

    /**
     * Reads dealList directly, so it is valid only for positions below getCount().
     */
    public Object getItem(int position) {
        return mOrderVo.dealList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Runs once per new row. The four selector sub-layouts reuse the ids label, description and
     * arrow_right, so each lookup is scoped to its own sub-layout. Labels are fixed here because
     * they never differ between rows.
     */
    private View initPackageView() {
        View pkgView = LayoutInflater.from(mContext).inflate(R.layout.pp_cart_confirmed_shop_layout, null);
        // Layout params are set by hand because the view is inflated without a parent.
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        pkgView.setLayoutParams(lp);
        PackageHolder holder = new PackageHolder();
        // title
        holder.pkgTitle = pkgView.findViewById(R.id.pkg_title);
        holder.shopName = (TextView) pkgView.findViewById(R.id.shop_name);
        // 商品总价
        holder.totalPriceLabel = pkgView.findViewById(R.id.total_price_label);
        holder.totalPrice = (TextView) pkgView.findViewById(R.id.total_price_by_shop);
        // cmdy
        holder.cmdyLayout = (LinearLayout) pkgView.findViewById(R.id.cmdy_list);
        // select coupon/promotion/ship
        // cash coupon
        View cashLayout = pkgView.findViewById(R.id.cash_coupon);
        cashLayout.setBackgroundResource(R.drawable.act_bg_selector);
        holder.cashLayout = cashLayout;
        holder.cashLabel = (TextView) cashLayout.findViewById(R.id.label);
        holder.cashLabel.setText(R.string.cash_coupon);
        holder.cashValue = (TextView) cashLayout.findViewById(R.id.description);
        holder.cashArrow = cashLayout.findViewById(R.id.arrow_right);
        // shop coupon
        View couponLayout = pkgView.findViewById(R.id.shop_coupon);
        couponLayout.setBackgroundResource(R.drawable.act_bg_selector);
        holder.couponLayout = couponLayout;
        holder.couponLabel = (TextView) couponLayout.findViewById(R.id.label);
        holder.couponLabel.setText(R.string.shop_coupon);
        holder.couponValue = (TextView) couponLayout.findViewById(R.id.description);
        holder.couponArrow = couponLayout.findViewById(R.id.arrow_right);
        // shop prom
        View shopProm = pkgView.findViewById(R.id.shop_prom);
        shopProm.setBackgroundResource(R.drawable.act_bg_selector);
        holder.promLayout = shopProm;
        holder.promLabel = (TextView) shopProm.findViewById(R.id.label);
        holder.promLabel.setText(R.string.promotion_rule);
        holder.promValue = (TextView) shopProm.findViewById(R.id.description);
        holder.promArrow = shopProm.findViewById(R.id.arrow_right);
        // ship type
        View shipLayout = pkgView.findViewById(R.id.ship_type);
        shipLayout.setBackgroundResource(R.drawable.act_bg_selector);
        holder.shipLayout = shipLayout;
        holder.shipLabel = (TextView) shipLayout.findViewById(R.id.label);
        holder.shipLabel.setText(R.string.dealShipTypeTitle);
        holder.shipValue = (TextView) shipLayout.findViewById(R.id.description);
        holder.shipArrow = shipLayout.findViewById(R.id.arrow_right);
        // memo
        View memoLayout = pkgView.findViewById(R.id.order_memo);
        int bgColor = mContext.getResources().getColor(R.color.act_bg);
        memoLayout.setBackgroundColor(bgColor);
        holder.memoLayout = memoLayout;
        holder.memoLabel = (TextView) memoLayout.findViewById(R.id.label);
        holder.memoLabel.setText(R.string.pp_order_memo_label);
        holder.memoView = (EditText) memoLayout.findViewById(R.id.description);
        pkgView.setTag(holder);
        return pkgView;
    }

    /**
     * Both display methods set the visibility of every section they touch. A recycled row that
     * switches between an invalid and a normal deal therefore shows the right sections.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = initPackageView();
        }
        PackageHolder holder = (PackageHolder) convertView.getTag();
        PPConfirmedOrderV2Deal deal = mOrderVo.dealList.get(position);
        // A seller id of 0 marks a deal that can no longer be ordered.
        if (deal.sellerUin == 0) {
            // 失效商品
            displayProblemDeal(deal, holder);
        } else {
            // 正常商品
            displayNormalDeal(deal, holder);
        }
        return convertView;
    }

    private void displayProblemDeal(PPConfirmedOrderV2Deal deal, PackageHolder holder) {
        int resid = mContext.getResources().getColor(R.color.invalid_cmdy_tips_bg);
        holder.pkgTitle.setBackgroundColor(resid);
        holder.shopName.setText(R.string.invalidTips);
        // 隐藏商品总价
        holder.totalPrice.setVisibility(View.INVISIBLE);
        holder.totalPriceLabel.setVisibility(View.INVISIBLE);
        // 现金券
        holder.cashLayout.setVisibility(View.GONE);
        // 店铺优惠券
        holder.couponLayout.setVisibility(View.GONE);
        // 店铺促销
        holder.promLayout.setVisibility(View.GONE);
        // 配送方式
        holder.shipLayout.setVisibility(View.GONE);
        // 给卖家留言备注
        holder.memoLayout.setVisibility(View.GONE);
        // 商品列表
        displayCmdyList(holder.cmdyLayout, deal.cmdyList);
    }

    private void displayNormalDeal(PPConfirmedOrderV2Deal deal, PackageHolder holder) {
        holder.pkgTitle.setBackgroundResource(R.drawable.shop_name_bg);
        // 显示商品总价
        holder.totalPrice.setVisibility(View.VISIBLE);
        holder.totalPriceLabel.setVisibility(View.VISIBLE);
        holder.shopName.setText(deal.shopName);
        // The shop total comes from the deal's own getTotalPriceToPay and is formatted by
        // Util.getCurrency.
        String totalPriceStr = Util.getCurrency(deal.getTotalPriceToPay());
        holder.totalPrice.setText(totalPriceStr);
        // 商品列表
        displayCmdyList(holder.cmdyLayout, deal.cmdyList);
        // 初始化现金券
        PSHolder<PPConfirmedOrderV2Favor> cashCoupon = new PSHolder<PPConfirmedOrderV2Favor>(deal, deal.cashCouponList);
        initSelector(holder.cashLayout, holder.cashValue, holder.cashArrow, cashCoupon, deal.selectedCashCoupon);
        // 初始化店铺优惠券
        PSHolder<PPConfirmedOrderV2Favor> shopCoupon = new PSHolder<PPConfirmedOrderV2Favor>(deal, deal.shopCouponList);
        initSelector(holder.couponLayout, holder.couponValue, holder.couponArrow, shopCoupon, deal.selectedShopCoupon);
        // 初始化店铺促销
        PSHolder<PPConfirmedOrderV2Favor> shopCoupon2 = new PSHolder<PPConfirmedOrderV2Favor>(deal, deal.shopPromList);
        initSelector(holder.promLayout, holder.promValue, holder.promArrow, shopCoupon2, deal.selectedShopProm);
        // 初始化配送方式
        TextPaint paint = holder.shipValue.getPaint();
        // Both branches are needed because the paint belongs to a recycled TextView, and a
        // strike-through left from a free-shipping deal would otherwise stay on the next row.
        if (deal.isFreeShip())
            paint.setStrikeThruText(true);
        else
            paint.setStrikeThruText(false);
        PSHolder<ShipInfo> ship = new PSHolder<ShipInfo>(deal, deal.shipList);
        initSelector(holder.shipLayout, holder.shipValue, holder.shipArrow, ship, deal.selectedShip);
        // 给卖家留言备注
        holder.memoLayout.setVisibility(View.VISIBLE);
        // Listeners and the tag are reset on every bind, so a focus loss writes into the deal
        // currently shown. setText then restores that deal's saved memo.
        holder.memoView.setOnFocusChangeListener(this);
        holder.memoView.setOnEditorActionListener(this);
        holder.memoView.setTag(deal);
        holder.memoView.setText(deal.memo);
    }

    /**
     * Example: with three options and nothing selected, the row shows list.get(0).toString(),
     * shows the arrow, and becomes clickable with ph as its tag. With one option it shows that
     * option, hides the arrow, and clears the tag and listener. With a null or empty list the row
     * is hidden. The default option is only displayed; it is never written back into the deal.
     */
    private <T> void initSelector(View layout, TextView value, View arrow, PSHolder<T> ph, T deal) {
        if (layout == null || value == null || arrow == null)
            return;
        // 设置显示数据
        if (ph != null && ph.list != null && ph.list.size() != 0) {
            if (deal == null) {
                deal = ph.list.get(0);
            }
        } else {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        if (ph.list.size() > 1) {
            arrow.setVisibility(View.VISIBLE);
            layout.setTag(ph);
            layout.setOnClickListener(this);
        } else {
            arrow.setVisibility(View.GONE);
            layout.setTag(null);
            layout.setOnClickListener(null);
        }
        value.setText(deal.toString());
    }

    private void displayCmdyList(ViewGroup container, List<PPConfirmedOrderV2Cmdy> cmdyList) {
        if (container == null || cmdyList == null || cmdyList.size() == 0) {
            return;
        }
        // Children are rebuilt on every bind, so views left from a previous deal on a recycled row
        // are discarded.
        container.removeAllViews();
        for (PPConfirmedOrderV2Cmdy cmdy : cmdyList) {
            PPCartMakeOrderCmdyView view = new PPCartMakeOrderCmdyView(mContext);
            // The adapter listens for red-package clicks, so those clicks reach onClick under
            // red_pkg_layout.
            view.setOnClickRedPackageListener(PPCartMakeOrderV2ListAdapter.this);
            view.setCmdyV2(cmdy, mImageLoader);
            container.addView(view);
        }
    }

    /**
     * Returns null when no order data has been set; getPromStr follows the same rule.
     */
    public String getOrderStr() {
        return mOrderVo != null ? mOrderVo.toMakeOrderString() : null;
    }

    public String getPromStr() {
        return mOrderVo != null ? mOrderVo.toQueryPromString() : null;
    }

    /**
     * Routing is by view id only. Ids not listed here are ignored.
     */
    public void onClick(View v) {
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.red_pkg_layout:
                    mListener.onClickRedPackage(v);
                    break;
                case R.id.shop_coupon:
                    mListener.onClickShopCoupon(v);
                    break;
                case R.id.shop_prom:
                    mListener.onClickShopPromotion(v);
                    break;
                case R.id.cash_coupon:
                    mListener.onClickCashCoupon(v);
                    break;
                case R.id.ship_type:
                    mListener.onClickShip(v);
                    break;
            }
        }
    }

    /**
     * Drops the context and listener references and stops the image loader, so the adapter should
     * not bind rows afterwards.
     */
    public void destroy() {
        mContext = null;
        mListener = null;
        if (mImageLoader != null)
            mImageLoader.destroy();
    }

    /**
     * Only focus loss saves the memo; gaining focus does nothing. Views without a deal tag are
     * skipped.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        Object tag = v.getTag();
        if (tag != null) {
            PPConfirmedOrderV2Deal deal = (PPConfirmedOrderV2Deal) tag;
            if (!hasFocus) {
                String memo = ((EditText) v).getText().toString();
                Log.d("PPCartActivity", "save memo [" + memo + "] for pkg [" + deal.shopName + "]");
                deal.memo = memo;
            }
        }
    }

    /**
     * Hides the keyboard on Done or on any key-down event. It always returns true, consuming the
     * action, and the memo itself is saved later by onFocusChange.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Util.hideKeyboard((Activity) mContext);
        } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Util.hideKeyboard((Activity) mContext);
        }
        return true;
    }
}
