/*
 * Mutable holder for one service's top-up settings, filled through setters. The count limits are
 * kept as strings, and the spinner options and the option list stay null until set.
 */
package com.qq.buy.bean.qqservice;

import java.util.List;

/**
 * QQ服务（Q币、会员等）充值信息
 */
public class QqServiceBean {

	// 服务编号（gid）
	private String id;

	private String name;

	// 单位（Q币或月）
	private String unit;

	private String tips;

	// 最小充值个数
	private String minCount;

	// 最大充值个数
	private String maxCount;

	// 充值数量下拉框的选项文字
	private String[] spinnerOptions;

	/**
	 * Per-choice rows of amount, count and price; null until setOptions runs.
	 */
	private List<QqServiceOptionBean> options;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setMinCount(String minCount) {
		this.minCount = minCount;
	}

	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}

	public String[] getSpinnerOptions() {
		return spinnerOptions;
	}

	public void setSpinnerOptions(String[] spinnerOptions) {
		this.spinnerOptions = spinnerOptions;
	}

	public List<QqServiceOptionBean> getOptions() {
		return options;
	}

	public void setOptions(List<QqServiceOptionBean> options) {
		this.options = options;
	}
}
