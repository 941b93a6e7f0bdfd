/*
 * Serializable type with no fields; instances can be put into an Intent or Bundle.
 */
package com.qq.buy.bean;

import java.io.Serializable;

/**
 * 影院的电影排期
 */
public class MovieScheduleBean implements Serializable {
	private static final long serialVersionUID = 1L;
}
