/*
 * Looks up a generated resource id by inner class and field name through reflection, returning -1
 * if the lookup fails for any reason.
 */
package com.qq.buy.pp.dealeval;

import java.lang.reflect.Field;

public class DealEvalUtils {
	
	public static int getResId(String innercalss, String resStr) {
		Class<?> clazz;
		int id = -1;
		
		try {
			clazz = Class.forName("com.qq.buy.R$" + innercalss);
			Field field = clazz.getField(resStr);
			id = field.getInt(clazz);
		} catch (Exception e) {
		}
		
		return id;
	}

}
