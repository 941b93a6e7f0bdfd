/*
 * Models a shop coupon with a value, a minimum spend and an optional list of shop ids it applies
 * to. Identity rests on the id alone. A null id marks the 'no coupon' choice, which isValidate
 * rejects.
 */
package com.qq.buy.pp.dealfromcart.po;

import com.qq.buy.util.Util;

import java.util.List;

public class ShopCoupon
{

	public final String id;
	public final String name;
	public final int valueInFen;
	public final int lowCostInFen;
	private final List<String> shopUinList;

	public ShopCoupon(String id, int valueInFen, int lowCostInFen, String name,
			List<String> shopUinList)
	{
		super();
		this.id = id;
		this.valueInFen = valueInFen;
		this.lowCostInFen = lowCostInFen;
		this.name = name;
		this.shopUinList = shopUinList;
	}

	public static ShopCoupon getEmptyShopCoupon()
	{
		ShopCoupon coupon = new ShopCoupon(null, 0, 0, "不使用店铺优惠券", null);
		return coupon;
	}

	public boolean isValidate()
	{
		return this.id != null;
	}

	protected boolean matchShopUin(String shopUin)
	{
		if (shopUin == null)
			return false;
		// The id is trimmed before lookup, and a null shopUinList means the coupon matches any
		// shop.
		shopUin = shopUin.trim();
		return this.shopUinList != null ? this.shopUinList.contains(shopUin) : true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShopCoupon other = (ShopCoupon) obj;
		if (this.id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!this.id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// A zero value shows the stored name, as for the empty coupon; otherwise the label is
		// built from the value and the minimum spend via Util.getCurrency.
		return this.valueInFen == 0 ? this.name
				: ("店铺优惠券" + Util.getCurrency(this.valueInFen) + "，满"
						+ Util.getCurrency(this.lowCostInFen) + "可用");
	}

}
