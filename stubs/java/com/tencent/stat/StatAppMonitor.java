// Stand-in for the usage-statistics SDK's call-quality record (com.tencent.stat), which can't be
// had here. Written from its callers (util.HttpUtils, util.JsonCacheDownloader,
// util.AsyncImageLoader): it holds what one server call cost, for StatService to log.
package com.tencent.stat;

public class StatAppMonitor {

	private String interfaceName;
	private long reqSize;
	private long respSize;
	private int returnCode;
	private int resultType;
	private int sampling;
	private long millisecondsConsume;

	public StatAppMonitor(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public void setReqSize(long reqSize) {
		this.reqSize = reqSize;
	}

	public void setRespSize(long respSize) {
		this.respSize = respSize;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public void setSampling(int sampling) {
		this.sampling = sampling;
	}

	public void setMillisecondsConsume(long millisecondsConsume) {
		this.millisecondsConsume = millisecondsConsume;
	}

	@Override
	public String toString() {
		return interfaceName + " code=" + returnCode + " type=" + resultType + " req=" + reqSize
				+ " resp=" + respSize + " ms=" + millisecondsConsume + " sampling=1/" + sampling;
	}
}
