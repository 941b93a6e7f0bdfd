/*
 * A serializable value object for one pushed message, with plain getters and setters. Numbers
 * default to 0 and flags to false. The setters accept null, which replaces the "" defaults, so
 * getters return null only after a setter was given null.
 */
package com.qq.buy.message;

import java.io.Serializable;

/**
 * 推送消息。String字段默认为""。
 */
public class MessageBean implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized messages readable after changes to the class, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 消息id */
	private int id;

	/** 消息类型（全局消息或个人消息） */
	private int type;

	private String title = "";

	private String content = "";

	/** 是否弹出对话框 */
	private boolean needShowDialog;

	/** 提示类型 */
	private int tipType;

	/** 要打开的界面的类名，或jump跳转 */
	private String toActivityClsName = "";

	/** 界面参数 */
	private String activityParams = "";

	/** 所属用户的QQ号，全局消息为"" */
	private String uin = "";

	/** 收到的时间 */
	private String time = "";

	/** 是否直接跳转（不弹对话框） */
	private boolean directJump;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isNeedShowDialog() {
		return needShowDialog;
	}

	public void setNeedShowDialog(boolean needShowDialog) {
		this.needShowDialog = needShowDialog;
	}

	public int getTipType() {
		return tipType;
	}

	public void setTipType(int tipType) {
		this.tipType = tipType;
	}

	public String getToActivityClsName() {
		return toActivityClsName;
	}

	public void setToActivityClsName(String toActivityClsName) {
		this.toActivityClsName = toActivityClsName;
	}

	public String getActivityParams() {
		return activityParams;
	}

	public void setActivityParams(String activityParams) {
		this.activityParams = activityParams;
	}

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isDirectJump() {
		return directJump;
	}

	public void setDirectJump(boolean directJump) {
		this.directJump = directJump;
	}
}
