package com.qq.buy.cart;

import com.qq.buy.base.ICanHttpSerializable;

import java.io.Serializable;

/**
 * One cart line. Strings default to "" and numbers to 0. It is Serializable, so changing field
 * types stops earlier serialized instances with the same serialVersionUID from being read.
 */
public class CartListItem implements ICanHttpSerializable, Serializable {
	private static final long serialVersionUID = 1L;

	private String commodityId = "";
	private String stockAtrr = "";
	private String stockAtrrDesc = "";
	private int costPrice = 0;
	private String commodityTitle = "";
	private int num = 0;
	private int storeNum = 0;
	private int oldNum = 0;
	private String logo = "";

	private int score = 0;

	private int type = 0;
	private int region = 0;

	private String reId = "";
	private String reType = "";
	private String reCid = "";
	private String reAttr = "";
	private String reNum = "";

	private boolean isWithCollocation = false;

	private int pkgNum = 0;

	private int commodityType = 0;
	private int pkgAndGiftDiscount = 0;

	/**
	 * @return the region
	 */
	public int getRegion() {
		return region;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegion(int region) {
		this.region = region;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		// Row kind, compared against Constants.ISVALID, ISINVALID and ISTIPS.
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the oldNum
	 */
	public int getOldNum() {
		return oldNum;
	}

	/**
	 * @param oldNum
	 *            the oldNum to set
	 */
	public void setOldNum(int oldNum) {
		this.oldNum = oldNum;
	}

	/**
	 * @return the storeNum
	 */
	public int getStoreNum() {
		// The adapter uses this as the upper limit for the quantity.
		return storeNum;
	}

	/**
	 * @param storeNum
	 *            the storeNum to set
	 */
	public void setStoreNum(int storeNum) {
		this.storeNum = storeNum;
	}

	/**
	 * @return the commodityId
	 */
	public String getCommodityId() {
		return commodityId;
	}

	/**
	 * @param commodityId
	 *            the commodityId to set
	 */
	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	/**
	 * @return the stockAtrr
	 */
	public String getStockAtrr() {
		return stockAtrr;
	}

	/**
	 * @param stockAtrr
	 *            the stockAtrr to set
	 */
	public void setStockAtrr(String stockAtrr) {
		this.stockAtrr = stockAtrr;
	}

	/**
	 * @return the costPrice
	 */
	public int getCostPrice() {
		return costPrice;
	}

	/**
	 * @param costPrice
	 *            the costPrice to set
	 */
	public void setCostPrice(int costPrice) {
		this.costPrice = costPrice;
	}

	/**
	 * @return the commodityTitle
	 */
	public String getCommodityTitle() {
		return commodityTitle;
	}

	/**
	 * @param commodityTitle
	 *            the commodityTitle to set
	 */
	public void setCommodityTitle(String commodityTitle) {
		this.commodityTitle = commodityTitle;
	}

	/**
	 * @return the num
	 */
	public int getNum() {
		// The count shown in the row and sent as nu.
		return num;
	}

	/**
	 * @param num
	 *            the num to set
	 */
	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * @return the logo
	 */
	public String getLogo() {
		return logo;
	}

	/**
	 * @param logo
	 *            the logo to set
	 */
	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * @return the stockAtrrDesc
	 */
	public String getStockAtrrDesc() {
		return stockAtrrDesc;
	}

	/**
	 * @param stockAtrrDesc
	 *            the stockAtrrDesc to set
	 */
	public void setStockAtrrDesc(String stockAtrrDesc) {
		this.stockAtrrDesc = stockAtrrDesc;
	}

	/**
	 * @return the reId
	 */
	public String getReId() {
		return reId;
	}

	/**
	 * @param reId
	 *            the reId to set
	 */
	public void setReId(String reId) {
		this.reId = reId;
	}

	/**
	 * @return the reType
	 */
	public String getReType() {
		return reType;
	}

	/**
	 * @param reType
	 *            the reType to set
	 */
	public void setReType(String reType) {
		this.reType = reType;
	}

	/**
	 * @return the reCid
	 */
	public String getReCid() {
		return reCid;
	}

	/**
	 * @param reCid
	 *            the reCid to set
	 */
	public void setReCid(String reCid) {
		this.reCid = reCid;
	}

	/**
	 * @return the reAttr
	 */
	public String getReAttr() {
		return reAttr;
	}

	/**
	 * @param reAttr
	 *            the reAttr to set
	 */
	public void setReAttr(String reAttr) {
		this.reAttr = reAttr;
	}

	/**
	 * @return the reNum
	 */
	public String getReNum() {
		return reNum;
	}

	/**
	 * @param reNum
	 *            the reNum to set
	 */
	public void setReNum(String reNum) {
		this.reNum = reNum;
	}

	/**
	 * @return the commodityType
	 */
	public int getCommodityType() {
		// Compared with the Constants.CMDY_TYPE_ values and sent as ctp.
		return commodityType;
	}

	/**
	 * @param commodityDiscount
	 *            the commodityType to set
	 */
	public void setCommodityType(int commodityDiscount) {
		this.commodityType = commodityDiscount;
	}

	/**
	 * @return the pkgAndGiftDiscount
	 */
	public int getPkgAndGiftDiscount() {
		// Shown only for collocation items when above 0. It is shown as a negative amount and
		// subtracted from the row price.
		return pkgAndGiftDiscount;
	}

	/**
	 * @return the score
	 */
	public int getScore() {
		// Credit is shown only when above 0.
		return score;
	}

	/**
	 * @param score
	 *            the score to set
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * @param pkgAndGiftDiscount
	 *            the pkgAndGiftDiscount to set
	 */
	public void setPkgAndGiftDiscount(int pkgAndGiftDiscount) {
		this.pkgAndGiftDiscount = pkgAndGiftDiscount;
	}

	/**
	 * @return the pkgNum
	 */
	public int getPkgNum() {
		return pkgNum;
	}

	/**
	 * @param pkgNum
	 *            the pkgNum to set
	 */
	public void setPkgNum(int pkgNum) {
		this.pkgNum = pkgNum;
	}

	/**
	 * @return the isWithCollocation
	 */
	public boolean isWithCollocation() {
		return isWithCollocation;
	}

	/**
	 * @param isWithCollocation
	 *            the isWithCollocation to set
	 */
	public void setWithCollocation(boolean isWithCollocation) {
		this.isWithCollocation = isWithCollocation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality uses commodityId only, so two lines of the same commodity with different stock
		// attributes compare equal. commodityId must not be null here.
		boolean isEquals = false;
		if (o != null && o instanceof CartListItem) {
			CartListItem another = (CartListItem) o;
			isEquals = commodityId.equals(another.getCommodityId());
		}
		return isEquals;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qq.buy.base.ICanHttpSerializable#toHttpUrl()
	 */
	public String toHttpUrl() {
		// Each pair starts with '&', so the result is appended to an existing query. E.g. region
		// 1, commodityId "A", empty stockAtrr, num 2 and type 0 give
		// "&rid=1&cid=A&sa=&nu=2&ctp=0".
		StringBuilder httpStr = new StringBuilder();

		httpStr.append("&rid=").append(this.region);
		httpStr.append("&cid=").append(commodityId);
		httpStr.append("&sa=").append(stockAtrr);
		httpStr.append("&nu=").append(num);
		httpStr.append("&ctp=").append(commodityType);

		// The related-item fields are sent only when isWithCollocation is set.
		if (isWithCollocation) {
			httpStr.append("&reId=").append(reId);
			httpStr.append("&reTpe=").append(reType);
			httpStr.append("&reCid=").append(reCid);
			httpStr.append("&reAttr=").append(reAttr);
			httpStr.append("&reNum=").append(reNum);
		}

		return httpStr.toString();
	}
}
