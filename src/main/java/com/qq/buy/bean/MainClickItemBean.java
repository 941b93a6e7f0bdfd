/*
 * Holds one navigation icon: its texts, colors, click action, background and layout fields.
 * Json2MainClickBean fills it. toJson writes back only icon, titles, colors, action and param, so
 * the other fields return as parser defaults after a round trip.
 */
package com.qq.buy.bean;

import java.io.Serializable;

/**
 * 	原tab,导航图标的单个结果
 *
 */
public class MainClickItemBean implements Serializable {

	/**
	 * Used by Json2MainClickBean when color or activeColor is missing; both are #AARRGGBB strings.
	 */
	public static final String DEFAULTCOLOR = "#FFFFFFFF";	//默认颜色
	public static final String DEFAULTACTIVECOLOR = "#FFF1F1F1";	//默认激活颜色
	private static final long serialVersionUID = 1L;
	
	private String icon;	//图标url
	private String mainTitle;	//主标题
	private String subTitle;	//副标题
	private String color;		//颜色
	private String activeColor;	//激活颜色
	private String action;	//链接所做动作
	private String param; //链接所带参数
	private String bgUrl;
	private int sizeType;
	private int belong;
	private long lastModifiedTime;
	/**
	 * Package-private, unlike the other fields; it is set only through setJumpStr.
	 */
	String jumpStr = "";
	
	
	public String getJumpStr() {
		return jumpStr;
	}

	public void setJumpStr(String jumpStr) {
		this.jumpStr = jumpStr;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getMainTitle() {
		return mainTitle;
	}

	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getActiveColor() {
		return activeColor;
	}

	public void setActiveColor(String activeColor) {
		this.activeColor = activeColor;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
	
	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}
	

	public int getSizeType() {
		return sizeType;
	}

	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	public int getBelong() {
		return belong;
	}

	public void setBelong(int belong) {
		this.belong = belong;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * 把自己装成json
	 * @return json字符串
	 */
	public String toJson(){
		// Every value passes through esc and is wrapped in quotes, so all seven keys come out as
		// JSON strings.
		final String ret = "{\"icon\":" + "\"" + esc(this.icon) + "\"," +
	"\"mainTitle\":" + "\"" + esc(this.mainTitle) + "\"," +
	"\"subTitle\":" + "\"" + esc(this.subTitle) + "\"," +
	"\"color\":" + "\"" + esc(this.color) + "\"," +	//装成json字符串
	"\"activeColor\":" + "\"" + esc(this.activeColor) + "\"," +
	"\"action\":" + "\"" + esc(this.action) + "\"," +
	"\"param\":" + "\"" + esc(this.param) + "\"}";
		return ret;
	}

	/**
	 * A null field comes back as the text null, which is then quoted, so reading the JSON back
	 * gives the string "null" and not an empty value.
	 */
	private static String esc(String s) {
		if (s == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			// Quotes and backslashes get a backslash, and newline and carriage return get their
			// short escapes.
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	@Override
	public String toString() {
		final String tmpStr = " [icon=" + icon + ", mainTitle=" + mainTitle
				+ ", subTitle=" + subTitle + ", color=" + color
				+ ", activeColor=" + activeColor + ", action=" + action
				+ ", param=" + param + "]";
		return tmpStr;
	}
	
}
