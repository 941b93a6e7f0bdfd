package com.qq.buy.common;

import java.util.Map;

/**
 * 输入参数字段验证接口定义
 */
public interface Validator {
	/** 字段验证 */	
	public Map<String, String> validate();
}
