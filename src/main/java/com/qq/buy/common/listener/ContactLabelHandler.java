/*
 * Single-method callback that turns a contact string into the text shown for it.
 */
package com.qq.buy.common.listener;

/**
 * 联系人展示接口：根据传入的字符串拼接并返回展示用的 label。
 */
public interface ContactLabelHandler {
   public String getContactLabel(String contact);
}
