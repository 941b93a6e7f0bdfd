/*
 * Serializable holder for one deal: a main deal code and seller uin, plus a list of sub-deals,
 * each with item name, price, itemPic80 and sub-deal code. Its string fields default to "" rather
 * than null.
 */
package com.qq.buy.pp.main.my;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DealPo implements Serializable {
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1599760195204098280L;
  // 主交易号
  public String dealCode      = "";
  
  // 卖家Uin
  public long sellerUin;
  
  /**
   * Starts as an empty list, not null, so sub-deals can be added directly.
   */
  public List<SubDealPo> subDeals = new ArrayList<SubDealPo>();

  public static class SubDealPo implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 3108015575575908387L;
    public String itemName      = "";
    public int itemPrice;
    public String itemPic80     = "";
    // 子交易号
    public String dealSubCode   = "";
  }
}
