/*
 * Adapter that shows each package of a confirmed order as one list row, taken from the
 * PPConfirmedOrderVo.pkgList given to setMakeOrderVo. getView fills each row as a problem package
 * or a normal package. A problem package has a null sellerUin and shows a warning title and its
 * items only. A normal package also shows its total price, coupon, promotion and shipping
 * selectors, and an editable memo. Selector and red-package clicks are routed by view id to the
 * PPMakeOrderOnClickListener. Memo text is written back into the package when the field loses
 * focus, and getOrderStr turns the whole order into its make-order string.
 */
package com.qq.buy.pp.dealfromcart;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.dealfromcart.po.ConfirmedCmdyPo;
import com.qq.buy.pp.dealfromcart.po.ConfirmedOrderPackage;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderVo;
import com.qq.buy.pp.dealfromcart.po.PromotionRule;
import com.qq.buy.pp.dealfromcart.po.ShipInfo;
import com.qq.buy.pp.dealfromcart.po.ShopCoupon;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.Util;

import java.util.List;

public class PPCartMakeOrderListAdapter extends BaseAdapter implements View.OnClickListener,
IDestroy,View.OnFocusChangeListener,TextView.OnEditorActionListener{

    private Context                  mContext;
    private PPMakeOrderOnClickListener mListener;

    private PPConfirmedOrderVo       mOrderVo;

    private AsyncImageLoader         mImageLoader;

    public PPCartMakeOrderListAdapter(Context context) {
        mContext       = context;
        mImageLoader   = new AsyncImageLoader(true);
    }
    
    public void setMakeOrderVo(PPConfirmedOrderVo vo) {
        mOrderVo = vo;
        this.notifyDataSetChanged();
    }

    public void setPPMakeOrderOnClickListener(PPMakeOrderOnClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Zero rows until an order with a package list has been set.
        return mOrderVo != null && mOrderVo.pkgList != null ? mOrderVo.pkgList.size() : 0;
    }

    /**
     * Zero when no order is set. Otherwise the total comes from the order itself, not from the
     * rows.
     */
    public int getTotalPrice() {
        return mOrderVo == null ? 0 : mOrderVo.getTotalPriceToPay();
    }

    @Override
    public Object getItem(int position) {
        return mOrderVo.pkgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private View initPackageView() {
        //
        // 初始化这个View
        //
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a parent, so the layout params are set here explicitly as AbsListView
        // params for the list.
        View view   = inflater.inflate(R.layout.pp_cart_confirmed_shop_layout,null);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);


        // The holder caches each child view, so getView can refill a recycled row without
        // searching again. It is stored as the row's tag.
        PackageHolder pkgHolder = new PackageHolder();

        // 显示名称
        pkgHolder.pkgTitle      = view.findViewById(R.id.pkg_title);
        pkgHolder.shopName      = (TextView)view.findViewById(R.id.shop_name);
        pkgHolder.totalPriceLabel = view.findViewById(R.id.total_price_label);
        pkgHolder.totalPrice    = (TextView)view.findViewById(R.id.total_price_by_shop);

        //商品LIST
        pkgHolder.cmdyLayout    = (LinearLayout)view.findViewById(R.id.cmdy_list);

        //优惠券
        View couponLayout = view.findViewById(R.id.shop_coupon);
        // The coupon, promotion and shipping rows reuse one sub-layout with label, description and
        // arrow ids, so each child is looked up inside its own container.
        couponLayout.setBackgroundResource(R.drawable.act_bg_selector);
        pkgHolder.couponLayout  = couponLayout;
        pkgHolder.couponLabel   = (TextView)couponLayout.findViewById(R.id.label);
        pkgHolder.couponLabel.setText(R.string.shop_coupon);
        pkgHolder.couponValue   = (TextView)couponLayout.findViewById(R.id.description);
        pkgHolder.couponArrow   = couponLayout.findViewById(R.id.arrow_right);

        //店铺促销
        View promLayout = view.findViewById(R.id.shop_prom);
        promLayout.setBackgroundResource(R.drawable.act_bg_selector);
        pkgHolder.promLayout  = promLayout;
        pkgHolder.promLabel   = (TextView)promLayout.findViewById(R.id.label);
        pkgHolder.promLabel.setText(R.string.promotion_rule);
        pkgHolder.promValue    = (TextView)promLayout.findViewById(R.id.description);
        pkgHolder.promArrow    = promLayout.findViewById(R.id.arrow_right);

        //配送
        View shipLayout = view.findViewById(R.id.ship_type);
        shipLayout.setBackgroundResource(R.drawable.act_bg_selector);
        pkgHolder.shipLayout  = shipLayout;
        pkgHolder.shipLabel   = (TextView)shipLayout.findViewById(R.id.label);
        pkgHolder.shipLabel.setText(R.string.dealShipTypeTitle);
        pkgHolder.shipValue   = (TextView)shipLayout.findViewById(R.id.description);
        pkgHolder.shipArrow   = shipLayout.findViewById(R.id.arrow_right);

        //备注
        View memoLayout = view.findViewById(R.id.order_memo);

        int bgColor = mContext.getResources().getColor(R.color.act_bg);
        memoLayout.setBackgroundColor(bgColor);

        pkgHolder.memoLayout  = memoLayout;
        pkgHolder.memoLabel   = (TextView)memoLayout.findViewById(R.id.label);
        pkgHolder.memoLabel.setText(R.string.pp_order_memo_label);
        pkgHolder.memoView   = (EditText)memoLayout.findViewById(R.id.description);

        view.setTag(pkgHolder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so each display method must reset every visibility, background and
        // text that the other package kind may have changed.
        if (convertView==null) {
            convertView = initPackageView();
        }

        PackageHolder pkgHolder = (PackageHolder)convertView.getTag();
        ConfirmedOrderPackage pkg = mOrderVo.pkgList.get(position);

        // A package with no seller is treated as the group of invalid items.
        if(pkg.sellerUin==null) {
            displayProblemPackage(pkg,pkgHolder);
        } else {
            displayNormalPackage(pkg, pkgHolder);
        }

        return convertView;
    }

    private void displayProblemPackage(ConfirmedOrderPackage pkg, PackageHolder pkgHolder) {
        int bgColor = mContext.getResources().getColor(R.color.invalid_cmdy_tips_bg);
        pkgHolder.pkgTitle.setBackgroundColor(bgColor);
        pkgHolder.shopName.setText(R.string.invalidTips);

        // INVISIBLE rather than GONE keeps the title row's layout while hiding the price.
        pkgHolder.totalPrice.setVisibility(View.INVISIBLE);
        pkgHolder.totalPriceLabel.setVisibility(View.INVISIBLE);

        pkgHolder.couponLayout.setVisibility(View.GONE);
        pkgHolder.promLayout.setVisibility(View.GONE);
        pkgHolder.shipLayout.setVisibility(View.GONE);
        pkgHolder.memoLayout.setVisibility(View.GONE);

        displayCmdyList(pkgHolder.cmdyLayout, pkg.cmdyList, true);
    }

    private void displayNormalPackage(ConfirmedOrderPackage pkg, PackageHolder pkgHolder) {

        // Restores the normal title background and price views, which a recycled problem row may
        // have replaced or hidden.
        pkgHolder.pkgTitle.setBackgroundResource(R.drawable.shop_name_bg);
        pkgHolder.totalPrice.setVisibility(View.VISIBLE);
        pkgHolder.totalPriceLabel.setVisibility(View.VISIBLE);
        pkgHolder.shopName.setText(pkg.shopName);

        String priceStr = Util.getCurrency(pkg.getTotalPriceToPay());
        pkgHolder.totalPrice.setText(priceStr);

        displayCmdyList(pkgHolder.cmdyLayout, pkg.cmdyList,false);



        //优惠券列表
        PPCartMakeOrderActivity.PSHolder<ShopCoupon> couponHolder = new PPCartMakeOrderActivity.PSHolder<ShopCoupon>(pkg,pkg.getAvailableShopCoupon());
        ShopCoupon selectCoupon = pkg.getSelectedCoupon();

        initSelector(pkgHolder.couponLayout, pkgHolder.couponValue, pkgHolder.couponArrow,
                            couponHolder, selectCoupon);

        //店铺促销
        PPCartMakeOrderActivity.PSHolder<PromotionRule> promHolder = new PPCartMakeOrderActivity.PSHolder<PromotionRule>(pkg,pkg.getAvailablePromotionRule());
        PromotionRule selectProm = pkg.getSelectedProm();
        initSelector(pkgHolder.promLayout, pkgHolder.promValue, pkgHolder.promArrow,
                promHolder, selectProm);

        //配送方式初始化
        TextPaint paint = pkgHolder.shipValue.getPaint();
        // Free shipping strikes through the shipping text. The flag is cleared otherwise, because
        // the paint belongs to a recycled view.
        if(pkg.isFreeShip()) {
            paint.setStrikeThruText(true);
        } else {
            paint.setStrikeThruText(false);
        }
        PPCartMakeOrderActivity.PSHolder<ShipInfo> shipHolder = new PPCartMakeOrderActivity.PSHolder<ShipInfo>(pkg,pkg.shipList);

        ShipInfo selectShip = pkg.getSelectedShip();
        initSelector(pkgHolder.shipLayout, pkgHolder.shipValue, pkgHolder.shipArrow,
                shipHolder, selectShip);

        //备注
        pkgHolder.memoLayout.setVisibility(View.VISIBLE);
        // The tag ties the field to its package, so onFocusChange can save the memo into the right
        // package. The memo layout is made visible again here, after a problem row hid it.
        pkgHolder.memoView.setOnFocusChangeListener(this);
        pkgHolder.memoView.setOnEditorActionListener(this);
        pkgHolder.memoView.setTag(pkg);
        pkgHolder.memoView.setText(pkg.memo);
    }

    /**
     * Hides the selector when there are no choices. With one choice it shows that choice as plain
     * text with no arrow and no click. With two or more it shows the arrow and routes clicks to
     * onClick. A null selection displays the first choice; for example, three coupons with none
     * selected show coupon 0 and are clickable. The text is the item's toString.
     */
    private <T> void initSelector(View selectorLayout, TextView value, View arrow, PPCartMakeOrderActivity.PSHolder<T> psHolder, T selection) {
        if (selectorLayout!=null && value!=null && arrow!=null) {
            if (psHolder==null||psHolder.list==null||psHolder.list.size()==0) {
                selectorLayout.setVisibility(View.GONE);
            } else {
                if (selection==null) {
                    selection = psHolder.list.get(0);
                }
                selectorLayout.setVisibility(View.VISIBLE);
                if (psHolder.list.size()>1) {
                    arrow.setVisibility(View.VISIBLE);
                    selectorLayout.setTag(psHolder);
                    selectorLayout.setOnClickListener(this);
                } else {
                    arrow.setVisibility(View.GONE);
                    // Clearing the tag and listener matters for recycled rows that had several
                    // choices before.
                    selectorLayout.setTag(null);
                    selectorLayout.setOnClickListener(null);
                }
                value.setText(selection.toString());
            }
        }
    }

    private void displayCmdyList(ViewGroup cmdyListView, List<ConfirmedCmdyPo> cmdyList, boolean isProblemCmdy) {
        if (cmdyListView!=null && cmdyList!=null) {
            // Item views are rebuilt on every refill, with a new view per item, so nothing from a
            // previous package stays.
            cmdyListView.removeAllViews();
            for (ConfirmedCmdyPo cmdy : cmdyList) {
                PPCartMakeOrderCmdyView cmdyView = new PPCartMakeOrderCmdyView(mContext);
                // Red-package clicks from each item come back to this adapter's onClick.
                cmdyView.setOnClickRedPackageListener(this);
                cmdyView.setCmdy(cmdy, mImageLoader);
                cmdyListView.addView(cmdyView);
            }
        }
    }

    public String getOrderStr() {
        // Null when no order has been set.
        return mOrderVo != null ? mOrderVo.toMakeOrderString() : null;
    }

    @Override
    public void onClick(View v) {
        if(mListener!=null) {
            int id = v.getId();
            // Dispatch is by view id. red_pkg_layout comes from item views, while ship_type,
            // shop_coupon and shop_prom come from the selector layouts. Any other id is ignored.
            switch(id) {
                case R.id.red_pkg_layout:
                    mListener.onClickRedPackage(v);
                    break;
                case R.id.ship_type:
                    mListener.onClickShip(v);
                    break;
                case R.id.shop_coupon:
                    mListener.onClickShopCoupon(v);
                    break;
                case R.id.shop_prom:
                    mListener.onClickShopPromotion(v);
                    break;
            }
        }
    }

    static class PackageHolder {
        //包裹标题
        View     pkgTitle;
        TextView shopName;
        View     totalPriceLabel;
        TextView totalPrice;

        //显示商品的列表
        LinearLayout     cmdyLayout;

        //店铺优惠券选择
        View         couponLayout;
        TextView     couponLabel;
        TextView     couponValue;
        View         couponArrow;
        
        //店铺促销选择
        View         promLayout;
        TextView     promLabel;
        TextView     promValue;
        View         promArrow;
        
        //配送
        View         shipLayout;
        TextView     shipLabel;
        TextView     shipValue;
        View         shipArrow;

        //备注
        View         memoLayout;
        TextView     memoLabel;
        EditText     memoView;
        
    }

    @Override
    public void destroy() {
        // Drops the context and listener references. Clicks are ignored from then on, because
        // mListener is null.
        mContext  = null;
        mListener = null;
        if(mImageLoader!=null) {
            mImageLoader.destroy();
         }
    }
 

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only memo fields carry a package tag. The text is saved only when the field loses focus,
        // so text typed while it still has focus has not yet reached pkg.memo.
        Object tag = v.getTag();
        if(tag!=null){
            ConfirmedOrderPackage pkg = (ConfirmedOrderPackage)tag;
            if(!hasFocus) {
                EditText memoView = (EditText)v;
                String memo = memoView.getText().toString();
                Log.d("PPCartActivity","save memo ["+memo+"] for pkg ["+pkg.shopName+"]");
                pkg.memo = memo;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Hides the keyboard on Done or on any key-down event from the editor, and always reports
        // the action as handled. The cast requires the adapter's context to be an Activity.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Util.hideKeyboard((Activity) mContext);
        } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Util.hideKeyboard((Activity) mContext);
        }
        return true;
    }


    

}
