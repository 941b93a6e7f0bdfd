/*
 * Installs itself as the process-wide uncaught exception handler, logs each crash with thread and
 * package name, then passes it to the handler that was installed before.
 */
package com.qq.buy.exception;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给系统原来的处理者（发布版使用）。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler instance = new CrashHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 设为默认的未捕获异常处理者
	 */
	public void init(Context ctx) {
		mContext = ctx;
		// The previous handler is kept so the normal crash handling still runs after logging; if
		// there was none, the crash is only logged.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// mContext is set by init, which is also what installs this handler.
		Log.e(TAG, "uncaught exception in thread " + thread.getName() + " of " + mContext.getPackageName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
