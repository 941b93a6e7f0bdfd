/*
 * An SKU option whose equality and hash use only desc. Two items with the same text but different
 * order are equal, so a hash set keeps just one of them.
 */
package com.qq.buy.goods.po;

/**
 * SKU属性的一个可选值：显示文字及排序序号。按显示文字判断相等。
 */
public class SkuItemPo {

	// 属性值描述，如"红色"
	private String desc;

	// 排序序号（整数串）
	private String order;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SkuItemPo)) {
			return false;
		}
		SkuItemPo other = (SkuItemPo) o;
		// Two items whose desc are both null are equal.
		return desc == null ? other.desc == null : desc.equals(other.desc);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null desc hashes to 0.
		return desc == null ? 0 : desc.hashCode();
	}
}
