/*
 * Shared constants for the box feature: preference file names, intent extra keys, Handler message
 * codes, sale-state codes 0 to 3, a request URL path and an asset directory.
 */
package com.qq.buy.box;

public class BoxConstants {
	
	public static final String MAGIC_BOX_HISTORY = "com.qq.buy.box.history";
	public static final String ALARM_SETTINGS = "com.qq.buy.box.alarm_settings";

	public static final String INTENT_BOX_ID = "box_id";
	public static final String INTENT_BOX_TIME = "box_time";
	public static final String INTENT_BOX_VERSION = "box_version";
	public static final String INTENT_BOX_FIST = "first_time";

	public final static int MSG_OPEN_BOX = 51;

	protected final static int MSG_NEXT_SECOND = 44;
	protected final static int MSG_REQUEST_TIME = 45;
	protected final static int MSG_OBJ_STOP_TIMER = 46;

	protected final static int STATE_SOLD_OUT = 0;
	protected final static int STATE_NOT_STARTING = 1;
	protected final static int STATE_SELLING = 2;
	protected final static int STATE_NO_DATA = 3;

	/**
	 * In milliseconds: 60 × 1000 = 60000, one minute between time requests.
	 */
	protected final static int REQUEST_TIME_INTERVAL = 60 * 1000;
	protected final static int REQUEST_ALARM_CODE = 123456;

	public final static String GET_RECOMMENDATION_URL = "itempool/batchItemPool.xhtml";

    public static final String BOX_JSON_DIR = "box/";
	
}
