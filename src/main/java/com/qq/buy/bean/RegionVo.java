/*
 * Immutable region entry that sorts by id and shows its name. compareTo tries a numeric comparison
 * first and falls back to string order.
 */
package com.qq.buy.bean;

import java.io.Serializable;

/**
 * 地区（省、市、区）。按编号排序，显示为名称。
 */
public class RegionVo implements Serializable, Comparable<RegionVo> {

	private static final long serialVersionUID = 1L;

	private String name;

	private String id;

	public RegionVo(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * 编号都是数字时按数值比较，否则按字符串比较。
	 */
	@Override
	public int compareTo(RegionVo another) {
		try {
			long a = Long.parseLong(id);
			long b = Long.parseLong(another.id);
			// Example: ids "9" and "10" give -1, whereas string order would put "10" first.
			return a < b ? -1 : (a == b ? 0 : 1);
		} catch (NumberFormatException e) {
			// Reached when either id is null or not a number.
			return String.valueOf(id).compareTo(String.valueOf(another.id));
		}
	}

	/**
	 * 下拉框等列表直接显示名称
	 */
	@Override
	public String toString() {
		return name;
	}
}
