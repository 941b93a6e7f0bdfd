/*
 * Plain record for one prize as parsed from the server: identifiers, texts, image URL, points,
 * type and state.
 */
package com.qq.buy.shaketree;

public class PopupResultVo {
	public String id;
	public String name;
	public String subName;
	public String showName;
	public String desc;
	public String imgUrl;
	public int per;
	public int type = 0;
	public boolean show = true;
	public int state = 0;

	/**
	 * Arguments come in the order id, name, showName, subname; the parsers pass the "tip" field as
	 * subname, and show keeps its default of true unless set later.
	 */
	public PopupResultVo(String id, String name, String showName,
			String subname, String imgUrl, String desc, int per, int type,
			int state) {
		this.id = id;
		this.name = name;
		this.showName = showName;
		this.subName = subname;
		this.imgUrl = imgUrl;
		this.per = per;
		this.type = type;
		this.desc = desc;
		this.state = state;
	}
}
