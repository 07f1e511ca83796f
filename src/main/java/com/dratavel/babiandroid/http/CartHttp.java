/*
 * Wraps the server's cart endpoints: adding, deleting and clearing items, counting them, and
 * fetching item and yesterday-sales maps, each through the client HttpClientUtil gives for the
 * stored context. Each method follows one pattern. A failure to execute becomes
 * ClientNetException, any status but 200 aborts the request and becomes SessionTimeoutException,
 * and a 200 body is parsed as JSON whose "result" field holds the answer. A parse failure is
 * logged and replaced by a per-method default rather than thrown.
 */
package com.dratavel.babiandroid.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dratavel.babiandroid.exception.ClientNetException;
import com.dratavel.babiandroid.exception.SessionTimeoutException;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车http请求
 * 
 *
 */
public class CartHttp {
	
	/**
	 * Passed to HttpClientUtil on every request; setContext swaps it between calls.
	 */
	private Context context;
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public CartHttp(Context context) {
		this.context = context;
	}

	/**
	 * 添加购物车项目
	 * 
	 * @param cartName
	 * @param productId
	 * @param quantity
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public String addCartItem(String cartName, List<String> productId,
			List<String> quantity) throws ClientNetException, SessionTimeoutException {
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/cart/addCartItem.htm";
		HttpPost httpPost = new HttpPost(url);

		HttpResponse httpResponse;
		String result;
		try {
			result = "true";
			// Builds a form body with one cartName and a productId/quantity pair for each index.
			// The two lists are read in step, so quantity needs at least as many entries as
			// productId. Example: ids [7, 9] with quantities [2, 1] send cartName, productId=7,
			// quantity=2, productId=9, quantity=1.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cartName", cartName));
			for (int i = 0; i < productId.size(); i++) {
				params.add(new BasicNameValuePair("productId", productId.get(i)));
				params.add(new BasicNameValuePair("quantity", quantity.get(i)));
			}

			// Encoding errors here are caught together with network errors and are also reported
			// as ClientNetException.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			httpPost.abort();
			throw new ClientNetException(e);
		}

		// The status is checked outside the try, so a non-200 reply surfaces as
		// SessionTimeoutException rather than being wrapped as a network failure.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				result = jsonObject.getString("result");
			} catch (Exception e) {
				// An unreadable 200 body counts as success here, unlike clearCart, which falls
				// back to "false".
				result = "true";
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpPost.abort();
			throw new SessionTimeoutException();
		}
		return result;
	}

	/**
	 * 删除购物车项目
	 * 
	 * @param cartName
	 * @param productId
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public String deleteCartItem(String cartName, String productId) throws ClientNetException, SessionTimeoutException {
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		// Both query values are percent-encoded with Uri.encode, so a space or "&" in a cart name
		// or product id stays inside its parameter.
		String url = Global.getBaseUrl() + "/cart/deleteCartItem.htm?cartName=" + Uri.encode(cartName) + "&productId=" + Uri.encode(productId);
		HttpGet httpGet = new HttpGet(url);
		
		// Stays "true" if the 200 body cannot be parsed.
		String result = "true";
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();
			throw new ClientNetException(e);
		}
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				result = jsonObject.getString("result");
			} catch (Exception e) {
				result = "true";
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpGet.abort();
			throw new SessionTimeoutException();
		}
		return result;
	}
	
	/**
	 * 清空购物车
	 * 
	 * @param cartName
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public String clearCart(String cartName) throws ClientNetException, SessionTimeoutException {
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/cart/clearCart.htm?cartName=" + Uri.encode(cartName);
		HttpGet httpGet = new HttpGet(url);

		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();
			throw new ClientNetException(e);
		}

		String result;
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				result = jsonObject.getString("result");
			} catch (Exception e) {
				// Here a parse failure yields "false".
				result = "false";
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpGet.abort();
			throw new SessionTimeoutException();
		}
		return result;
	}

	/**
	 * 获取购物车项目数目
	 * 
	 * @param cartName
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public int getCartItemQuantity(String cartName) throws ClientNetException, SessionTimeoutException {
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/cart/getCartItemQuantity.htm?cartName=" + Uri.encode(cartName);
		HttpGet httpGet = new HttpGet(url);
		
		int itemNum = 0;
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();
			throw new ClientNetException(e);
		}
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				// The count is read from "result" as an int; a missing field or an unparsable body
				// gives 0.
				itemNum = jsonObject.getInt("result");
			} catch (Exception e) {
				itemNum = 0;
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpGet.abort();
			throw new SessionTimeoutException();
		}
		return itemNum;
	}
	
	/**
	 * 获取购物车项目
	 * 
	 * @param cartName
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public Map<String, String> getCartItems(String cartName) throws ClientNetException, SessionTimeoutException{
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/cart/getCartItems.htm?cartName=" + Uri.encode(cartName);
		HttpGet httpGet = new HttpGet(url);
		
		Map<String, String> itemMap = new HashMap<String, String>();
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();
			// Unlike the earlier methods, this exception carries no cause.
			throw new ClientNetException();
		}
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				for(int i = 0; i< jsonArray.length(); i++){
					JSONObject obj = (JSONObject) jsonArray.get(i);
					// Keys are product ids as decimal strings and values are quantity strings; a
					// repeated product_id keeps its last quantity. Example: [{product_id:5,
					// quantity:3}] gives {"5":"3"}.
					itemMap.put(String.valueOf(obj.getLong("product_id")), obj.getString("quantity"));
				}
			} catch (Exception e) {
				// A parse failure part way through returns the entries added before it, or an
				// empty map if it fails at once.
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpGet.abort();
			throw new SessionTimeoutException();
		}
		return itemMap;
	}
	
	/**
	 * 获取昨日商品销量
	 * 
	 * @param cartName
	 * @return
	 * @throws ClientNetException
	 * @throws SessionTimeoutException
	 */
	public Map<String, String> getYesterdayReport(String cartName) throws ClientNetException, SessionTimeoutException{
		HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/cart/getYesterdayReport.htm?cartName=" + Uri.encode(cartName);
		HttpGet httpGet = new HttpGet(url);
		
		Map<String, String> itemMap = new HashMap<String, String>();
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();
			throw new ClientNetException();
		}
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				// Prints the whole response body to standard output before parsing.
				System.out.println("---------------------" + jsonObject.toString());
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				for(int i = 0; i< jsonArray.length(); i++){
					JSONObject obj = (JSONObject) jsonArray.get(i);
					// Keyed by the product field's string rather than a numeric id; a repeated
					// product keeps its last quantity.
					itemMap.put(obj.getString("product"), obj.getString("quantity"));
				}
			} catch (Exception e) {
				Log.e("CartHttp", e.getMessage(), e);
			}
		} else {
			httpGet.abort();
			throw new SessionTimeoutException();
		}
		return itemMap;
	}
	
}
