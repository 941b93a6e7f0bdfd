/*
 * Validates login names, wraps password encryption, keeps login state in the NAME_OF_PREFERENCES
 * preference file, and reads or deletes rows of the local login table through
 * QQBuyUserContentProvider. getAccountHistory builds the list of accounts offered for login from
 * three sources in order: the last account from preferences or wtlogin, then wtlogin's stored
 * logins, then the local table. getLoginRecord and hasPwdInWtlogin mark wtlogin accounts that hold
 * credentials with a fixed password literal, and the table step checks for that literal so it does
 * not decode it. setMkey, clearUserSP, clearLoginDB and getAccountHistory are synchronized on the
 * class; setLastLoginAccount and deleteAccountFromDB are not.
 */
package com.qq.buy.login.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.qq.buy.App;
import com.qq.buy.login.LoginRecord;
import com.qq.buy.login.QQBuyLoginHelper;
import com.qq.buy.login.constant.QQBuyLoginConstants;
import com.qq.buy.login.contentprovider.QQBuyUserContentProvider;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oicq.wlogin_sdk.request.WloginLastLoginInfo;
import oicq.wlogin_sdk.sharemem.WloginLoginInfo;

public class QQBuyLoginUtil {
    private static final String MAIL_REGIX_PATTERN = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
    /**
     * A non-zero first digit followed by 4 to 11 digits, so 5 to 12 digits in all: 10001 matches
     * and 01234 does not.
     */
    private static final String QQ_REGIX_PATTERN = "([1-9][0-9]{4,11})";
    private static final Pattern MAIL_REGIX = Pattern.compile(MAIL_REGIX_PATTERN);
    private static final Pattern QQ_REGIX = Pattern.compile(QQ_REGIX_PATTERN);
    
    /**mail regex**/
    public static boolean checkMail(String mailAddress){
        if(mailAddress!=null && mailAddress.length()>=3){
            return MAIL_REGIX.matcher(mailAddress).matches();
        }
        return false;
    }
    
    /**QQnum regex**/
    public static boolean checkQQ(String qqNum){
        // Five characters is the shortest input the QQ pattern can match, so shorter input returns
        // false early.
        if(qqNum!=null && qqNum.length()>=5){
            return QQ_REGIX.matcher(qqNum).matches();
        }
        return false;
    }
    
    /**check username for login **/
    public static boolean checkForLogin(String username){
        return checkQQ(username)||checkMail(username);
    }
    
    /**
     * byte to String
     * @param rb
     * @return String value
     */
    public static String GetString(byte[] rb) {
        // Decodes with the platform default charset; null or empty input gives an empty string.
        return (rb == null || rb.length == 0) ? "" : new String(rb);
    }
    
    /**
     * 解密密码
     * 
     * @param pwd
     * @return
     */
    public static String decodePwd(String pwd) {
        String retStr = "";
        if (pwd != null) {
            try {
                // Any exception from CryptHelper, like null input, yields an empty string instead
                // of propagating; the key literal is the same one encodePwd uses.
                retStr = CryptHelper.decrypt("CHANGEME", pwd);
            } catch (Exception e) {
                retStr = "";
            }
        }
        return retStr;
    }

    /**
     * 加密密码
     * 
     * @param pwd
     * @return
     */
    public static String encodePwd(String pwd) {
        String retStr = "";
        if (pwd != null) {
            try {
                // Failures are swallowed the same way, so callers cannot tell a failed encryption
                // from an empty result.
                retStr = CryptHelper.encrypt("CHANGEME", pwd);
            } catch (Exception e) {
                retStr = "";
            }
        }
        return retStr;
    }
    
    /**
     * set mKey
     * @param context
     * @param mKey
     * @return suc (true) or not(false)
     */
    public static synchronized boolean setMkey(Context context, String mKey){
        SharedPreferences settings = context.getSharedPreferences(QQBuyLoginConstants.NAME_OF_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString(QQBuyLoginConstants.QQBUY_LOGIN_MKEY, mKey);
        // commit writes synchronously and reports whether the write succeeded.
        return settingsEditor.commit();
    }
    
    /**
     * get the last login account
     * @param context
     * @return
     */
    public static String getLastLoginAccount(Context context) {
    	SharedPreferences sp=context.getSharedPreferences(QQBuyLoginConstants.NAME_OF_PREFERENCES, Context.MODE_PRIVATE);			
    	// Returns an empty string when no account was ever stored.
    	String lastn=sp.getString(QQBuyLoginConstants.LAST_LOGIN_UIN, "");		
    	return lastn;		
    }
    
    /**
     * set the last login account
     * @param context
     * @param account
     * @return suc(true) or not(false)
     */
    public static boolean setLastLoginAccount(Context context,String account)
    {
    	SharedPreferences sp=context.getSharedPreferences(QQBuyLoginConstants.NAME_OF_PREFERENCES, Context.MODE_PRIVATE);			
    	SharedPreferences.Editor ed=sp.edit();		
    	ed.putString(QQBuyLoginConstants.LAST_LOGIN_UIN, account);		
    	
    	return ed.commit();	
    }
    
    
    /**
     * logout
     * @param context
     * @return suc(true) or not(false)
     */
    public static synchronized boolean clearUserSP(Context context) {
        SharedPreferences settings = context.getSharedPreferences(QQBuyLoginConstants.NAME_OF_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // Values are overwritten with empty strings, and the login time with "0", rather than
        // removed; clearing LAST_LOGIN_UIN makes getAccountHistory fall back to wtlogin's last
        // login.
        settingsEditor.putString(QQBuyLoginConstants.QQBUY_LOGIN_NAME, "");
        settingsEditor.putString(QQBuyLoginConstants.LAST_LOGIN_UIN, "");
        settingsEditor.putString(QQBuyLoginConstants.QQBUY_LOGIN_NICK_NAME, "");
        settingsEditor.putString(QQBuyLoginConstants.QQBUY_LOGIN_TOKEN, "");
        settingsEditor.putString(QQBuyLoginConstants.QQBUY_LOGIN_TIME, "0");
        return settingsEditor.commit();
    }
    
    /**
     * clear login DB
     * @param context
     * @return number of deleted rows
     */
    public static synchronized int clearLoginDB(Context context){
        int ret = 0;
        try{
            ContentResolver cr = context.getContentResolver();
            // A null selection removes every row of the login table; on any exception the count
            // stays 0 and the error is only logged.
            ret = cr.delete(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI, null, null);
        }catch(Exception e){
            //can only catch it
            Log.d("QQBuyLogin", "FAIL to clearLoginDB! " + e.getMessage(), e);
        }
        return ret;
    }
    
    /**
     * 查询之前登录信息 by wtlogin
     * @param context
     */
    public static synchronized List<LoginRecord> getAccountHistory(Context context, int maxListSize) {
    	List<LoginRecord> accountList = new ArrayList<LoginRecord>();
    	
    	// A size below 1 returns an empty list without touching wtlogin or the table.
    	if (maxListSize >= 1) {
        	QQBuyLoginHelper loginHelper = App.getLoginHelper(false);
        	String lastAccount = getLastLoginAccount(context);
        	// Preferences take priority; wtlogin's last login is used only when no account was
        	// saved there.
        	if (StringUtils.isBlank(lastAccount)) {
        		WloginLastLoginInfo lastInfo = loginHelper.GetLastLoginInfo();
        		if (lastInfo != null) {
        			lastAccount = lastInfo.mAccount;
        		}
        	}
        	
        	if (StringUtils.isNotBlank(lastAccount)) {
        		LoginRecord lastRecord = getLoginRecord(lastAccount, loginHelper);
        		
        		accountList.add(lastRecord);
        	}
        	
        	// With maxListSize 1 and a last account found, the list is already full and the other
        	// sources are skipped.
        	if (accountList.size() != maxListSize) {
        		List<WloginLoginInfo> wtHistory = loginHelper.GetAllLoginInfo();
 
            	if(wtHistory != null) {
            		for(WloginLoginInfo loginInfo : wtHistory) {
            			String account = loginInfo.mAccount;
                		String qq = Long.toString(loginInfo.mUin);
                		
                		if(StringUtils.isBlank(account))
                			account=qq;
                		
                		// Entries are compared only with lastAccount, so the last account is not
                		// listed twice; an entry with a blank account name is listed under its
                		// uin.
                		if (!account.equals(lastAccount)) {
                        	LoginRecord lastRecord = getLoginRecord(account, loginHelper);                        	
                        	accountList.add(lastRecord);
                		}
                		
                		// Example with maxListSize 3: last account a and wtlogin history a, b, c
                		// gives a, skips the second a, adds b and c, and returns here.
                		if(accountList.size()==maxListSize)
                        	return accountList;
            		}
            	}
        	
            	// wtlogin history did not fill the list, fall back to the local login table
                try {
                	ContentResolver cr = context.getContentResolver();
                    Uri mUri = QQBuyUserContentProvider.QQBuyUser.CONTENT_URI;
                    Cursor cursor = cr.query(mUri, null, null, null, null);
                    if (null != cursor) {
                        int field_EMailIndex = cursor.getColumnIndex(QQBuyLoginConstants.QQBUY_LOGIN_NAME);
                        int field_QQ_PWD_Col = cursor.getColumnIndex(QQBuyLoginConstants.QQBUY_LOGIN_PWD);
                        int field_If_Rem_Col = cursor.getColumnIndex(QQBuyLoginConstants.QQBUY_LOGIN_IS_REM);
                        int field_If_Auto_Col = cursor.getColumnIndex(QQBuyLoginConstants.QQBUY_LOGIN_IS_AUTO);

                        // Stops when the name column is absent, the cursor is exhausted or the
                        // list reaches maxListSize.
                        while (field_EMailIndex > -1 && cursor.moveToNext() && accountList.size() < maxListSize) {
                            LoginRecord info = new LoginRecord();
                            info.account = cursor.getString(field_EMailIndex);
                            
                        	// Duplicate detection depends on how LoginRecord defines equals.
                        	if(!accountList.contains(info)){
                        		String dbpwd = cursor.getString(field_QQ_PWD_Col);
                                // A blank password, or the literal that getLoginRecord sets, is
                                // left undecoded; other stored values go through decodePwd.
                                if (!StringUtils.isBlank(dbpwd) && !"123456".equals(dbpwd))
                                	info.password = decodePwd(dbpwd);
                                // The remember and auto-login flags are stored as integers in the
                                // table and copied unchanged.
                                info.savePassword = cursor.getInt(field_If_Rem_Col);
                                info.autoLogin = cursor.getInt(field_If_Auto_Col);
 
                                accountList.add(info);
                        	}
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.d("QQBuyLogin", "FAIL to getHistoryAccount! " + e.getMessage(), e);
                }
        	}
        }

        return accountList;
    }
    
	/**
	 * Builds a record holding only the account, plus the fixed password literal when wtlogin can
	 * log the account in without a typed password.
	 */
	private static LoginRecord getLoginRecord(String account, QQBuyLoginHelper loginHelper) {
		LoginRecord lastRecord = new LoginRecord();
		lastRecord.account = account;

		if(hasPwdInWtlogin(loginHelper,account)) {
			lastRecord.password = "123456";
		}

		return lastRecord;
	}
	
	/**
	 * Returns true only for a non-blank account that wtlogin does not require a password for and
	 * for which it returns non-null A1 bytes; every other case is false.
	 */
	public static boolean hasPwdInWtlogin(QQBuyLoginHelper loginHelper, String account) {
		boolean hasPwd = false;
		if (StringUtils.isBlank(account)) {
			return false;
		}
		
		boolean isPwdLogin = loginHelper.IsNeedLoginWithPasswd(account);
		if (!isPwdLogin) {
			byte[] bytesA1 = loginHelper.GetA1ByAccount(account);
			if (bytesA1 != null) {
				hasPwd = true;
			} else {
				hasPwd = false;
			}
		}
		
		return hasPwd;
	}
	
	public static int deleteAccountFromDB(Context context, String account) {
		if (StringUtils.isBlank(account)) {
			return 0;
		}
		
		int ret = 0;
        ContentResolver cr = context.getContentResolver();
        Uri mUri = QQBuyUserContentProvider.QQBuyUser.CONTENT_URI;
        // The account is bound as a selection argument rather than concatenated into the where
        // clause.
        String where = QQBuyLoginConstants.QQBUY_LOGIN_NAME + "= ?";
        try{
            // Blank accounts return 0 earlier; a failing delete is logged and also returns 0, so a
            // result of 0 does not tell an error apart from no matching row.
            ret = cr.delete(mUri, where, new String[]{ account });
        } catch(Exception ex){
            //can only catch it
        	Log.e("QQBuyLogin", ex.getMessage(), ex);
        }
        
        return ret;
	}
}
