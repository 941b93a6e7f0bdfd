/*
 * Holds the outcome of a deal lookup as plain fields behind getters and setters. result starts at
 * -1 and is public, while the string fields start empty, so an object never filled reports -1 with
 * blank ids and messages rather than nulls.
 */
package com.qq.buy.snap_up.bean;

public class SnapUpGetDealResult {

    /** result */
	public long result = -1L;

	/** procState */
	private long procState;

	/** creatDealResult */
	private long creatDealResult;

	/** disBDealId */
	private String disBDealId = new String();
	/** errmsg */
	private String errmsg = new String();

	/** outReserve */
	private String outReserve = new String();

	public long getResult() {
		return result;
	}

	public void setResult(long result) {
		this.result = result;
	}

	public long getProcState() {
		return procState;
	}

	public void setProcState(long procState) {
		this.procState = procState;
	}

	public long getCreatDealResult() {
		return creatDealResult;
	}

	public void setCreatDealResult(long creatDealResult) {
		this.creatDealResult = creatDealResult;
	}

	public String getDisBDealId() {
		return disBDealId;
	}

	public void setDisBDealId(String disBDealId) {
		this.disBDealId = disBDealId;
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
		// Lists every field, so strings print empty until set, or as null if a setter was given
		// null.
		return "SnapUpGetDealResult [result=" + result + ", procState="
				+ procState + ", creatDealResult=" + creatDealResult
				+ ", disBDealId=" + disBDealId + ", errmsg=" + errmsg
				+ ", outReserve=" + outReserve + "]";
	}

	
}
