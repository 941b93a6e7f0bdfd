/*
 * Describes one shop promotion as immutable values read from JSON, plus an empty rule that stands
 * for not joining any promotion. A rule counts as valid only when it has an id. Equality and
 * hashing look at the id alone, so rules with the same id compare equal whatever their other
 * fields hold. toString returns the name, so a list of rules can show it directly.
 */
package com.qq.buy.pp.dealfromcart.po;

import org.json.JSONObject;

public class PromotionRule
{

	public static PromotionRule getEmptyPromotonRule()
	{
		// The null id makes isValid false for this sentinel, and the text becomes its name.
		PromotionRule rule = new PromotionRule(null, 0, 0, 0, 0, "不参加店铺促销", 0, false, false);
		return rule;
	}

	public final int barterMoneyInFen;

	public final int discountInPercent;

	public final int freeMoneyInFen;

	public final boolean freeShipCost;
	public final String id;
	public final boolean hasPresent;
	public final int minNum;
	public final int minTotalPriceInFen;

	public final String name;

	private PromotionRule(String id, int minNum, int minTotalPriceInFen, int freeMoneyInFen,
			int discountInPercent, String desc, int barterMoneyInFen, boolean hasPresent,
			boolean freeShipCost)
	{
		this.id = id;
		this.minNum = minNum;
		this.minTotalPriceInFen = minTotalPriceInFen;
		this.freeMoneyInFen = freeMoneyInFen;
		this.discountInPercent = discountInPercent;
		this.name = desc;
		this.barterMoneyInFen = barterMoneyInFen;
		this.hasPresent = hasPresent;
		this.freeShipCost = freeShipCost;
	}

	public static PromotionRule fromJSONObject(JSONObject json)
	{
		// Each missing key falls back to a default: a null id, zero numbers, false flags and an
		// empty name. A JSON without ruleId therefore yields an invalid rule.
		String id = json.optString("ruleId", null);
		int minNum = json.optInt("limitNum", 0);
		int minTotalPriceInFen = json.optInt("limitPrice", 0);
		int freeMoneyInFen = json.optInt("freeMoney", 0);
		int discountInPercent = json.optInt("discount", 0);
		String desc = json.optString("desc", "");
		int barterMoneyInFen = json.optInt("barterMoney", 0);
		boolean hasPresent = json.optBoolean("present", false);
		boolean freeShipCost = json.optBoolean("freeCarriage", false);
		PromotionRule rule = new PromotionRule(id, minNum, minTotalPriceInFen, freeMoneyInFen,
				discountInPercent, desc, barterMoneyInFen, hasPresent, freeShipCost);
		return rule;
	}

	public boolean isValid()
	{
		return this.id != null;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null id contributes 0, giving 31 for every id-less rule.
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
		PromotionRule other = (PromotionRule) obj;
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
		return this.name;
	}
}
