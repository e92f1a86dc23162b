/*
 * Wraps one shared AsyncHttpClient with a 20-second timeout and sends the app's requests through
 * it. Relative paths are joined to URL_SERVER, whose base can be replaced by the travelsns.server
 * system property, while get and getGZip take a full URL as given. The client delivers responses
 * to the handlers asynchronously.
 */
package com.dorriro.travelsns.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;

public class RequestFactory {

    /**
     * Joining is plain concatenation (URL_SERVER + url, and URL_IMG adds files/), so a base set
     * through the property needs its trailing slash.
     */
    public static final String URL_SERVER = System.getProperty("travelsns.server", "http://203.0.113.10/TravelSNServer/");
    public static final String URL_IMG = URL_SERVER + "files/";
    public static final String URL_WECHAT = System.getProperty("travelsns.wechat", "https://api.weixin.qq.com/");

    private static AsyncHttpClient client = new AsyncHttpClient();
    static {
        client.setTimeout(20 * 1000);
    }

    public static void post(String url, RequestParams rParam,
            JsonHttpResponseHandler respHandler) {
        // When no network is flagged, nothing is sent and the handler is never called. Otherwise
        // the stored user id is put into rParam, which changes the caller's params object.
        if (GlobalVar.isNetworkConnected) {
            rParam.put("userId", "" + PreferencesUtil.getUserId());
            LogX.print("===发送请求===" + url + "----->请求参数" + rParam);

            client.post(URL_SERVER + url, rParam, respHandler);
        }

    }

    public static void post(String url, RequestParams rParam,
            AsyncHttpResponseHandler respHandler) {
        LogX.print("===发送请求===" + url + "----->请求参数" + rParam);
        client.post(URL_SERVER + url, rParam, respHandler);
    }

    public static void get(String url, AsyncHttpResponseHandler respHandler) {
        LogX.print("===发送请求===" + url);
        client.get(url, respHandler);
    }

    public static void getBinary(String url, BinaryHttpResponseHandler respHandler) {
        client.post(URL_SERVER + url, respHandler);
    }

    public static void getGZip(String url, RequestParams rParam,
            AsyncHttpResponseHandler respHandler) {
        // These headers are added to the shared client, so they go with every later request it
        // sends, not only this one.
        client.addHeader("accept-encoding", "gzip,deflate");
        client.addHeader("Accept-Charset", "UTF-8");
        LogX.print(rParam.toString());
        client.post(url, rParam, respHandler);
    }
}
