/*
 * Decodes percent-encoded URL strings, returning an empty string for blank input or when decoding
 * fails, with the failure logged under TAG.
 */
package com.qq.buy.util;

import android.util.Log;

import java.net.URLDecoder;

public class URLUtil {
    final public static String TAG="URLUtil";
    public static String decodeUrlInUTF8(String url){
        return decodeUrl(url,"utf-8");
    }

    public static String decodeUrl(String url, String charset){
        String decodedUrl="";
        if(StringUtils.isNotBlank(url)){
            try {
                // For example "a%20b+c" decodes to "a b c"; an unknown charset or a malformed
                // escape is caught below.
                decodedUrl=URLDecoder.decode(url,charset);
            }catch (Exception e){
                Log.e(TAG,"Fail to decode [" + url + "] with [" + charset +"]");
            }
        }
        return decodedUrl;
    }


}
