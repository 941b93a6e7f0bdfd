package com.qq.buy.bean;

/**
 * 用户信息
 *
 */
public class UserInfo{
    /**
     * All levels stay 0 until filled in.
     */
    public long qqLevel = 0;// qq等级
    public long colorLevel = 0;// qq蓝钻
    public int colorState = 0;// qq蓝钻开关
}
