/*
 * Runs one HTTP exchange and hands the raw response to a subclass. run() records the start time
 * and calls executeRequest, which creates the client and request if they are not set, sends the
 * request and turns each failure into a negative error code on the listener. reportResponse then
 * copies timing, status and, if enabled, headers to the listener before onResponse sees the
 * response, which is null after any failure. The finally block aborts the request, shuts down the
 * client's connection manager and clears both fields, so the next run builds new ones.
 */
package com.evlara.customizedad.http;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;

public abstract class HttpRequestTask {
	
	protected HttpClient client;
	
	protected HttpUriRequest request;
	
	protected RequestParams params;
	
	protected RequestListener listener;
	
	protected Context context;
	
	protected long startTime = 0L;
	
	protected long contentLength = 0L;
	
	/**
	 * Only the application context is kept, so a task that outlives an Activity does not hold that
	 * Activity alive.
	 */
	public HttpRequestTask(Context context, RequestParams params){
		if(context == null || params == null){
			throw new NullPointerException();
		}
		this.context = context.getApplicationContext();
		this.params = params;
	}
	
	/**
	 * Called with null when building or sending failed, after reportError has already put the code
	 * and exception on the listener. It is also called for non-2xx responses.
	 */
	protected abstract void onResponse(HttpResponse response);
	
	/**
	 * Hook that runs after the request is built and the headers are added, just before sending, so
	 * a subclass can still change the request. Any exception it throws is ignored.
	 */
	protected void prepare(){
		
	}
	
	/**
	 * Does nothing without both a response and a listener. The response time counts from
	 * startTime, so it includes the time spent building the request. Errors are ignored so that a
	 * failing listener cannot stop onResponse.
	 */
	private void reportResponse(HttpResponse response, long startTime){
		try {
			if(response != null && listener != null){
				long currentTime = System.currentTimeMillis();
				
				long responseTime = currentTime - startTime;
				
				listener.setResponseTime(responseTime);
				
				StatusLine statusLine = response.getStatusLine();
    			int statusCode = statusLine.getStatusCode();
    			String reasonPhrase = statusLine.getReasonPhrase();
    			
    			listener.setStatusCode(statusCode);
    			listener.setReasonPhrase(reasonPhrase);
    			
    			if(listener.isHeaderRecordEnabled()){
    				listener.setRequestHeaders(request.getAllHeaders());
    				listener.setResponseHeaders(response.getAllHeaders());
    			}
			}
		} catch (Throwable e) {
		}
	}
	
	protected void reportError(int errorCode, Exception exception){
		try {
			if(listener != null){
				listener.setErrorCode(errorCode);
				listener.setException(exception);
			}
		} catch (Throwable e) {
		}
	}
	
	public abstract long getTimeout();
	
	public long getStartTime(){
		return startTime;
	}
	
	public void setParams(RequestParams params){
		this.params = params;
	}
	
	public void setListener(RequestListener listener){
		this.listener = listener;
	}
	
	private HttpResponse executeRequest(){
		// a request that cannot be built is reported with its cause, and nothing is sent
		try {
			
			// Created once and reused until the finally block in run clears it.
			if(client == null){
				client = HttpClientFactory.createClient(context);
			}
			
			// Non-empty form params give a URL-encoded POST, a non-empty body gives a raw-byte
			// POST, and anything else gives a GET. Form params win when both are set. For example,
			// an empty form list with a 3-byte body yields a POST carrying those 3 bytes. The
			// charset defaults to UTF-8.
			if(request == null){
				if(params.getFormParams() != null && params.getFormParams().size() > 0){
					HttpPost post = new HttpPost(params.getUrl());
					List<NameValuePair> formParams = params.getFormParams();
					String paramCharset = params.getCharset() != null ? params.getCharset() : "UTF-8";
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams, paramCharset);
					post.setEntity(formEntity);
					request = post;
				}else if(params.getBody() != null && params.getBody().length > 0){
					HttpPost post = new HttpPost(params.getUrl());
					post.setEntity(new ByteArrayEntity(params.getBody()));
					request = post;
				}else {
					request = new HttpGet(params.getUrl());
				}
			}
			
			// Headers are added rather than replaced, so two entries with the same name are both
			// sent. A failure here is ignored so the request still goes out.
			try {
				List<Header> headers = params.getHeaders();
				if(headers != null && headers.size() > 0){
					for (int i = 0; i < headers.size(); i++) {
						Header header = headers.get(i);
						request.addHeader(header);
					}
				}
			} catch (Throwable e) {
			}
			
			try {
				prepare();
			} catch (Throwable e) {
			}
		} catch (Exception e) {
			// Build failures share code -99 with the generic send failure below.
			reportError(-99, e);
			return null;
		}	
		
		
		
		try {
			// ConnectionPoolTimeoutException extends ConnectTimeoutException, so it must be caught
			// first to get -101 instead of -100. contentLength stores the entity's declared
			// length, which HttpEntity reports as negative when it is unknown, as with chunked
			// replies.
			HttpResponse response = client.execute(request);
			// a reply such as 204 or 304 has no body
			contentLength = response.getEntity() != null ? response.getEntity().getContentLength() : 0L;
			return response;
		} catch (ConnectionPoolTimeoutException e) {
			reportError(-101, e);
		} catch (ConnectTimeoutException e) {
			reportError(-100, e);
		} catch (SocketTimeoutException e) {
			reportError(-102, e);
		} catch (UnknownHostException e) {
			reportError(-103, e);
		} catch (HttpHostConnectException e) {
			reportError(-104, e);
		} catch (Exception e) {
			reportError(-99, e);
		}
		
		return null;
	}
	
	/**
	 * Synchronized, so one instance never runs two exchanges at once and the shared request and
	 * client fields stay consistent.
	 */
	public synchronized void run() {
		
		startTime = System.currentTimeMillis();
		
		try {
            // execute the http request
            HttpResponse response = executeRequest();
            
            // handle the response for post processing
            reportResponse(response, startTime);
            // Runs after reportResponse so the listener already holds status and timing when the
            // subclass handles the response. An exception thrown here is ignored.
            onResponse(response);
        } catch (Throwable e) {
        	
        } finally {
        	
        	try {
				if(request != null) {
					// Aborting releases the connection even if the subclass left the body unread.
					request.abort();
				}
			} catch (Throwable e) {
			}
        	
        	request = null;
        	
        	try {
				if(client != null) {
					client.getConnectionManager().shutdown();
				}
			} catch (Throwable e) {
			}
        	
        	client = null;
        	
        	try {
				if(listener != null){
					// The total time also covers onResponse and the cleanup above, unlike the
					// response time.
					long finishTime = System.currentTimeMillis() - startTime;
					listener.setTotalTime(finishTime);
				}
			} catch (Throwable e2) {
			}
        	
		}
	}

}
