/*
 * Holds the outcome of a deal request; until set it reads as result -1, queue id 0 and error
 * message "time out", so an unfilled object reports a timed-out failure.
 */
package com.qq.buy.snap_up.bean;

public class SnapUpMakeDealResult {

	/** result */
	public long result = -1L;

	/** dealQueueId */
	private long dealQueueId = 0L;

	/** errmsg */
	private String errmsg = "time out";

	/** outReserve */
	private String outReserve = new String();

	public long getResult() {
		return result;
	}

	public void setResult(long result) {
		this.result = result;
	}

	public long getDealQueueId() {
		return dealQueueId;
	}

	public void setDealQueueId(long dealQueueId) {
		this.dealQueueId = dealQueueId;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public String getOutReserve() {
		return outReserve;
	}

	public void setOutReserve(String outReserve) {
		this.outReserve = outReserve;
	}

	@Override
	public String toString() {
		// Prints the fields in declaration order, with no class-name prefix.
		return "[result=" + result + ", dealQueueId=" + dealQueueId
				+ ", errmsg=" + errmsg + ", outReserve=" + outReserve + "]";
	}

}
