/*
 * Recharge option whose equals and hashCode use only key, null keys included. Lookups such as
 * List.indexOf therefore find an option by its name whatever its price.
 */
package com.qq.buy.recharge;

/**
 * 充值选项：key为选项名（如"50元"），value为显示的支付金额。
 * 只按key比较，以便按选项名查找选项。
 */
public class KeyValuePair extends com.qq.buy.common.model.KeyValuePair<String> {

	public KeyValuePair(String key, String value) {
		super(key, value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof KeyValuePair)) {
			return false;
		}
		KeyValuePair other = (KeyValuePair) o;
		return key == null ? other.key == null : key.equals(other.key);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null key hashes to 0.
		return key == null ? 0 : key.hashCode();
	}
}
