/*
 * Parses the splash list reply into SplashInfo entries, which SplashActivity stores for later
 * launches, keeping only entries whose image name is a bare file name.
 */
package com.qq.buy.splash;

import com.qq.buy.common.JsonResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashInfoJsonResult extends JsonResult {

    public List<SplashInfo> splashInfoList = null;

    @Override
    public boolean parseJsonObj() {
        boolean ret = false;
        if (jsonObj != null) {
            try {
                JSONArray data = jsonObj.optJSONArray("data");
                if (data != null) {
                    int len = data.length();
                    if (len > 0) {
                        splashInfoList = new ArrayList<SplashInfo>(len);
                        for (int i = 0; i < len; i++) {
                            JSONObject spObj = data.optJSONObject(i);
                            if (spObj != null) {
                                SplashInfo spinfo = new SplashInfo();
                                spinfo.imgName = spObj.optString("imgName","");
                                if (!isPlainFileName(spinfo.imgName)) {
                                    continue;
                                }
                                spinfo.imgUrl = spObj.optString("imgUrl","");
                                spinfo.startTime = spObj.optLong("startTime", 0);
                                spinfo.endTime = spObj.optLong("endTime", 0);
                                splashInfoList.add(spinfo);
                            }
                        }
                    }
                }
                ret = true;
            } catch (Exception e) {
                setError(-2);
            }
        }
        return ret;
    }

    /**
     * The name is later passed to SplashUtil.genImageFullPath, so "b.png" passes while "a/b.png",
     * "..\b.png", "." and ".." are rejected.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

}
