/*
 * Declares lookups over a three-level province, city and district hierarchy keyed by region id,
 * all abstract; subclasses supply the data and may use the protected province list and the two
 * parent-to-children holders.
 */
package com.qq.buy.util;

import android.content.Context;

import com.qq.buy.bean.RegionVo;

import java.util.List;

/**
 * 地区管理器基类：省、市、区三级地区列表的查询。具体数据来源由子类实现（见 pp.util.PPRegionManager）。
 */
public abstract class RegionManager {

	protected static String TAG = "RegionManager";

	// 省列表，子类首次查询时加载
	protected List<RegionVo> mProvinces;

	// 最近一次查询的市列表（按省编号）
	protected LRURegionList mLRUCityList;

	// 最近一次查询的区列表（按市编号）
	protected LRURegionList mLRUDistrictList;

	/**
	 * The context is not used here, but as the only constructor it must still be called by every
	 * subclass.
	 */
	protected RegionManager(Context context) {
	}

	/**
	 * 某个父地区下的子地区列表
	 */
	public static class LRURegionList {
		/**
		 * Id of the parent that children belongs to; both public fields start null.
		 */
		public String parentId;
		public List<RegionVo> children;
	}

	/**
	 * 省列表
	 */
	public abstract List<RegionVo> getProvinceList();

	/**
	 * 省下的市列表
	 */
	public abstract List<RegionVo> getCityList(String provinceId);

	/**
	 * 市下的区列表
	 */
	public abstract List<RegionVo> getDistrictList(String cityId);

	/**
	 * 地区级别：1省，2市，3区，找不到为-1
	 */
	public abstract int getRegionLevel(String regionId);

	/**
	 * 解析出 {省编号, 市编号, 区编号}，没有的级别为null
	 */
	public abstract String[] parseRegionId(String regionId);

	/**
	 * 地区编号对应的中文地址（省市区名称相连）
	 */
	public abstract String getAddressInChinese(String regionId);

	/**
	 * 省名对应的省编号
	 */
	public abstract String getProvinceId(String provinceName);

	/**
	 * 省下城市名对应的城市编号
	 */
	public abstract String getCityRegionId(String provinceId, String cityName);
}
