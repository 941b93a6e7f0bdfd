/*
 * Represents a red package that a commodity can use, with a mutable used flag that setSelection
 * sets or clears. The package from getEmptyRedPackage has a null id, so isValid reports it as
 * invalid, and toString shows its name.
 */
package com.qq.buy.pp.dealfromcart.po;

public class RedPackage
{

	public static RedPackage getEmptyRedPackage()
	{
		RedPackage pkg = new RedPackage(null, 0, 0, "可选择红包");
		return pkg;
	}

	public final String id;
	public final String name;
	public final int valueInFen;
	public final int lowCostInFen;

	private boolean used = false;

	protected RedPackage(String id, int valueInFen, int lowCostInFen, String name)
	{
		super();
		this.id = id;
		this.valueInFen = valueInFen;
		this.lowCostInFen = lowCostInFen;
		this.name = name;
	}

	public boolean isUsed()
	{
		return this.used;
	}

	public boolean isValid()
	{
		return this.id != null;
	}

	public void setSelection(boolean isSelected)
	{
		if (isSelected)
		{
			this.used = true;
		}
		else
		{
			this.used = false;
		}
	}

	@Override
	public String toString()
	{
		return this.name;
	}

}
