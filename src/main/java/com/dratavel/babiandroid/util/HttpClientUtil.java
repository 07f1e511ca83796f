/*
 * Lazily creates one DefaultHttpClient with a pooling connection manager and returns that same
 * instance on every later call. The context argument is never used.
 */
package com.dratavel.babiandroid.util;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One client for the whole app: its cookie store keeps the server's session, and its
 * connection manager lets the worker threads share it.
 */
public class HttpClientUtil {

	private static HttpClient httpClient;

	/**
	 * synchronized, so two threads calling at the same moment cannot each create a client with its
	 * own cookie store.
	 */
	public static synchronized HttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
}
