/*
 * Filters and builds the banner list from a JSON payload for one channel and one app version.
 * After construction, setJson must be called before parseJson, and getBannerList reads the result
 * afterwards. Each entry of the "bannerList" array is kept only when both its channel rule and its
 * version rule match. The kept banners are then sorted by Banner's natural ordering.
 */
package com.qq.buy.main;

import com.qq.buy.bean.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * banner json处理
 */
public class BannerJsonResult {

    //channel
    private final String channel;

    //排除channel
    private final String channelExcept;

    //版本号
    private final String version;

    //排除版本号
    private final String versionExcept;

    private JSONObject json;

    private List<Banner> bannerList;
    
    /**
     * 初始化banner 数据
     * @param channel
     * @param version
     */
    public BannerJsonResult(int channel, int version) {
        // Both values are stored as strings so they can be compared directly to the
        // comma-separated tokens in the JSON. A leading minus sign marks an exclusion, so channel
        // 5 gives "5" and "-5".
        this.channel = Integer.toString(channel);
        this.channelExcept = "-" + channel;

        this.version = Integer.toString(version);
        this.versionExcept = "-" + version;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * 解析json中的banner列表
     * @return true:解析成功；false:没有banner数据
     */
    public boolean parseJson() {
        // Returns false when no JSON was set or it has no "bannerList" array, and bannerList then
        // keeps its previous value (null if never parsed). An empty array still returns true with
        // an empty list.
        boolean result = false;
        if (json != null) {
            JSONArray bannerArray = json.optJSONArray("bannerList");
            if (bannerArray != null) {
                int bannerCount = bannerArray.length();
                bannerList = new ArrayList<Banner>(bannerCount);
                for (int index = 0; index < bannerCount; index++) {
                    JSONObject bannerObj = bannerArray.optJSONObject(index);
                    
                    // A missing key defaults to "0", which both validators treat as matching every
                    // channel or version.
                    String versionStr = bannerObj.optString("version", "0");
                    String channelStr = bannerObj.optString("channel", "0");

                    if (validateBanner(channelStr, versionStr)) {
                        Banner banner = new Banner();
                        banner.setBannerName(bannerObj.optString("bannerName", ""));
                        banner.setBannerDesc(bannerObj.optString("bannerDesc", ""));
                        banner.setImgUrl(bannerObj.optString("imgUrl", ""));
                        banner.setBannerPosition(bannerObj.optInt("bannerPosition", 0));
                        banner.setClickUrl(bannerObj.optString("bannerGoUrl", ""));
                        banner.setBannerJumpStr(bannerObj.optString("jump", ""));

                        bannerList.add(banner);
                    }
                }
                Collections.sort(bannerList);
                result = true;
            }
        }
        return result;
    }

    public List<Banner> getBannerList() {
        return bannerList;
    }

    /**
     * Banner是否可用
     * @param channelStr 渠道
     * @param versionStr 版本号
     * @return true:可用；false:不可用
     */
    protected boolean validateBanner(String channelStr, String versionStr) {

        return validateChannel(channelStr) && validateVersion(versionStr);
    }

    /**
     * Splits the rule on commas and compares each token exactly, without trimming. An exclusion
     * always wins: for channel 5, "0,-5" is rejected, "3,5" is accepted and "3" is rejected. A
     * null rule matches nothing.
     */
    protected boolean validateChannel(String channelStr) {
        boolean allSuite = false;
        boolean thisSuit = false;
        boolean thisExcept = false;

        if (channelStr != null) {
            String[] verArray = channelStr.split(",");
            for (String ver : verArray) {
                if (ver.equals(channel)) {
                    thisSuit = true;
                }
                else if (ver.equals(channelExcept)) {
                    thisExcept = true;
                }
                else if (ver.equals("0")) {
                    allSuite = true;
                }
            }
        }

        return !thisExcept && (thisSuit || allSuite);
    }

    /**
     * Applies the same rule as validateChannel to the version. For version 12, "0" accepts,
     * "-12,0" rejects and "11" rejects.
     */
    protected boolean validateVersion(String versionStr) {

        boolean allSuite = false;
        boolean thisSuit = false;
        boolean thisExcept = false;

        if (versionStr != null) {
            String[] verArray = versionStr.split(",");
            for (String ver : verArray) {
                if (ver.equals(version)) {
                    thisSuit = true;
                }
                else if (ver.equals(versionExcept)) {
                    thisExcept = true;
                }
                else if (ver.equals("0")) {
                    allSuite = true;
                }
            }
        }

        return !thisExcept && (thisSuit || allSuite);
    }

}
