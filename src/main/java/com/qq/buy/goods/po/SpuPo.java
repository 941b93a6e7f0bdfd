/*
 * Holds the identifying data of an item: its id, its key attributes and their description, its
 * cooperator and its category. Each is exposed through a plain getter and setter.
 */
package com.qq.buy.goods.po;

import java.io.Serializable;

/**
 * 商品信息实体类
 */
public class SpuPo implements Serializable {

	private static final long serialVersionUID = -1137238724163583844L;

	// 商品id
	private String id;

	// 商品规格属性键 分割 商品规格属性
	private String keyAttrDesc;

	//关键属性的具体的值
	private String keyAttr;

	// 合作商ID
	private String cooperatorId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyAttrDesc() {
		return keyAttrDesc;
	}

	public void setKeyAttrDesc(String keyAttrDesc) {
		this.keyAttrDesc = keyAttrDesc;
	}

	public String getKeyAttr() {
		return keyAttr;
	}

	public void setKeyAttr(String keyAttr) {
		this.keyAttr = keyAttr;
	}
	
	/**
	 * categoryId is declared further down, after the accessors, but it is still an instance field
	 * and the constructor sets it.
	 */
	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCooperatorId() {
		return cooperatorId;
	}

	public void setCooperatorId(String cooperatorId) {
		this.cooperatorId = cooperatorId;
	}

	// 类目ID
	private String categoryId;

	/**
	 * Every field starts as an empty string, so the getters return "" and not null unless a setter
	 * stores null.
	 */
	public SpuPo() {
		id = "";
		keyAttrDesc = "";
		keyAttr = "";
		cooperatorId = "";
		categoryId = "";
	}
}
