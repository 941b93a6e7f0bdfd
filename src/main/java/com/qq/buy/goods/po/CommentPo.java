/*
 * Holds one user comment on an item, with its pros, cons, author nickname, time, QQ number, photo
 * and replies.
 */
package com.qq.buy.goods.po;

import java.util.List;

public class CommentPo {
	/**
	 * 评论内容 
	 */
	public String content;
	
	/**
	 * 优点 
	 */
	public String virtue;
	
	/**
	 * 缺点 
	 */
	public String defect;
	
	/**
	 * 评论用户昵称 
	 */
	public String nickName;
	
	/**
	 * 评论时间 
	 */
	public String time;
	
	/**
	 *  用户qq 
	 */
	public String uin;
	
	/**
	 * 相关照片 
	 */
	public String picUrl;

	/**
	 * 评论对应的回复 
	 */
	public List<String> replies;
	
	//没有初始化评论的回复
	public String reply;
	
	/**
	 * Text fields start empty, but replies is set to null and reply is never assigned, so readers
	 * must null-check both before use.
	 */
	public CommentPo() {
		content = "";
		virtue = "";
		defect = "";
		nickName = "";
		time = "";
		uin = "";
		picUrl = "";
		replies = null;
	}
}
