/*
 * Runs RemoteStub.processHttpWork off the UI thread, optionally after a fixed delay, and hands the
 * result to the callback. It is executed with two strings: the request type and the URL.
 */
package com.qq.buy.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.qq.buy.util.Util;

/**
 * 远程执行Task
 * 执行远程http请求,服务端接口等等调用时候，用用这个
 * 主要两个作用:1.异步 2.隔离各个页面处理出现的异常
 *
 */
@Deprecated
public class RemoteWorkTask extends AsyncTask<String,Void,RemoteResult> {
	
	protected Context mContext;
	
	private IRemoteWorkerCallBack handler;
	private long sleepTime = 0;
	private boolean isNeedSleep = false;

	public RemoteWorkTask(Context context, IRemoteWorkerCallBack handler) {
		this.mContext = context;
		this.handler = handler;
	}

	/**
	 * Sets no context; a sleepTime of zero or less disables the delay.
	 */
	public RemoteWorkTask(IRemoteWorkerCallBack handler, long sleepTime) {
		super();
		this.handler = handler;
		if (sleepTime > 0) {
			isNeedSleep = true;
			this.sleepTime = sleepTime;
		} else {
			isNeedSleep = false;
		}
	}

	@Override
	public RemoteResult doInBackground(String... params) {
		if (isNeedSleep) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// An interrupted sleep is only logged, and the request still goes ahead.
				Log.e("RemoteWorkTask", "in sleep", e);
			}
		}
		// 处理请求
		if (null == params || params.length < 2) {
			return null;
		} else {
			return RemoteStub.processHttpWork(mContext, Util.getInt(params[0],
					0), params[1]);
		}
	}

	@Override
	public void onPostExecute(RemoteResult ret) {
		// Runs on the UI thread and ignores the callback's boolean return.
		handler.callBack(ret);
	}

}
