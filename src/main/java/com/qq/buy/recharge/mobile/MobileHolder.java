/*
 * Keeps the phone-number input view together with the recharge history list it was filled from,
 * and answers lookups against that list. setHistory must be called before the lookups return
 * anything, because both return null while no history is set.
 */
package com.qq.buy.recharge.mobile;

import com.qq.buy.common.ui.PhoneTextView;
import com.qq.buy.util.StringUtils;

import java.util.List;

public class MobileHolder {
	/**
	 * 手机号码输入框显示对象
	 */
	public PhoneTextView mobileView;
	
	private List<MobileRechargeRecord> history;
	
	public void setHistory(List<MobileRechargeRecord> newHistory) {
		history = newHistory;
		mobileView.setData(newHistory, 0);
	}
	
	/**
	 * 从历史记录中，获取指定手机号码的充值信息
	 */
	public MobileRechargeRecord getRechargeInfo(String mobileNum) {
		if( history == null ) {
			return null;
		}
		// A probe record carrying only the number finds a match because records are equal whenever
		// their numbers are equal; the first matching entry is returned.
		MobileRechargeRecord record = new MobileRechargeRecord();
		record.phoneNumer = mobileNum;
		int index = history.indexOf( record );
		if( index > -1 ) {
			return history.get( index );
		}
		return null;
	}
	
	/**
	 * 历史记录中的第一个手机号码
	 */
	public MobileRechargeRecord getFirstMobileNumberFromHistory(){
		if( history==null || history.size()==0 ){ 
			return null;
		}
		return history.get(0);
	}
	
	/**
	 * Equality and hash code depend only on phoneNumer, so two records with the same number but
	 * different values or user names count as the same entry.
	 */
	public static class MobileRechargeRecord {
		/**
		 * 手机号码
		 */
		public String phoneNumer;
		/**
		 * 充值面值
		 */
		public String optValue;
		/**
		 * 所属用户
		 */
		public String userName;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((phoneNumer == null) ? 0 : phoneNumer.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MobileRechargeRecord other = (MobileRechargeRecord) obj;
			if (phoneNumer == null) {
				if (other.phoneNumer != null)
					return false;
			} else if (!phoneNumer.equals(other.phoneNumer))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			// A blank user name shows just the number; otherwise the number and name are joined by
			// one space.
			return StringUtils.isBlank(userName) ? phoneNumer : phoneNumer+" "+userName;
		}
	}
}
