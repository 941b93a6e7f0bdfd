/*
 * Application subclass that holds process-wide state. A background HandlerThread and its Handler
 * start when the class loads. onCreate installs a crash handler in non-debuggable builds, chooses
 * the backend environment, then publishes the static instance and login helper and sends a
 * broadcast. Until onCreate runs, getApp and getLoginHelper(false) return null. Other state is a
 * per-QQ user-info map kept in memory, a feature-flag string also saved to shared preferences, and
 * a region manager created lazily.
 */
package com.qq.buy;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.qq.buy.bean.UserInfo;
import com.qq.buy.common.Env;
import com.qq.buy.exception.CrashHandler;
import com.qq.buy.login.QQBuyLoginHelper;
import com.qq.buy.pp.util.PPRegionManager;
import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {

	// 当前版本号
	public static int CURRENT_VERSION = 2;
	
	// 当前用户KEY
	public static String uk = "";
	
	private static App instance;
	private static QQBuyLoginHelper loginHelper;
	
	public static final HandlerThread sWorkerThread = new HandlerThread("App sWorkerThread");
	public static final Handler sWorker;
	
	static {
		// The thread must be started before getLooper, which waits until the looper exists;
		// otherwise sWorker could not be built.
		sWorkerThread.start();
		sWorker = new Handler(sWorkerThread.getLooper());
	}
	
	private RegionManager ppAddrMgr = null;
	
	private Env env = null;

	public String QUA = null;
	public String UUID = null;

	private Map<String, UserInfo> userInfos = new HashMap<String, UserInfo>();
	
	private String funProperty = "";
	
	public String channelId = "";
	
	public String getFunProperty() {
		return funProperty;
	}

	public void setFunProperty(String funProperty) {
		// Blank input is ignored and the old value kept; if saving fails, the in-memory value
		// still changes.
		if (StringUtils.isNotBlank(funProperty)){
			this.funProperty = funProperty;
			
			try{
				SharedPreferences prefs = getSharedPreferences(
						"com.qq.buy.settings", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("funProperty", funProperty);
				editor.commit();
			} catch (Exception e){
				
			}
		}
	}
	
	public char getFunProperty(int pos){
		char ret = ' ';
		
		// Reloads from preferences only when blank or shorter than pos: with "10", pos 3 reloads,
		// pos 2 does not.
		if (StringUtils.isBlank(funProperty) || funProperty.length() < pos){
			try{
				SharedPreferences prefs = getSharedPreferences(
						"com.qq.buy.settings", 0);
				funProperty = prefs.getString("funProperty","");
			} catch(Exception e){
				
			}
		}
		// pos must be below the length: "101" with pos 1 gives '0', while "10" with pos 2 gives
		// the default space.
		if (!StringUtils.isBlank(funProperty) && funProperty.length() > pos){
			ret = funProperty.charAt(pos);
		}
		
		return ret;
	}
	public UserInfo getUserInfo(String qq) {
		if (StringUtils.isNotBlank(qq)){
			return userInfos.get(qq);
		}
		
		return null;
	}

	public void setUserInfo(String qq, UserInfo userInfo) {
		if (StringUtils.isNotBlank(qq) && userInfo != null) {
			this.userInfos.put(qq, userInfo);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		handlerInit();
		// Crash handling and the environment are set before instance is published, so callers of
		// getApp see a configured env.
		updateEnv();

		instance = this;
		loginHelper = new QQBuyLoginHelper(this);
		
		Intent intent = new Intent();
		intent.setAction("com.qq.buy.action.WXREGISTER");
		sendBroadcast(intent);
	}
	
	// QUA
	public String getQUA() {
		return QUA;
	}

	public void setQUA(String qUA) {
		QUA = qUA;
	}
	
	// UUID
	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	private void handlerInit() {
		if (!isDebuggable()) {
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());
		}
	}
	
	/**
	 * 更新环境。调试环境可以选择，其他环境默认用idc。
	 */
	public void updateEnv() {
		// 如果是调试环境，可以选择
		if (!isDebuggable()) {
			env = Env.getIdc();

		} else {
			SettingInfo si = SettingStorageUtils
					.readFromSp(this);
			if (si != null) {

				// Saved "1", "0" and "2" select idc, gamma and pre. Any other value, or no saved
				// settings, leaves env unchanged, which is null on the first call.
				if ("1".compareTo(si.env) == 0) {
					env = Env.getIdc();
				} else if ("0".compareTo(si.env) == 0) {
					env = Env.getGamma();
				} else if ("2".compareTo(si.env) == 0) {
					env = Env.getPre();
				}
			}
		}
	}
	
	public Env getEnv() {
		return env;
	}
	
	/**
	 * 区域管理器。
	 */
	public RegionManager getAddrMgr(){
		return getPPAddrMgr();
	}
	
	/**
	 * PP区域管理器，首次使用时创建。
	 */
	public RegionManager getPPAddrMgr(){
		// Created on first request and reused afterwards; getAddrMgr goes through here.
		if (ppAddrMgr == null) {
			ppAddrMgr = PPRegionManager.getInstance(this);
		}
		
		return ppAddrMgr;
	}
	
	private boolean isDebuggable() {
		ApplicationInfo ai = getApplicationInfo();
		return ai != null && ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0);
	}
	
	public static App getApp(){
		return instance;
	}
	
	/**
	 * 获取QQBuyLoginHelper实例。reCreate为true时重新创建。
	 */
	public static QQBuyLoginHelper getLoginHelper(boolean reCreate){

		// Replaces the shared helper using the current instance; with false the existing helper is
		// returned unchanged.
		if (reCreate){
			synchronized (App.class) {
				loginHelper = new QQBuyLoginHelper(instance);
			}
		}
		
		return loginHelper;
	}
}
