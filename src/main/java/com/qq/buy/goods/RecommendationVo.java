/*
 * Plain holder for one recommended commodity's code, name, price and image URL.
 */
package com.qq.buy.goods;

public class RecommendationVo {
    public String cmdyItemCode;
    public String cmdyName;
    public int cmdyPrice;
    public String cmdyImageUrl;
}
