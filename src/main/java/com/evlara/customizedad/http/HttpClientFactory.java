/*
 * Builds Apache HttpClient instances for the request tasks. Each client is a DefaultHttpClient
 * whose connection manager is replaced by a BasicClientConnectionManager over the default scheme
 * registry. That manager's connection operator rewraps a plain ConnectException so that it carries
 * the target host. The redirect handler is set last, on the finished client, with whatever
 * callback the caller passed.
 */
package com.evlara.customizedad.http;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the clients that HttpRequestTask runs on; they follow redirects through
 * LocationRedirectHandler, and a refused connection fails with HttpHostConnectException.
 */
@SuppressWarnings("deprecation")
public final class HttpClientFactory {
	
	/**
	 * Only static factory methods; no instances.
	 */
	private HttpClientFactory(){
	}
	
	public static HttpClient createClient(Context context){
		// No redirect callback is given.
		return createClient(context, null);
	}
	
	/**
	 * A task that wants each redirect's Location sets this client before it runs.
	 */
	public static HttpClient createClient(Context context, RedirectCallback callback){
		DefaultHttpClient client = new DefaultHttpClient(){
			@Override
			protected ClientConnectionManager createClientConnectionManager() {
				return new BasicClientConnectionManager(SchemeRegistryFactory.createDefault()){
					@Override
					protected ClientConnectionOperator createConnectionOperator(SchemeRegistry registry) {
						return new DefaultClientConnectionOperator(registry){
							@Override
							public void openConnection(OperatedClientConnection connection, HttpHost target, InetAddress local,
									HttpContext context, HttpParams params) throws IOException {
								try {
									// Any other IOException, such as a timeout, passes through
									// unchanged; only ConnectException is rewrapped.
									super.openConnection(connection, target, local, context, params);
								} catch (ConnectException e) {
									// HttpHostConnectException is itself a ConnectException, so
									// callers catching the latter still catch it, and they now
									// also see which host refused.
									throw new HttpHostConnectException(target, e);
								}
							}
						};
					}
				};
			}
		};
		client.setRedirectHandler(new LocationRedirectHandler(callback));
		return client;
	}

}
