package com.qq.buy.navigation.view;

import android.view.View;

import java.util.List;

/**
 * 模块view接口
 * 
 * 目前的作用： 1.统一类型 2.提供接口方法
 */
public interface NavigationView {
	/**
	 * Implementations here return null, not an empty list, when nothing was parsed.
	 */
	List<View> getViews();
}
