package com.qq.buy.bean;

import com.qq.buy.common.model.ActivityParam;
import com.qq.buy.common.model.ChannelParam;
import com.qq.buy.common.model.CommodityParam;
import com.qq.buy.common.model.SearchParam;
import com.qq.buy.common.model.TopicParam;
import com.qq.buy.common.model.UrlParam;
import com.qq.buy.util.StringUtils;

import java.io.Serializable;

/**
 * Dao页面顶部Banner数据结构
 * 
 */

@SuppressWarnings("serial")
public class Banner implements Comparable<Banner>, Serializable {
    /**
     * Each setClickUrl call fills at most one of these, the one matching forwardType, and clears
     * none of the others.
     */
    public ActivityParam activityParam;
    public CommodityParam commodityParam;
    public SearchParam searchParam;
    public ChannelParam channelParam;
    public TopicParam topicParam;
    public UrlParam urlParam;
    
    private String bannerName = "";
    private String bannerDesc = "";
    private String imgUrl = "";
    private ForwardType forwardType;
    private String jumpStr = "";
    private int bannerPosition;

	public String getBannerName() {
		return bannerName;
	}

	public void setBannerName(String bannerName) {
		this.bannerName = bannerName;
	}

	public String getBannerDesc() {
		return bannerDesc;
	}

	public void setBannerDesc(String bannerDesc) {
		this.bannerDesc = bannerDesc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
    
    public ForwardType getForwardType() {
    	return forwardType;
    }
    public void setBannerJumpStr(String str) {
    	jumpStr = str;
    }
    public String getBannerJumpStr() {
    	return jumpStr;
    }
    
    public void setBannerPosition(int position) {
    	this.bannerPosition = position;
    }
    
    public int getBannerPosition() {
    	return this.bannerPosition;
    }
    
    public void setClickUrl(String clickUrl) {
    	if (!StringUtils.isEmpty(clickUrl)){
			String jumpKey = clickUrl.trim();
			int splite = jumpKey.indexOf("://");
			// Needs a non-empty scheme before "://", so "://x" is ignored.
			if (splite > 0) {
				String type = jumpKey.substring(0, splite);
				String params = jumpKey.substring(splite + 3);
				if (!StringUtils.isEmpty(type)) {
					// Params of only spaces are ignored, leaving forwardType unchanged.
					if (!StringUtils.isEmpty(params) && params.trim().length() >= 1) {
						forwardType = ForwardType.getForwardType(type);
						if (forwardType != null) {
							switch (forwardType)
							{
							case COMMODITY:
								commodityParam = new CommodityParam(params);
								break;
							case SEARCH:
								searchParam = new SearchParam(params);
								break;
							case CHANNEL:
								channelParam = new ChannelParam(params);
								break;
							case TOPIC:
								topicParam = TopicParam.parseString(params);
								break;
							case ACTIVITY:
								// Unknown schemes also land here, so the scheme is passed along
								// with the params.
								activityParam = new ActivityParam(type, params);
								break;
							case URL:
								urlParam = new UrlParam(params);
								break;
								default:
									break;
							}
						}
					}
				}
			}
		}
    }

	@Override
	public int compareTo(Banner another) {
		// Ascending by bannerPosition; any banner compares greater than null.
		return another == null ? 1 : (this.bannerPosition - another.getBannerPosition());
	}
	
	@Override
	public String toString() {
		return this.bannerName;
	}

    public enum ForwardType {

        /**
         * 商品
         */
        COMMODITY,
        /**
         * 搜索
         */
        SEARCH,
        /**
         * 频道
         */
        CHANNEL,
        /**
         * 活动
         */
        ACTIVITY,
        /**
         * 专题
         */
        TOPIC,
        /**
         * 网址
         */
        URL;

        /**
         * Matches exact lowercase names and maps any other scheme to ACTIVITY; a null argument
         * would throw.
         */
        public static ForwardType getForwardType(String str) {
            return str.equals("commodity") ? COMMODITY : (str.equals("search") ? SEARCH
                    : (str.equals("channel") ? CHANNEL : (str.equals("activity") ? ACTIVITY : (str.equals("topic") ? TOPIC :
                            (str.equals("url") ? URL : ACTIVITY)))));
        }
    }
}
