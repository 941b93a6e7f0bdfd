/*
 * Holds the parameters of one search request: keyword, category path, paging, price bounds, sort
 * order and the free shipping, cash on delivery and location filters. toUrlString turns them into
 * a list.xhtml query URL. Price bounds use -1 for unset and are then left out of the URL. equals
 * and hashCode compare every field except pageNum and positive, so conditions that differ only in
 * those are equal. clone copies every field into a fresh instance with its own path list.
 */
package com.qq.buy.pp.search;

import android.util.Log;

import com.qq.buy.common.Env;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class PPSearchCondition implements Serializable, Cloneable {

    private String keyword;

    /**
     * Category path segments, joined with '-' by getPathStr and split again by setPathStr.
     */
    private List<String> pathList = new LinkedList<String>();

    private int pageNum;

    private int pageSize;

    /**
     * -1 means no lower bound; toUrlString writes bp only for 0 or more, and maxPrice follows the
     * same rule for ep.
     */
    private int minPrice = -1;

    private int maxPrice = -1;

    private OrderType orderType;

    private boolean positive = false;

    private boolean freeMail = false;
    
    private boolean isCod = false ;

    private String location = "";
    
    /**
     * New conditions start on page 1 with the default recommendation sort; the no-argument form
     * uses a page size of 10.
     */
    public PPSearchCondition(int pSize) {
        pageSize = pSize;
        pageNum = 1;
        orderType = OrderType.getDefaultOrderType();
    }

    public PPSearchCondition() {
    	this(10);
    }

    public void setKeyword(String keywordUnEncoded) {
        keyword = keywordUnEncoded;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }

    public String getPathStr() {
        // Each segment is followed by '-', so ["a", "b"] gives "a-b-"; a null or empty list gives
        // null, not an empty string.
        if (pathList != null && pathList.size() > 0) {
            StringBuilder pathStr = new StringBuilder();
            for (String path : pathList) {
                pathStr.append(path);
                pathStr.append("-");
            }
            return pathStr.toString();
        }
        else {
            return null;
        }
    }

    public void setPathStr(String pathUnEncoded) {
        if (pathUnEncoded != null) {
            // Pieces that SysUtil.isBlank reports blank are skipped, and split yields nothing for
            // a trailing '-', so "a-b-" round-trips to [a, b]. A null argument keeps the current
            // list.
            String[] pathArray = pathUnEncoded.split("-");
            pathList = new LinkedList<String>();
            for (String str : pathArray) {
                if (!SysUtil.isBlank(str)) {
                    pathList.add(str);
                }
            }
        }
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        // Zero or negative page numbers are ignored and the previous page is kept.
        if (pageNum > 0) {
            this.pageNum = pageNum;
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        // Null falls back to DESC_BY_RECOM, so orderType is never null and toUrlString can call
        // getValue on it directly.
        this.orderType = orderType == null ? OrderType.getDefaultOrderType() : orderType;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean isFreeMail() {
        return freeMail;
    }

    public void setFreeMail(boolean freeMail) {
        this.freeMail = freeMail;
    }
    
    public boolean isCod(){
        return isCod ;
    }
    public void setCod(boolean isCod){
    	this.isCod = isCod ;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    /**
     * Strings are copied with new String and the path list is rebuilt, so changing the clone's
     * path list leaves this one untouched; the enum constant is shared.
     */
    public PPSearchCondition clone(){
    	PPSearchCondition cond = new PPSearchCondition();
    	if(null != keyword){
	    	String newKeyword = new String(keyword);
	    	cond.keyword = newKeyword;
    	}
    	
    	cond.pageNum = pageNum;
    	cond.pageSize = pageSize;
    	cond.orderType = orderType;
    	cond.positive = positive;
    	cond.maxPrice = maxPrice;
    	cond.minPrice = minPrice;
    	cond.freeMail = freeMail;
    	cond.location = location;
    	cond.isCod = isCod ;
    	
    	if(null != pathList){
	    	cond.pathList = new LinkedList<String>();
	    	for(String path: pathList){
	    		String newPath = new String(path);
	    		cond.pathList.add(newPath);
	    	}
    	}
    	
    	return cond;
    }

    @Override
    public String toString() {
        return "PPSearchCondition [keyword=" + keyword + ", pathList=" + pathList + ", pageNum=" + pageNum
            + ", pageSize=" + pageSize + ", minPrice=" + minPrice + ", maxPrice=" + maxPrice + ", orderType="
            + orderType + ", positive=" + positive + ", isCod = "+isCod+"]";
    }
    

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans add 1231 or 1237, the same values Boolean.hashCode uses; pageNum and positive
		// are left out to match equals.
		result = prime * result + (freeMail ? 1231 : 1237);
		result = prime * result + (isCod ? 1231 : 1237);
		result = prime * result + ((keyword == null) ? 0 : keyword.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + maxPrice;
		result = prime * result + minPrice;
		result = prime * result + ((orderType == null) ? 0 : orderType.hashCode());
		result = prime * result + pageSize;
		result = prime * result + ((pathList != null) ? pathList.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PPSearchCondition other = (PPSearchCondition) obj;
		if (freeMail != other.freeMail)
			return false;
		if (isCod != other.isCod)
			return false;
		if (keyword == null) {
			if (other.keyword != null)
				return false;
		} else if (!keyword.equals(other.keyword))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (maxPrice != other.maxPrice)
			return false;
		if (minPrice != other.minPrice)
			return false;
		// Enum constants are compared by identity.
		if (orderType != other.orderType)
			return false;
		if (pageSize != other.pageSize)
			return false;
		if (pathList == null) {
			if (other.pathList != null)
				return false;
		} else if (!pathList.equals(other.pathList))
			return false;
		return true;
	}

	public StringBuilder toUrlString(Env env) {
        StringBuilder builder = new StringBuilder();
        // "s/list.xhtml" is appended directly to env.getPpServerUrl() with no separator added.
        builder.append(env.getPpServerUrl());
        builder.append("s/list.xhtml").append("?");

        // The keyword and location are URL-encoded; the path string is appended exactly as
        // getPathStr returns it.
        if (keyword != null) {
            builder.append("k=").append(toUTF8(keyword));
            builder.append("&");
        }
        if (pathList != null && pathList.size() > 0) {
            builder.append("p=");
            builder.append(getPathStr());
            builder.append("&");
        }
        // Every parameter ends with '&', so the URL carries a trailing '&'. Example: a condition
        // with only defaults and a blank location gives
        // ...?pn=1&ps=10&os=13&as=0&showQQvip=1&fm=0&cod=0&.
        builder.append("pn=").append(pageNum).append("&"); // 页码
        builder.append("ps=").append(pageSize).append("&"); // 页面大小
        builder.append("os=").append(orderType.getValue()).append("&"); // 排序方式
        if (minPrice > -1) { // 最小价格
            builder.append("bp=").append(minPrice).append("&");
        }
        if (maxPrice > -1) { // 最大价格
            builder.append("ep=").append(maxPrice).append("&");
        }
        if (positive) {
            builder.append("as=1").append("&");
        }
        else {
            builder.append("as=0").append("&");
        }
        builder.append("showQQvip=1").append("&"); // 固定显示

        if (freeMail) {
            builder.append("fm=1").append("&"); // 是否免邮
        }
        else {
            builder.append("fm=0").append("&");
        }
        
        // Cash on delivery is sent as 2 when on and 0 when off, while free shipping uses 1 and 0.
        if (isCod) {
            builder.append("cod=2").append("&"); // 货到付款
        }
        else {
            builder.append("cod=0").append("&");
        }

        if (!StringUtils.isBlank(location)) {
            builder.append("addr=").append(toUTF8(location)).append("&"); // 所在地
        }
        
        return builder;
    }

    /**
     * 把一个字符串转换为utf-8格式的url请求参数
     */
    private String toUTF8(String str) {
        // Every Java platform must support utf-8, so the fallback that logs and returns an empty
        // string is not expected to run.
        try {
            str = URLEncoder.encode(str, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(PPSearchCondition.class.getSimpleName(), e.getMessage(), e);
            str = "";
        }
        return str;
    }

    /**
     * 搜索排序方式
     */
    public static enum OrderType {
        /**
         * Each constant pairs a display text, returned by toString, with the number sent as the os
         * parameter.
         */
        ASC_BY_TIME("时间升序排列", 4),
        DESC_BY_TIME("时间降序排列", 5),
        ASC_BY_PRICE("价格升序排列", 6),
        DESC_BY_PRICE("价格降序排列", 7),
        ASC_BY_CREDIT("信用升序排列", 8),
        DESC_BY_CREDIT("信用降序排列", 9),
        ASC_BY_RECOM("推荐升序排列", 12),
        DESC_BY_RECOM("推荐降序排列", 13),
        DESC_BY_SALES("销量降序排列", 24);

        private final String desc;
        private final int value;

        OrderType(String desc, int value) {
            this.desc = desc;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return desc;
        }

        /**
         * Used by the constructor and by setOrderType when given null.
         */
        public static OrderType getDefaultOrderType() {
            return DESC_BY_RECOM;
        }
    };

}
