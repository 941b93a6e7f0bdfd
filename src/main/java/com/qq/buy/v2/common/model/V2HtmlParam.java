/*
 * Parses the parameter string of an html jump into title, url, showToolBar and needLogin. Either
 * the whole string is "url=..." and the rest is taken as is, or other key=value pairs come before
 * "&url=" and everything after it is the URL, which is then URL-decoded, so the URL can carry its
 * own & and = characters. The URL is kept only if Android's URLUtil.isValidUrl accepts it directly
 * or after CryptHelper2.decrypt; otherwise url stays "".
 */
package com.qq.buy.v2.common.model;

import android.webkit.URLUtil;

import com.qq.buy.login.util.CryptHelper2;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class V2HtmlParam implements Serializable{
	public static final long serialVersionUID = 1L;
	
	//title 传进来的是什么就是什么
	public String title = "";

	//url解码过来不见得正确
	public String url = "";
    public int showToolBar = 0;
    public boolean needLogin = false;

	public V2HtmlParam(final String param){
        int paramLen = param.length();
        // param must not be null; anything shorter than 6 characters, too short for "url=" plus a
        // value, leaves every field at its default.
        if( paramLen< 6){
            return;
        }

        String url2="";

        if(param.startsWith("url=")){
            //直接使用url=xxx的形式
            url2 = param.substring(4);

        }else{
            //只有存在&url=时，才解析其余参数
            int index=param.indexOf("&url=");

            // Without "&url=" nothing is parsed at all, not even the title.
            if(index<0 || index >=paramLen){
                return;
            }else{
                String param1=param.substring(0,index);
                Map<String, String> map = Util.getParam(param1);
                title=StringUtils.trim(map.get("title"));
                String showToolBarStr = StringUtils.trim(map.get("showToolBar"));
                if (!StringUtils.isBlank(showToolBarStr)){
                    try{
                        showToolBar = Integer.parseInt(showToolBarStr);
                    }catch (NumberFormatException e){
                        // Non-numeric text falls back to 0; V2CommonJumpUtils shows the toolbar
                        // only for the value 1.
                        showToolBar = 0;
                    }
                }
                String needLoginStr = StringUtils.trim(map.get("login"));
                if(!StringUtils.isBlank(needLoginStr)) {
                    needLogin = Boolean.parseBoolean(needLoginStr);
                }
                url2 = param.substring(index + 5);
                if(!StringUtils.isBlank(url2)){
                    try {
                        url2=URLDecoder.decode(url2, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                        // A malformed escape such as "%zz" drops the URL, while an unsupported
                        // encoding keeps the undecoded text.
                        url2 = "";
                    }
                }
            }
        }

		//url不一定加密：是合法url直接使用，否则尝试decrypt解密
		try {
            if(!StringUtils.isBlank(url2)){
                if (URLUtil.isValidUrl(url2)) {
                    url=url2;
                }else{
                    String str=CryptHelper2.decrypt(url2);
                    if (URLUtil.isValidUrl(str)) {
                        url=str;
                    }
                }
            }
		} catch (Exception e) {
			// Any exception from the validity check or from decrypt leaves url empty.
			url = "";
		}
	
	}
}
