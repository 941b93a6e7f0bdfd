/*
 * Assigns numeric page ids to page classes and builds dotted tracking tags from such ids. The
 * static initializer fills PGIDS once, when the class is first loaded. It keys each entry by the
 * class's simple name rather than the Class object, so a lookup must use that same simple-name
 * string. getPtag joins a fixed leading 1 with a source, previous, current and operation id into
 * one five-part string.
 */
package com.qq.buy.common;

import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.model.TopicParam;
import com.qq.buy.discount.DiscountHomeActivity2;
import com.qq.buy.goods.GoodsDetailsActivity;
import com.qq.buy.goods.GoodsDetailsCommentsActivity;
import com.qq.buy.goods.GoodsDetailsDetailsActivity;
import com.qq.buy.goods.GoodsPropertiesActivity;
import com.qq.buy.goods.PackageDetailsActivity;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.logistics.LogisticsActivity;
import com.qq.buy.logistics.LogisticsListActivity;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.main.MainMyActivity;
import com.qq.buy.main.more.AboutActivity;
import com.qq.buy.main.more.FeedbackActivity;
import com.qq.buy.main.more.SettingActivity;
import com.qq.buy.main.my.MyCouponActivity;
import com.qq.buy.main.my.MyCouponListActivity;
import com.qq.buy.message.MessageService;
import com.qq.buy.navigation.NavigationActivity;
import com.qq.buy.navigation.NewVersionActivity;
import com.qq.buy.pp.cart.PPCartActivity;
import com.qq.buy.pp.deal.PPDealConfirmActivity;
import com.qq.buy.pp.deal.PPDealConfirmRecvResultActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderResultActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderV2Activity;
import com.qq.buy.pp.goods.PPGoodsDetailActivity;
import com.qq.buy.pp.goods.PPGoodsDetailsDetailsActivity;
import com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity;
import com.qq.buy.pp.logistics.PPLogisticsActivity;
import com.qq.buy.pp.logistics.PPLogisticsListActivity;
import com.qq.buy.pp.main.my.MyPPDealActivity;
import com.qq.buy.pp.main.my.MyPPDealDetailActivity;
import com.qq.buy.pp.main.my.MyPPDealListActivity;
import com.qq.buy.pp.main.my.MyPPDealListV2Activity;
import com.qq.buy.pp.main.my.MyRedEnvelopeActivity;
import com.qq.buy.pp.main.my.MyRedEnvelopeListActivity;
import com.qq.buy.pp.main.my.MyShopCouponActivity;
import com.qq.buy.pp.main.my.MyShopCouponListActivity;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.main.my.favorite.PPMyFavoriteActivity;
import com.qq.buy.pp.main.my.vb2c.Vb2cDealActivity;
import com.qq.buy.pp.main.my.vb2c.Vb2cDetailActivity;
import com.qq.buy.pp.search.PPPropertyFilterActivity;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.pp.shop.ShopCategoryActivity;
import com.qq.buy.pp.snapup.PPSnapUpActivity;
import com.qq.buy.pp.snapup.PPSnapUpSuccesslActivity;
import com.qq.buy.recharge.ContactActivity;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.shaketree.PrizeRecordActivity;
import com.qq.buy.shaketree.ShakeTreeActivity;
import com.qq.buy.snap_up.SnapUpActivity;
import com.qq.buy.snap_up.SnapUpDetailActivity;
import com.qq.buy.snap_up.SnapUpFailActivity;
import com.qq.buy.splash.SplashActivity;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;
import com.qq.buy.web.WebKitActivity;
import com.qq.buy.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

public final class PageIds {
	/**
	 * Query-string prefixes ending in '=' so a value can be appended directly; the string getPtag
	 * returns does not include PTAG.
	 */
	public final static String PTAG = "ptag=";
	public final static String PGID = "pgid=";
	/**
	 * Keys for passing the previous and source page ids between screens; sender and receiver must
	 * agree on the string values, not on the constant names.
	 */
	public final static String INTENT_PRE_PAGEID = "pre_pgid";
	public final static String INTENT_SOURCE_PAGEID = "sourc_pgid";
	
	/**
	 * Five dot-separated decimal integers; getPtag always supplies 1 as the first one.
	 */
	private final static String PTAG_FORMAT = "%d.%d.%d.%d.%d";
	
	/**
	 * Public and mutable, so any code can add or replace entries after the static block runs. Keys
	 * are simple names, so two classes with the same simple name in different packages would share
	 * one entry.
	 */
	public static Map<String, Integer> PGIDS = new HashMap<String, Integer>();
    static {
        // Ids are neither contiguous nor unique: three-digit ids such as 301, 431 and 861 sit
        // beside two-digit ones, and several classes share an id. The map therefore reads from
        // name to id but cannot be reliably reversed.
        PGIDS.put(LogisticsActivity.class.getSimpleName(), 1);
        PGIDS.put(PPCartActivity.class.getSimpleName(), 301);
        PGIDS.put(NavigationActivity.class.getSimpleName(), 5);
        PGIDS.put(MainMyActivity.class.getSimpleName(), 7);
        PGIDS.put(GoodsDetailsDetailsActivity.class.getSimpleName(), 9);
        PGIDS.put(SettingActivity.class.getSimpleName(), 10);
        PGIDS.put(SplashActivity.class.getSimpleName(), 20);
        PGIDS.put(SubChargeActivity.class.getSimpleName(), 21);
        PGIDS.put(GoodsDetailsActivity.class.getSimpleName(), 24);
        PGIDS.put(GoodsPropertiesActivity.class.getSimpleName(), 25);
        PGIDS.put(GoodsDetailsCommentsActivity.class.getSimpleName(), 26);
        PGIDS.put(ContactActivity.class.getSimpleName(), 27);
        PGIDS.put(AboutActivity.class.getSimpleName(), 28);
        PGIDS.put(FeedbackActivity.class.getSimpleName(), 29);
        PGIDS.put(MyCouponActivity.class.getSimpleName(), 34);
        PGIDS.put(MyCouponListActivity.class.getSimpleName(), 35);
        PGIDS.put(SnapUpActivity.class.getSimpleName(), 39);
        PGIDS.put(SnapUpDetailActivity.class.getSimpleName(), 40);
        PGIDS.put(SnapUpFailActivity.class.getSimpleName(), 41);
        PGIDS.put(PPSearchResultActivity.class.getSimpleName(), 431);
        PGIDS.put(PPPropertyFilterActivity.class.getSimpleName(), 451);
        PGIDS.put(LoginActivity.class.getSimpleName(), 49);
        PGIDS.put(PPCartMakeOrderResultActivity.class.getSimpleName(), 521);
        PGIDS.put(LogisticsListActivity.class.getSimpleName(), 55);
        PGIDS.put(MainHomeActivity.class.getSimpleName(), 56);
        PGIDS.put(NewCategoryListActivity.class.getSimpleName(), 57);
        // Not every key is a screen: a model class here and a service class further down get ids
        // the same way.
        PGIDS.put(TopicParam.class.getSimpleName(),61);
        // A later put for the same key overwrites the earlier one, so after these three lines
        // PackageDetailsActivity maps to 76 and 75 is not kept.
        PGIDS.put(PackageDetailsActivity.class.getSimpleName(),75);
        PGIDS.put(PackageDetailsActivity.class.getSimpleName(),76);
        PGIDS.put(PackageDetailsActivity.class.getSimpleName(),76);
        PGIDS.put(ShakeTreeActivity.class.getSimpleName(),78);
        PGIDS.put(PrizeRecordActivity.class.getSimpleName(),79);
        PGIDS.put(DiscountHomeActivity2.class.getSimpleName(),81);
        PGIDS.put(MyPPDealActivity.class.getSimpleName(),83);
        PGIDS.put(MyPPDealListActivity.class.getSimpleName(),84);
        // The deal list and its V2 variant share 84, so both report as the same page.
        PGIDS.put(MyPPDealListV2Activity.class.getSimpleName(),84);
        PGIDS.put(MyPPDealDetailActivity.class.getSimpleName(),85);
        PGIDS.put(PPDealConfirmActivity.class.getSimpleName(),86);
        PGIDS.put(PPCartMakeOrderActivity.class.getSimpleName(),861);
        // Both make-order screens report 861.
        PGIDS.put(PPCartMakeOrderV2Activity.class.getSimpleName(),861);
        PGIDS.put(MyRedEnvelopeActivity.class.getSimpleName(),87);
        PGIDS.put(MyRedEnvelopeListActivity.class.getSimpleName(),88);
        PGIDS.put(PPMyAddressActivity.class.getSimpleName(),89);
        PGIDS.put(PPSnapUpSuccesslActivity.class.getSimpleName(),90);
        PGIDS.put(TenpayWebActivity.class.getSimpleName(),91);
        PGIDS.put(PPSnapUpActivity.class.getSimpleName(),92);
        PGIDS.put(MessageService.class.getSimpleName(),201);
        PGIDS.put(PPLogisticsActivity.class.getSimpleName(),93);
        PGIDS.put(ShopActivity.class.getSimpleName(),94);
        PGIDS.put(ShopCategoryActivity.class.getSimpleName(),95);
        PGIDS.put(PPGoodsDetailActivity.class.getSimpleName(),96);
        PGIDS.put(PPSnapGoodsDetailsActivity.class.getSimpleName(),97);
        PGIDS.put(MyShopCouponActivity.class.getSimpleName(),98);
        PGIDS.put(MyShopCouponListActivity.class.getSimpleName(),99);
        PGIDS.put(PPMyFavoriteActivity.class.getSimpleName(),100);
        PGIDS.put(Vb2cDealActivity.class.getSimpleName(),103);
        PGIDS.put(Vb2cDetailActivity.class.getSimpleName(),104);
        PGIDS.put(WebKitActivity.class.getSimpleName(), 106);
        PGIDS.put(PPGoodsDetailsDetailsActivity.class.getSimpleName(), 107);
        PGIDS.put(NewVersionActivity.class.getSimpleName(), 108);
        PGIDS.put(PPLogisticsListActivity.class.getSimpleName(), 109);
        PGIDS.put(WXEntryActivity.class.getSimpleName(), 110);
        // Shares 96 with PPGoodsDetailActivity, so an id alone cannot tell these two pages apart.
        PGIDS.put(V2GoodsDetailActivity.class.getSimpleName(), 96);
        PGIDS.put(PPDealConfirmRecvResultActivity.class.getSimpleName(), 111);
    }
    
    public static String getPtag(int sourceId, int preId, int currentId, int opId) {
    	String ptag = String.format(PTAG_FORMAT, 1, sourceId, preId, currentId, opId);
    	return ptag;
    }
}
