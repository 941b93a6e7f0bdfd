/*
 * Top-level container for the navigation icons: a version, a modify-time string and the item list.
 * toJson writes the shape that Json2MainClickBean reads back.
 */
package com.qq.buy.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 	原tab,导航图标
 *
 */
public class MainClickBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int ver = 1; // 版本号,默认为1
	private String lastModifyTime = "";
	private List<MainClickItemBean> data = new ArrayList<MainClickItemBean>();
	
	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(String lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public List<MainClickItemBean> getData() {
		return data;
	}

	public void setData(List<MainClickItemBean> data) {
		this.data = data;
	}
	
	/**
	 * 把自己装成json
	 * @return json字符串
	 */
	public String toJson(){
		// ver is written quoted, e.g. "ver":"1"; json2MainClick reads it with optInt, which
		// accepts numeric strings.
		String ret = "{\"ver\":" + "\"" + this.ver + "\"," +
			"\"lastModifyTime\":" + "\"" + this.lastModifyTime + "\"," +
			"\"data\":" + "[ ";	//装成json字符串
		// An empty list gives "data":[ ]; items are joined with commas and no trailing one.
		int count = data.size();
		for (int i = 0; i < count; i++){
			ret += data.get(i).toJson();
			if (i != count - 1){
				ret += ",";
			}
		}
		ret += "]}";
		return ret;
	}

	@Override
	public String toString() {
		final String tmpStr = " [ver=" + ver + ", lastModifyTime="
				+ lastModifyTime + ", data=" + data + "]";
		return tmpStr;
	}
	
}
