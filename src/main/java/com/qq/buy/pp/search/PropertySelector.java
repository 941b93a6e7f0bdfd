/*
 * Wraps a Property with a single choice among its options, where index 0 means the "全部" (all)
 * choice and index n means options.get(n - 1). mCurIndex holds the pending choice and mLastIndex
 * the committed one. setValue changes the pending choice, save commits it and writes the chosen
 * name into value, and restore drops it. getPath turns an index into the filter path to search
 * with, and compareTo puts selectors whose pending choice differs from the committed one last.
 */
package com.qq.buy.pp.search;

import com.qq.buy.pp.search.PPSearchResult.Cluster;
import com.qq.buy.pp.search.PPSearchResult.Property;

import java.io.Serializable;

public class PropertySelector extends PPSearchResult.Property implements Comparable<PropertySelector>, Serializable {
	
	private Cluster defaultOpt;
	private int mLastIndex;
	private int mCurIndex;
	
	protected PropertySelector(Property prop) {
		name = prop.name;
		options = prop.options;
		
		mLastIndex = 0;
		mCurIndex = 0;
		
		// defaultOpt stands for index 0. Its path is the first option's path with trailing "-"
		// stripped and the last segment dropped, e.g. "12-34-56-" gives "12-34". It is set only
		// with at least two options and a first path holding a "-"; otherwise it stays null.
		defaultOpt = new Cluster();
		defaultOpt.clusterName = "全部";
		if (options != null && options.size() > 1) {
			Cluster opt = options.get(0);
			if (opt.path != null) {
				String str = opt.path.trim();
				while (str.endsWith("-")) {
					str = str.substring(0, str.length() - 1);
				}
				
				int index = str.lastIndexOf("-");
				if (index >= 0) {
					defaultOpt.path = str.substring(0, index);
				}
			}
		}
	}
	
	/**
	 * Negative indexes and indexes above options.size() are ignored and keep the current choice.
	 * Index 0 is always accepted, even when there are no options.
	 */
	protected void setValue(int valueIndex) {
		if (valueIndex >= 0) {
			if (valueIndex == 0) {
				mCurIndex = valueIndex;
			} else {
				if (options != null && valueIndex <= options.size()) {
					mCurIndex = valueIndex;
				}
			}
		}
	}
	
	protected void save() {
		mLastIndex = mCurIndex;
		// Committing index 0 clears value, so getNameValue returns null for an "all" choice.
		if (mLastIndex > 0) {
			value = getValue();
		} else {
			value = null;
		}
	}
	
	protected void restore() {
		mCurIndex = mLastIndex;
	}
	
	/**
	 * Index 0 yields defaultOpt.path, which may be null, and an out-of-range index also yields
	 * null.
	 */
	protected String getPath(int index) {
		String path = null;
		if (index == 0) {
			path = defaultOpt.path;
		} else if (index > 0) {
			if (options != null && index <= options.size()) {
				path = options.get(index - 1).path;
			}
		}
		
		return path;
	}
	
	protected String getValue() {
		String value;
		// Relies on mCurIndex having passed setValue's range check, which needs non-null options
		// for any index above 0.
		if (mCurIndex > 0) {
			value = options.get(mCurIndex - 1).clusterName;
		} else {
			value = "全部";
		}

		return value;
	}
	
	protected int getCurIndex() {
		return mCurIndex;
	}
	
	protected int getLastIndex() {
		return mLastIndex;
	}
	
	public String[] getOptions() {
		String[] array = null;
		
		if (options != null) {
			int len = options.size() + 1;
			array = new String[len];
			array[0] = "全部";
			
			for (int i = 1;i < len;i++) {
				array[i] = options.get(i - 1).clusterName;
			}
		}
		
		return array;
	}
	
	/**
	 * 比较原则：
	 * 1.当前选择未改变的属性排在当前选择已改变的属性前面
	 * 2.两者状态相同时，按照属性值路径的层级数排列，层级小的排在前面
	 * 3.层级数相同时，按照属性名称的哈希值排列
	 */
	@Override
	public int compareTo(PropertySelector another) {
		if (another != null) {
			if (another.getCurIndex() != another.getLastIndex()) {
				if (getCurIndex() != getLastIndex()) {
					return comparePathAndName(another);
				} else {
					return -1;
				}
			} else {
				if (getCurIndex() != getLastIndex()) {
					return 1;
				} else {
					return comparePathAndName(another);
				}
			}
		}
		
		return -1;
	}
	
	public int comparePathAndName(PropertySelector another) {
		int result;
		
		int pLen = getPathLen();
		int anotherPLen = another.getPathLen();
		
		if (pLen != anotherPLen) {
			result = pLen - anotherPLen;
		} else {
			if (name == null) {
				result = (another.name == null) ? 0 : 1;
			} else {
				if (another.name == null) {
					result = -1;
				} else {
					int loc = name.hashCode();
					int anLoc = another.name.hashCode();
					
					result = (loc < anLoc) ? -1 : ((loc == anLoc) ? 0 : 1);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Counts the "-"-separated segments of the first option's path. split drops trailing empty
	 * pieces, so "12-34-56-" gives 3. No options or a null path gives 0.
	 */
	private int getPathLen() {
		int len = 0;
		
		if (options != null && options.size() > 0) {
			String path = options.get(0).path;
			if (path != null) {
				String[] array = path.split("-");
				len = array.length;
			}
		}
		
		return len;
	}
}
