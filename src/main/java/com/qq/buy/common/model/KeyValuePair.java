/*
 * Mutable pair with public fields; the constructor accepts null for either.
 */
package com.qq.buy.common.model;

/**
 * 键值对
 */
public class KeyValuePair<T> {
	public String key;
	public T value;

	public KeyValuePair(String key, T value) {
		this.key = key;
		this.value = value;
	}
}
