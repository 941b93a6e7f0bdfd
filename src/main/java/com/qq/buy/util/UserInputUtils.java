/*
 * Validates and normalises form input held in EditText fields and a RegionChooser. Each validator
 * first rejects a null field, or an empty one when emptyaccept is false, then cleans the text by
 * removing spaces or trimming, checks it, and on success writes the cleaned text back into the
 * field. A true result therefore also means the field now holds the normalised value, while a
 * failed check leaves the field as typed. Phone and postcode formats are judged by StringUtils.
 */
package com.qq.buy.util;

import android.text.Editable;
import android.widget.EditText;

import com.qq.buy.common.RegionChooser;

public class UserInputUtils {

	/**
	 * 检查文字是否合法
	 * 最大长度为10个字符
	 * @param editText EditText
	 * @param emptyaccept 是否允许为空
	 * @return boolean
	 */
	
	public static final boolean validateUserName(EditText editText, boolean emptyaccept) {
		if (editText == null || (!emptyaccept && checkIsEmpty(editText)))
			return false;

		// Every space is removed, not only those at the ends, so "Li Lei" is counted and stored as
		// the 5 characters "LiLei".
		String name = editText.getText().toString().replace(" ", ""); // 先把空格都去掉
		int len = name.length();
		// Catches input made only of spaces, which checkIsEmpty does not treat as empty.
		if (!emptyaccept && len == 0) {
			return false;
		}

		// The 10-character limit applies after spaces are removed; an 11-character name fails
		// without changing the field.
		if (len > 10) {

			return false;
		} else {
			// 去空格
			editText.setText(name);
			return true;
		}
	}
	
	/**
	 * 检查所选区域是否合法
	 */
	public static final boolean validateRegionId(RegionChooser regionChooser) {
		if (regionChooser == null) {
			return false;
		}
		String regionId = regionChooser.getRegionId();
		// A null or empty region id counts as no region chosen.
		if ((regionId != null) && (!"".equals(regionId))) {
			return true;
		} else {

			return false;
		}
	}

	public static final boolean validateStreetAddress(EditText editText, boolean emptyaccept) {
		if (editText == null || (!emptyaccept && checkIsEmpty(editText)))
			return false;
		
		String addr = editText.getText().toString();
		// Unlike names, only leading and trailing whitespace is trimmed and inner spaces are kept;
		// the limit is 40 characters.
		addr = addr.trim();

		if (!emptyaccept && addr.length() == 0) {
			return false;
		}

		if (addr.length() > 40) {

			return false;
		} else {
			// 去空格
			editText.setText(addr);
			return true;
		}
	}

	/**
	 * 检查邮政编码是否合法
	 */
	public static final boolean validatePostNumber(EditText editText, boolean emptyaccept) {
		if (editText == null || (!emptyaccept && checkIsEmpty(editText)))
			return false;

		String postNumber = editText.getText().toString().replace(" ", ""); // 邮编中间的空格去掉

        //如果为空就认为邮编正确
        if(emptyaccept && postNumber.length() == 0){
            editText.setText(postNumber);
            return true;
        }

        // The format check sees the space-free text, so "100 080" is checked as "100080".
        if (!StringUtils.isPostNumber(postNumber)) {
            return false;
        } else {
            editText.setText(postNumber);
            return true;
        }
	}

	public final static boolean validateMobilePhone(EditText editText, boolean emptyaccept) {
		if (editText == null || (!emptyaccept && checkIsEmpty(editText)))
			return false;
		
		String mobile=editText.getText().toString();
		mobile=mobile.replace(" ", "");

		// Same empty handling as the postcode: all-space input is accepted and cleared when
		// emptyaccept is true.
		if(emptyaccept && mobile.length() == 0){
			editText.setText(mobile);
			return true;
		}

		if (StringUtils.isMobileNumber(mobile)){
			editText.setText(mobile);
			return true;
		}else{
			return false;
		}
	}

	public final static boolean validateFixedPhone(EditText editText, boolean emptyaccept) {

		if (editText == null || (!emptyaccept && checkIsEmpty(editText)))
			return false;
		String phone=editText.getText().toString();
		phone=phone.replace(" ", "");

        //如果为空就认为固定电话正确
        if(emptyaccept && phone.length() == 0){
            editText.setText(phone);
            return true;
        }

		if (StringUtils.isFixedPhone(phone)){
			//去掉空格
			editText.setText(phone);
			return true;
		}else{
			return false;
		}
	}

    /**
     *
     * 判断文本输入框是否输入了内容，即是否为空
     * @param field
     * @return true表示为空，否则表示输入了内容
     */
    public static boolean checkIsEmpty(EditText field){
        // A null field reports false, meaning not empty, so callers must test for null themselves,
        // as the validators do.
        boolean f=false;
        if(field!=null){
            Editable content=field.getText();
            if(content==null || content.length()==0){
                f=true;
            }
        }
        return f;
    }

    /**
     * 验证数值型的编辑文本内容
     * @param field
     * @param min 最小长度
     * @param max 最大长度
     * @return 合法返回true
     */
    public static boolean checkNumberField(EditText field,int min,int max){
        boolean f = false;
        if(field != null){
            // Spaces are removed first and both bounds are inclusive: with min 1 and max 3, "1 2
            // 3" passes and the field becomes "123".
            String amountString = field.getText().toString().replaceAll(" ","");
            if (StringUtils.isNumeric(amountString)) {
                if(amountString.length()>=min && amountString.length() <=max){
                    field.setText(amountString);
                    f=true;
                }
            }else{
                // Text that StringUtils.isNumeric rejects fails here; a null field also returns
                // false.
                f= false;
            }
        }
        return f;
    }

    public static int getIntFromEditText(EditText field){
        String amountString = field.getText().toString();
        amountString = amountString.replaceAll(" ", "");
        // Minus signs are dropped, so "-5" yields 5; empty text, non-numeric text, or a value
        // Integer.parseInt cannot hold (above 2147483647) yields 0. The field must not be null.
        amountString = amountString.replaceAll("-","");
        int value = 0;
        if (amountString.length() == 0){
            value = 0;
        } else if (!StringUtils.isNumeric(amountString)) {
            value = 0;
        } else {
            try{
                value = Integer.parseInt(amountString);
            }catch (Exception e){
                value = 0;
            }
        }
        return value;
    }
}
