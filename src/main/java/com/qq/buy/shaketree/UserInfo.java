/*
 * A plain data holder for a user's profile and points, with a nested TreeInfo for the tree's
 * statistics that each new instance creates up front, so treeInfo is not null on a fresh object.
 */
package com.qq.buy.shaketree;

public class UserInfo {
	
	public String name;
	public int level;
	public int growth;
	public int nextGrowthValue;
	public int exchangePointsUnit;
	public int maxExchangeTimes;
	public long qqNum;
	public long rank;
	public int userPoints;
	public int already = -1;
	
	public static class TreeInfo {
		public String treeLevelName;
		public long totalUser;
		public int height;
		public int age;
		public int throughput;
	};
	public TreeInfo treeInfo=new TreeInfo();
	
}
