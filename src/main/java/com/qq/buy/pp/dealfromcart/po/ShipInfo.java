/*
 * Holds one shipping option: mail and pay type codes, a display name and fee values read from
 * JSON. Options order by costInFen so the cheapest sorts first, and toString gives the name for
 * display.
 */
package com.qq.buy.pp.dealfromcart.po;

import org.json.JSONObject;

public class ShipInfo implements Comparable<ShipInfo>, java.io.Serializable
{
	public String mailType;
	public String payType;
	public String name;
	public int costInFen;
	public int mailFee = 0;

	public ShipInfo(String mailType, String payType, String name, int costInFen)
	{
		this.mailType = mailType;
		this.payType = payType;
		this.name = name;
		this.costInFen = costInFen;
	}

    private ShipInfo(String mailType, String payType, String name, int costInFen, int mailFee)
    {
        this.mailType = mailType;
        this.payType = payType;
        this.name = name;
        this.costInFen = costInFen;
        this.mailFee = mailFee;
    }	

	public static ShipInfo fromJSONObject(JSONObject json)
	{
		String mailType = json.optString("mailType", "");
		// A missing payType defaults to "0", the same value toMakeOrderString writes when no ship
		// option is selected.
		String payType = json.optString("payType", "0");
		String name = json.optString("name", "");
		int costInFen = json.optInt("fee", 0);
		ShipInfo shipInfo = new ShipInfo(mailType, payType, name, costInFen);
		return shipInfo;
	}
	
    public static ShipInfo fromJSONObjectV2(JSONObject json)
    {
        String mailType = json.optString("mailType", "");
        String payType = json.optString("payType", "0");
        String name = json.optString("name", "");
        int costInFen = json.optInt("fee", 0);
        // Unlike fromJSONObject, this also reads mailFee; the other parser leaves it at 0.
        int mailFee = json.optInt("mailFee", 0);
        ShipInfo shipInfo = new ShipInfo(mailType, payType, name, costInFen, mailFee);
        return shipInfo;
    }	

	@Override
	public int compareTo(ShipInfo another)
	{
		if(another == null)
			return -1;
		// For example, costs 500 and 800 give -300, so the 500 option sorts first.
		return costInFen - another.costInFen;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
