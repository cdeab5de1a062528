/*
 * Receives a finished request's timings, status, headers and error details; returning false from
 * isHeaderRecordEnabled leaves both headers unrecorded.
 */
package com.evlara.customizedad.http;

import org.apache.http.Header;

/**
 * Told by HttpRequestTask how its request went.
 */
public interface RequestListener {
	
	void setResponseTime(long responseTime);
	
	void setStatusCode(int statusCode);
	
	void setReasonPhrase(String reasonPhrase);
	
	boolean isHeaderRecordEnabled();
	
	void setRequestHeaders(Header[] headers);
	
	void setResponseHeaders(Header[] headers);
	
	void setErrorCode(int errorCode);
	
	void setException(Exception exception);
	
	void setTotalTime(long totalTime);

}
