/*
 * Sends HTTP GET and POST requests through HttpURLConnection, decodes gzip replies as UTF-8 text,
 * JSON or bitmaps, and reports request quality for each call through StatService. Every text or
 * JSON request goes through preProcessHttp for timeouts and Host headers, while getImage sets its
 * own timeouts. Each monitored request follows the same order: build a StatAppMonitor with
 * getDefaultAppMonitor, add request bytes, send, record the status code and response bytes, mark
 * result type 2 on any caught exception, then report the elapsed milliseconds. Most failures are
 * logged and turn into a null return rather than an exception, and the connection and streams are
 * released in finally blocks.
 */
package com.qq.buy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.qq.buy.App;
import com.tencent.stat.StatAppMonitor;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class HttpUtils {

    private static final String TAG = HttpUtils.class.getSimpleName();

    static {
        // Runs once, when the class is first loaded and so before any request here, and turns off
        // HTTP keep-alive connection reuse for the whole process on API level 8 and below.
        if (Integer.parseInt(Build.VERSION.SDK) <= 8) {// API Level: 8
            System.setProperty("http.keepAlive", "false");
        }
    }
    /**
     * CRLF and POST_PREFIX are used only to frame the multipart/form-data body in
     * uploadImageFiles.
     */
    public static final String CRLF = "\r\n";
    public static final String POST_PREFIX = "--";
    /**
     * Both timeouts are in milliseconds and are applied by preProcessHttp and again directly in
     * getImage.
     */
    public static final int CONNECT_TIMEOUT = 15000;// 缺省15秒连接超时
    public static final int READ_TIMEOUT = 15000;// 缺省15秒读取超时

    // 默认头像的图片网址，返回这些地址时不显示图片
    private static final String[] INVALIDATE_IMAGE_URLs = {
            "http://qzonestyle.gtimg.cn/ac/qzone_v5/avatar/50/5001.jpg",
            "http://qzonestyle.gtimg.cn/ac/qzone_v5/avatar/50/3012.jpg",
            "http://qzonestyle.gtimg.cn/ac/qzone_v5/avatar/50/3011.jpg" };
    /**
     * Form field name under which GetsForAutoSign posts its sign value.
     */
    private static final String HTTP_HEAD_GT = "q_g_t";

    private HttpUtils() {}

    /**
     * 设置超时并添加Host头信息，cmwap网络下再添加X-Online-Host头信息。
     */
    public static HttpURLConnection preProcessHttp(HttpURLConnection conn) {
        // A null connection is passed through and returned unchanged, so callers that open the
        // connection themselves still get null back.
        if (conn != null) {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            // cmwap网络，因path中转，ip被改成一样了，需要修改Host的头值
            boolean isCmwap = false;
            // getCurrentNetwork is called twice; isCmwap stays false whenever it returns null.
            if (SysUtil.getCurrentNetwork() != null) {
                isCmwap = SysUtil.getCurrentNetwork().equals("cmwap");
            }

            // The Host header always carries the host of the connection's own URL, and
            // X-Online-Host repeats it only when the network name equals "cmwap".
            String host = conn.getURL().getHost();
            conn.addRequestProperty("Host", host);// for cmwap

            if (isCmwap) {
                conn.addRequestProperty("X-Online-Host", host);// for cmwap
            }
        }
        return conn;
    }

    /**
     * 以GET方式请求url，返回响应字符串
     */
    public static String downloadURLByGet(Context ctx, String url) throws MalformedURLException {
        Log.d(TAG, ">>> url: " + url);
        long beginT = System.nanoTime();
        // The API name for the statistic comes from Util.paseUrl4MTA, so several URLs may report
        // under one name.
        StatAppMonitor apiStat = getDefaultAppMonitor(Util.paseUrl4MTA(url));
        
        // 请求流量按url的字节数统计
        byte[] userBytes = url.getBytes();
        // Request size here is only the URL length in platform-default bytes, because GET sends no
        // body; for example, a 40-character ASCII URL records 40.
        long requestSize = 0;
        if(userBytes != null) {
            requestSize += userBytes.length;
        }
        apiStat.setReqSize(requestSize);
        
        // The URL is parsed outside the try block, so a malformed URL throws to the caller before
        // any statistic is reported.
        URL urlF = new URL(url);
        HttpURLConnection conn = null;
        InputStream ins = null;
        String strReturn = null;
        try {
            conn = (HttpURLConnection)urlF.openConnection();
            conn = preProcessHttp(conn);
            // The status code is read only after getInputStream succeeds, so a status that makes
            // getInputStream throw leaves the return code at its default of -1 and the result type
            // at 2.
            ins = conn.getInputStream();
            
            apiStat.setReturnCode(conn.getResponseCode());
            if (ins != null) {
                int respSize = 0;
                // gzip压缩的判断
                String encoding = conn.getContentEncoding();
                // Only a Content-Encoding of exactly "gzip" is unwrapped; any other encoding is
                // read as it arrives.
                if (encoding != null && encoding.equals("gzip")) {
                    ins = new GZIPInputStream(ins);
                }
                strReturn = IOUtils.toString(ins, "utf-8");
                if(strReturn != null) {
                    // Response size counts the decoded text re-encoded in the platform default
                    // charset, so for a gzip reply it reflects the uncompressed text, not the
                    // bytes received.
                    respSize = strReturn.getBytes().length;// 使用解析为string后的流量
                }
                apiStat.setRespSize(respSize);
            }
        } catch (Exception e) {
            // Result type 2 marks a failed call in the report; the method still reports the
            // statistic and returns null.
            apiStat.setResultType(2);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Elapsed nanoseconds are divided down to whole milliseconds with truncation, so 2,700,000
        // ns reports 2 ms.
        long costTime = (System.nanoTime() - beginT) / 1000000;
        apiStat.setMillisecondsConsume(costTime);
        StatService.reportAppMonitorStat(ctx, apiStat);// 上报接口质量统计
        Log.d(TAG, "result: " + (strReturn == null ? "null" : strReturn));

        return strReturn;
    }

    /**
     * 得到Json文件
     * 
     * @param url
     * @return JSONObject json文件
     */
    public static JSONObject downloadJsonByGet(Context ctx, String url) {
        JSONObject object = null;
        try {
            // Any exception, including a null or non-JSON body from downloadURLByGet, is swallowed
            // and the method returns null.
            String s = downloadURLByGet(ctx, url);
            object = new JSONObject(s);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * 以POST方式提交paramMap中的参数
     * 
     * @param ctx
     * @param url
     * @param paramMap
     * @return String 响应内容
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static String downloadUrlByPost(Context ctx, String url, List<BasicNameValuePair> paramMap) throws ClientProtocolException, IOException {
        // Posts with no Referer and no proxy, through the five-argument overload, which turns on
        // the accept-encoding header.
        return downloadUrlByPost(ctx, url, paramMap, null, null);
    }

    /**
     * 以POST方式提交paramMap中的参数，响应解析为json
     * 
     * @param ctx
     * @param url
     * @param paramMap
     * @return
     */
    public static JSONObject downloadJsonByPost(Context ctx, String url, List<BasicNameValuePair> paramMap) {
        JSONObject object = null;
        try {
            // Chains through the four- and five-argument overloads to the full one, with no
            // Referer, no proxy and gzip accepted; a null or unparsable reply is logged and yields
            // null.
            String s = downloadUrlByPost(ctx, url, paramMap, null);
            object = new JSONObject(s);
        } catch (Exception e) {
            Log.d("e", e.toString());
        }
        return object;
    }

    private static String downloadUrlByPost(Context ctx, String url, List<BasicNameValuePair> paramMap, String urlReferer) throws ClientProtocolException,
            IOException {
        return downloadUrlByPost(ctx, url, paramMap, urlReferer, null);
    }

    private static String downloadUrlByPost(Context ctx, String url, List<BasicNameValuePair> paramMap, String urlReferer, Proxy proxy)
            throws ClientProtocolException, IOException {
        // Both flags are fixed to true here, so every POST reaching the full overload through this
        // path asks for compressed replies.
        return downloadUrlByPost(ctx, url, paramMap, urlReferer, proxy, true, true);
    }

    private static String downloadUrlByPost(Context ctx, String url, List<BasicNameValuePair> paramMap, String urlReferer, Proxy proxy,
            boolean isAddHeadAcceptEncoding, boolean generateUA) throws ClientProtocolException, MalformedURLException, IOException {

        Log.d(TAG, ">>> url: " + url);
        Log.d(TAG, "queryStr: " + (paramMap == null ? "null" : paramMap.toString()));

        // The monitor is created before the clock starts, so its setup is not counted in the
        // reported time.
        StatAppMonitor apiStat = getDefaultAppMonitor(Util.paseUrl4MTA(url));
        long beginT = System.nanoTime();

        // 请求流量先按url的字节数统计
        byte[] userBytes = url.getBytes();
        long reqSize = 0;
        if(userBytes != null) {
            reqSize = userBytes.length;
        }

        // Only URL parsing can throw out of this method; every later failure is caught, flagged
        // with result type 2 and turned into a null return.
        URL urlF = new URL(url);
        HttpURLConnection conn = null;
        InputStream ins = null;
        OutputStream out = null;
        String strReturn = null;
        try {
            if (proxy != null) {
                conn = (HttpURLConnection)urlF.openConnection(proxy);
            } else {
                conn = (HttpURLConnection)urlF.openConnection();
            }
            conn = preProcessHttp(conn);

            if (urlReferer != null) {
                conn.addRequestProperty("Referer", urlReferer);
            }

            // The header offers gzip and deflate, but the reply is unwrapped below only when the
            // server answers with gzip.
            if (isAddHeadAcceptEncoding) {
                conn.addRequestProperty("accept-encoding", "gzip,deflate");
            }

            // These settings must be made before connect(), because HttpURLConnection rejects
            // changes once connected.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            StringBuilder sb = new StringBuilder();
            // Pairs are joined as name=value with an ampersand after each, so [a=1, b=2] gives
            // "a=1&b=2&", 8 bytes.
            for (BasicNameValuePair param : paramMap) {
                sb.append(param.getName()).append("=").append(param.getValue());
                sb.append("&");
            }

            byte[] data = null;
            // An empty list leaves data null, so the request goes out with an empty body.
            if (sb.length() > 0) {
                data = sb.toString().getBytes("utf-8");// 都写出编码
            }

            // The body is written and the stream closed before getResponseCode, because reading
            // the status is what sends the request and ends the output phase.
            conn.connect();
            out = conn.getOutputStream();
            if (data != null) {
                reqSize += data.length; // 加上http请求发送的数据量
            }
            if (data != null && data.length > 0) {
                out.write(data);
            }
            out.close();
            
            // Request size is the URL bytes plus the body bytes; for a 30-byte URL and "a=1&b=2&"
            // this records 38.
            apiStat.setReqSize(reqSize);
            apiStat.setReturnCode(conn.getResponseCode());
            ins = conn.getInputStream();
            // gzip压缩的判断
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equals("gzip")) {
                ins = new GZIPInputStream(ins);
            }
            if (ins != null) {
                strReturn = IOUtils.toString(ins, "utf-8");
            }
            // A failed read leaves strReturn null and the recorded response size 0.
            int respSize = 0;// 没有正常返回时流量为0
            if(strReturn != null) {
                byte[] temp = strReturn.getBytes();
                respSize = temp.length;
            }
            apiStat.setRespSize(respSize);// 自己计算返回包的大小
        } catch (Exception e) {
            apiStat.setResultType(2);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // The result is logged before the timing is taken, so log writing is part of the reported
        // cost.
        Log.d(TAG, "result: " + (strReturn == null ? "null" : strReturn));

        long costTime = (System.nanoTime() - beginT) / 1000000;
        apiStat.setMillisecondsConsume(costTime);
        StatService.reportAppMonitorStat(ctx, apiStat);// 上报接口质量统计
        Log.d(TAG, "<<< cost: " + costTime + " ms");

        return strReturn;
    }

    /**
     * POST json格式的请求参数，默认encodeing为utf-8，且返回字节流数据为json格式
     * 
     * @param ctx
     * @param url
     * @param paramJson
     */
    public static JSONObject downloadJsonByPost(Context ctx, String url, JSONObject paramJson) {
        Log.d(TAG, ">>> url: " + url);
        Log.d(TAG, "queryJSON: " + (paramJson == null ? "null" : paramJson.toString()));

        StatAppMonitor apiStat = getDefaultAppMonitor(Util.paseUrl4MTA(url));
        long beginT = System.nanoTime();
        
        // 请求流量先按url的字节数统计
        byte[] userBytes = url.getBytes();
        long reqSize = 0;
        if(userBytes != null) {
            reqSize = userBytes.length;
        }

        HttpURLConnection conn = null;
        InputStream ins = null;
        OutputStream out = null;
        JSONObject jsonReturn = null;
        try {
            URL urlF = new URL(url);

            conn = (HttpURLConnection)urlF.openConnection();
            // The JSON content type is set before preProcessHttp, which only adds timeouts and
            // Host headers and does not replace it.
            conn.setRequestProperty("content-type", "application/json");
            conn = preProcessHttp(conn);

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            
            // A null paramJson fails here inside the try, so the call is reported as failed and
            // returns null.
            byte[] data = paramJson.toString().getBytes("utf-8");
            
            if (data != null) {
                reqSize += data.length;
                conn.connect();
                out = conn.getOutputStream();
                out.write(data);
            }
            // By this point the UTF-8 body has been written; closing the stream completes the
            // request before the status is read.
            out.close();
            apiStat.setReqSize(reqSize);
            
            // Request size is recorded just before the status is read, so it is already set even
            // if reading the status fails.
            apiStat.setReturnCode(conn.getResponseCode());
            ins = conn.getInputStream();
            
            // gzip压缩的判断
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equals("gzip")) {
                ins = new GZIPInputStream(ins);
            }

            if (ins != null) {
                String strReturn = IOUtils.toString(ins, "utf-8");
                
                int respSize = 0;
                if(strReturn != null) {
                    byte[] temp = strReturn.getBytes();
                    respSize = temp.length;
                }
                apiStat.setRespSize(respSize);// 自己计算返回包的大小
                Log.d(TAG, "result: " + (strReturn == null ? "null" : strReturn));
                // A reply that is not a JSON object makes the constructor throw, which is caught
                // below and leaves the return value null even though the response size was already
                // recorded.
                jsonReturn = new JSONObject(strReturn);
            } else {
                // Zero is recorded explicitly for the branch with no stream, so the default of 0
                // is kept in the report.
                apiStat.setRespSize(0);// 没有正常返回时流量为0
            }
        } catch (Exception e) {
            apiStat.setResultType(2);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        long costTime = (System.nanoTime() - beginT) / 1000000;
        apiStat.setMillisecondsConsume(costTime);
        StatService.reportAppMonitorStat(ctx, apiStat);// 上报接口质量统计
        Log.d(TAG, "<<< cost: " + costTime + " ms");

        return jsonReturn;
    }

    /**
     * 以POST方式提交q_g_t签名参数，返回json
     * 
     * @param ctx
     * @param url
     * @param sign
     * @return
     */
    public static JSONObject GetsForAutoSign(Context ctx, String url, String sign) {
        JSONObject object = null;
        Log.d(TAG, ">>> url: " + url);
        StatAppMonitor apiStat = getDefaultAppMonitor(Util.paseUrl4MTA(url));
        long beginT = System.nanoTime();
        
        // 请求流量先按url的字节数统计
        byte[] userBytes = url.getBytes();
        long reqSize = 0;
        if(userBytes != null) {
            reqSize = userBytes.length;
        }
        int respSize = 0;
        
        HttpURLConnection conn = null;
        InputStream ins = null;
        OutputStream out = null;
        // Starts as an empty string, so a missing stream leads to a JSON parse failure and a null
        // result rather than a null body.
        String strReturn = "";
        try {
            URL urlF = new URL(url);
            conn = (HttpURLConnection)urlF.openConnection();
            conn = preProcessHttp(conn);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            StringBuilder sb = new StringBuilder();
            // The body is a single form field, for example "q_g_t=abc", which adds 9 bytes to the
            // URL length in the recorded request size.
            sb.append(HTTP_HEAD_GT).append("=").append(sign);
            byte[] data = sb.toString().getBytes("utf-8");
            
            if (data != null) {
                reqSize += data.length;// 加上http请求发送的数据量
                conn.connect();
                out = conn.getOutputStream();
                out.write(data);
            }
            out.close();
            
            apiStat.setReqSize(reqSize);
            apiStat.setReturnCode(conn.getResponseCode());
            ins = conn.getInputStream();
            
            // gzip压缩的判断
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equals("gzip")) {
                ins = new GZIPInputStream(ins);
            }

            if (ins != null) {
                strReturn = IOUtils.toString(ins, "utf-8");
            }
            if (strReturn != null) {
                byte[] temp = strReturn.getBytes();
                respSize = temp.length;
            }
            apiStat.setRespSize(respSize);// 自己计算返回包的大小
            // Parsing happens after the response size is recorded, so a non-JSON reply still
            // reports its size but returns null.
            object = new JSONObject(strReturn);
        } catch (Exception e) {
            apiStat.setResultType(2);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        long costTime = (System.nanoTime() - beginT) / 1000000;
        apiStat.setMillisecondsConsume(costTime);
        StatService.reportAppMonitorStat(ctx, apiStat);// 上报接口质量统计
        Log.d(TAG, "<<< cost: " + costTime + " ms");
        return object;
    }

    // 创建接口质量统计对象，流量、返回码需在请求过程中手动设置
    private static StatAppMonitor getDefaultAppMonitor(String APIName) {
        // Each call builds a fresh monitor, so no statistic state is shared between requests.
        StatAppMonitor appMonitor = new StatAppMonitor(APIName);
        // The defaults are placeholders that callers overwrite while the request runs; a return
        // code of -1 shows the status was never read.
        appMonitor.setReqSize(0);// 必须手动设置请求流量
        appMonitor.setRespSize(0);// 必须手动设置返回流量
        appMonitor.setReturnCode(-1);// 必须手动设置返回码
        appMonitor.setResultType(0);
        // A sampling value of 1 means every call is reported.
        appMonitor.setSampling(1);// 采样比例：1/N
        return appMonitor;
    }

    /**
     * 下载图片，默认头像地址不解码，返回null
     * 
     * @param url
     * @return
     */
    public static Bitmap getImage(String url) {
        Bitmap bm = null;
        long beginT = System.nanoTime();
        // All image downloads report under one fixed placeholder name instead of their own URLs.
        StatAppMonitor apiStat = getDefaultAppMonitor("img/getImg.xhtml");
        
        // 请求流量按占位url的字节数统计
        byte[] userBytes = null;
        try {
            // The placeholder "img/getImg.xhtml" is 16 bytes in UTF-8, so every image request
            // records a request size of 16.
            userBytes = ("img/getImg.xhtml").getBytes("utf-8");// 占位的url
        } catch (UnsupportedEncodingException e) {
            userBytes = ("img/getImg.xhtml").getBytes();
        }
        long requestSize = 0;
        if(userBytes != null) {
            requestSize = userBytes.length;
        }
        apiStat.setReqSize(requestSize);
        
        URLConnection conn = null;
        InputStream ins = null;
        try {
            // The connection is opened with the plain URLConnection API, so preProcessHttp is not
            // used and the timeouts are set directly.
            conn = new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT); // 15s的连接超时
            conn.setReadTimeout(READ_TIMEOUT); // 15s的读取超时

            if (conn != null) {
                ins = conn.getInputStream();
                // The cast assumes an HTTP or HTTPS URL; any other scheme fails here and is caught
                // as a failed call.
                apiStat.setReturnCode(((HttpURLConnection) conn).getResponseCode());
                byte[] temp = null;
                int respSize = 0;
                
                if(ins != null) {
                    // The whole body is read into memory once, so the same array gives the
                    // response size and feeds the decoder.
                    temp = IOUtils.toByteArray(ins);// 先读成byte数组，既可统计长度又可解码
                }
                if(temp != null) {
                    respSize = temp.length;
                }
                
                apiStat.setRespSize(respSize);
                // The URL is taken from the connection after the body is read, so a request
                // redirected to one of the default avatar addresses still yields a null bitmap.
                if (validateUserImageUrl(conn.getURL().toString())) {
                    bm = BitmapFactory.decodeByteArray(temp, 0, respSize);
                }
            }
        } catch (Exception e) {
            apiStat.setResultType(2);
            Log.e(TAG, e.toString(), e);
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        long costTime = (System.nanoTime() - beginT) / 1000000;
        apiStat.setMillisecondsConsume(costTime);
        // No Context is passed in, so the report uses the application context from App.
        StatService.reportAppMonitorStat(App.getApp().getApplicationContext(), apiStat);// 上报接口质量统计
        return bm;
    }

    // 通过URL下载用户图片
    public static Bitmap getUserImage(String uin) {
        // The uin is inserted twice into a fixed address template whose last segment is 50.
        return getImage("http://qlogo3.store.qq.com/qzone/" + uin + "/" + uin + "/50");
    }

    /**
     * 以multipart/form-data方式上传图片和文字参数，没有图片时按普通POST提交
     * 
     * @param ctx
     * @param url
     * @param paramMap
     * @param imgParamName
     * @param bitmap
     * @param bitmapFilename
     * @return
     * @throws IOException
     */
    public static String uploadImageFiles(Context ctx, String url, List<BasicNameValuePair> paramMap, String imgParamName, Bitmap bitmap,
            String bitmapFilename) throws IOException {
        String strReturn = null;
        // Without an image name or bitmap, the call becomes a plain form POST and bitmapFilename
        // is ignored.
        if (imgParamName == null || bitmap == null) {
            return downloadUrlByPost(ctx, url, paramMap);
        }

        Log.d(TAG, ">>> url: " + url);
        Log.d(TAG, "queryStr: " + (paramMap == null ? "null" : paramMap.toString()));

        // This path uses wall-clock milliseconds for the log only and reports no StatService
        // statistic.
        long beginT = System.currentTimeMillis();

        URL urlF = new URL(url);
        HttpURLConnection conn = null;
        InputStream ins = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) urlF.openConnection();
            conn = preProcessHttp(conn);
            // A random UUID is the boundary, 36 characters long, so it is unlikely to appear
            // inside the field values or image bytes.
            String POST_BOUNDARY = UUID.randomUUID().toString();
            // The closing delimiter is "--", the boundary, "--" and CRLF, which tells the server
            // that no more parts follow.
            String POST_END = POST_PREFIX + POST_BOUNDARY + POST_PREFIX + CRLF;
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + POST_BOUNDARY);

            // Each text field becomes one part, for example "--B\r\nContent-Disposition:
            // form-data; name=\"a\"\r\n\r\n1\r\n", followed by the file part header that ends with
            // a blank line.
            StringBuilder sb = new StringBuilder();
            if (paramMap != null) {
                for (BasicNameValuePair item : paramMap) {
                    String k = item.getName();
                    String v = item.getValue();
                    sb.append(POST_PREFIX).append(POST_BOUNDARY);
                    sb.append(CRLF);
                    sb.append("Content-Disposition: form-data; ");
                    sb.append("name=\"").append(k).append("\"");
                    sb.append(CRLF);
                    sb.append(CRLF);
                    sb.append(v);
                    sb.append(CRLF);
                }
            }
            sb.append(POST_PREFIX).append(POST_BOUNDARY);
            sb.append(CRLF);
            sb.append("Content-Disposition: form-data; ");
            sb.append("name=\"").append(imgParamName).append("\"; ");
            sb.append("filename=\"").append(bitmapFilename).append("\"");
            sb.append(CRLF);
            sb.append("Content-Type: image/png");
            sb.append(CRLF);
            sb.append(CRLF);

            conn.connect();
            out = conn.getOutputStream();
            if (sb.length() > 0) {
                out.write(sb.toString().getBytes("utf-8"));
            }
            // The bitmap is compressed as PNG straight into the request stream, right after the
            // header text and before the closing CRLF and boundary.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.write(CRLF.getBytes("utf-8"));
            out.write(POST_END.getBytes("utf-8"));
            out.close();

            // Unlike the other POST methods, the status code is never read or recorded here; any
            // failure, including an HTTP error status, is logged and yields null.
            ins = conn.getInputStream();
            // gzip压缩的判断
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equals("gzip")) {
                ins = new GZIPInputStream(ins);
            }
            if (ins != null) {
                strReturn = IOUtils.toString(ins, "utf-8");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        Log.d(TAG, "result: " + (strReturn == null ? "null" : strReturn));

        long endT = System.currentTimeMillis();
        Log.d(TAG, "<<< cost: " + (endT - beginT) + " ms");
        return strReturn;
    }

    /**
     * 默认头像的url返回false
     * @param url
     * @return
     */
    private static boolean validateUserImageUrl(String url) {
        // Matching is exact string equality, so a default avatar address that differs in any
        // character is treated as a real user image.
        for (String invalidateUrl : INVALIDATE_IMAGE_URLs) {
            if (invalidateUrl.equals(url)) {
                return false;
            }
        }
        return true;
    }
}
