/*
 * Sends the logout request to the server's base URL and reduces the outcome to a map with "result"
 * and "message" strings, which the profile screen checks. Network and parse errors never escape:
 * they become a "false" result with a message.
 */
package com.dratavel.babiandroid.http;

import android.content.Context;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 账户
 * 
 */
public class AccountHttp {
	
	/**
	 * 退出登录
	 * 
	 * @param context
	 * @return
	 */
	public static Map<String, String> logout(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/logout.htm";
		HttpGet httpGet = new HttpGet(url);

		// result starts as "true". A 403 reply only aborts the request and keeps that value, so
		// the caller treats a forbidden reply as a finished logout with an empty message.
		String result = "true";
		String message = "";
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				result = jsonObject.getString("result");
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				httpGet.abort();
			} else {
				result = "false";
				message = "服务器故障，请稍候重试";
				httpGet.abort();
			}
		} catch (Exception e) {
			result = "false";
			message = "网络异常，请检查网络连接";
			httpGet.abort();
		}
		map.put("result", result);
		map.put("message", message);
		
		return map;
	}

}
