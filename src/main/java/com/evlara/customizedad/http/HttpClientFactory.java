package com.evlara.customizedad.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the clients that HttpRequestTask runs on; they follow redirects through
 * LocationRedirectHandler.
 */
public final class HttpClientFactory {
	
	private HttpClientFactory(){
	}
	
	public static HttpClient createClient(Context context){
		return createClient(context, null);
	}
	
	/**
	 * A task that wants each redirect's Location sets this client before it runs.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient createClient(Context context, RedirectCallback callback){
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRedirectHandler(new LocationRedirectHandler(callback));
		return client;
	}

}
