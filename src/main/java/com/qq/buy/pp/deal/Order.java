/*
 * Mutable, serializable holder for one item being ordered. It carries item details, the seller,
 * payment options, the three shipping prices with the chosen method, freight rules and the
 * confirmed-order address data. Fields are public and hold no logic, so keeping freightId and the
 * prices consistent is up to the code that fills them.
 */
package com.qq.buy.pp.deal;

import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.goods.PPTranFeeJsonResult;

import java.io.Serializable;
import java.util.HashMap;

public class Order implements Serializable {
    /**
     * A declared serialVersionUID stops Java from deriving one from the class shape, so compatible
     * field changes do not break reading saved instances.
     */
    private static final long serialVersionUID = 6488514476061019859L;
	//item info
	public String itemCode = "";
	public String itemName = "";
    public String picUrl = "";
	// 商品价格
	public int itemPrice;
	// 数量
	public int itemNum;
	// 红包价格
	public int redPackagePrice;

	// 属性字符串
	public String saleAttr = "";
	// 属性id
	public long saleAttrId = 0;
	// 卖家uin
	public long sellerUin;
	// 卖家城市id
	public String cityId = "";

	// 支持微信支付
	public Boolean isSupportWX;
	//是否支持货到付款
	public Boolean isSupportCod;
	//订单支付类型：一口价、微信、货到付款
	public String payType;
    //快递价格
    public int expressPrice;
    //ems价格
    public int emsPrice;
    //平邮价格
    public int mailPrice;
    // 支持货到付款物流费
    public long codFreightId;
    // 运费规则
    public HashMap<String, PPTranFeeJsonResult.PPRule> rulesMap;
    // 用于记录收货信息，地址等
    public PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Vo pporder;

    //选择的配送方式：1代表平邮，2代表快递，3代表EMS
    public int freightId;
}
