package com.qq.buy.base;

/**
 * 远程接口回掉接口
 * 用于网络请求,或则其他耗时比较长的接口调用
 *
 */
public interface IRemoteWorkerCallBack {
	
	/**
	 * 结果返回
	 * @param ret 处理结果
	 */
	boolean callBack(RemoteResult ret);

}
