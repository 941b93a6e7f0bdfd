/*
 * Holds one cash-on-delivery shipping quote filled from the getCod response.
 */
package com.qq.buy.pp.dealfromcart.po;

import java.io.Serializable;

public class CodShip implements Serializable {

	public int mailType;
	public String name;
	// 物流费
	public int fee;
	// COD货到付款手续费
	public int codCountFee;
	public int codShipFree;

}
