/*
 * Holds a confirmed order's packages and a commodity price total, and turns the packages into
 * URL-encoded strings for placing the order. getTotalPriceToPay sums each package's own payable
 * total. toMakeOrderString and getItemListStr walk pkgList and its commodities to build records
 * split by '~', '$' and ','. Both builders log an encoding failure and then return the unencoded
 * text.
 */
package com.qq.buy.pp.dealfromcart.po;

import android.util.Log;

import java.net.URLEncoder;
import java.util.List;

public class PPConfirmedOrderVo
{

	public final List<ConfirmedOrderPackage> pkgList;
	public final int totalCmdyPrice;

	protected PPConfirmedOrderVo(List<ConfirmedOrderPackage> pkgList, int totalCmdyPrice)
	{
		this.totalCmdyPrice = totalCmdyPrice;
		this.pkgList = pkgList;
	}

	/**
	 * 获取所有包裹的支付总金额
	 * @return 总金额
	 */
	public int getTotalPriceToPay()
	{
		// A null pkgList yields 0.
		int totalPriceToPay = 0;
		if (pkgList != null)
		{
			for (ConfirmedOrderPackage pkg : pkgList)
			{
				totalPriceToPay += pkg.getTotalPriceToPay();
			}
		}
		return totalPriceToPay;
	}

	private String getItemListStr()
	{
		StringBuilder builder = new StringBuilder();
		if (pkgList != null)
		{
			for (ConfirmedOrderPackage pkg : pkgList)
			{
				if (pkg != null && pkg.cmdyList != null)
				{
					for (ConfirmedCmdyPo cmdy : pkg.cmdyList)
					{
						// Each commodity becomes itemCode$itemAttr$buyNum~, with no package or
						// seller fields.
						builder.append(cmdy.itemCode).append("$");
						builder.append(cmdy.itemAttr).append("$");
						builder.append(cmdy.buyNum).append("~");
					}
				}
			}
		}
		String cartStr = builder.toString();
		try
		{
			cartStr = URLEncoder.encode(cartStr, "utf-8");
		}
		catch (Exception e)
		{
			Log.e("PPCartActivity", e.getMessage(), e);
		}
		return cartStr;
	}

	public String toMakeOrderString()
	{
		StringBuilder builder = new StringBuilder();
		if (pkgList != null)
		{
			for (ConfirmedOrderPackage pkg : pkgList)
			{
				if (pkg.sellerUin != null)
				{
					builder.append(pkg.selectedShip != null ? pkg.selectedShip.payType : "0").append("~");
					String promId = "0";
					if (pkg.selectedProm != null)
					{
						promId = pkg.selectedProm.id;
					}
					builder.append(promId).append("~");
					builder.append(pkg.sellerUin).append("~");
					builder.append(pkg.selectedShip != null ? pkg.selectedShip.mailType : "").append("~");
					for (ConfirmedCmdyPo cmdy : pkg.cmdyList)
					{
						builder.append(cmdy.itemCode).append("$");
						builder.append(cmdy.itemAttr).append("$");
						builder.append(cmdy.buyNum).append("$");
						builder.append(cmdy.priceType).append("$");
						String redPkgId = "0";
						if (cmdy.selectedRedPackage != null)
						{
							redPkgId = cmdy.selectedRedPackage.id;
						}
						builder.append(redPkgId).append("~");
					}
					// The memo goes through memoField so its separators cannot break the record.
					builder.append(memoField(pkg.memo)).append("~");
					String couponId = "0";
					if (pkg.selectedCoupon != null)
					{
						couponId = pkg.selectedCoupon.id;
					}
					builder.append(couponId).append(",");
				}
			}
		}
		String orderString = builder.toString();
		try
		{
			orderString = URLEncoder.encode(orderString, "utf-8");
		}
		catch (Exception e)
		{
			Log.e("PPCartActivity", e.getMessage(), e);
		}
		return orderString;
	}

	/**
	 * The memo as an order-string field: its "~", "$" and "," in their full-width forms, which
	 * read as text, not as field breaks.
	 */
	static String memoField(String memo)
	{
		return memo.replace('~', '～').replace('$', '＄').replace(',', '，');
	}

}
