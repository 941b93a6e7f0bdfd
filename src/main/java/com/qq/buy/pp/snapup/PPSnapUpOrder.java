/*
 * Holds the fields needed to place one flash-sale order and renders them as a URL query string
 * through toHttpUrl. PPSnapUpActivity fills it through the plain setters and appends that string
 * to its place-order request. Fields start at "" or zero, and the class is Serializable with a
 * fixed serialVersionUID.
 */
package com.qq.buy.pp.snapup;

import com.qq.buy.base.ICanHttpSerializable;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * 执行秒杀操作,需要的订单信息
 * 
 * 
 */
public class PPSnapUpOrder implements ICanHttpSerializable, Serializable {

	private static final long serialVersionUID = 1L;
	// 用于秒杀的参数
	private String buyerName = "";// 买家昵称
	private long sellerUin = 0;// 卖家QQ
	private String itemCode = ""; // 商品号
	/**
	 * Kept and printed by toString but not sent by toHttpUrl.
	 */
	private int itemNum = 0;// 剩余库存数
	private int buyNum = 1;// 购买数量
	private int maxBuyNum = 0;// 最大可购买数量
	private String uploadTime = "";// 上架时间
	private String phone = "";// 收货人固定电话
	private String mobile = "";// 收货人手机
	private String postCode = "";// 收货人邮编
	private String address = "";// 收货人地址
	private long addressId = 0;// 地址id
	/**
	 * PPSnapUpActivity sets this to "0" when stockAttr is empty and to "1" otherwise.
	 */
	private String property = "";// 无库存属性：0， 有库存属性: 1
	private String buyerRemark = "";// 买家备注
	private String stockAttr = "";// 库存ID，即用户选择的属性值
	private long price = 0;// 秒杀价格
	private long region = 0;// 地区编码
	public String getBuyerName() {
		return buyerName;
	}
	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
	public long getSellerUin() {
		return sellerUin;
	}
	public void setSellerUin(long sellerUin) {
		this.sellerUin = sellerUin;
	}
	public String getItemCode() {
		return itemCode;
	}
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	public int getItemNum() {
		return itemNum;
	}
	public void setItemNum(int itemNum) {
		this.itemNum = itemNum;
	}
	public int getBuyNum() {
		return buyNum;
	}
	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}
	public int getMaxBuyNum() {
		return maxBuyNum;
	}
	public void setMaxBuyNum(int maxBuyNum) {
		this.maxBuyNum = maxBuyNum;
	}
	public String getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getPostCode() {
		return postCode;
	}
	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public long getAddressId() {
		return addressId;
	}
	public void setAddressId(long addressId) {
		this.addressId = addressId;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getBuyerRemark() {
		return buyerRemark;
	}
	public void setBuyerRemark(String buyerRemark) {
		this.buyerRemark = buyerRemark;
	}
	public String getStockAttr() {
		return stockAttr;
	}
	public void setStockAttr(String stockAttr) {
		this.stockAttr = stockAttr;
	}
	public long getPrice() {
		return price;
	}
	public void setPrice(long price) {
		this.price = price;
	}
	public long getRegion() {
		return region;
	}
	public void setRegion(long region) {
		this.region = region;
	}
	@Override
	public String toString() {
		return "PPSnapUpOrder [buyerName=" + buyerName + ", sellerUin="
				+ sellerUin + ", itemCode=" + itemCode + ", itemNum=" + itemNum
				+ ", buyNum=" + buyNum + ", maxBuyNum=" + maxBuyNum
				+ ", uploadTime=" + uploadTime + ", phone=" + phone
				+ ", mobile=" + mobile + ", postCode=" + postCode + ", address="
				+ address + ", addressId=" + addressId + ", property="
				+ property + ", buyerRemark=" + buyerRemark + ", stockAttr="
				+ stockAttr + ", price=" + price + ", region=" + region + "]";
	}
	@Override
	public String toHttpUrl() {
		// Parameters appear in this fixed order. buyerName, property, address, phone, mobile,
		// buyerRemark, stockAttr and uploadTime go through urlEncoder, while itemCode, postCode
		// and the numeric fields are appended as they are. itemNum is not sent.
		return "buyerName=" +urlEncoder(buyerName)+ "&sellerUin="
				+ sellerUin + "&itemCode=" + itemCode + "&buyNum="
				+ buyNum + "&maxBuyNum=" + maxBuyNum + "&price="
				+ price + "&property=" + urlEncoder(property) + "&postCode=" + postCode
				+ "&region=" + region + "&addressId=" + addressId + "&address=" +urlEncoder(address)
				+ "&phone=" + urlEncoder(phone) + "&mobile=" + urlEncoder(mobile) + "&buyerRemark="
				+ urlEncoder(buyerRemark) + "&stockAttr=" + urlEncoder(stockAttr) + "&uploadTime=" +urlEncoder( uploadTime);
	}
	/**
	 * A null value becomes an empty parameter. Otherwise this uses the single-argument
	 * URLEncoder.encode, which applies the platform default charset and turns spaces into '+'.
	 */
	private String urlEncoder(String param){
		return param==null?"":URLEncoder.encode(param);		
	}
	
	
	
}
