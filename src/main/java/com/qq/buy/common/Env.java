package com.qq.buy.common;

/**
 * 服务器环境（IDC、GAMMA、BETA/预发布）。
 * 
 * All base URLs come from one setting, the Java system property {@value #SERVER_PROPERTY}
 * (default {@value #DEFAULT_SERVER}); the three environments differ only in their type. Each URL
 * ends with "/", because callers append relative paths such as "user/getUserInfo.xhtml":
 * <ul>
 * <li>getServerUrl: &lt;base&gt;/</li>
 * <li>getPpServerUrl: &lt;base&gt;/pp/</li>
 * <li>getPpTemplateServerUrl: &lt;base&gt;/tpl/</li>
 * <li>getServerStaticUrl: &lt;base&gt;/static/</li>
 * </ul>
 */
public class Env {

	public static final String SERVER_PROPERTY = "qqbuy.server";

	public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

	/** 环境类型：1 IDC，2 GAMMA，3 BETA */
	public static final int ENV_IDC = 1;
	public static final int ENV_GAMMA = 2;
	public static final int ENV_PRE = 3;

	/** 秒杀活动池id */
	private static final String POOL_ID = "1";

	private final int envType;

	private Env(int envType) {
		this.envType = envType;
	}

	public static Env getIdc() {
		return new Env(ENV_IDC);
	}

	public static Env getGamma() {
		return new Env(ENV_GAMMA);
	}

	public static Env getPre() {
		return new Env(ENV_PRE);
	}

	/**
	 * The setting is read on each call, so a base set after start is used by the next request.
	 */
	private static String getBase() {
		String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	public String getServerUrl() {
		return getBase() + "/";
	}

	public String getPpServerUrl() {
		return getBase() + "/pp/";
	}

	public String getPpTemplateServerUrl() {
		return getBase() + "/tpl/";
	}

	public String getServerStaticUrl() {
		return getBase() + "/static/";
	}

	public String getPoolId() {
		return POOL_ID;
	}

	public int getEnvType() {
		return envType;
	}

	public String getEnvTypeStr() {
		switch (envType) {
		case ENV_GAMMA:
			return "GAMMA环境";
		case ENV_PRE:
			return "BETA环境";
		default:
			return "IDC环境";
		}
	}
}
