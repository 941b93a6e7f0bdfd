/*
 * Serializable data holder for one cinema and its ticket offers, filled through public fields.
 * Text fields start as empty strings. scheduleList and actInfo stay null until assigned, while
 * tickets starts as an empty list.
 */
package com.qq.buy.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 影院
 */
public class CinemaBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 影院物理编码：影院并不唯一且会变更
	 */
	public String cinemaId = "";
	
	/**
	 * 城市编码
	 */
	public String cityId = "";

	/**
	 * 城市名字
	 */
	public String cityName = "";
	
	/**
	 * 影院类型
	 */
	public String ticketInfo = "";

	/**
	 * 影院名字
	 */
	public String name = "";

	/**
	 * 影院地址
	 */
	public String address = "";

	/**
	 * 区域名字
	 */
	public String areaName = "";
	
	/**
	 * 区域id
	 */
	public int areaId;
	
	/**
	 * 电话
	 */
	public String telephone = "";
	
	/**
	 * 交通路线url
	 */
	public String route = "";
	
	/**
	 * 所有的时间表
	 */
	public List<MovieScheduleBean> scheduleList;
	
	/**
	 * 比较影院相应关系优惠活动
	 */
	public String[] actInfo;
	
	/**
	 * 最低电影票价
	 */
	public int priceInCent;
	
	/**
	 * 最低电影票原价
	 */
	public int marketPriceInCent;

	/**
	 * 显示列表
	 */
	public List<TicketBean> tickets = new ArrayList<TicketBean>();
	
	/**
	 * Shows only id, name and area, the fields needed to tell entries apart in logs.
	 */
	@Override
	public String toString() {
		return "CinemaInfo [cinemaId=" + cinemaId + ", cinemaName=" + name
				+ ", areaName=" + areaName + "]";
	}
}
