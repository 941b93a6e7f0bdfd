/*
 * Serializable holder for one search response: the total count, the category path, the property
 * filters, the category clusters and the items, each kept in a public list of a nested value
 * class. showRecharge is fixed at construction. The lists may stay null, and the get...Count
 * methods return 0 for them so callers can size views without null checks.
 */
package com.qq.buy.pp.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PPSearchResult implements Serializable {
	
	public static class SearchItem implements Serializable {
		public String mainImg200;
		public String mainImg120;
        public String itemCode;
		public String itemName;
		public String price;
		public int soldNum;
		public boolean isQQBuy;
		public boolean isCod;
		public String cmdyLocation;
		public boolean isFreeMail;
		public boolean isPromotion = false;
	}
	
	public static class Property implements Serializable {
		public String name;
		public ArrayList<Cluster> options;
		public String value;

		/**
		 * Joins name and value with a slash, e.g. name "Color" and value "Red" give "Color/Red".
		 * Returns null when either part is null or empty.
		 */
		public String getNameValue() {
			if ((name == null || name.length() == 0)
					|| (value == null || value.length() == 0)) {
				return null;
			}
			return (name + "/" + value);
		}
	}
	
	public static class Cluster implements Serializable {
		public String clusterId;
		public String clusterName;
		public int count;
		public String path;
	}
	
	public static class Path implements Serializable {
		public String pathId;
		public String pathName;
		public String itemId;
		public String itemName;
		public String pathStr;
		
		/**
		 * True only when itemId is exactly "0"; a null itemId gives false.
		 */
		public boolean isCategory() {
			return (itemId != null) ? itemId.equals("0") : false;
		}
	}
	
	public final boolean showRecharge;
	
	public int count;
	
	public List<Path> pathList;
	
	public List<Property> propList;
	
	public List<Cluster> clusterList;
	
	public List<SearchItem> itemList;
	
	public PPSearchResult(boolean showRecharge) {
		this.showRecharge = showRecharge;
	}
	
	public int getPathCount() {
		return (pathList == null) ? 0 : pathList.size();
	}
	
	public int getClusterCount() {
		return (clusterList == null) ? 0 : clusterList.size();
	}
	
	public int getPropertyCount() {
		return (propList == null) ? 0 : propList.size();
	}
}
