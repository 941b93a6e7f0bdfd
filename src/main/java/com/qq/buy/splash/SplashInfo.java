/*
 * Serializable record of one splash entry: image file name, download URL, start and end times.
 */
package com.qq.buy.splash;

import java.io.Serializable;

public class SplashInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String imgName = "";

    public String imgUrl = "";

    public long startTime;

    public long endTime;

}
